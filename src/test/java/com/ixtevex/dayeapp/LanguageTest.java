/*
 * Checks the language settings page. The picker opens on the mower's language, OK sends the chosen
 * index, and a page recreated by rotation reads the language back from the mower.
 */
package com.ixtevex.dayeapp;

import android.widget.NumberPicker;

import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.Weight.PickValueView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LanguageTest extends AppTestBase {

    @Test
    public void showsTheMowersLanguageAndOkSendsThePickedOne() {
        mower.language = 5;
        SettingDetailActivity page = openSetting(login(), R.id.bt_language);
        NumberPicker picker = (NumberPicker) ((PickValueView) page.findViewById(R.id.language_pick)).getChildAt(0);
        // The picker's value is an index into its displayed names, and index 5 is expected to name
        // Polish.
        assertEquals(app.getString(R.string.language_Polish), picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(8);
        // setValue does not notify the listener, so the callback is fired by hand to let the page
        // learn the new choice.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 8);
        page.findViewById(R.id.bt_language_ok).performClick();
        idle(100);
        assertEquals(8, mower.language);
        // Turned, the page is made again and shows the mower's language once more.
        page = rotate(page);
        idle(100);
        picker = (NumberPicker) ((PickValueView) page.findViewById(R.id.language_pick)).getChildAt(0);
        // The mower now holds 8, so the new page shows 8 only if it read the mower again.
        assertEquals(8, picker.getValue());
    }
}
