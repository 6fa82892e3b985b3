/*
 * An access-ordered map that holds at most maxSize bitmaps and recycles the least recently used
 * bitmap when an insertion pushes the size past that limit.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

class BitmapLruCache extends LinkedHashMap<String, Bitmap> {

	private final int maxSize;
	
	BitmapLruCache(int maxSize) {
		// The third argument, true, selects access order, so a get moves its entry to the young
		// end and the eldest entry is the least recently used.
		super(maxSize, 1f, true);
		this.maxSize = maxSize;
	}

	@Override
	public synchronized boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
		boolean shouldRemove = size() > maxSize;
		if (shouldRemove) {
			Bitmap bm = eldest.getValue();
			if (bm != null) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
		return shouldRemove;
	}
}
