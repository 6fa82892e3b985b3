/*
 * Draws a rotating navigation display onto a SurfaceView from a dedicated thread. The display has
 * concentric rings and crosshair lines turned against the compass heading, and pulsing rings and
 * an accuracy disc around the center. The target appears as a colored dot, or as an arrowhead
 * pointing toward it when it falls outside the surface. Heading arrives through
 * onOrientationChanged into the bearing field, and setLocation and setTarget supply the two
 * positions that drawFrame reads on every frame. The surface callbacks start a DrawThread when the
 * surface is created, pass it the size on each change, and stop and join it when the surface is
 * destroyed.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.OrientationSensor;
import com.miberen.mapapp.util.UnitFormatter;

public final class LocationMarkerView extends SurfaceView implements SurfaceHolder.Callback, OrientationSensor.OrientationListener {

    /**
     * Own position; until both this and target are set, drawFrame draws only the rings and
     * crosshair, and while it is null toScreen returns null.
     */
    private Location currentLocation;

    private Location target;

    // Renders frames onto the surface
    private DrawThread drawThread;

    private final OrientationSensor orientationSensor;

    private final Paint fillPaint = new Paint();
    private final Paint circlePaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint ringPaint = new Paint();
    private final Paint accuracyPaint = new Paint();
    private final Paint textPaint = new Paint();

    private Point screenPoint = new Point();
    /**
     * Compass azimuth in degrees, written by onOrientationChanged and read by the draw thread to
     * rotate each frame.
     */
    private float bearing = 0;

    private SoundPool soundPool;
    private int soundId;

    /**
     * Set after the sound plays the first time the target is drawn inside the surface, so later
     * frames do not play it again.
     */
    private boolean soundPlayed;

    /**
     * Radius of the pulsing rings, advanced by 0.8 per frame from 8 up to 64 and then reset to 8;
     * 56 / 0.8 gives 70 steps per cycle, about 2.8 s with the 40 ms sleep.
     */
    private float pulseRadius = 8f;
    /**
     * Position in the 10-frame color cycle kept by nextPulseColor.
     */
    private int frameCounter;
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    private final FormattedValue distanceFormatter = new FormattedValue();

    /**
     * Render loop that runs while the running flag is set; width and height here are the surface
     * size from surfaceChanged, not the view size that toScreen uses.
     */
    private final class DrawThread extends Thread {
        private final SurfaceHolder surfaceHolder;
        /**
         * Volatile so that setRunning(false) from the UI thread is seen by the loop, which then
         * exits after finishing its current frame.
         */
        private volatile boolean running;
        private int width;
        private int height;

        private final Paint backgroundPaint = new Paint();

        public DrawThread(final SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
            running = true;

            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setStyle(Paint.Style.FILL);
        }

        public void setSurfaceSize(final int width, final int height) {
            // Takes the same lock as the drawing block in run, so a frame never sees a new width
            // paired with an old height.
            synchronized (surfaceHolder) {
                this.width = width;
                this.height = height;
            }
        }

        public void setRunning(final boolean b) {
            this.running = b;
        }

        @Override
        public void run() {
            while (running) {
                Canvas c = null;
                try {
                    c = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        if (pulseRadius < 64) {
                            pulseRadius += 0.8f;
                        } else {
                            pulseRadius = 8f;
                        }
                        assert c != null;
                        drawFrame(c);
                    }

                    // An interruption only cuts the sleep short; the loop ends only through
                    // setRunning(false).
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException ignored) {
                    }
                } finally {
                    // The canvas is posted even when drawing throws, so the surface lock is
                    // released whenever a canvas was obtained.
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        private void drawFrame(final Canvas canvas) {
            int viewCenterX = width / 2;
            int viewCenterY = height / 2;

            canvas.drawRect(0, 0, width, height, backgroundPaint);

            canvas.save();

            // Rotating by 360 minus the heading turns the scene against the device: a heading of
            // 90 rotates the canvas 270 degrees, which puts east at the top.
            float rotAngle = (360 - bearing);
            canvas.rotate(rotAngle, viewCenterX, viewCenterY);

            // inner 'instrument'
            canvas.drawCircle(viewCenterX, viewCenterY, 8, ringPaint);
            canvas.drawCircle(viewCenterX, viewCenterY, 16, ringPaint);
            canvas.drawCircle(viewCenterX, viewCenterY, 24, ringPaint);
            canvas.drawCircle(viewCenterX, viewCenterY, 32, ringPaint);
            canvas.drawLine(viewCenterX, 0, viewCenterX, viewCenterY - 8, ringPaint);
            canvas.drawLine(viewCenterX, viewCenterY + 8, viewCenterX, height, ringPaint);
            canvas.drawLine(0, viewCenterY, viewCenterX - 8, viewCenterY, ringPaint);
            canvas.drawLine(viewCenterX + 8, viewCenterY, width, viewCenterY, ringPaint);

            if (currentLocation != null && target != null) {
                // pulsing rings
                accuracyPaint.setColor(0xaa33ee33);
                canvas.drawCircle(viewCenterX, viewCenterY, pulseRadius, accuracyPaint);
                accuracyPaint.setColor(0xaa00bb00);
                canvas.drawCircle(viewCenterX, viewCenterY, pulseRadius + 4, accuracyPaint);
                // The inner ring is drawn only while its radius, pulseRadius minus 4, stays above
                // 8.
                if (pulseRadius > 12) {
                    canvas.drawCircle(viewCenterX, viewCenterY, pulseRadius - 4, accuracyPaint);
                }

                // accuracy circle
                float accRadius = 8f;
                if (currentLocation.hasAccuracy()) {
                    if (currentLocation.getAccuracy() > 8) {
                        accRadius = currentLocation.getAccuracy();
                    }
                }
                canvas.drawCircle(viewCenterX, viewCenterY, accRadius, circlePaint);

                // 'target' icon
                screenPoint = toScreen(target, screenPoint);
                assert screenPoint != null;
                // Outside the surface bounds the target becomes a direction arrow. The
                // heading-rotated canvas is turned further by the reverse bearing plus 180,
                // roughly the bearing from the current location to the target, so the arrowhead at
                // the top edge points toward it.
                if (screenPoint.x < 0 || screenPoint.x > width || screenPoint.y < 0 || screenPoint.y > height) {
                    float dirAngle = target.bearingTo(currentLocation);
                    canvas.rotate(dirAngle + 180, viewCenterX, viewCenterY);
                    canvas.drawLine(viewCenterX, 2, viewCenterX - 6, 8, strokePaint);
                    canvas.drawLine(viewCenterX, 2, viewCenterX + 6, 8, strokePaint);
                } else {
                    if (!soundPlayed && soundPool != null) {
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        soundPlayed = true;
                    }

                    // The dot's radius is half the accuracy, drawn semi-transparent, when accuracy
                    // exceeds 8, and otherwise 4, drawn opaque; the pulse color has no alpha, so
                    // the alpha is ORed in here.
                    int c = nextPulseColor();
                    float circleRadius = 4f;
                    if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() > 8) {
                        fillPaint.setColor(c | 0xaa000000);
                        circleRadius = (float) (currentLocation.getAccuracy() * 0.5d);
                    } else {
                        fillPaint.setColor(c | 0xff000000);
                    }
                    canvas.drawCircle(screenPoint.x, screenPoint.y, circleRadius, fillPaint);
                }

                // Undoes both rotations so that the text drawn below stays upright.
                canvas.restore();

                // display distance
                String distStr = UnitFormatter.INSTANCE.formatDistanceWithPrecision(currentLocation.distanceTo(target), true, distanceFormatter).getDisplayText(getContext().getApplicationContext());
                // The distance is right-aligned in the lower right corner, 2 px from the right
                // edge and 8 px above the bottom.
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(distStr, width - 2, height - 8, textPaint);

                // accuracy display
                if (currentLocation.hasAccuracy()) {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    // Character code 177 is the plus-minus sign, giving text such as ±12.0 in the
                    // top left corner.
                    canvas.drawText("" + (char) 177 + currentLocation.getAccuracy(), 2, 14, textPaint);
                }
            }

        }
    }

    public LocationMarkerView(final Context context) {
        this(context, null);
    }

    public LocationMarkerView(final Context context, final AttributeSet attrs) {
        super(context);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setStrokeWidth(2f);
        circlePaint.setColor(0x553333dd);

        strokePaint.setColor(0xff222222);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);

        ringPaint.setColor(0xffcc33cd);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1f);

        accuracyPaint.setColor(0x55cc11cd);
        accuracyPaint.setAntiAlias(true);
        accuracyPaint.setStyle(Paint.Style.STROKE);
        accuracyPaint.setStrokeWidth(2f);

        textPaint.setColor(0xff111112);
        textPaint.setTextSize(10f);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        drawThread = new DrawThread(holder);

        setFocusable(true);

        orientationSensor = new OrientationSensor(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor no sensor listening is started.
        if (isInEditMode()) {
            return;
        }

        orientationSensor.startListening(this);
    }


    @Override
    protected void onDetachedFromWindow() {
        if (orientationSensor != null) orientationSensor.stopListening(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onOrientationChanged(final float azimuth, final int accLevel) {
        // The draw thread picks up the new bearing on its next frame; postInvalidate only requests
        // a normal view redraw.
        bearing = azimuth;
        postInvalidate();
    }

    @Override
    public void onAccuracyLevelChanged(final int accLevel) {
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Unless the parent fixes the height exactly, the measured height is 2 px less than the
        // size offered.
        if (heightMode != MeasureSpec.EXACTLY) {
            height -= 2;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Returns an RGB color without alpha, with green at zero and blue fixed at 0x33. Red runs from
     * 0xaa toward 0xff over a 10-frame cycle eased by the interpolator; at frame 5, pos is 0.5,
     * the interpolation is 0.5 and red is 170 + 42 = 212.
     */
    private int nextPulseColor() {
        if (frameCounter >= 10) frameCounter = 0;

        float pos = ((float) frameCounter / 10f);
        float interpolation = interpolator.getInterpolation(pos);
        int red = 0xaa + (int) (interpolation * 85);

        frameCounter++;

        return red << 16 | 0x33;
    }

    /**
     * Convenience method to convert the given {@link Location} to a {@link Point} on the current screen.
     *
     * @param loc    The {@link Location} to be converted.
     * @param result If you have a 'recyclable' {@link Point} instance available, you can pass it to get the result.
     * @return The resulting {@link Point} or {@code null} if the current location is not set,
     * or the given location was {@code null}.
     */
    private Point toScreen(final Location loc, final Point result) {
        // The target is placed relative to the view center. Its vertical offset is the distance
        // along the current longitude and its horizontal offset the distance along the current
        // latitude, each halved so that one distance unit is half a pixel. North is negative y and
        // west is negative x; a target 100 units north on a 200 by 200 view lands at (100, 50).
        if (currentLocation != null && loc != null) {
            Point rv = (result != null) ? result : new Point();

            int rvX = getWidth() / 2;
            int rvY = getHeight() / 2;

            double lat = loc.getLatitude();
            double lon = loc.getLongitude();

            double curLat = currentLocation.getLatitude();
            double curLon = currentLocation.getLongitude();

            double dy = 0.5d * GeoUtils.distance(lat, curLon, curLat, curLon);
            if (lat > curLat) dy *= -1d;

            double dx = 0.5d * GeoUtils.distance(curLat, lon, curLat, curLon);
            if (lon < curLon) dx *= -1d;

            dx += rvX;
            dy += rvY;

            rv.x = (int) Math.round(dx);
            rv.y = (int) Math.round(dy);
            return rv;
        }

        return null;
    }

    /**
     * Set the current location.
     *
     * @param loc The current {@link Location}.
     */
    public void setLocation(final Location loc) {
        this.currentLocation = loc;
    }

    /**
     * The target to go to.
     *
     * @param target The target {@link Location}.
     */
    public void setTarget(final Location target) {
        this.target = target;
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // The thread receives the new size under the holder lock; the frame after this uses it for
        // centering and bounds checks.
        drawThread.setSurfaceSize(width, height);
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        // A Thread can be started only once, so after an earlier run a new DrawThread replaces it;
        // for the first surface the one built in the constructor is used.
        if (drawThread.getState() != Thread.State.NEW) {
            drawThread = new DrawThread(holder);
        }
        drawThread.setRunning(true);
        drawThread.start();
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Blocks until the thread has left its loop, retrying after each interruption, so no frame
        // is drawn onto a surface that is being destroyed.
        boolean retry = true;
        drawThread.setRunning(false);
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
