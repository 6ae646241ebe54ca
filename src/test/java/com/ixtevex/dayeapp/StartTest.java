/*
 * Covers the start screen. The scan list must show the mower, the PIN dialog must open the status
 * page only for the right PIN, and cancelling the dialog must show a notice.
 */
package com.ixtevex.dayeapp;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.host.MowerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void listsTheMowerAndTheRightPinOpensTheStatusPage() {
        mower.pin = "4321";
        MainActivity main = startAndEnterPin("4321");
        // Each list entry is the device name and its address, on two lines.
        assertEquals(MowerStandIn.NAME + "\n" + MowerStandIn.ADDRESS,
                ((ListView) main.findViewById(R.id.device_list)).getAdapter().getItem(0));
        assertTrue(MainActivity.isNotifySuccess);
        // The status page is expected to be the next activity started, and its title is the status
        // tab label.
        FragCollectionActivity home = startNext(main, FragCollectionActivity.class);
        assertEquals(app.getString(R.string.label_tab_status),
                ((TextView) home.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aWrongPinIsRefused() {
        MainActivity main = startAndEnterPin("9999");
        assertEquals(app.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        // A wrong PIN must leave the app on the start screen with no activity started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelShowsTheNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = tapMower(main);
        // Back must not close the PIN dialog. Only the negative button closes it, showing the
        // notice.
        dialog.onBackPressed();
        idle(0);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(app.getString(R.string.input_pin_notice), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
