/*
 * Checks the mower clock settings page against the mower test double. The date and time pickers
 * must open on the clock the mower reports, and the send button must write the picked values back
 * to it.
 */
package com.ixtevex.dayeapp;

import android.widget.NumberPicker;

import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.Weight.PickTimeView;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ClockTest extends AppTestBase {

    @Test
    public void showsTheMowersClockAndSendSetsItWithAPickedHour() {
        mower.year = 2031;
        mower.month = 11;
        mower.day = 27;
        mower.hour = 17;
        mower.minute = 45;
        SettingDetailActivity page = openSetting(login(), R.id.bt_mower_time);
        PickTimeView date = page.findViewById(R.id.pick_date);
        PickTimeView time = page.findViewById(R.id.pick_time);
        assertArrayEquals(new int[]{2031, 11, 27, 17, 45}, new int[]{column(date, 0).getValue(),
                column(date, 1).getValue(), column(date, 2).getValue(), column(time, 0).getValue(),
                column(time, 1).getValue()});

        // The mower's clock is zeroed before the send, so the assertion after it proves the page
        // wrote its own picker values rather than leaving the old ones in place.
        mower.year = 2000;
        mower.month = 1;
        mower.day = 1;
        mower.hour = 0;
        mower.minute = 0;
        page.findViewById(R.id.bt_sendTime).performClick();
        idle(100);
        assertArrayEquals(new int[]{2031, 11, 27, 17, 45},
                new int[]{mower.year, mower.month, mower.day, mower.hour, mower.minute});

        NumberPicker hour = column(time, 0);
        hour.setValue(8);
        // NumberPicker.setValue does not notify its listener, so the change callback is fired by
        // hand, as a user's turn would, for the page to take hour 8.
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 17, 8);
        page.findViewById(R.id.bt_sendTime).performClick();
        idle(100);
        assertEquals(8, mower.hour);
        // Only the hour column moved, so the minute sent stays at the 45 first shown.
        assertEquals(45, mower.minute);
    }

    /**
     * The date view's children are the year, month and day columns, and the time view's are the
     * hour and minute columns, in the order the first assertion reads them.
     */
    private static NumberPicker column(PickTimeView view, int index) {
        return (NumberPicker) view.getChildAt(index);
    }
}
