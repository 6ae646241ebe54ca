/*
 * Shows a Calendar as NumberPicker columns and writes the user's picks back into it. setViewType
 * builds the columns and shows the calendar, and setTimeMillis replaces the calendar's time and
 * shows it again. onValueChange reads every column into the calendar, shows the calendar again to
 * correct ranges and values, and then passes the new milliseconds to the listener. Columns are
 * found by child index, so setViewType must run before any pick.
 */
package com.ixtevex.dayeapp.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * A date picker (type 1: year, month, day) or a time picker (type 2: hour, minute), one
 * NumberPicker per field in that order. Fields it does not show keep the value of the last
 * setTimeMillis.
 */
public class PickTimeView extends LinearLayout implements NumberPicker.OnValueChangeListener {
    private static final int TYPE_DATE = 1;
    private static final int TYPE_TIME = 2;

    /**
     * Starts at the current time. This one instance holds every field, including the fields that
     * are not shown.
     */
    private final Calendar calendar = Calendar.getInstance();
    private int viewType;
    private onSelectedChangeListener listener;

    public PickTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * A setTimeMillis call made before this only stores the time, because showCalendar shows
     * nothing until a type is set.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        removeAllViews();
        // Any type other than 1 gets two columns, but only type 2 gets ranges and values.
        int columns = viewType == TYPE_DATE ? 3 : 2;
        for (int i = 0; i < columns; i++) {
            NumberPicker picker = new NumberPicker(getContext());
            picker.setOnValueChangedListener(this);
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (viewType == TYPE_TIME) {
            // The displayed values must number max - min + 1; twoDigits(24) gives "00" to "23" for
            // the range 0..23.
            setRange(0, 0, 23, twoDigits(24));
            setRange(1, 0, 59, twoDigits(60));
        }
        showCalendar();
    }

    public void setTimeMillis(long timeMillis) {
        calendar.setTimeInMillis(timeMillis);
        showCalendar();
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        picker.setValue(newVal);
        if (viewType == TYPE_DATE) {
            // Day 1 first, so that a shorter month does not roll the date over.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, column(0).getValue());
            calendar.set(Calendar.MONTH, column(1).getValue() - 1);
            // Example: March 31, 2023 with the month column moved to 2 sets day 1, then February,
            // then day min(31, 28) = 28.
            calendar.set(Calendar.DAY_OF_MONTH,
                    Math.min(column(2).getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, column(0).getValue());
            calendar.set(Calendar.MINUTE, column(1).getValue());
        }
        // Showing the calendar again narrows the day column to the new month, here to 1..28.
        showCalendar();
        if (listener != null) {
            listener.onSelected(this, calendar.getTimeInMillis());
        }
    }

    private void showCalendar() {
        if (viewType == TYPE_DATE) {
            int year = calendar.get(Calendar.YEAR);
            // Years run from 2000 to 2099, widened to include the calendar's year, so 2105 gives
            // 2000..2105. Ranges are set before values so that each value fits its column.
            setRange(0, Math.min(2000, year), Math.max(2099, year), null);
            setRange(1, 1, 12, null);
            setRange(2, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), null);
            column(0).setValue(year);
            // Calendar months count from 0, while the column counts from 1.
            column(1).setValue(calendar.get(Calendar.MONTH) + 1);
            column(2).setValue(calendar.get(Calendar.DAY_OF_MONTH));
        } else if (viewType == TYPE_TIME) {
            column(0).setValue(calendar.get(Calendar.HOUR_OF_DAY));
            column(1).setValue(calendar.get(Calendar.MINUTE));
        }
    }

    private void setRange(int index, int min, int max, String[] shown) {
        NumberPicker picker = column(index);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Null clears any displayed strings, so the date columns show plain numbers.
        picker.setDisplayedValues(shown);
    }

    private NumberPicker column(int index) {
        return (NumberPicker) getChildAt(index);
    }

    private static String[] twoDigits(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            // Pads to two digits, so 5 becomes "05".
            values[i] = String.format("%02d", i);
        }
        return values;
    }

    /**
     * Called when the user picks, with the picked date or time in milliseconds.
     */
    public interface onSelectedChangeListener {
        void onSelected(PickTimeView view, long timeMillis);
    }
}
