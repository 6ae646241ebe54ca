/*
 * Tests the working-time settings page against the mower's seven start hours and work hours: each
 * test checks the list rows against text built from those arrays, changes one day through the
 * row's popup and sends. A send must add exactly two written frames, 0x04 at index 3 and then
 * 0x05, after which the mower holds the picked day. A start plus hours above 24 is refused with a
 * toast, and with every day at zero the send button asks in a dialog first.
 */
package com.ixtevex.dayeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.Weight.PickValueView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WorkingTimeTest extends AppTestBase {

    @Test
    public void showsTheWeekAndSendsAPickedDay() throws Exception {
        mower.startHours = new int[]{9, 8, 7, 6, 5, 10, 11};
        mower.workHours = new int[]{4, 3, 2, 1, 5, 2, 6};
        SettingDetailActivity page = openSetting(login(), R.id.bt_work_time);
        ListView list = page.findViewById(R.id.work_time_list);
        assertEquals(shownByMower(), rows(list));
        // Frame count before sending, so send can find the two new frames by index.
        int frames = mower.written.size();
        pick(list, 4, 20, 4); // exactly 24 h passes
        send(page, frames);
        // Only day 4 changed; the other six days keep their seeded hours.
        assertArrayEquals(new int[]{9, 8, 7, 6, 20, 10, 11}, mower.startHours);
        assertArrayEquals(new int[]{4, 3, 2, 1, 4, 2, 6}, mower.workHours);
    }

    @Test
    public void refreshOverTwentyFourAndAllZero() throws Exception {
        SettingDetailActivity page = openSetting(login(), R.id.bt_work_time);
        ListView list = page.findViewById(R.id.work_time_list);
        // Set after the page opened, so the list shows the zeros only once the refresh reads them.
        mower.startHours = new int[7];
        mower.workHours = new int[7];
        page.findViewById(R.id.btn_working_time_refresh).performClick();
        idle(100);
        // The refresh writes a frame with 0x14 at index 3.
        assertEquals(0x14, lastFrame()[3]);
        assertEquals(shownByMower(), rows(list));
        int frames = mower.written.size();
        // Row 1 is Tuesday: start 20 plus 5 hours is 25, over 24, so nothing is sent and a toast
        // names the day.
        pick(list, 1, 20, 5);
        page.findViewById(R.id.bt_sendWorkTime).performClick();
        assertEquals("Tue:Time out of bounds", ShadowToast.getTextOfLatestToast());
        // Back to 0 and 0, leaving every day at zero.
        pick(list, 1, 0, 0);
        page.findViewById(R.id.bt_sendWorkTime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_working_time), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send(null, frames); // only Yes's two frames: the refused day sent nothing
    }

    /** Waits for frame 05, which the page sends from worker threads after 04 is written. */
    private void send(SettingDetailActivity page, int frames) throws InterruptedException {
        // A null page skips the click, for a send already started elsewhere, here by the dialog's
        // Yes button.
        if (page != null) {
            page.findViewById(R.id.bt_sendWorkTime).performClick();
        }
        // Polls for up to five seconds, 5 ms at a time, until both frames are written.
        long deadline = System.currentTimeMillis() + 5000;
        while (mower.written.size() < frames + 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            idle(10);
        }
        idle(100);
        // The exact count also fails if a third frame was written.
        assertEquals(frames + 2, mower.written.size());
        assertEquals(0x04, mower.written.get(frames)[3]);
        assertEquals(0x05, mower.written.get(frames + 1)[3]);
    }

    private void pick(ListView list, int day, int start, int hours) {
        list.performItemClick(list.getAdapter().getView(day, null, list), day, day);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        PickValueView pickView = popup.getContentView().findViewById(R.id.work_time_pick);
        int[] values = {start, hours};
        for (int i = 0; i < 2; i++) {
            // Child 0 is the start-hour picker and child 1 the hours picker, in the order of
            // values.
            NumberPicker picker = (NumberPicker) pickView.getChildAt(i);
            int old = picker.getValue();
            picker.setValue(values[i]);
            // NumberPicker.setValue does not call the change listener, so the test calls it by
            // hand for the page to see the pick.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, values[i]);
        }
        popup.getContentView().findViewById(R.id.pop_done).performClick();
    }

    private String shownByMower() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Start 9 with 4 hours gives "9:00 4 Hours|", the same form rows() builds from the
            // list.
            rows.append(mower.startHours[i]).append(":00 ").append(mower.workHours[i]).append(" Hours|");
        }
        return rows.toString();
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.work_time)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.work_hours)).getText()).append('|');
        }
        return rows.toString();
    }
}
