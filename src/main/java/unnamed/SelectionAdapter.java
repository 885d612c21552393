/*
 * Backs a RecyclerView list whose rows can be clicked, selected singly or in groups, dragged to
 * reorder and swiped away with an undo snackbar. Selection lives in selectedItems, keyed by row
 * position, and clicks toggle it only while selectionMode is on. The adapter is itself the
 * ActionMode.Callback and forwards each menu event to the callback field. A long click starts the
 * mode on recyclerView, onCreateActionMode turns selectionMode on, and ending the mode turns it
 * off and clears the selection. attachToRecyclerView sets recyclerView and swipeHelper, which long
 * clicks, drags and swipes rely on.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public abstract class SelectionAdapter<T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ActionMode.Callback {

    /**
     * Type of the listener kept in {@link #selectionListener}, which is notified when items
     * are selected/unselected.
     * @param <T> The item type
     */
    public interface ItemSelectionListener<T> {
        void onSelectionChanged(T item, int position, boolean selected);
    }

    /**
     * Listener kept in {@link #clickListener} to receive events when an item is clicked.
     * @param <T> The item type
     */
    public interface ItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    /**
     * Row data in display order; selection keys, moves and swipes all index into this list.
     */
    public ArrayList<T> items = new ArrayList<>();
    /**
     * While true, clicks toggle selection instead of reaching clickListener, and getMovementFlags
     * returns 0, so rows can be neither dragged nor swiped.
     */
    public boolean selectionMode = false;

    /**
     * Maps each selected row's position at selection time to the item that was there.
     */
    public SparseArray<T> selectedItems = new SparseArray<>();
    /**
     * The undo snackbar from the last swipe. Every method that changes items dismisses it first,
     * so at most one undo is offered and it is dropped once the list changes.
     */
    public Snackbar snackbar = null;
    public RecyclerView recyclerView = null;
    public ActionMode actionMode = null;
    /**
     * Receives every action-mode event this adapter gets. While it is null, onCreateActionMode
     * refuses the mode and long clicks do nothing.
     */
    public ActionMode.Callback callback = null;
    public ItemTouchHelper swipeHelper = null;
    public boolean swiping = false;

    // These control whether an action is allowed
    // They can be toggled at any time, but are checked when dragging/swiping
    // starts
    public boolean canSwipeStart = true;
    public boolean canSwipeEnd = true;
    public boolean canDragStart = true;
    public boolean canDragEnd = true;

    // Disables multi-selection
    public boolean singleSelect = false;

    // Listeners
    public ItemClickListener<T> clickListener = null;
    public ItemSelectionListener<T> selectionListener = null;

    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SelectionAdapter() {
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    /**
     * Finishing the action mode also ends selectionMode through onDestroyActionMode, and the full
     * refresh repaints rows that lose their highlight.
     */
    public void clearSelection() {
        selectedItems.clear();
        if (actionMode != null) {
            actionMode.finish();
        }
        notifyDataSetChanged();
    }

    public void removeSelected() {
        dismissSnackbar();
        // ArrayList.remove(Object) drops the first equal element rather than a position.
        // selectedItems is left as is until the action mode ends and setSelectionMode(false)
        // clears it.
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            T obj = selectedItems.get(key);
            items.remove(obj);
        }
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<T> items) {
        dismissSnackbar();
        this.items = items;
        notifyDataSetChanged();
    }

    public void setItem(int pos, T item) {
        dismissSnackbar();
        items.set(pos, item);
        notifyItemChanged(pos);
    }

    public void addItem(T item) {
        dismissSnackbar();
        items.add(item);
        // Index of the new last row; for example, a size of 3 after the add gives 2.
        notifyItemInserted(items.size()-1);
    }

    public void setSelected(int pos, boolean selected) {
        if (selected) {
            // Out-of-range positions are skipped when selecting, but they are still passed to
            // notifyItemChanged below.
            if (pos >= 0 && pos < items.size()) {
                // In single-select mode the old rows are repainted before the array is cleared, so
                // they lose their highlight. For example, with row 2 selected, selecting row 5
                // refreshes row 2 and leaves only row 5 selected.
                if (singleSelect) {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        notifyItemChanged(selectedItems.keyAt(i));
                    }
                    selectedItems.clear();
                }
                T obj = items.get(pos);
                selectedItems.append(pos, obj);
                if (selectionListener != null)
                    selectionListener.onSelectionChanged(obj, pos, true);
            }
        } else {
            // Deselecting reads items.get(pos) for the listener, so pos must lie inside items
            // whenever a listener is set.
            selectedItems.delete(pos);
            if (selectionListener != null)
                selectionListener.onSelectionChanged(items.get(pos), pos, false);
        }
        notifyItemChanged(pos);
        // The title shows the selection count. Dropping to zero, for example by deselecting the
        // only selected row, finishes the mode, which then turns selectionMode off.
        if (actionMode != null) {
            if (selectedItems.size() == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(Integer.toString(selectedItems.size()));
            }
        }
    }

    public SparseArray<T> getSelectedItems() {
        // Returns a copy, so callers cannot change the adapter's own selection through it.
        return selectedItems.clone();
    }

    public boolean isSelected(int pos) {
        // With null as the default, a row whose stored item is null reads as unselected.
        return selectedItems.get(pos, null) != null;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Returns early when nothing changes, so a repeated call neither dismisses the snackbar
        // nor refreshes the list.
        if (selectionMode == this.selectionMode) return;
        dismissSnackbar();
        this.selectionMode = selectionMode;
        // Entering the mode only sets the flag. Leaving it finishes any open action mode, drops
        // the selection and repaints every row.
        if (!this.selectionMode) {
            if (actionMode != null) {
                actionMode.finish();
            }
            selectedItems.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return callback != null &&
                callback.onActionItemClicked(actionMode, menuItem);
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (callback != null) {
            // Stored first so that setSelected can update this mode's title and finish it.
            this.actionMode = actionMode;
            setSelectionMode(true);
            callback.onCreateActionMode(actionMode, menu);
            return true;
        }
        // Returning false makes Android abandon the mode, so no selection mode begins without a
        // callback.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        if (callback != null) {
            callback.onDestroyActionMode(actionMode);
        }
        // Cleared before setSelectionMode(false) so that it does not call finish on the mode that
        // is already ending.
        this.actionMode = null;
        setSelectionMode(false);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (callback != null) {
            // The callback's answer is ignored; true reports the menu as updated whenever a
            // callback exists.
            callback.onPrepareActionMode(actionMode, menu);
            return true;
        }
        return false;
    }

    /**
     * Starts a drag operation on the view holder
     * @param holder The holder to start the operation for
     */
    public void startDrag(SelectionHolder holder) {
        // Does nothing until attachToRecyclerView has created the helper.
        ItemTouchHelper helper = swipeHelper;
        if (helper != null) {
            helper.startDrag(holder);
        }
    }

    public final void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectionHolder selectionHolder = (SelectionHolder) holder;
        // The holder's item is refreshed on every bind, since RecyclerView reuses holders for
        // other positions.
        selectionHolder.item = items.get(position);
        selectionHolder.setSelectedState(isSelected(position));
        selectionHolder.bindView();
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        Context context = this.recyclerView.getContext();
        ColorDrawable background = new ColorDrawable(0xFFFF0000);
        Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_action_delete_swipe);
        float iconMargin =
                context.getResources().getDimension(R.dimen.swipe_icon_margin);
        SwipeDrawableCallback callback = new SwipeDrawableCallback(
                background, icon, iconMargin) {

            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Moves the entry; the list must change before notifyItemMoved.
                int fromPos = source.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                dismissSnackbar();
                // Example: moving items [A, B, C] from 0 to 2 removes A, leaving [B, C], then
                // inserting at 2 gives [B, C, A].
                items.add(toPos, items.remove(fromPos));
                SelectionAdapter.this.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                // Returning 0 blocks both drag and swipe during selection mode and for holders
                // whose isSwipeable is false.
                if (!selectionMode && ((SelectionHolder)holder).isSwipeable()) {
                    int swipeFlags = 0, dragFlags = 0;
                    // The bit values match ItemTouchHelper's UP (1), DOWN (2), LEFT (4) and RIGHT
                    // (8). With all four flags true, dragFlags is 3 and swipeFlags is 12, giving
                    // 0x30000 | 0xC00 | 0xF = 0x30C0F.
                    if (canDragStart) dragFlags |= 1;
                    if (canDragEnd) dragFlags |= 2;
                    if (canSwipeStart) swipeFlags |= 4;
                    if (canSwipeEnd) swipeFlags |= 8;
                    // Drag flags in the third byte, swipe flags in the second, both in the first
                    return dragFlags << 16 | (swipeFlags << 8 | (swipeFlags | dragFlags));
                }
                return 0;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // The removed item can be put back at its old position from the snackbar.
                int pos = holder.getAdapterPosition();
                // Dismissing first drops the undo for any earlier swipe, so only the latest
                // removal is offered.
                dismissSnackbar();
                T item = items.remove(pos);
                SelectionAdapter.this.notifyItemRemoved(pos);
                snackbar = Snackbar.make(recyclerView, StringIds.item_deleted, Snackbar.LENGTH_LONG)
                        .setAction(StringIds.undo, new ClickForwarder(SelectionAdapter.this, item, pos));
                snackbar.show();
            }
        };

        // Detaches the helper from an earlier call, so repeated calls leave a single helper
        // attached to the list.
        if (swipeHelper != null) {
            swipeHelper.attachToRecyclerView((RecyclerView)null);
        }
        swipeHelper = new ItemTouchHelper(callback);
        swipeHelper.attachToRecyclerView(this.recyclerView);
    }

    /**
     * A base view holder that supports item selection within this adapter.
     */
    public abstract class SelectionHolder
            extends RecyclerView.ViewHolder {

        public T item;

        public View view;
        /**
         * Captured from the view at construction, so deselecting restores the row's own
         * background.
         */
        public Drawable defaultBackground;
        public final Drawable selectedBackground = new ColorDrawable(0xFFCCCCCC);

        public boolean isSelectable() {
            return true;
        }

        public boolean isSwipeable() {
            return true;
        }

        final SelectionAdapter<T> getAdapter() {
            return SelectionAdapter.this;
        }

        public abstract void bindView();

        @SuppressWarnings("deprecation")
        public final void setSelectedState(boolean selected) {
            if (selected) {
                // setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(selectedBackground);
                } else {
                    this.view.setBackgroundDrawable(selectedBackground);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(defaultBackground);
                } else {
                    this.view.setBackgroundDrawable(defaultBackground);
                }
            }
        }

        public SelectionHolder(View view) {
            super(view);
            this.view = view;
            defaultBackground = this.view.getBackground();

            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectionAdapter<T> adapter = getAdapter();
                    if (adapter.selectionMode) {
                        int pos = getAdapterPosition();
                        boolean selected = false;
                        // A row that is not selectable is always set to unselected when clicked in
                        // selection mode.
                        if (isSelectable()) {
                            selected = !getAdapter().isSelected(pos);
                        }
                        getAdapter().setSelected(pos, selected);
                        setSelectedState(selected);
                    } else {
                        SelectionAdapter.ItemClickListener<T> listener = adapter.clickListener;
                        if (listener != null) listener.onItemClick(item, getAdapterPosition());
                    }
                }
            });
            this.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    SelectionAdapter<T> adapter = getAdapter();
                    // Long clicks need both a callback and an attached RecyclerView; otherwise
                    // false leaves the event unhandled.
                    if (adapter.callback != null && adapter.recyclerView != null) {
                        int pos = getAdapterPosition();
                        if (isSelectable()) {
                            // The action mode is started only once. Starting it runs
                            // onCreateActionMode, which turns selectionMode on before the row is
                            // selected.
                            if (adapter.actionMode == null) {
                                adapter.recyclerView.startActionMode(adapter);
                            }
                            getAdapter().setSelected(pos, true);
                            setSelectedState(getAdapter().isSelected(pos));
                        }
                        // The long click is consumed even when the row is not selectable.
                        return true;
                    }
                    return false;
                }
            });
        }
    }
}
