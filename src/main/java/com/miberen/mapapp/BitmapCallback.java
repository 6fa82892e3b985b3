/*
 * Callback that receives loaded bitmaps keyed by id, plus a completion notice.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;

public interface BitmapCallback {
	
	void onBitmapLoaded(String id, Bitmap bitmap);
	
	void onComplete();
}
