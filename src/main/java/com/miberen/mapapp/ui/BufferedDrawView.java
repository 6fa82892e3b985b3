package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.AppLog;

/**
 * Base-class for views with optionally buffered drawing.
 */
public abstract class BufferedDrawView extends View {

    /**
     * Selects between painting into an off-screen bitmap that is reused across frames and painting
     * straight onto the view canvas on every draw.
     */
    private final boolean useBuffer = true;
    private Canvas bufferCanvas;
    private Bitmap buffer;
    private boolean sthChanged = true;
    private int bgColor = Color.WHITE;

    public BufferedDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BufferedDrawView(Context context) {
        this(context, null);
    }

    private void disposeBuffer() {
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
            bufferCanvas = null;
            AppLog.logAppMessage("dispose");
        }
    }

    /**
     * Paints the view's content onto the given canvas. In buffer mode this is the off-screen
     * canvas, and it is called only while sthChanged is set.
     */
    protected abstract void drawContent(Canvas c);

    /**
     * @return - the background color if in buffer mode. Default is {@link Color#WHITE}.
     */
    public final int getBgColor() {
        return bgColor;
    }

    /**
     * @param bgColor - the background color if in buffer mode.
     */
    public final void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * @return - true if in buffer mode and something changed, false otherwise.
     */
    protected final boolean getSthChanged() {
        return sthChanged;
    }

    /**
     * Flag if in buffer mode. If set to true, to buffer will be updated.
     *
     * @param sthChanged - true if something changed and the buffer has to be ujpdated, false if not.
     */
    protected final void setSthChanged(boolean sthChanged) {
        this.sthChanged = sthChanged;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Recycles the bitmap's pixels when the view leaves the window.
        disposeBuffer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (useBuffer) {
            if (buffer == null && getWidth() > 0 && getHeight() > 0) {
                buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
                sthChanged = true;
            }
            if (sthChanged) {
                // Clear with bgColor first so nothing from the previous pass shows through.
                // bufferCanvas exists only once the view has a non-zero size.
                bufferCanvas.drawColor(bgColor);
                drawContent(bufferCanvas);
                // Later draws only copy the cached bitmap until setSthChanged(true) is called.
                sthChanged = false;
            }
            if (buffer != null)
                c.drawBitmap(buffer, 0, 0, null);
        } else {
            drawContent(c);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A bitmap with a zero width or height cannot be created, so the existing buffer is kept.
        if (w == 0 || h == 0)
            return;

        if (useBuffer) {
            if (buffer != null) {
                // Free the old pixels before allocating a new w x h bitmap. ARGB_8888 takes 4
                // bytes per pixel, so 1080 x 1920 needs about 8 MB.
                buffer.recycle();
                buffer = null;
            }
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Until drawContent first runs, the view shows the background color.
            buffer.eraseColor(bgColor);
            bufferCanvas = new Canvas(buffer);
            sthChanged = true;
        }
    }
}
