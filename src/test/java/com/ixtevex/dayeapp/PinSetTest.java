/*
 * Tests the PIN change page. A valid change must reach the mower, the static current PIN and the
 * Pin preferences. Bad input must be refused by the app before anything is written, and a refusal
 * from the mower itself must be shown while the app keeps its old PIN.
 */
package com.ixtevex.dayeapp;

import android.content.Context;
import android.widget.EditText;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class PinSetTest extends AppTestBase {

    @Test
    public void theNewPinReachesTheMowerAndIsKept() throws Exception {
        enter(openPinPage(), mower.pin, "5678", "5678");
        assertEquals("5678", mower.pin);
        assertEquals("5678", MainActivity.sPinNumString);
        assertEquals("5678", app.getSharedPreferences("Pin", Context.MODE_PRIVATE).getString("PinNumString", null));
    }

    @Test
    public void badEntriesAreRefusedAndTheMowersRefusalIsShown() throws Exception {
        SettingDetailActivity page = openPinPage();
        int sent = mower.written.size();
        // A three-digit PIN and a repeat that differs both give the four-digit toast. An old PIN
        // other than the known 1234 gives the old-PIN toast.
        String[][] entries = {{"1234", "567", "567"}, {"1234", "5678", "5679"}, {"0000", "5678", "5678"}};
        String[] toasts = {"PinCode is restricted to 4 numbers", "PinCode is restricted to 4 numbers", "oldPin error"};
        for (int i = 0; i < entries.length; i++) {
            enter(page, entries[i][0], entries[i][1], entries[i][2]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the three refused entries may write anything to the mower.
        assertEquals(sent, mower.written.size());

        // The app still takes 1234 as the old PIN, so its own checks pass. The mower, now holding
        // 9999, is expected to refuse, and the app keeps 1234.
        mower.pin = "9999";
        enter(page, "1234", "5678", "5678");
        assertEquals("Sorry! PIN set failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", MainActivity.sPinNumString);
    }

    /** The status poll brings the mower type (standard layout); then the PIN page. */
    private SettingDetailActivity openPinPage() throws InterruptedException {
        mower.pin = "1234";
        mower.version = new int[]{3, 1, 0, 0};
        FragCollectionActivity home = login();
        awaitPoll();
        return openSetting(home, R.id.bt_pin);
    }

    private static void enter(SettingDetailActivity page, String old, String pin, String repeat) {
        ((EditText) page.findViewById(R.id.et_old_pin)).setText(old);
        ((EditText) page.findViewById(R.id.et_new_pin)).setText(pin);
        ((EditText) page.findViewById(R.id.et_new_pin_repeat)).setText(repeat);
        // Toasts are cleared first, so the latest toast afterwards can only come from this press.
        ShadowToast.reset();
        page.findViewById(R.id.bt_set_pin_ok).performClick();
        idle(100);
    }
}
