/*
 * Hosts one SearchResultsFragment built from the launching intent's extras, and uses an optional
 * "title" extra as the activity title.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Activity showing the search results.
 */
public final class SearchResultFragmentActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            SearchResultsFragment f = new SearchResultsFragment();
            Intent intent = getIntent();
            f.setArguments(intent.getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        }

        // Runs on every creation, including recreation, because the title is not restored together
        // with the fragment; without a "title" key the title stays unchanged.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("title")) {
            setTitle(bundle.getString("title"));
        }

    }
}
