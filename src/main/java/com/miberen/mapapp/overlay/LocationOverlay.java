/*
 * Draws the device position on the map as an arrow turned by the course when one is known, or as a
 * dot otherwise, together with an accuracy circle, or a text label when that circle would be too
 * large. setLocation must be called before drawOnMap draws anything. buildArrow builds the arrow
 * path, its size and the dot radius, which both draw methods share; setScale rebuilds them.
 * saveState and restoreState keep the location and course in a Bundle, under keys built from a
 * base key.
 */
package com.miberen.mapapp.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.LineGeometry;
import com.miberen.mapapp.util.TextDrawer;
import com.miberen.mapapp.util.TextLabel;
import com.miberen.mapapp.util.UnitFormatter;
import de.miberen.tilemapview.R;

/**
 * Shows the current location (position).
 */
public final class LocationOverlay extends Overlay {

    private static final int DEFAULT_COLOR = Color.parseColor("#cc33ee33");
    /**
     * Outline color used for the fallback ring when the accuracy circle is too large to draw.
     */
    private static final int ACCURACY_COLOR = Color.parseColor("#aa0184fe");

    public static final class Companion {
        private Companion(){}
    }
    public static final Companion companion = new Companion();

    private final android.content.Context appContext;
    private final LineGeometry projector;
    private final FormattedValue unitSettings;
    private final Paint arrowFillPaint;
    private final Paint outlinePaint;
    private final Paint dotPaint;
    private final Paint accuracyPaint;
    /**
     * Upper pixel bound for the accuracy circle radius; drawOnMap also caps it at half the map
     * view's width or height.
     */
    private final float accuracyThreshold;
    private final TextLabel accuracyLabel;

    private float baseRadius;
    private float dotRadius;

    private Location location;
    private MapView mapView;
    private int arrowSize;
    private Path arrowPath;
    private float course;
    private int courseAccuracy;
    private boolean hasCourse;
    /**
     * Outline color; setColor stores the complement of the color it is given, not the color
     * itself.
     */
    private int color = DEFAULT_COLOR;
    /**
     * Half the map view size, taken on the first draw where mapCenterX is still zero and kept
     * after that.
     */
    private float mapCenterX;
    private float mapCenterY;

    private final PointF screenPosition = new PointF();

    /**
     * Main constructor.
     * @param ctx The application context.
     */
    public LocationOverlay(android.content.Context ctx) {
        super();
        appContext = ctx.getApplicationContext();
        projector = new LineGeometry();
        unitSettings = new FormattedValue();

        // Has to run after appContext and projector are set, because buildArrow uses both.
        buildArrow(1f);

        android.content.res.Resources res = ctx.getResources();
        float dp = res.getDimension(R.dimen.dp1);

        Paint p = arrowFillPaint = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(dp);
        p.setColor(Color.parseColor("#ddee5555"));

        p = outlinePaint = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(dp);
        p.setStyle(android.graphics.Paint.Style.STROKE);

        p = dotPaint = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.parseColor("#ccf75b03"));

        p = accuracyPaint = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(dp);
        p.setColor(Color.parseColor("#333333dd"));

        accuracyThreshold = res.getDimension(R.dimen.dp240);

        accuracyLabel = new TextLabel("", res.getDimension(R.dimen.overlay_text_size), Color.WHITE, Color.parseColor("#99cc3333"),
                TextDrawer.HorizontalAlign.CENTER, TextDrawer.VerticalAlign.TOP, res.getDimension(R.dimen.dp3));
    }

    private final void buildArrow(float scale) {
        // This works out to (int)(15 * scale + 1): scale 1 gives 16, scale 2 gives 31.
        arrowSize = 15 + ((int) (15 * scale + 1) - 15);
        float r = arrowSize - 1f;
        final PointF buff = new PointF();
        // .. and build a new path
        final Path path = new Path();

        // The four vertices sit at angles 0, -135, 180 and 135 on radius r, except the 180° notch,
        // which uses r / 3.5 (about 4.3 px when r = 15).
        projector.setPolar(0, r, buff);
        path.moveTo(buff.x, buff.y);

        projector.setPolar(-135f, r, buff);
        path.lineTo(buff.x, buff.y);

        projector.setPolar(180f, r / 3.5f, buff);
        path.lineTo(buff.x, buff.y);

        projector.setPolar(135f, r, buff);
        path.lineTo(buff.x, buff.y);

        path.close();

        arrowPath = path;

        // The dot is dp5 in size, but never wider than half the arrow; for example, arrowSize 16
        // caps it at 8 px.
        dotRadius = Math.min(appContext.getResources().getDimension(R.dimen.dp5), arrowSize / 2f);
        baseRadius = dotRadius;
    }

    /**
     * Change the scaling of the arrow location indicator.
     * @param scale The new scale
     */
    public synchronized final void setScale(float scale) {
        buildArrow(scale);
    }

    /**
     * Set the heading.
     * @param course - current heading
     * @param courseAccuracy - accuracy of the heading info
     */
    public final void setCourse(float course, int courseAccuracy) {
        this.course = course;
        this.courseAccuracy = courseAccuracy;
    }

    /**
     * Set the arrow and its border color
     * @param color The color for the arrow and it's border.
     */
    public final void setColor(int color) {
        arrowFillPaint.setColor(color);
        dotPaint.setColor(color);
        // The arrow fill and the dot take the given color, while the outlines take its complement.
        this.color = ColorUtil.complementaryColor(color);
    }

    @Override
    public void restoreState(
            android.content.Context ctx,
            Bundle savedInstanceState,
            String key) {
        // Keys have the form base key + "_" + name, the same ones saveState writes.
        final String kLoc = makeKey(key, "loc");

        if (savedInstanceState.containsKey(kLoc)){
            Location l = savedInstanceState.getParcelable(kLoc);
            if (l != null){
                setLocation(l);
                // The course fields are read only when a non-null location was restored, since
                // saveState writes them only together with a location.
                hasCourse = savedInstanceState.getBoolean(makeKey(key, "hasCourse"));
                if (hasCourse) {
                    final float savedCourse = savedInstanceState.getFloat(makeKey(key, "course"));
                    final int savedCourseAccuracy = savedInstanceState.getInt(makeKey(key, "courseAcc"));
                    setCourse(savedCourse, savedCourseAccuracy);
                }
            }
        }
    }

    /**
     * @see Overlay#drawScreen(Canvas)
     */
    @Override
    public void drawScreen(Canvas c) {
        // Draws at the canvas center and takes no map position or heading into account.
        float sX = (float) c.getWidth() / 2f;
        float sY = (float) c.getHeight() / 2f;

        c.save();
        c.translate(sX, sY);
        // The half turn matches the + 180 used in drawOnMap, so both methods draw the arrow the
        // same way round.
        c.rotate(180f);

        outlinePaint.setColor(color);
        // The ring has radius arrowSize and encloses the arrow, whose tip reaches arrowSize - 1.
        c.drawCircle(0f, 0f, arrowSize, outlinePaint);
        c.drawPath(arrowPath, arrowFillPaint);
        c.drawPath(arrowPath, outlinePaint);

        c.restore();
    }

    /**
     * @see Overlay#drawOnMap(Canvas, com.miberen.mapapp.MapView, android.graphics.Matrix)
     */
    @Override
    public void drawOnMap(Canvas c, com.miberen.mapapp.MapView mapView, android.graphics.Matrix matrix) {
        if (location == null) {
            return;
        }

        if (mapCenterX == 0f){ // center wants to get (re-)calculated
            mapCenterX = (float)mapView.getWidth() / 2f;
            mapCenterY = (float)mapView.getHeight() / 2f;
        }

        this.mapView = mapView;

        mapView.toPixel(location.getLatitude(), location.getLongitude(), screenPosition, true);

        c.save();
        // Moving the origin to the position lets every shape below be drawn around (0, 0).
        c.translate(screenPosition.x, screenPosition.y);

        outlinePaint.setColor(color);
        c.drawCircle(0f, 0f, arrowSize, outlinePaint);

        // draw accuracy info
        if (location.hasAccuracy()) {
            float accuracy = location.getAccuracy();
            // An accuracy of 4 m or less adds nothing to the drawing.
            if (accuracy > 4) {
                // Converts meters to screen pixels; for example, 50 m at 2 m per pixel gives 25
                // px.
                float accPixels = (float) (accuracy / mapView.getMetersPerPixel());
                // only if the accuracy circle is larger than the location symbol;
                // a circle too big for the view is replaced by a text label
                if (accPixels > (arrowSize + 2)) {
                    // For example, 25 px with arrowSize 16 passes the > 18 check and is drawn as a
                    // circle only if it is also below the threshold and below half the view size.
                    if (accPixels < Math.min(accuracyThreshold, Math.min(mapCenterX, mapCenterY))) {
                        c.drawCircle(0f, 0f, accPixels, outlinePaint);
                        c.drawCircle(0f, 0f, accPixels, accuracyPaint);
                    } else {
                        c.drawCircle(0f, 0f, arrowSize, accuracyPaint);
                        // This changes the shared outline paint; the next draw sets it back to
                        // color before using it.
                        outlinePaint.setColor(ACCURACY_COLOR);
                        c.drawCircle(0f, 0f, arrowSize, outlinePaint);
                        accuracyLabel.setText(UnitFormatter.INSTANCE.formatAccuracy(accuracy, unitSettings).getDisplayText(appContext));
                        // Positive y points down on an Android canvas, so the label sits 1.5 arrow
                        // sizes below the position.
                        accuracyLabel.drawText(c, 0f, arrowSize * 1.5f);
                    }
                }
            }
        }

        if (hasCourse) {
            float mapheading = mapView.getHeading();
            // Turns the course into a map-relative angle; for example, course 90 with heading 30
            // rotates by 240 degrees.
            c.rotate(course + 180 - mapheading);
            c.drawPath(arrowPath, arrowFillPaint);
            c.drawPath(arrowPath, outlinePaint);
        } else {
            // A location without a course is shown only as a filled dot.
            c.drawCircle(0f, 0f, dotRadius, dotPaint);
        }

        c.restore();
    }

    /**
     * Set the current location for the overlay.
     * Must be called at least once otherwise no drawing will be done.
     * @param loc The current location.
     */
    public final void setLocation(Location loc) {
        // The reference is stored as given; drawOnMap reads it on every frame.
        location = loc;
    }

    /**
     * @see Overlay#saveState(android.os.Bundle, String)
     */
    @Override
    public void saveState(android.os.Bundle outState, String key) {
        if (location != null) {
            // Nothing is written without a location, so restoreState then finds no "loc" key and
            // leaves the state unchanged.
            outState.putParcelable(makeKey(key, "loc"), location);
            outState.putFloat(makeKey(key, "course"), course);
            outState.putInt(makeKey(key, "courseAcc"), courseAccuracy);
            outState.putBoolean(makeKey(key, "hasCourse"), hasCourse);
        }
    }

    /**
     * Set if location has course info or not.
     * @param hasCourse 'true' if location has course/heading info.
     */
    public final void setHasCourse(boolean hasCourse) {
        if (this.hasCourse == hasCourse){
            return;
        }
        this.hasCourse = hasCourse;
    }
}
