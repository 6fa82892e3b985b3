package com.miberen.mapapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * An ImageView that handles loading a remote bitmap
 */
public final class HTTPLoadingImageView extends AppCompatImageView {

    private String imageUrl;

    /**
     * A weak reference, so this field alone does not keep the bitmap alive; it is used only to
     * recycle the bitmap on detach and to tell on attach that it was recycled.
     */
    private WeakReference<Bitmap> cachedBitmap;

    @SuppressWarnings("UnusedDeclaration")
    public HTTPLoadingImageView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HTTPLoadingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public HTTPLoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.HTTPLoadedImageView);

            if (array.hasValue(R.styleable.HTTPLoadedImageView_imgURL)) {
                imageUrl = array.getString(R.styleable.HTTPLoadedImageView_imgURL);
                if (imageUrl != null) {
                    // The image starts loading from the constructor when the layout sets imgURL.
                    loadImage(imageUrl);
                }
            }
        }
    }

    /**
     * Recycle the bitmap if current
     */
    private void recycleBitmap() {
        // Recycles only if the bitmap is still reachable.
        if (cachedBitmap != null) {
            Bitmap bitmap = cachedBitmap.get();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @SuppressLint("StaticFieldLeak") // could be fixed using weak reference
    private void loadImage(final String imgURL) {
        // Each call starts its own task and none is cancelled, so whichever task finishes last
        // sets the image.
        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the main thread. An IOException is logged and yields null, which leaves
                // the current image unchanged.
                try {
                    URL url = new URL(imgURL);
                    final URLConnection conn = url.openConnection();
                    // The stream is closed after decoding. decodeStream returns null for data it
                    // cannot decode.
                    try (InputStream inputStream = conn.getInputStream()) {
                        return BitmapFactory.decodeStream(inputStream);
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the UI thread, so setting the image here is allowed.
                showBitmap(bitmap);
            }

            protected void showBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    cachedBitmap = new WeakReference<>(bitmap);
                    setImageBitmap(bitmap);
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A bitmap recycled on an earlier detach is dropped and loaded again.
        Bitmap bitmap = cachedBitmap != null ? cachedBitmap.get() : null;
        if (bitmap != null && bitmap.isRecycled()) {
            setImageDrawable(null);
            loadImage(imageUrl);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The loaded bitmap is freed when the view leaves the window, and loaded again when it
        // returns.
        recycleBitmap();
    }

    public void setImageURL(@NonNull String imgURL) {
        imageUrl = imgURL;
        loadImage(imgURL);
    }
}
