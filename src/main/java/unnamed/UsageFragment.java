/*
 * Shows live traffic for the selected profile, a history of past sessions with totals over a
 * chosen day range, and a CSV export of sessions. setSelection stores the profile, registers the
 * config-change receiver, fills stats and history, and starts refreshTask. refreshTask reruns
 * updateStats every second on one lazily built Handler until onPause or a null selection removes
 * it. setPeriod turns the spinner position into rangeStart and rangeEnd, which loadHistory and the
 * export picker read. Export runs from the options menu through a date picker and an app chooser,
 * and onActivityResult writes the CSV for exportStart and exportEnd.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.valrevan.main.GlobalOptionsActivity;
import it.valrevan.vpnservice.VpnClientService;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Fragment showing usage statistics for a specific profile.
 */
public final class UsageFragment extends Fragment implements ConfigChangeReceiver.ConfigChangeListener, TabHostFragment.SelectionListener {

    // View references
    public TextView startTimeView;
    public TextView durationView;
    public TextView sentView;
    public TextView receivedView;
    public Spinner periodSpinner;
    public TextView totalDurationView;
    public TextView totalSentView;
    public TextView totalReceivedView;
    public ListView historyList;
    /**
     * Bounds of the displayed period in epoch milliseconds, assigned only by setPeriod.
     * loadHistory queries sessions and totals between them, and the export date picker starts from
     * them.
     */
    public long rangeStart;
    public long rangeEnd;
    /**
     * Range of the pending export, passed to writeCsv when onActivityResult receives the chosen
     * document. This class reads these fields but does not assign them.
     */
    public long exportStart;
    public long exportEnd;
    public HashMap viewCache;

    // Data
    public VpnProfile profile;

    /**
     * Built on first access by ReceiverFactory, which calls getContext(), so first access must
     * come after the fragment is attached. It is registered in setSelection and unregistered in
     * onPause or on a null selection.
     */
    public final Lazy mBroadcastReceiver = LazyKt.lazy(new ReceiverFactory());
    /**
     * One Handler created on the first getMHandler call. refreshTask is always posted to and
     * removed from this same instance, so each removeCallbacks reaches the loop that an earlier
     * post started.
     */
    public final Lazy mHandler = LazyKt.lazy(TrafficFragment.HandlerFactory.INSTANCE);
    /**
     * Single adapter shared by historyList and loadHistory, so refilling its entries updates the
     * visible list.
     */
    public final Lazy mAdapter = LazyKt.lazy(new AdapterFactory());

    public UsageFragment() {
        super();
    }

    public final ConfigChangeReceiver getMBroadcastReceiver() {
        return (ConfigChangeReceiver) mBroadcastReceiver.getValue();
    }

    public final Handler getMHandler() {
        return (Handler) mHandler.getValue();
    }

    /**
     * Adds the usage menu only while a profile is selected. The export item is disabled when the
     * profile's override is true, or, if the override is null, when the global notify setting is
     * true. The unit item matching the stored data unit is checked: 0 checks bytes, any other
     * value checks bits.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.profile != null) {
            inflater.inflate(R.menu.usage, menu);
            Boolean option = this.profile.getOptionOverride();
            boolean enabled = option != null ? option.booleanValue() : GlobalOptionsActivity.Companion.isNotifyEnabled();
            if (enabled) {
                menu.findItem(R.id.menu_export_usage).setEnabled(false);
            }

            int dataUnit = AppUtils.getDataUnit(this.getContext());
            menu.findItem(dataUnit == 0 ? R.id.menu_unit_bytes : R.id.menu_unit_bits).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export opens a date picker seeded with the current range. Each unit item stores its unit
        // and then refreshes both the live stats and the history so every size is reformatted.
        // With no profile, a unit item falls through and the method returns false.
        switch (item.getItemId()) {
            case R.id.menu_export_usage: {
                DialogLauncher picker = DatePickerDialogFragment.FACTORY.newInstance(this.rangeStart, this.rangeEnd, new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        DatePickerDialogFragment dialog = (DatePickerDialogFragment) result;
                        // Only a positive click exports, and it uses the picker's two calendars
                        // rather than rangeStart and rangeEnd.
                        if (dialog.isPositiveClicked()) {
                            long start = dialog.startCalendar.getTimeInMillis();
                            long end = dialog.endCalendar.getTimeInMillis();
                            UsageFragment.exportUsage(UsageFragment.this, start, end);
                        }
                    }
                });
                picker.show(this.getFragmentManager(), "EUSDF");
                return true;
            }
            case R.id.menu_unit_bits:
                if (this.profile != null) {
                    item.setChecked(true);
                    AppUtils.setDataUnit(this.getContext(), 1);
                    this.updateStats();
                    this.loadHistory();
                    return true;
                }
                break;
            case R.id.menu_unit_bytes:
                if (this.profile != null) {
                    item.setChecked(true);
                    AppUtils.setDataUnit(this.getContext(), 0);
                    this.updateStats();
                    this.loadHistory();
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Recomputes the range from the current spinner position, so "today" follows the current date
     * after a resume. Removing refreshTask before posting it leaves a single one-second loop even
     * if one was already queued.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.setPeriod(this.periodSpinner.getSelectedItemPosition());
        this.getMHandler().removeCallbacks(this.refreshTask);
        this.getMHandler().post(this.refreshTask);
    }

    @Override
    public void onPause() {
        // While paused, config changes are no longer received and the refresh loop stops.
        super.onPause();
        this.getMBroadcastReceiver().unregister();
        this.getMHandler().removeCallbacks(this.refreshTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setRetainInstance(true) keeps this instance, with its profile and range fields, across
        // configuration changes. The list gets the shared lazy adapter, and each spinner change
        // recomputes the range and then reloads the history.
        super.onCreateView(inflater, container, savedInstanceState);
        this.setHasOptionsMenu(true);
        this.setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_usage, container, false);
        this.startTimeView = (TextView) rootView.findViewById(R.id.start_time);
        this.durationView = (TextView) rootView.findViewById(R.id.duration);
        this.sentView = (TextView) rootView.findViewById(R.id.bytes_sent);
        this.receivedView = (TextView) rootView.findViewById(R.id.bytes_received);
        this.periodSpinner = (Spinner) rootView.findViewById(R.id.period_spinner);
        this.totalDurationView = (TextView) rootView.findViewById(R.id.total_duration);
        this.totalSentView = (TextView) rootView.findViewById(R.id.total_sent);
        this.totalReceivedView = (TextView) rootView.findViewById(R.id.total_received);
        this.historyList = (ListView) rootView.findViewById(R.id.usage_history);
        this.historyList.setAdapter((UsageHistoryAdapter) this.mAdapter.getValue());
        this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UsageFragment.this.setPeriod(position);
                UsageFragment.this.loadHistory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return rootView;
    }

    /**
     * With null it stops the refresh loop and the receiver. Otherwise it asks the profile for an
     * update when its override, or else the global notify setting, is true. It then registers the
     * receiver, fills stats and history, and restarts the refresh. Both paths end by rechecking
     * the service's current profile. Any exception ends the call silently, leaving in place
     * whatever steps already ran.
     */
    @Override
    public void setSelection(VpnProfile profile) {
        this.profile = profile;

        try {
            if (this.profile == null) {
                this.getMHandler().removeCallbacks(this.refreshTask);
                this.getMBroadcastReceiver().unregister();
                this.onProfileSelectedWithType(VpnClientService.getCurrentProfile(), VpnClientService.getCurrentState());
                return;
            }

            Boolean option = this.profile.getOptionOverride();
            boolean enabled = option != null ? option.booleanValue() : GlobalOptionsActivity.Companion.isNotifyEnabled();
            if (enabled) {
                this.profile.postUpdate();
            }

            this.getMBroadcastReceiver().register(true);
            this.updateStats();
            this.loadHistory();
            this.getMHandler().removeCallbacks(this.refreshTask);
            this.getMHandler().post(this.refreshTask);
            this.onProfileSelectedWithType(VpnClientService.getCurrentProfile(), VpnClientService.getCurrentState());
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onProfileSelected(VpnProfile profile) {
    }

    /**
     * Ignores its arguments and reloads history only when this fragment's own profile is the one
     * the service reports as current.
     */
    @Override
    public void onProfileSelectedWithType(VpnProfile profile, VpnConnection.State state) {
        if (VpnClientService.isCurrentProfile(this.profile)) {
            this.loadHistory();
        }
    }

    @Override
    public void onServiceUpdate() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Only a successful result for request code 1 writes the CSV, to
        // the returned URI over the pending export range, and failures appear in an error dialog.
        // History reloads after every result, whatever its code.
        if (resultCode == -1 && requestCode == 1) {
            try {
                Uri uri = data != null ? data.getData() : null;
                this.writeCsv(uri, this.exportStart, this.exportEnd);
            } catch (Exception e) {
                DialogUtils.showError(this, this.getString(R.string.error), e.toString());
            }
        }

        this.loadHistory();
    }

    /**
     * Shows the live session only when the service reports a positive start time and is running
     * this fragment's profile. Otherwise it shows the disconnected text and zero values. Duration
     * is the current time minus the start, so a session that started 90000 ms ago passes 90000 to
     * formatDuration.
     */
    public final void updateStats() {
        long startTime = VpnClientService.getStartTime();
        int dataUnit = AppUtils.getDataUnit(this.getContext());
        if (startTime > 0L && VpnClientService.isCurrentProfile(this.profile)) {
            this.startTimeView.setText(AppUtils.formatDate(startTime));
            this.durationView.setText(AppUtils.formatDuration(System.currentTimeMillis() - startTime));
            this.sentView.setText(AppUtils.formatSize(VpnClientService.getBytesOut(), dataUnit));
            this.receivedView.setText(AppUtils.formatSize(VpnClientService.getBytesIn(), dataUnit));
        } else {
            this.startTimeView.setText(this.getResources().getText(R.string.disconnected));
            this.durationView.setText(AppUtils.formatDuration(0L));
            this.sentView.setText(AppUtils.formatSize(0L, dataUnit));
            this.receivedView.setText(AppUtils.formatSize(0L, dataUnit));
        }
    }

    /**
     * Replaces the adapter's rows with the profile's sessions between rangeStart and rangeEnd,
     * then fills the totals views. The loaders read profile and the range fields when get runs,
     * not when they are constructed. With no profile nothing happens, and any exception is shown
     * as an error dialog.
     */
    public final void loadHistory() {
        if (this.profile != null) {
            try {
                UsageHistoryAdapter adapter = (UsageHistoryAdapter) this.mAdapter.getValue();
                final class SessionsLoader extends Lambda implements ValueProvider {
                    @Override
                    public Object get() {
                        UsageStatisticsDao database = SstpApp.companion.getDatabase().usageStatisticsDao();
                        String uuid = profile.getUuid();
                        return database.querySessions(uuid, rangeStart, rangeEnd);
                    }

                    SessionsLoader() {
                        super(0);
                    }
                }

                List sessions = (List) SstpApp.companion.callAndWait(new SessionsLoader());
                // decimalPlaces receives the stored data unit, which getView passes to formatSize
                // for every row; it has to be set before notifyDataSetChanged triggers the redraw.
                adapter.decimalPlaces = AppUtils.getDataUnit(this.getContext());
                // Clearing first makes this a replacement rather than an append, so repeated loads
                // never duplicate rows.
                adapter.entries.clear();
                adapter.entries.addAll(sessions);
                adapter.notifyDataSetChanged();
                final class TotalsLoader extends Lambda implements ValueProvider {
                    @Override
                    public Object get() {
                        UsageStatisticsDao database = SstpApp.companion.getDatabase().usageStatisticsDao();
                        String uuid = profile.getUuid();
                        return database.queryTotals(uuid, rangeStart, rangeEnd);
                    }

                    TotalsLoader() {
                        super(0);
                    }
                }

                UsageRecord totals = (UsageRecord) SstpApp.companion.callAndWait(new TotalsLoader());
                // If the totals query returns null, the previous totals remain on screen.
                if (totals != null) {
                    this.totalDurationView.setText(AppUtils.formatDuration(totals.duration));
                    int dataUnit = AppUtils.getDataUnit(this.getContext());
                    this.totalSentView.setText(AppUtils.formatSize(totals.sent, dataUnit));
                    this.totalReceivedView.setText(AppUtils.formatSize(totals.received, dataUnit));
                }
            } catch (Exception e) {
                DialogUtils.showError(this, this.getString(R.string.error), e.toString());
            }
        }
    }

    // Spinner positions: today, yesterday, last 7, 14 and 30 days.
    public final void setPeriod(int position) {
        // Start is today's midnight. End copies start and is set to 23:59:59, so its milliseconds
        // are already zero. Position 1 moves both back one day. Positions 2, 3 and 4 move only the
        // start back 7, 14 or 30 days, so position 2 spans eight calendar days including today.
        // Any other position keeps just today.
        Calendar start = Calendar.getInstance();
        // Fields 11 to 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
        start.set(11, 0);
        start.set(12, 0);
        start.set(13, 0);
        start.set(14, 0);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start.getTimeInMillis());
        end.set(11, 23);
        end.set(12, 59);
        end.set(13, 59);
        switch (position) {
            case 0:
                break;
            case 1:
                // Field 6 is Calendar.DAY_OF_YEAR, and add carries across month and year
                // boundaries.
                start.add(6, -1);
                end.add(6, -1);
                break;
            case 2:
                start.add(6, -7);
                break;
            case 3:
                start.add(6, -14);
                break;
            case 4:
                start.add(6, -30);
                break;
            default:
                break;
        }

        this.rangeStart = start.getTimeInMillis();
        this.rangeEnd = end.getTimeInMillis();
    }

    /**
     * Writes a header line and one line per session between startTime and endTime to the document
     * at uri. The PrintStream is closed by closeFinally whether or not writing fails. Any failure,
     * including opening the stream, is shown in an error dialog instead of being thrown to the
     * caller.
     */
    public final void writeCsv(Uri uri, final long startTime, final long endTime) {
        try {
            ContentResolver cr = this.getContext().getContentResolver();
            OutputStream os = cr.openOutputStream(uri);
            PrintStream ps = new PrintStream(os);
            Throwable cause = null;

            try {
                ps.println("CONNECTION_START_TIME,TOTAL_CONNECTION_SECONDS,TOTAL_BYTES_SENT,TOTAL_BYTES_RECEIVED");
                Locale currentLocale = Locale.getDefault();
                // Timestamps use an ISO 8601 style pattern with a numeric zone offset such as
                // +0100, in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", currentLocale);
                final class ExportLoader extends Lambda implements ValueProvider {
                    @Override
                    public Object get() {
                        UsageStatisticsDao database = SstpApp.companion.getDatabase().usageStatisticsDao();
                        VpnProfile current = profile;
                        String uuid;
                        // Unlike the loaders in loadHistory, this one accepts a missing profile or
                        // uuid and queries with an empty uuid instead.
                        if (current == null || (uuid = current.getUuid()) == null) {
                            uuid = "";
                        }
                        return database.querySessions(uuid, startTime, endTime);
                    }

                    ExportLoader() {
                        super(0);
                    }
                }

                for (Object item : (List) SstpApp.companion.callAndWait(new ExportLoader())) {
                    UsageRecord entry = (UsageRecord) item;
                    // Duration is written as whole seconds by integer division, so 90500 becomes
                    // 90. Sent and received are raw counts, not formatted with the data unit.
                    ps.println(sdf.format(Long.valueOf(entry.startTime)) + "," + entry.duration / 1000 + "," + entry.sent + "," + entry.received);
                }
            } catch (Throwable e) {
                // Kept so closeFinally can attach any close failure to this error rather than
                // replace it.
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(ps, cause);
            }
        } catch (Exception e) {
            DialogUtils.showError(this, this.getString(R.string.error), e.toString());
        }
    }

    public static final void onPeriodSelected(UsageFragment fragment, int position) {
        fragment.setPeriod(position);
    }

    public static final void exportUsage(UsageFragment fragment, long start, long end) {
        // Opens a chooser for a text/plain target and hands ExportResultCallback the fragment
        // together with the chosen start and end.
        DialogLauncher chooser = AppChooserDialog.create(fragment.getString(R.string.export_usage), "text/plain", new ExportResultCallback(fragment, start, end));
        chooser.show(fragment.getFragmentManager(), "STDF");
    }

    /**
     * Runs updateStats and reposts itself after 1000 ms, so once posted it repeats every second
     * until removeCallbacks. It is assigned in the instance initializer, so it exists before any
     * lifecycle method uses it.
     */
    public final Runnable refreshTask;

    /**
     * Rows for the session history, filled only by loadHistory. It is an inner class so getView
     * can inflate rows with the fragment's activity.
     */
    public final class UsageHistoryAdapter extends BaseAdapter {
        public final ArrayList<UsageRecord> entries = new ArrayList<>();
        public int decimalPlaces;

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UsageViewHolder viewHolder;
            View rowView;
            // A recycled row carries its holder in the tag, so the four findViewById lookups
            // happen once per row view.
            if (convertView == null) {
                rowView = LayoutInflater.from(UsageFragment.this.getActivity()).inflate(R.layout.item_usage, parent, false);
                viewHolder = new UsageViewHolder();
                viewHolder.startTimeView = (TextView) rowView.findViewById(R.id.start_time);
                viewHolder.durationView = (TextView) rowView.findViewById(R.id.duration);
                viewHolder.sentView = (TextView) rowView.findViewById(R.id.bytes_sent);
                viewHolder.receivedView = (TextView) rowView.findViewById(R.id.bytes_received);
                rowView.setTag(viewHolder);
            } else {
                Object tag = convertView.getTag();
                viewHolder = tag instanceof UsageViewHolder ? (UsageViewHolder) tag : null;
                rowView = convertView;
            }

            UsageRecord entry = this.entries.get(position);
            viewHolder.startTimeView.setText(AppUtils.formatDate(entry.startTime));
            viewHolder.durationView.setText(AppUtils.formatDuration(entry.duration));
            // decimalPlaces holds the stored data unit and is passed straight to formatSize for
            // both sizes.
            viewHolder.sentView.setText(AppUtils.formatSize(entry.sent, decimalPlaces));
            viewHolder.receivedView.setText(AppUtils.formatSize(entry.received, decimalPlaces));
            return rowView;
        }

        public UsageHistoryAdapter() {
        }

        public final class UsageViewHolder {
            public TextView startTimeView;
            public TextView durationView;
            public TextView sentView;
            public TextView receivedView;
        }
    }

    final class AdapterFactory extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            return new UsageHistoryAdapter();
        }

        AdapterFactory() {
            super(0);
        }
    }

    final class ReceiverFactory extends Lambda implements Function0 {
        @Override
        public Object invoke() {
            // getContext is read when the lazy is first resolved, so the receiver's context
            // depends on when mBroadcastReceiver is first used.
            Context context = UsageFragment.this.getContext();
            return new ConfigChangeReceiver(context, UsageFragment.this);
        }

        ReceiverFactory() {
            super(0);
        }
    }

    {
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                UsageFragment.refreshStats(UsageFragment.this);
                // The repost goes to the same Handler that onPause and setSelection clear, which
                // is what lets removeCallbacks end the loop.
                UsageFragment.this.getMHandler().postDelayed(this, 1000L);
            }
        };
    }

    public static final long getRangeStart(UsageFragment fragment) {
        return fragment.rangeStart;
    }

    public static final long getRangeEnd(UsageFragment fragment) {
        return fragment.rangeEnd;
    }

    public static final void refreshStats(UsageFragment fragment) {
        fragment.updateStats();
    }
}
