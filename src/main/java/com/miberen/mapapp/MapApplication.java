/*
 * On process termination, asks the app specifics to release their settings before the base
 * teardown.
 */
package com.miberen.mapapp;

import android.app.Application;

public class MapApplication extends Application {

    @Override
    public void onTerminate() {
        MapAppSpecifics specifics = MapAppSpecificsHolder.getInstance(getApplicationContext());
        specifics.releaseSettings();

        super.onTerminate();
    }
}
