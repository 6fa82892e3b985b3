package com.miberen.mapapp;

/**
 * Shows the list of existing tracks.
 */
public final class TrackListFragmentActivity extends AbstractFolderSelectActivity {

    @Override
    public BaseListFragment<?> createFragment() {
        // Supplies the track list as the fragment shown by the folder-select base activity.
        return new TrackListFragment();
    }
}
