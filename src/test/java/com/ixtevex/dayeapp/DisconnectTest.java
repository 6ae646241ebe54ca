/*
 * Drops the Bluetooth link while a settings page is open and checks the app's reaction. A toast
 * must name the mower, the status page's label and connect button must switch to the disconnected
 * look, and the open settings page must be finishing.
 */
package com.ixtevex.dayeapp;

import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyActivity.SettingDetailActivity;
import com.ixtevex.dayeapp.host.MowerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DisconnectTest extends AppTestBase {

    @Test
    public void droppedLinkIsShownAndSettingsClose() {
        FragCollectionActivity home = login();
        SettingDetailActivity page = openSetting(home, R.id.bt_mower_cut);
        mower.dropLink();
        // Only work already due is run, with no clock advance, so the whole reaction to the
        // dropped link is expected without any delayed task.
        idle(0);
        assertTrue(ShadowToast.showedToast(MowerStandIn.NAME + " " + app.getString(R.string.disconnect_label)));
        assertEquals(app.getString(R.string.label_bluetooth_disconnected),
                ((TextView) home.findViewById(R.id.connect_bt_text)).getText().toString());
        assertEquals(R.drawable.bt_shap_unconnect,
                shadowOf(home.findViewById(R.id.bt_connect_control).getBackground()).getCreatedFromResId());
        assertTrue(page.isFinishing());
    }
}
