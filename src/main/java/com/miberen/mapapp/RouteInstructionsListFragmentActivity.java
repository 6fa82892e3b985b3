/*
 * Hosts one RouteInstructionsListFragment and passes it the extras of the launching intent as its
 * arguments.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the turn-by-turn instructions for the given route
 */
public final class RouteInstructionsListFragmentActivity  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that state.
        if (savedInstanceState == null) {
            RouteInstructionsListFragment f = new RouteInstructionsListFragment();
            Intent intent = getIntent();
            f.setArguments(intent.getExtras());

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, f)
                    .commit();
        }
    }

    public static final class Companion {
        private Companion() {
        }

    }

    public static final Companion companion = new Companion();
}
