package unnamed;

import it.valrevan.edit.EditPortKnockingListActivity;

/**
 * Forwards a click, with its itemId, to EditPortKnockingListActivity.editEntry. The item must
 * be a KnockEntry or the cast throws.
 */
public final class PortKnockingItemListener<T> implements SelectionAdapter.ItemClickListener {
   public final EditPortKnockingListActivity activity;

   public PortKnockingItemListener(EditPortKnockingListActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onItemClick(Object item, int itemId) {
      EditPortKnockingListActivity.KnockEntry entry = (EditPortKnockingListActivity.KnockEntry)item;
      EditPortKnockingListActivity.editEntry(this.activity, entry, itemId);
   }
}
