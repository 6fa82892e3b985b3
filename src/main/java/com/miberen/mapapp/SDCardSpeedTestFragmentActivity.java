/*
 * Hosts one SdcardSpeedtestFragment and hands it the extras of the launching intent as arguments.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows a speedtest for a selected SDCard.
 */
public final class SDCardSpeedTestFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            SdcardSpeedtestFragment f = new SdcardSpeedtestFragment();
            Intent intent = getIntent();
            f.setArguments(intent.getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }
    }
}
