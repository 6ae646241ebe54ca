/*
 * Drives the mower control page and its alert and run-time dialogs from the status page of a
 * logged-in app. Every click through the helper is followed by a check of the title bar, so a
 * press that lands on the wrong page fails at once. The mower double's fields show what each
 * command did. The alert and counter test sets the mower's stored values before opening the page,
 * then reads back the dialog text built from them.
 */
package com.ixtevex.dayeapp;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ControlTest extends AppTestBase {

    private FragCollectionActivity openControl() {
        FragCollectionActivity home = login();
        home.findViewById(R.id.bt_mower_control).performClick();
        idle(0);
        return home;
    }

    /**
     * Waits 100 ms after the click so posted work and the mower's reply are handled before the
     * title is read.
     */
    private void click(FragCollectionActivity home, int id, int titleId) {
        home.findViewById(id).performClick();
        idle(100);
        assertEquals(app.getString(titleId), ((TextView) home.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void controlPageDrivesTheMowerAndSwitchesPages() {
        FragCollectionActivity home = openControl();
        click(home, R.id.bt_start, R.string.label_mower_control);
        assertEquals(0, mower.status);
        click(home, R.id.bt_stop, R.string.label_mower_control);
        // After Stop, bytes 3 and 4 of lastFrame() are both expected to be 1.
        assertEquals(1, lastFrame()[3]);
        assertEquals(1, lastFrame()[4]);
        click(home, R.id.bt_manually_control, R.string.label_manually_control);
        // Manual control shows the fragment at index 4. The two Back presses that follow return
        // first to the control page, then to the status tab at index 1.
        assertEquals(false, home.fragmentlist.get(4).isHidden());
        click(home, R.id.title_back, R.string.label_mower_control);
        click(home, R.id.title_back, R.string.label_tab_status);
        assertEquals(false, home.fragmentlist.get(1).isHidden());
        click(home, R.id.bt_mower_control, R.string.label_mower_control);
        click(home, R.id.bt_setting, R.string.label_tab_setting);
        assertEquals(false, home.fragmentlist.get(2).isHidden());
    }

    /**
     * Opens the alert dialog and returns two texts in this order: its custom title text, then the
     * text of its message view.
     */
    private String[] alert(FragCollectionActivity home) {
        home.findViewById(R.id.bt_alerts).performClick();
        idle(100);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        return new String[]{((TextView) dialog.getCustomTitleView()).getText().toString(),
                ((TextView) dialog.getView()).getText().toString()};
    }

    @Test
    public void alertAndCounterTexts() {
        mower.alertYear = 2024;
        mower.alertMonth = 5;
        mower.alertDay = 6;
        mower.alertHour = 7;
        mower.alertMinute = 8;
        mower.alertSecond = 9;
        mower.alertCode = 0x53;
        mower.runSeconds = new int[]{90061, 867723, 59};
        FragCollectionActivity home = openControl();
        String[] shown = alert(home);
        assertEquals("2024-5-6 07:08:09", shown[0]);
        assertEquals(app.getString(R.string.alert_s), shown[1]);

        // A month of 255 is expected to blank the dialog title. Code 0x41 is expected to show the
        // no-alert text in place of the text that code 0x53 gave.
        mower.alertMonth = 255;
        mower.alertCode = 0x41;
        shown = alert(home);
        assertEquals("", shown[0]);
        assertEquals(app.getString(R.string.alert_no), shown[1]);

        home.findViewById(R.id.bt_time).performClick();
        idle(100);
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Sixteen spaces separate each counter's label from its time.
        String gap = "                ";
        // Each counter is split into days, hours, minutes and seconds, two digits each. For
        // example, 90061 s is 86400 + 3600 + 60 + 1, giving 01d 01h 01m 01s. Likewise, 867723 s is
        // 864000 + 3600 + 120 + 3, giving 10d 01h 02m 03s.
        assertEquals(app.getString(R.string.robot_walk_motor) + gap + "01d 01h 01m 01s", items.getItem(0));
        assertEquals(app.getString(R.string.robot_Blade_motor) + gap + "10d 01h 02m 03s", items.getItem(1));
        assertEquals(app.getString(R.string.robot_work) + gap + "00d 00h 00m 59s", items.getItem(2));
    }
}
