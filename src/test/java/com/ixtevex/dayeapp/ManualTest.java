/*
 * Tests the manual drive page by touching its arrow views and reading, in order, the commands the
 * mower double received. Holding an arrow is expected to send one command at once and a second
 * after 700 ms. Releasing or cancelling sends another after 1400 ms. The force-stop button sends
 * its command at once and drops any command still waiting.
 */
package com.ixtevex.dayeapp;

import android.view.MotionEvent;
import android.view.View;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ManualTest extends AppTestBase {

    private View openManual() {
        FragCollectionActivity home = login();
        home.findViewById(R.id.bt_mower_control).performClick();
        idle(0);
        home.findViewById(R.id.bt_manually_control).performClick();
        idle(0);
        return home.getWindow().getDecorView();
    }

    /**
     * Sends a bare touch event at (0, 0) with the given action, then runs the work already due, so
     * any command sent at once is recorded before the caller checks.
     */
    private static void touch(View arrow, int action) {
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle(0);
    }

    private void assertCommands(Integer... commands) {
        assertEquals(Arrays.asList(commands), mower.manualCommands);
    }

    @Test
    public void holdMovesAfterTheBladeReleaseStopsAndButtonsSend() {
        View page = openManual();
        View top = page.findViewById(R.id.control_top);
        touch(top, MotionEvent.ACTION_DOWN);
        assertCommands(6);
        // At 699 ms the second command is still pending. One more millisecond makes 700 and
        // releases it.
        idle(699);
        assertCommands(6);
        idle(1);
        assertCommands(6, 1);
        touch(top, MotionEvent.ACTION_UP);
        // The same boundary holds after release: nothing arrives at 1399 ms, and command 5 arrives
        // at 1400 ms.
        idle(1399);
        assertCommands(6, 1);
        idle(1);
        assertCommands(6, 1, 5);

        page.findViewById(R.id.bt_stop_force).performClick();
        idle(0);
        assertCommands(6, 1, 5, 8);
        page.findViewById(R.id.bt_goto_work_manually).performClick();
        idle(100);
        assertEquals(0, mower.status);
        assertEquals(Arrays.asList(1, 2), Arrays.asList((int) lastFrame()[3], (int) lastFrame()[4]));
    }

    @Test
    public void aCancelledTouchStopsAndForceStopDropsWhatIsQueued() {
        View page = openManual();
        View top = page.findViewById(R.id.control_top);
        touch(top, MotionEvent.ACTION_DOWN);
        idle(700);
        touch(top, MotionEvent.ACTION_CANCEL);
        idle(1400);
        assertCommands(6, 1, 5);
        touch(page.findViewById(R.id.control_left), MotionEvent.ACTION_DOWN);
        page.findViewById(R.id.bt_stop_force).performClick();
        // The left arrow's 6 went out on touch, but its delayed command never follows, even 2000
        // ms later, because force stop dropped it.
        idle(2000);
        assertCommands(6, 1, 5, 6, 8);
    }

    @Test
    public void backArrowStopsTheBladeFirst() {
        View back = openManual().findViewById(R.id.control_bottom);
        touch(back, MotionEvent.ACTION_DOWN);
        idle(700);
        // The back arrow opens with 7 where the forward arrow opens with 6, then sends 2 after 700
        // ms.
        assertCommands(7, 2);
        touch(back, MotionEvent.ACTION_UP);
        idle(1400);
        assertCommands(7, 2, 5);
    }
}
