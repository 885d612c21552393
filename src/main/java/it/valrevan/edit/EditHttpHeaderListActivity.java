/*
 * Edits a list of NameValuePair entries and returns it to the caller. onCreate picks a plain add
 * button or a floating one by setting. It wires the RecyclerView with HeaderAdapter and with a
 * layout manager that brings the add control back when the list empties. It loads the items from
 * extra P01 or, after recreation, from S01. Adding and editing go through the dialog in
 * editHeader. Save returns the adapter's items under P01, and cancel returns no data.
 */
package it.valrevan.edit;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.ActionModeCallback;
import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.CredentialsEditDialog;
import unnamed.HeaderSwipeCallback;
import unnamed.ItemSelectListener;
import unnamed.NameValuePair;
import unnamed.ResultCallback;
import unnamed.SelectionAdapter;
import unnamed.ViewUtils2;

public final class EditHttpHeaderListActivity extends BaseActivity {
    /**
     * Holds the edited list; its items are saved under S01 and returned under P01.
     */
    public HeaderAdapter headerAdapter;
    public RecyclerView headerList;
    /**
     * Only one of addFab and addButton is assigned, depending on isHideFloatingButtons. The other
     * stays null, which showAddControls tolerates.
     */
    public FloatingActionButton addFab;
    public Button addButton;

    /**
     * Each row inflates item_header and shows the pair's toString in its label.
     */
    public final class HeaderAdapter extends SelectionAdapter<NameValuePair> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(ViewUtils2.inflateLayout(parent, R.layout.item_header, parent, false));
        }

        public final class HeaderViewHolder extends SelectionAdapter<NameValuePair>.SelectionHolder {
            public final TextView label;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(R.id.ondemand_entry);
            }

            @Override
            public void bindView() {
                this.label.setText(((NameValuePair) this.item).toString());
            }
        }
    }

    /**
     * Invoked by the layout manager when the last row is removed; shows whichever add control this
     * activity uses.
     */
    public static final void showAddControls(EditHttpHeaderListActivity activity) {
        FloatingActionButton floatingActionButton = activity.addFab;
        if (floatingActionButton != null) {
            floatingActionButton.show();
        }
        Button button = activity.addButton;
        if (button != null) {
            button.setVisibility(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Object serializableExtra;
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_edit_headers);
        this.headerList = (RecyclerView) findViewById(R.id.ondemand_list);
        if (AppUtils.isHideFloatingButtons(this)) {
            this.addButton = (Button) findViewById(R.id.ondemand_add_button);
            Button button = this.addButton;
            if (button != null) {
                button.setVisibility(0);
            }
            Button button2 = this.addButton;
            if (button2 != null) {
                // Both add controls behave the same: they open the dialog with no header and index
                // -1, which appends.
                button2.setOnClickListener(new EditHttpHeaderListActivity$AddHeaderClickListener(0, this));
            }
        } else {
            this.addFab = (FloatingActionButton) findViewById(R.id.ondemand_add_fab);
            FloatingActionButton floatingActionButton = this.addFab;
            if (floatingActionButton != null) {
                floatingActionButton.show();
            }
            FloatingActionButton floatingActionButton2 = this.addFab;
            if (floatingActionButton2 != null) {
                floatingActionButton2.setOnClickListener(new EditHttpHeaderListActivity$AddHeaderClickListener(1, this));
            }
        }
        this.headerAdapter = new HeaderAdapter();
        // Passes this activity as the owner whose add controls reappear when the list empties.
        EditHttpHeaderListActivity$setupRecyclerView$layoutManager$1 layoutManager = new EditHttpHeaderListActivity$setupRecyclerView$layoutManager$1(this, this);
        this.headerList.setAdapter(this.headerAdapter);
        this.headerList.setLayoutManager(layoutManager);
        RecyclerView list = this.headerList;
        // 1 is DividerItemDecoration.VERTICAL, which draws a line between rows.
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), 1));
        this.headerList.addOnScrollListener(new HeaderSwipeCallback(this));
        this.headerAdapter.clickListener = new ItemSelectListener<>(this);
        this.headerAdapter.attachToRecyclerView(this.headerList);
        HeaderAdapter headerAdapter2 = this.headerAdapter;
        RecyclerView headerList = this.headerList;
        ActionModeCallback actionModeCallback = new ActionModeCallback(this);
        headerAdapter2.recyclerView = headerList;
        headerAdapter2.callback = actionModeCallback;
        // A fresh start reads the list from extra P01. A missing intent, a missing extra or a
        // non-ArrayList value reaches setItems as null.
        if (savedInstanceState == null) {
            HeaderAdapter headerAdapter3 = this.headerAdapter;
            Intent intent = getIntent();
            if (intent != null) {
                serializableExtra = intent.getSerializableExtra("P01");
            } else {
                serializableExtra = null;
            }
            if (!(serializableExtra instanceof ArrayList)) {
                serializableExtra = null;
            }
            headerAdapter3.setItems((ArrayList) serializableExtra);
        }
        else {
            // After recreation the list comes from S01, written in onSaveInstanceState, so edits
            // made before recreation are kept.
            HeaderAdapter headerAdapter4 = this.headerAdapter;
            Serializable value = savedInstanceState.getSerializable("S01");
            if (!(value instanceof ArrayList)) {
                value = null;
            }
            headerAdapter4.setItems((ArrayList) value);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter's current, possibly edited, list is what onCreate restores.
        outState.putSerializable("S01", this.headerAdapter.items);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Save returns the current list with RESULT_OK under P01, the key it arrived on. Cancel
        // returns RESULT_CANCELED with no data. Both finish.
        if (itemId != R.id.menu_cancel) {
            if (itemId != R.id.menu_save) {
                return super.onOptionsItemSelected(item);
            }
            Intent intent = new Intent();
            intent.putExtra("P01", this.headerAdapter.items);
            setResult(-1, intent);
        } else {
            setResult(0);
        }
        finish();
        return true;
    }

    /**
     * Static bridge used by AddHeaderClickListener to reach editHeader.
     */
    public static final void access$editHeader(EditHttpHeaderListActivity editHeaderListActivity, NameValuePair nameValuePair, int i) {
        editHeaderListActivity.editHeader(nameValuePair, i);
    }

    /** Opens the header dialog; an index of -1 adds a new header, any other replaces the one at that index. */
    public final void editHeader(NameValuePair header, final int index) {
        // Only a positive answer with a non-null pair changes the list. The index is captured when
        // the dialog opens.
        CredentialsEditDialog.FACTORY.create(header, new ResultCallback() {
            @Override
            public void onResult(Object o) {
                CredentialsEditDialog credentialsEditDialog = (CredentialsEditDialog) o;
                if (credentialsEditDialog.isPositiveClicked()) {
                    NameValuePair nameValuePair = credentialsEditDialog.getProfile();
                    if (nameValuePair != null) {
                        if (index == -1) {
                            EditHttpHeaderListActivity.this.headerAdapter.addItem(nameValuePair);
                        } else {
                            EditHttpHeaderListActivity.this.headerAdapter.setItem(index, nameValuePair);
                        }
                    }
                }
            }
        }).show(getSupportFragmentManager(), "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_list_menu, menu);
        return true;
    }
}
