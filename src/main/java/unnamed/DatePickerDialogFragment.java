/*
 * Lets the user pick a start day and an end day from two date pickers in a dialog titled with
 * export_usage. Factory.newInstance sets both calendars from epoch milliseconds and stores the
 * result callback. onCreateView bounds the pickers and, on first creation only, seeds them from
 * the calendars. The positive button rebuilds startCalendar at 00:00:00.000 and endCalendar at
 * 23:59:59.000 of the chosen days, then calls notifyCallback and dismisses. Cancel passes no
 * listener.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DatePickerDialogFragment extends ButtonDialogFragment<DatePickerDialogFragment> implements DialogLauncher {
    /**
     * Shared entry point for building the dialog with its initial range and callback already in
     * place.
     */
    public static final Factory FACTORY = new Factory((DefaultConstructorMarker) null);

    /**
     * Emptied in onDestroyView when it is non-null.
     */
    public HashMap _$_findViewCache;
    /**
     * Both calendars start at the current instant. newInstance and the positive button replace
     * them, and onCreateView reads them only to seed the pickers.
     */
    public Calendar endCalendar = Calendar.getInstance();
    public DatePicker endDatePicker;
    public Calendar startCalendar = Calendar.getInstance();
    public DatePicker startDatePicker;

    public static final class Factory {
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
        }

        /**
         * j and j2 are epoch milliseconds for the initial start and end. Only their year, month
         * and day reach the pickers, and the time of day is replaced when the user confirms. The
         * callback goes into the inherited callback field used by notifyCallback.
         */
        public final DatePickerDialogFragment newInstance(long j, long j2, ResultCallback<DatePickerDialogFragment> resultCallback) {
            DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
            datePickerDialogFragment.startCalendar = Calendar.getInstance();
            datePickerDialogFragment.startCalendar.setTimeInMillis(j);
            datePickerDialogFragment.endCalendar = Calendar.getInstance();
            datePickerDialogFragment.endCalendar.setTimeInMillis(j2);
            datePickerDialogFragment.callback = resultCallback;
            return datePickerDialogFragment;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.title = getString(R.string.export_usage);
        View inflate = layoutInflater.inflate(R.layout.dialog_date_range, viewGroup);
        View findViewById = inflate.findViewById(R.id.startDatePicker);
        this.startDatePicker = (DatePicker) findViewById;
        View findViewById2 = inflate.findViewById(R.id.endDatePicker);
        this.endDatePicker = (DatePicker) findViewById2;
        // Bounds and initial dates are applied only when there is no saved state. On recreation
        // this whole block is skipped.
        if (bundle == null) {
            // Selectable range: the last 30 days up to the end of today
            Calendar instance = Calendar.getInstance();
            // Worked case: if today is day 31 of a 31-day month, max becomes that day at
            // 23:59:59.000, and the steps below move the same instance to day 1 at 00:00:00.000 as
            // the min, so 31 calendar days can be chosen.
            instance.set(Calendar.HOUR_OF_DAY, 23);
            instance.set(Calendar.MINUTE, 59);
            instance.set(Calendar.SECOND, 59);
            instance.set(Calendar.MILLISECOND, 0);
            this.endDatePicker.setMaxDate(instance.getTimeInMillis());
            this.startDatePicker.setMaxDate(instance.getTimeInMillis());
            // MILLISECOND is still 0 from above, so the min lands exactly on midnight before
            // stepping back 30 days.
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.add(Calendar.DAY_OF_YEAR, -30);
            this.startDatePicker.setMinDate(instance.getTimeInMillis());
            this.endDatePicker.setMinDate(instance.getTimeInMillis());
            // The listener passed to init is null, so picker changes are not tracked live and are
            // read only when the positive button is pressed.
            this.startDatePicker.init(this.startCalendar.get(Calendar.YEAR), this.startCalendar.get(Calendar.MONTH), this.startCalendar.get(5), (DatePicker.OnDateChangedListener) null);
            this.endDatePicker.init(this.endCalendar.get(Calendar.YEAR), this.endCalendar.get(Calendar.MONTH), this.endCalendar.get(5), (DatePicker.OnDateChangedListener) null);
        }
        setPositiveButton(17039370, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A new calendar is taken on each confirm. Time fields are zeroed first, then
                // year, month and day are copied from the picker. DatePicker.getMonth is
                // zero-based like Calendar.MONTH, so it is passed through unchanged.
                DatePickerDialogFragment.this.startCalendar = Calendar.getInstance();
                DatePickerDialogFragment.this.startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                DatePickerDialogFragment.this.startCalendar.set(Calendar.MINUTE, 0);
                DatePickerDialogFragment.this.startCalendar.set(Calendar.SECOND, 0);
                DatePickerDialogFragment.this.startCalendar.set(Calendar.MILLISECOND, 0);
                DatePickerDialogFragment.this.startCalendar.set(Calendar.YEAR, DatePickerDialogFragment.this.startDatePicker.getYear());
                DatePickerDialogFragment.this.startCalendar.set(Calendar.MONTH, DatePickerDialogFragment.this.startDatePicker.getMonth());
                DatePickerDialogFragment.this.startCalendar.set(5, DatePickerDialogFragment.this.startDatePicker.getDayOfMonth());
                // The end is pinned to the last whole second of its day, so choosing the same day
                // in both pickers still gives a range that spans that day.
                DatePickerDialogFragment.this.endCalendar = Calendar.getInstance();
                DatePickerDialogFragment.this.endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                DatePickerDialogFragment.this.endCalendar.set(Calendar.MINUTE, 59);
                DatePickerDialogFragment.this.endCalendar.set(Calendar.SECOND, 59);
                DatePickerDialogFragment.this.endCalendar.set(Calendar.MILLISECOND, 0);
                DatePickerDialogFragment.this.endCalendar.set(Calendar.YEAR, DatePickerDialogFragment.this.endDatePicker.getYear());
                DatePickerDialogFragment.this.endCalendar.set(Calendar.MONTH, DatePickerDialogFragment.this.endDatePicker.getMonth());
                DatePickerDialogFragment.this.endCalendar.set(5, DatePickerDialogFragment.this.endDatePicker.getDayOfMonth());
                // The callback is typed on this fragment, so it is notified only after both
                // calendars hold the confirmed values. Dismiss comes last.
                DatePickerDialogFragment.this.notifyCallback();
                DatePickerDialogFragment.this.dismiss();
            }
        });
        // No listener is given for cancel, so on that path notifyCallback is never reached.
        setNegativeButton( 17039360, (View.OnClickListener) null);
        return inflate;
    }
}
