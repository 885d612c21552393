/*
 * Editing screen for a knock sequence, held as a list of KnockEntry in a SelectionAdapter. On a
 * fresh start the P01 string is parsed into entries; after a restore the list comes from saved
 * state, so edits survive recreation. Entries are added or replaced through the
 * EditPortKnockingFragment dialog. The save item turns the list back into text with
 * formatKnockEntries and returns it as P01, while cancel returns RESULT_CANCELED with no data.
 * Tapping the host shows the current sequence text in a dialog.
 */
package it.valrevan.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BaseActivity;
import unnamed.EditPortKnockingFragment;
import unnamed.PortKnockingDialogListener;
import unnamed.PortKnockingItemListener;
import unnamed.R;
import unnamed.ResultCallback;
import unnamed.SelectionAdapter;
import unnamed.ViewUtils2;

/**
 * Edits a port-knocking sequence passed in as the string extra P01 and returns the edited
 * sequence under the same key. P02 is the host the knocks are meant for, shown above the list.
 * <p>
 * Sequence format: entries separated by commas, each a type letter followed by its number:
 * U = UDP port, T = TCP port, I = ICMP ping with that payload size, P = pause in ms.
 * Example: "U7000,T8000,P500,I56".
 */
public final class EditPortKnockingListActivity extends BaseActivity {
    /**
     * Holds the working list; its items are what save, the host dialog and the saved state all
     * read.
     */
    public KnockAdapter adapter;
    public RecyclerView knockList;
    public FloatingActionButton addFab;
    public Button addButton;
    /**
     * Kept as one instance so at most one host dialog is open at a time.
     */
    public PortKnockingListActivityListener hostListener;

    /**
     * One knock of the sequence.
     */
    public static final class KnockEntry implements Serializable {
        /** U, T, I or P. */
        public char type = 'U';
        /** Port for U and T, ping size for I, milliseconds for P. */
        public int value;

        /**
         * Leaves type U and value 0.
         */
        public KnockEntry() {
        }

        public KnockEntry(char type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            // The leading "" makes this string concatenation; without it char plus int would add
            // numerically. 'T' and 8000 give "T8000".
            return "" + type + value;
        }
    }

    /**
     * Reads a sequence string; tokens that are not a known letter followed by a number are
     * skipped. A null or empty string gives an empty list.
     */
    public static ArrayList<KnockEntry> parseKnockEntries(String sequence) {
        // A null string gives an empty list. An empty string splits into one empty token, which
        // the length test skips, so it too gives an empty list.
        ArrayList<KnockEntry> entries = new ArrayList<>();
        if (sequence == null) {
            return entries;
        }
        for (String token : sequence.split(",")) {
            token = token.trim();
            // The letter test is case-sensitive, so "u7000" is skipped; tokens are trimmed first,
            // so " T8000 " is read.
            if (token.length() < 2 || "UTIP".indexOf(token.charAt(0)) < 0) {
                continue;
            }
            try {
                // A number outside int range, such as U99999999999, throws and the token is
                // dropped.
                entries.add(new KnockEntry(token.charAt(0), Integer.parseInt(token.substring(1))));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return entries;
    }

    /**
     * Writes the entries in the format parseKnockEntries reads.
     */
    public static String formatKnockEntries(List<KnockEntry> entries) {
        // Commas go only between entries; an empty list gives "", which parses back to an empty
        // list.
        StringBuilder sb = new StringBuilder();
        for (KnockEntry entry : entries) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.toString());
        }
        return sb.toString();
    }

    public final class KnockAdapter extends SelectionAdapter<KnockEntry> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new KnockViewHolder(ViewUtils2.inflateLayout(parent, R.layout.item_knock_entry, parent, false));
        }

        public final class KnockViewHolder extends SelectionAdapter<KnockEntry>.SelectionHolder {
            public final TextView label;

            public KnockViewHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(R.id.knock_entry_text);
            }

            @Override
            public void bindView() {
                // Rows show the same text form that is saved, e.g. "P500".
                this.label.setText(this.item.toString());
            }
        }
    }

    /**
     * Shows the whole sequence, in the stored text form, for the target host. The dialog is
     * kept until one of its buttons clears it.
     */
    public static final class PortKnockingListActivityListener implements View.OnClickListener {
        public final EditPortKnockingListActivity activity;
        public AlertDialog dialog;

        public PortKnockingListActivityListener(EditPortKnockingListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // A tap while the dialog is open does nothing.
            if (this.dialog != null) {
                return;
            }
            // The message is built from the list at tap time and is not updated by later edits
            // while it is shown.
            this.dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getIntent().getStringExtra("P02"))
                    .setMessage(formatKnockEntries(activity.adapter.items))
                    .setPositiveButton(R.string.button_ok, new PortKnockingDialogListener(this))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // Cancelling clears the field so the next tap can open a new dialog.
                            dialog = null;
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_edit_knock_list);
        TextView hostView = (TextView) findViewById(R.id.knock_host);
        hostView.setText(getIntent().getStringExtra("P02"));
        this.hostListener = new PortKnockingListActivityListener(this);
        hostView.setOnClickListener(this.hostListener);
        this.knockList = (RecyclerView) findViewById(R.id.knock_list);
        // Either the plain button or the floating button is wired for adding, never both.
        if (AppUtils.isHideFloatingButtons(this)) {
            this.addButton = (Button) findViewById(R.id.knock_add_button);
            this.addButton.setVisibility(View.VISIBLE);
            this.addButton.setOnClickListener(new EditPortKnockingListActivity$ActionClickListener(0, this));
        } else {
            this.addFab = (FloatingActionButton) findViewById(R.id.knock_add_fab);
            this.addFab.show();
            this.addFab.setOnClickListener(new EditPortKnockingListActivity$ActionClickListener(1, this));
        }
        this.adapter = new KnockAdapter();
        this.knockList.setAdapter(this.adapter);
        this.knockList.setLayoutManager(new EditPortKnockingListActivity$setupRecyclerView$layoutManager$1(this, this));
        this.knockList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        this.adapter.clickListener = new PortKnockingItemListener<>(this);
        this.adapter.attachToRecyclerView(this.knockList);
        this.adapter.recyclerView = this.knockList;
        // A fresh start reads the intent, a restore the list saved under S01.
        if (savedInstanceState == null) {
            // A missing P01 extra gives null and so an empty list.
            this.adapter.setItems(parseKnockEntries(getIntent().getStringExtra("P01")));
        } else {
            Serializable value = savedInstanceState.getSerializable("S01");
            // The saved value is an ArrayList of KnockEntry, which is why KnockEntry is
            // Serializable; anything else falls back to an empty list.
            this.adapter.setItems(value instanceof ArrayList ? (ArrayList<KnockEntry>) value : new ArrayList<KnockEntry>());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current list under S01 for onCreate to restore.
        outState.putSerializable("S01", this.adapter.items);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Cancel and save come from this menu.
        getMenuInflater().inflate(R.menu.edit_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_cancel) {
            // Cancel sets no data intent.
            setResult(RESULT_CANCELED);
        } else if (itemId == R.id.menu_save) {
            Intent intent = new Intent();
            // The result uses the same key and text format as the input.
            intent.putExtra("P01", formatKnockEntries(this.adapter.items));
            setResult(RESULT_OK, intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Cancel and save both finish after setting the result; other items return above without
        // finishing.
        finish();
        return true;
    }

    /** Adds a new entry at the end of the list. */
    public static void addEntry(EditPortKnockingListActivity activity) {
        // No entry and position -1 make editEntry append.
        editEntry(activity, null, -1);
    }

    /** Opens the entry dialog; position -1 appends a new entry, any other replaces that one. */
    public static void editEntry(final EditPortKnockingListActivity activity, KnockEntry entry, final int position) {
        // The callback runs when the dialog closes, and the list changes only if the positive
        // button was pressed.
        EditPortKnockingFragment.Factory.create(entry, new ResultCallback<EditPortKnockingFragment>() {
            @Override
            public void onResult(EditPortKnockingFragment fragment) {
                if (fragment.isPositiveClicked()) {
                    KnockEntry edited = fragment.getKnockData();
                    // -1 appends; any other value replaces the item at that index.
                    if (position == -1) {
                        activity.adapter.addItem(edited);
                    } else {
                        activity.adapter.setItem(position, edited);
                    }
                }
            }
        }).show(activity.getSupportFragmentManager(), "");
    }

    /** Shows the add control again once the list is empty. */
    public static void updateEmptyState(EditPortKnockingListActivity activity) {
        // onCreate sets only one of these two fields, so the null checks pick whichever control is
        // in use.
        if (activity.addFab != null) {
            activity.addFab.show();
        }
        if (activity.addButton != null) {
            activity.addButton.setVisibility(View.VISIBLE);
        }
    }
}
