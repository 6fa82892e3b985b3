package com.miberen.mapapp;

import com.miberen.mapapp.lrt.ProgressDialogFragment;

public final class CachedMapsFragmentActivity extends BaseActivity implements ProgressDialogFragment.RunInBackgroundHandler {

    public CachedMapsFragmentActivity() {
        super(R.layout.bulkdownload_list_activity);
    }

    /**
     * Closes this screen when the progress dialog is sent to the background.
     */
    @Override
    public void onRunInBackground() {
        finish();
    }
}
