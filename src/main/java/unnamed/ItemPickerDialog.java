/*
 * Shows a titled dialog that lists connections and reports the one the user taps. Companion.create
 * sets the title, items and callback. onCreateView builds an ItemAdapter over items. A tap stores
 * that row in selected, fires the callback, which can read getSelected, and then dismisses the
 * dialog. A cancel button is added with no listener of its own.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public final class ItemPickerDialog extends ButtonDialogFragment<ItemPickerDialog> {
   public static final ItemPickerDialog.Companion Companion = new ItemPickerDialog.Companion(null);
   /**
    * Must be set, as Companion.create does, before onCreateView runs, because the list adapter is
    * built from this list at that point.
    */
   public List<? extends BaseConnection> items;
   /**
    * Stays null until a row is tapped, and is null if the tapped item is not a BaseConnection.
    */
   public BaseConnection selected;
   public ListView listView;
   public HashMap viewCache;

   public final BaseConnection getSelected() {
      return this.selected;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.item_picker_dialog, container);
      this.listView = (ListView) view.findViewById(R.id.picker_list);
      this.listView.setAdapter(new ItemAdapter(this.getContext(), this.items));
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ItemPickerDialog dialog = ItemPickerDialog.this;
            Object item = dialog.listView.getAdapter().getItem(position);
            // selected is assigned before notifyCallback so the callback sees the tapped row, and
            // dismiss comes last so the dialog is still alive while the callback runs.
            dialog.selected = item instanceof BaseConnection ? (BaseConnection) item : null;
            ItemPickerDialog.this.notifyCallback();
            ItemPickerDialog.this.dismiss();
         }
      });
      this.setNegativeButton(R.string.cancel, (View.OnClickListener) null);
      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      HashMap cache = this.viewCache;
      if (cache != null) {
         cache.clear();
      }
   }

   public static final class ItemAdapter extends BaseAdapter {
      public Context context;
      public List<? extends BaseConnection> items;

      @Override
      public int getCount() {
         return this.items.size();
      }

      @Override
      public Object getItem(int position) {
         return this.items.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Ids are just row positions, so they change whenever the list order changes.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ItemViewHolder viewHolder;
         // A new row stores its holder in the tag and a recycled row reuses it, so the two
         // findViewById lookups run once per row view rather than once per bind.
         if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_picker_row, parent, false);
            viewHolder = new ItemViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.subtitleView = (TextView) convertView.findViewById(R.id.picker_subtitle);
            convertView.setTag(viewHolder);
         } else {
            Object tag = convertView.getTag();
            viewHolder = tag instanceof ItemViewHolder ? (ItemViewHolder) tag : null;
         }

         BaseConnection connection = this.items.get(position);
         // A connection with no name shows its summary as the title and hides the subtitle (8 is
         // View.GONE). Otherwise the name is the title and the summary appears below it (0 is
         // View.VISIBLE).
         if (connection.getName() == null) {
            viewHolder.titleView.setText(connection.getSummary());
            viewHolder.subtitleView.setVisibility(8);
         } else {
            viewHolder.titleView.setText(connection.getName());
            viewHolder.subtitleView.setText(connection.getSummary());
            viewHolder.subtitleView.setVisibility(0);
         }

         return convertView;
      }

      public ItemAdapter(Context context, List<? extends BaseConnection> items) {
         this.context = context;
         this.items = items;
      }

      public static final class ItemViewHolder {
         public TextView titleView;
         public TextView subtitleView;
      }
   }

   public static final class Companion {
      public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      }

      /**
       * Only configures the dialog; it is not shown here, and the returned instance must be shown
       * by the caller.
       */
      public final ItemPickerDialog create(String title, List<? extends BaseConnection> items, ResultCallback<ItemPickerDialog> callback) {
         ItemPickerDialog dialog = new ItemPickerDialog();
         dialog.title = title;
         dialog.items = items;
         dialog.callback = callback;
         return dialog;
      }
   }
}
