package com.miberen.mapapp;

import android.graphics.Bitmap;

class MemoryTileCache implements BitmapCallback {

    private final BitmapLruCache cache;

    /**
     * The LRU cache is built with twice the given value, e.g. 5 gives 10.
     */
    MemoryTileCache(int maxThreads) {
        cache = new BitmapLruCache(maxThreads * 2);
    }

    Bitmap getBitmap(String key) {
        Bitmap b;
        synchronized (cache) {
            // Make sure the bitmap is still in memory.
            b = cache.get(key);
        }

        if (b != null) {
            return b;
        }
        return null;
    }

    @Override
    public void onComplete() {
        // Recycled bitmaps must not be drawn again. A caller still holding one from getBitmap now
        // holds a recycled bitmap.
        synchronized (cache) {
            // Recycle all cached bitmaps.
            for (Bitmap bitmap : cache.values()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            // Evict out of date references, and hint to the GC to help with memory
            cache.clear();
            System.gc();
        }
    }

    @Override
    public void onBitmapLoaded(String key, Bitmap bitmap) {
        // Null keys or bitmaps are ignored rather than stored.
        if (key != null && bitmap != null) {
            synchronized (cache) {
                cache.put(key, bitmap);
            }
        }
    }

}
