/*
 * Checks the settings tab. Each menu button must open a page with the matching title, and the
 * secondary area and update buttons must follow the mower's type and version.
 */
package com.ixtevex.dayeapp;

import android.view.View;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsMenuTest extends AppTestBase {

    @Test
    public void eachMenuButtonOpensItsPage() {
        FragCollectionActivity home = login();
        int[] buttons = {R.id.bt_language, R.id.bt_work_time, R.id.bt_secondary_area, R.id.bt_mower_cut,
                R.id.bt_pin, R.id.bt_update, R.id.bt_mower_time};
        int[] titles = {R.string.label_language, R.string.label_Work_time, R.string.label_secondary_area,
                R.string.label_mower_cut, R.string.label_pin_setting, R.string.label_update, R.string.label_time};
        // buttons and titles are parallel arrays, and each button's page must carry the title at
        // the same index.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(app.getString(titles[i]), ((TextView) openSetting(home, buttons[i])
                    .findViewById(R.id.title_text)).getText().toString());
        }
    }

    /**
     * Type 3 with an older version (a lower second part, a two-digit third part), then type 1 with
     * the app's version; base info via the Info tab.
     */
    @Test
    public void areaAndUpdateButtonsFollowTheMower() {
        int[] v = MainActivity.mowerVersion;
        // Both entries are built from the app's own mower version. If its second part were 4, the
        // first entry would be {3, 3, 10, 2}, an older type-3 version.
        int[][] versions = {{3, v[1] - 1, 10, 2}, {1, v[1], v[2], v[3]}};
        for (int[] version : versions) {
            mower.version = version;
            FragCollectionActivity home = login();
            home.findViewById(R.id.info_btn).performClick();
            idle(100);
            home.findViewById(R.id.setting_btn).performClick();
            idle(0);
            // Only type 3 shows the secondary area button; for type 1 it must be GONE.
            int shown = version[0] == 3 ? View.VISIBLE : View.GONE;
            assertEquals(shown, home.findViewById(R.id.bt_secondary_area).getVisibility());
            // The update button must be visible for the older type-3 version. For type 1, any
            // state other than VISIBLE passes.
            assertEquals(version[0] == 3, home.findViewById(R.id.bt_update).getVisibility() == View.VISIBLE);
        }
    }
}
