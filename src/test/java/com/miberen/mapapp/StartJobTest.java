package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startAcceptsLicenceAndOpensTheMap() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        assertNotNull(map);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("lic.accepted", false));
    }
}
