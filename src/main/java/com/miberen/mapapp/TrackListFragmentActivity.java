package com.miberen.mapapp;

import android.content.Intent;

/**
 * Shows the list of existing tracks.
 */
public final class TrackListFragmentActivity extends AbstractFolderSelectActivity {

    @Override
    public BaseListFragment<?> createFragment() {
        // Supplies the track list as the fragment shown by the folder-select base activity.
        return new TrackListFragment();
    }

    /**
     * Results of the import pickers that the track list starts go to the ImportHelper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImportHelper.INSTANCE.onActivityResult(this, requestCode, resultCode, data);
    }
}
