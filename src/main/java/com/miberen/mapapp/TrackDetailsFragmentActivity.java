/*
 * Hosts one TrackDetailsFragment that receives the launching intent's extras as arguments. The
 * fragment is added only when savedInstanceState is null, because on recreation the fragment
 * manager restores the existing one.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Show details of a recorded track
 */
public final class TrackDetailsFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            TrackDetailsFragment f = new TrackDetailsFragment();
            Intent intent = getIntent();
            f.setArguments(intent.getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }
    }
}
