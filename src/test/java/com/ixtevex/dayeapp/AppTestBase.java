package com.ixtevex.dayeapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.github.cirno_poi.verifyedittextlibrary.VerifyEditText;
import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.host.MowerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mower stand-in in reach, and the steps a user takes from the app's start: the list, the
 * tap, the PIN, the settings menu.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected MowerStandIn mower;
    /** Activities started through these helpers; closed after each test. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void putMowerInReach() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        mower = new MowerStandIn(app);
    }

    /**
     * Destroys the test's activities, so that their data observers and status timers do not act
     * on the mower of later tests (the stand-in's MAC is the same in each).
     */
    @After
    public void closeActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed by the test
            }
        }
        started.clear();
    }

    /**
     * Runs the main looper for the given clock time; the mower answers 30 ms after a write.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the mower in the app's list and lets the link and the PIN query be answered; returns
     * the PIN dialog.
     */
    protected AlertDialog tapMower(MainActivity main) {
        idle(0);
        ((ListView) main.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        idle(0);
        mower.answerConnection();
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Starts the app, taps the mower and types the PIN into the PIN dialog.
     */
    protected MainActivity startAndEnterPin(String pin) {
        MainActivity main = track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        enterPin(main, pin);
        return main;
    }

    /**
     * Taps the mower in the app's list and types the PIN into the PIN dialog.
     */
    protected void enterPin(MainActivity main, String pin) {
        AlertDialog dialog = tapMower(main);
        ((VerifyEditText) dialog.findViewById(R.id.pin_input)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /**
     * Logs in with the mower's PIN and returns the status page that opens.
     */
    protected FragCollectionActivity login() {
        FragCollectionActivity home = startNext(startAndEnterPin(mower.pin), FragCollectionActivity.class);
        idle(100);
        return home;
    }

    /**
     * Waits for the status page's first poll (its timer thread ticks 700 ms after the page opens)
     * and lets the mower's base info be answered.
     */
    protected void awaitPoll() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!polled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle(0);
        }
        idle(100);
    }

    private boolean polled() {
        for (byte[] frame : mower.written) {
            if (frame[0] == 0x44 && frame[3] == 0x00) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a settings page through the settings tab and its menu button, and lets the page's
     * query be answered.
     */
    protected SettingDetailActivity openSetting(FragCollectionActivity home, int buttonId) {
        home.findViewById(R.id.setting_btn).performClick();
        idle(0);
        home.findViewById(buttonId).performClick();
        SettingDetailActivity page = startNext(home, SettingDetailActivity.class);
        idle(100);
        return page;
    }

    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return track(Robolectric.buildActivity(type, next)).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /**
     * Leaves the app (Home) and comes back to it, as Android takes the activity through its life.
     */
    protected static void leaveAndComeBack(Activity activity) {
        controllerOf(activity).pause().stop().restart().resume();
    }

    /**
     * Turns the screen: Android saves the activity's state, destroys it and makes it again from
     * that state.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        return (T) controllerOf(activity).recreate().get();
    }

    private static ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not started here");
    }

    /**
     * Destroys the activities that have finished, as Android does soon after.
     */
    protected static void destroyFinished() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get().isFinishing()) {
                started.remove(i).pause().stop().destroy();
            }
        }
    }

    protected byte[] lastFrame() {
        return mower.written.get(mower.written.size() - 1);
    }
}
