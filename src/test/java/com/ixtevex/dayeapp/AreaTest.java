/*
 * Checks the secondary area settings page end to end. After login, the four edit boxes show the
 * area the mower reports, and OK sends the typed values, which the mower then holds. Refused input
 * brings a toast and writes no frame.
 */
package com.ixtevex.dayeapp;

import android.widget.EditText;

import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AreaTest extends AppTestBase {
    /**
     * Box i shows and sends mower.area[i].
     */
    private static final int[] EDITS = {R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour};

    @Test
    public void showsTheAreaAndOkSendsIt() {
        // Set before login so that the page's query is answered with these values.
        mower.area = new int[]{30, 150, 20, 200};
        SettingDetailActivity page = openSetting(login(), R.id.bt_secondary_area);
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(mower.area[i]), ((EditText) page.findViewById(EDITS[i])).getText().toString());
        }
        assertArrayEquals(new int[]{40, 321, 10, 95}, send(page, "40", "321", "10", "95"));
        assertEquals(app.getString(R.string.toast_secsecondary_true), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrOutOfRangeValuesAreRefused() {
        SettingDetailActivity page = openSetting(login(), R.id.bt_secondary_area);
        // The refused sets are an empty first box, a third box of 41, a second box of 501 and a
        // first box of 300. The set accepted at the end holds 60, 500, 40 and 500.
        String[][] refused = {{"", "150", "20", "200"}, {"60", "150", "41", "200"}, {"30", "501", "20", "200"},
                {"300", "150", "20", "200"}};
        int[] toasts = {R.string.toast_secsecondary_null, R.string.toast_secsecondary_wrong,
                R.string.toast_secsecondary_wrong, R.string.toast_secsecondary_wrong};
        for (int c = 0; c < refused.length; c++) {
            // Comparing the frame count before and after a refused set shows the page wrote
            // nothing for it.
            int frames = mower.written.size();
            send(page, refused[c]);
            assertEquals(app.getString(toasts[c]), ShadowToast.getTextOfLatestToast());
            assertEquals(frames, mower.written.size());
        }
        assertArrayEquals(new int[]{60, 500, 40, 500}, send(page, "60", "500", "40", "500"));
    }

    private int[] send(SettingDetailActivity page, String... values) {
        for (int i = 0; i < 4; i++) {
            ((EditText) page.findViewById(EDITS[i])).setText(values[i]);
        }
        page.findViewById(R.id.bt_ok).performClick();
        // Lets the write be answered, since the mower replies 30 ms after each write.
        idle(100);
        // Returns the area as the mower holds it after answering the write.
        return mower.area;
    }
}
