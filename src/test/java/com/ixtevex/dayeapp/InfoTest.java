/*
 * Checks the Info tab's two version lines and that the mower's version is stored. The app line
 * uses the package's versionName. The mower's four version parts are joined with dots, prefixed
 * with V on screen, and saved without the V under InfoFragment.MOWER_VERSION in the VERSION
 * preferences.
 */
package com.ixtevex.dayeapp;

import android.content.Context;
import android.widget.TextView;

import com.ixtevex.dayeapp.MyActivity.FragCollectionActivity;
import com.ixtevex.dayeapp.MyFragment.InfoFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InfoTest extends AppTestBase {

    @Test
    public void infoTabShowsBothVersionsAndKeepsTheMowers() throws Exception {
        mower.version = new int[]{3, 9, 8, 7};
        FragCollectionActivity home = login();
        home.findViewById(R.id.info_btn).performClick();
        idle(100);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("App software version: " + versionName + " for Android",
                ((TextView) home.findViewById(R.id.info_app_version)).getText().toString());
        assertEquals("Mower software version: V3.9.8.7",
                ((TextView) home.findViewById(R.id.info_mower_version)).getText().toString());
        assertEquals("3.9.8.7", app.getSharedPreferences("VERSION", Context.MODE_PRIVATE)
                .getString(InfoFragment.MOWER_VERSION, null));
    }
}
