/*
 * Hosts a RouteDetailsFragment in the content view. On first creation the fragment takes the
 * launching intent's extras as its arguments, or null when there is no intent. On recreation the
 * fragment manager restores the existing fragment, so no second copy is added.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * The hosting activity for the {@link RouteDetailsFragment}.
 *
 */
public final class P2PRouteDetailsFragmentActivity extends BaseActivity {

    public P2PRouteDetailsFragmentActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            RouteDetailsFragment routeDetailsFragment = new RouteDetailsFragment();
            Intent intent = getIntent();
            routeDetailsFragment.setArguments((intent == null) ? null : intent.getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, routeDetailsFragment).commit();
        }
    }
}
