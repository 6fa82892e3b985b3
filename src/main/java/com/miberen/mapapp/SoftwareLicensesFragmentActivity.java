package com.miberen.mapapp;

import android.os.Bundle;

/**
 * Shows the asset file 'software_licenses.html', listing the (open source) software used
 * in this app and the according licenses.
 */
public final class SoftwareLicensesFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation, so a restored fragment is kept.
        if (savedInstanceState == null) {
            AssetHtmlFragment f = new AssetHtmlFragment();
            // The arguments come from here, not from the intent: the HTML asset to show and the
            // stylesheet applied to it.
            Bundle bundle = new Bundle();
            bundle.putString("asset.html", "software_licenses.html");
            bundle.putString("asset.css", "nqdoc.css");
            f.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, f)
                    .commit();
        }
    }
}
