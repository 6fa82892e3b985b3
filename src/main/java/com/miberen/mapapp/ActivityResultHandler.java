/*
 * Declares a titled handler for activity results, with an empty nested marker interface.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultHandler {

    interface Marker {

    }

    String getTitle();
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
