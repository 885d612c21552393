/*
 * RecyclerView adapter for the saved profile list, loaded from ConfigStore records. Each row shows
 * a name, a summary with the owner and live connection state, a status line, a preferred checkbox
 * and a connect switch. bindView detaches listeners before setting checked states and reattaches
 * them afterwards, so these programmatic updates fire no callbacks. The checkbox is wired to
 * switchListener, which sets the profile's preferred flag and refreshes its state, and the switch
 * is wired to the checkListener passed in by the caller. Listeners find their row's item through
 * the view tag set during binding.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class SessionListAdapter extends SelectionAdapter<VpnProfileDbItem> {
    public final Context context;
    public final CompoundButton.OnCheckedChangeListener checkListener;
    public final CompoundButton.OnCheckedChangeListener switchListener;

    /**
     * Linear scan by uuid that returns the first matching index, or -1 for a null uuid or no
     * match; for example, uuids [a, b, a] give 1 for b and 0 for a.
     */
    public final int findPositionByName(@Nullable String uuid) {
        int position = 0;

        if (uuid == null) {
            return -1;
        } else {
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
                VpnProfileDbItem vpnProfile = (VpnProfileDbItem)iterator.next();
                if (Intrinsics.areEqual(vpnProfile.uuid, uuid)) {
                    return position;
                }
                ++position;
            }

            return -1;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = ViewUtils2.inflateLayout(parent, R.layout.item_profile, parent, false);
        return new ViewHolder(view);
    }

    public final void reloadItems() {
        // Copies the records into a new ArrayList that the adapter owns, then refreshes every row.
        ArrayList itemList = new ArrayList(ConfigStore.Companion.getRecords());
        this.dismissSnackbar();
        this.items = itemList;
        this.notifyDataSetChanged();
        this.notifyDataSetChanged();
    }

    public SessionListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkListener) {
        this.context = context;
        this.checkListener = checkListener;
        // Loads items the same way as reloadItems, before the listener field is created.
        ArrayList itemList = new ArrayList(ConfigStore.Companion.getRecords());
        this.dismissSnackbar();
        this.items = itemList;
        this.notifyDataSetChanged();
        this.switchListener = new CompoundButton.OnCheckedChangeListener() {
            // Reads the item from the button's tag; a missing or non-item tag, or an item with no
            // detailed profile, is ignored.
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Object tag = button.getTag();
                if (!(tag instanceof VpnProfileDbItem)) {
                    tag = null;
                }
                VpnProfileDbItem item = (VpnProfileDbItem)tag;
                if (item != null) {
                    VpnProfile session = item.getVpnProfileWithDetails();
                    if (session != null) {
                        // Stores the new preferred value, then refreshes the profile's state with
                        // the adapter's context.
                        session.setPreferred(isChecked);
                        session.refreshState(SessionListAdapter.this.context);
                    }
                }

            }
        };
    }

    public final class ViewHolder extends SelectionAdapter<VpnProfileDbItem>.SelectionHolder {
        public TextView titleView;
        public TextView summaryView;
        public TextView statusView;
        public CheckBox checkBox;
        public SwitchCompat switchView;

        @Override
        public void bindView() {
            VpnProfileDbItem item = (VpnProfileDbItem)this.item;
            VpnProfile session = item.getVpnProfile();
            boolean selecting;
            // An active action mode means selection is in progress; the switch becomes INVISIBLE
            // rather than GONE, so the row layout does not shift.
            if (SessionListAdapter.this.actionMode != null) {
                selecting = true;
            } else {
                selecting = false;
            }

            if (selecting) {
                SwitchCompat switchView = this.switchView;
                if (switchView != null) {
                    switchView.setVisibility(View.INVISIBLE);
                }
            } else {
                SwitchCompat switchView = this.switchView;
                if (switchView != null) {
                    switchView.setVisibility(View.VISIBLE);
                }
            }

            if (this.switchView != null) {
                this.switchView.setTag(item);
                SwitchCompat switchView = this.switchView;
                if (switchView == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                // The listener is cleared before any setChecked below, so rebinding a recycled row
                // does not fire the caller's listener.
                switchView.setOnCheckedChangeListener(null);
            }

            TextView titleView = this.titleView;
            if (titleView != null) {
                titleView.setText(item.name);
            }

            String label = item.primaryText;
            // The owner is appended in parentheses only when it is not empty: primary text A with
            // owner B gives "A (B)".
            boolean ownerEmpty = item.owner.length() == 0;
            if (!ownerEmpty) {
                label = ViewUtils2.newBuilderConcat(label, " (").append(item.owner).append(")").toString();
            }

            String label1 = label;
            ConnectionState stateTracker;
            // Connection state is shown only when the profile has a tracker that reports itself
            // visible; its text is added in another pair of parentheses, giving "A (B) (state)".
            if (session != null && (stateTracker = session.getStateTracker()) != null && stateTracker.isVisible()) {
                VpnConnection.State state = session.getStateTracker().getConnectionState();
                String stateLabel = ViewUtils2.concat(ViewUtils2.newBuilder(ViewUtils2.concat(label, " (")).append(VpnConnection.STATE_TEXT.getText(SessionListAdapter.this.context, state)).toString(), ")");
                label1 = stateLabel;
                SwitchCompat switchView;
                if (this.switchView != null) {
                    // While disconnecting, the switch is turned off and disabled; any other
                    // visible state shows it on and enabled.
                    if (state == VpnConnection.State.DISCONNECTING) {
                        switchView = this.switchView;
                        if (switchView != null) {
                            switchView.setEnabled(false);
                        }

                        switchView = this.switchView;
                        if (switchView == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        switchView.setChecked(false);
                    } else {
                        switchView = this.switchView;
                        if (switchView != null) {
                            switchView.setEnabled(true);
                        }

                        switchView = this.switchView;
                        if (switchView == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        switchView.setChecked(true);
                    }
                }
            } else {
                // With no visible state, the switch is enabled and off, and the summary carries no
                // state text.
                SwitchCompat switchView;
                if (this.switchView != null) {
                    switchView = this.switchView;
                    if (switchView != null) {
                        switchView.setEnabled(true);
                    }

                    switchView = this.switchView;
                    if (switchView == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }

                    switchView.setChecked(false);
                }

                label1 = label;
            }

            TextView summaryView = this.summaryView;
            if (summaryView == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            summaryView.setText((CharSequence)label1);
            // With a loaded profile the status line shows its current server name; otherwise it
            // shows the item's stored secondary text.
            if (session != null) {
                TextView statusView = this.statusView;
                if (statusView == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                statusView.setText((CharSequence)session.getCurrentServerName(true));
            } else {
                TextView statusView = this.statusView;
                if (statusView == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                statusView.setText((CharSequence)item.secondaryText);
            }

            // The checkbox listener is removed before setChecked and restored afterwards, so
            // binding does not write the preferred flag again.
            if (this.checkBox != null) {
                this.checkBox.setOnCheckedChangeListener(null);
                CheckBox checkBox = this.checkBox;
                if (checkBox == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                checkBox.setTag(item);
                checkBox = this.checkBox;
                if (checkBox == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                checkBox.setChecked(item.preferred);
                checkBox = this.checkBox;
                if (checkBox == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                checkBox.setOnCheckedChangeListener(SessionListAdapter.this.switchListener);
            }

            // The switch listener is restored last, after its checked state is final.
            if (this.switchView != null) {
                this.switchView.setOnCheckedChangeListener(SessionListAdapter.this.checkListener);
            }

        }

        public ViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.name);
            this.summaryView = view.findViewById(R.id.summary);
            this.statusView = view.findViewById(R.id.status);
            this.checkBox = view.findViewById(R.id.checkbox);
            this.switchView = view.findViewById(R.id.connect_switch);
        }
    }
}
