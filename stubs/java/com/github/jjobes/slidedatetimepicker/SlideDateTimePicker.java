/* Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker, obfuscated), which is not served: a real date-and-time picker dialog with the bounds, start date, colour and listener the app sets. */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/** The picker: a dialog with a date picker (held within the bounds) and a 24-hour time picker. */
public class SlideDateTimePicker {
    private static final String TAG = "slide_date_time_picker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate, minDate, maxDate;
    private final int indicatorColor;

    private SlideDateTimePicker(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        initialDate = builder.initialDate;
        minDate = builder.minDate;
        maxDate = builder.maxDate;
        indicatorColor = builder.indicatorColor;
    }

    /** Shows the picker. */
    public void a() {
        PickerFragment fragment = new PickerFragment();
        fragment.picker = this;
        fragment.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate, minDate, maxDate;
        private int indicatorColor;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        /** The listener. */
        public Builder a(SlideDateTimeListener listener) { this.listener = listener; return this; }
        /** The date shown first. */
        public Builder a(Date initialDate) { this.initialDate = initialDate; return this; }
        /** The colour of the dialog's buttons. */
        public Builder b(int indicatorColor) { this.indicatorColor = indicatorColor; return this; }
        /** The earliest date, or null. */
        public Builder b(Date minDate) { this.minDate = minDate; return this; }
        /** The latest date, or null. */
        public Builder c(Date maxDate) { this.maxDate = maxDate; return this; }
        /** Builds the picker. */
        public SlideDateTimePicker a() { return new SlideDateTimePicker(this); }
    }

    public static class PickerFragment extends DialogFragment {
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            if (picker == null) {
                // Recreated by the system: the listener did not survive, so there is nothing to pick for.
                dismissAllowingStateLoss();
                return new AlertDialog.Builder(context).create();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(picker.initialDate != null ? picker.initialDate : new Date());
            final DatePicker datePicker = new DatePicker(context);
            if (picker.minDate != null) datePicker.setMinDate(picker.minDate.getTime());
            if (picker.maxDate != null) datePicker.setMaxDate(picker.maxDate.getTime());
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            final TimePicker timePicker = new TimePicker(context);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(layout);
            // Date and time share one scrolling dialog here, and Cancel only closes it without
            // telling the listener; the library shows date and time on two sliding tabs and tells
            // its listener of a cancel.
            return new AlertDialog.Builder(context)
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Calendar picked = Calendar.getInstance();
                            picked.clear();
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                            if (picker.listener != null) picker.listener.a(picked.getTime());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (picker != null && picker.indicatorColor != 0 && getDialog() instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) getDialog();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(picker.indicatorColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(picker.indicatorColor);
            }
        }
    }
}
