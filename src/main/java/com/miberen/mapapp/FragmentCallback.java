package com.miberen.mapapp;

import android.support.v4.app.Fragment;

/**
 * Callback interface that receives a fragment.
 */
public interface FragmentCallback {

    /**
     * Receives a fragment once it is ready.
     */
    public void onFragmentReady(Fragment fragment);

}
