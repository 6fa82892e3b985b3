package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

/**
 * Extension to the 'normal' {@link AppCompatImageView} that recycles bitmaps (the ones set via {@link #setImageBitmap(Bitmap)}!
 */
public final class ImageViewWRecycle extends AppCompatImageView {

    /**
     * Gets onStart on attach, onProgress(w, h) on every size change and onFinish on detach.
     */
    private ProgressListener attachListener;

    private WeakReference<Bitmap> cachedBitmap;

    public ImageViewWRecycle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void recycleBitmap() {
        if (cachedBitmap != null) {
            Bitmap bitmap = cachedBitmap.get();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A bitmap recycled on an earlier detach is not drawn again; the listener sets a new one.
        Bitmap bitmap = cachedBitmap != null ? cachedBitmap.get() : null;
        if (bitmap != null && bitmap.isRecycled()) {
            super.setImageBitmap(null);
        }

        if (attachListener != null) {
            attachListener.onStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled before the listener hears onFinish.
        recycleBitmap();

        if (attachListener != null) {
            attachListener.onFinish();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (attachListener != null) {
            attachListener.onProgress(w, h);
        }
    }

    public void setOnAttachedToWindowListener(ProgressListener attachListener) {
        this.attachListener = attachListener;
    }

    /**
     * Trick the image view, so we can intercept and release resources properly
     * @param bm The bitmap to be displayed
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // The previous bitmap is recycled before the new one is shown, so callers must not pass a
        // bitmap they set earlier.
        if (cachedBitmap != null) {
            recycleBitmap();
        }
        super.setImageBitmap(bm);
        // Passing null stores an empty reference, and the next recycle does nothing.
        cachedBitmap = new WeakReference<>(bm);
    }
}
