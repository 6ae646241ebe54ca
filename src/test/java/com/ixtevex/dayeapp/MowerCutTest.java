/*
 * Checks the rain and cut settings page. Its four buttons start marked from the mower's rain and
 * cut values, clicks only move the marks without sending anything, and OK sends both choices
 * together.
 */
package com.ixtevex.dayeapp;

import android.app.Activity;

import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MowerCutTest extends AppTestBase {
    /**
     * These are background drawable resource ids: G is the gray look and N the normal one.
     */
    private static final int G = R.drawable.bt_shap_gray, N = R.drawable.bt_shap_normal;

    @Test
    public void showsRainAndCutAndOkSendsTheToggledOnes() {
        mower.rain = 1;
        mower.cut = 0;
        SettingDetailActivity page = openSetting(login(), R.id.bt_mower_cut);
        // A rain value of 1 marks rain yes, and a cut value of 0 marks cut no.
        assertArrayEquals(new int[]{G, N, N, G}, backgrounds(page));
        page.findViewById(R.id.bt_rain_no).performClick();
        page.findViewById(R.id.bt_cut_yes).performClick();
        assertArrayEquals(new int[]{N, G, G, N}, backgrounds(page));
        page.findViewById(R.id.mower_cut_ok).performClick();
        idle(100);
        assertEquals(0, mower.rain);
        assertEquals(1, mower.cut);
    }

    /** Rain yes, rain no, cut yes, cut no; gray marks the chosen ones. */
    private static int[] backgrounds(Activity page) {
        // The array starts out holding view ids. Each slot is then overwritten with the resource
        // id that button's background was created from.
        int[] ids = {R.id.bt_rain_yes, R.id.bt_rain_no, R.id.bt_cut_yes, R.id.bt_cut_no};
        for (int i = 0; i < 4; i++) {
            ids[i] = shadowOf(page.findViewById(ids[i]).getBackground()).getCreatedFromResId();
        }
        return ids;
    }
}
