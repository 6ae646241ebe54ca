/*
 * Follows the status page through poll cycles. The battery icon, status labels and button text
 * must follow what the mower reports, and the go-to-work and back-to-station buttons must change
 * the mower's status. A fresh poll is expected when the page returns from Home or is recreated by
 * rotation. The connect button disconnects on its first press and closes the page on the second.
 */
package com.ixtevex.dayeapp;

import android.widget.ImageButton;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusTest extends AppTestBase {

    @Test
    public void pollShowsTheMowerAndTheButtonsDriveIt() throws InterruptedException {
        mower.battery = 57;
        mower.status = 0;
        FragCollectionActivity home = login();
        TextView label = home.findViewById(R.id.connect_bt_text);
        awaitPoll();
        assertEquals(app.getString(R.string.label_bluetooth_connected), label.getText().toString());
        // Battery 57 is expected to show battery2, and later 95 is expected to show battery4.
        assertEquals(R.drawable.battery2, shadowOf(((ImageButton) home.findViewById(R.id.bt_battery))
                .getDrawable()).getCreatedFromResId());
        // Status 0 marks the lawn label gray.
        assertEquals(R.drawable.bt_shap_gray,
                shadowOf(home.findViewById(R.id.label_status_lawn).getBackground()).getCreatedFromResId());
        TextView goToWork = home.findViewById(R.id.bt_goto_work);
        TextView backToStation = home.findViewById(R.id.bt_back_station);
        assertTrue(goToWork.isEnabled() && backToStation.isEnabled());
        assertEquals(app.getString(R.string.label_go_work), goToWork.getText().toString());

        backToStation.performClick();
        idle(100);
        // Back to station sets status 1. After the next poll, the station label must turn gray and
        // the lawn label normal.
        assertEquals(1, mower.status);
        // Back from Home, the page polls again and shows the mower where it is now.
        mower.battery = 95;
        pollAfterComingBack(home);
        assertEquals(R.drawable.battery4, shadowOf(((ImageButton) home.findViewById(R.id.bt_battery))
                .getDrawable()).getCreatedFromResId());
        assertLabels(home, R.drawable.bt_shap_gray, R.drawable.bt_shap_normal);
        goToWork.performClick();
        idle(100);
        assertEquals(0, mower.status);
        pollAfterComingBack(home);
        assertLabels(home, R.drawable.bt_shap_normal, R.drawable.bt_shap_gray);
        // Turned, the page is made again and the poll fills the new one.
        mower.written.clear();
        home = rotate(home);
        awaitPoll();
        assertLabels(home, R.drawable.bt_shap_normal, R.drawable.bt_shap_gray);
        // The label is looked up again because the old one belongs to the page instance that the
        // rotation replaced.
        label = home.findViewById(R.id.connect_bt_text);

        home.findViewById(R.id.bt_connect_control).performClick();
        idle(100);
        assertEquals(app.getString(R.string.label_bluetooth_disconnected), label.getText().toString());
        // The first press only disconnects; the page closes on the second.
        assertFalse(home.isFinishing());
        home.findViewById(R.id.bt_connect_control).performClick();
        assertTrue(home.isFinishing());
    }

    /**
     * Clears the mower's record of writes, sends the page to the background and back, then waits
     * for the poll that follows.
     */
    private void pollAfterComingBack(FragCollectionActivity home) throws InterruptedException {
        mower.written.clear();
        leaveAndComeBack(home);
        awaitPoll();
    }

    /**
     * Checks the backgrounds of the station and lawn labels; gray marks where the mower is.
     */
    private static void assertLabels(FragCollectionActivity home, int station, int lawn) {
        assertEquals(station, shadowOf(home.findViewById(R.id.label_status_station).getBackground())
                .getCreatedFromResId());
        assertEquals(lawn, shadowOf(home.findViewById(R.id.label_status_lawn).getBackground())
                .getCreatedFromResId());
    }
}
