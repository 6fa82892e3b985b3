/*
 * Base for the compass views: it owns an orientation sensor helper, forwards each heading callback
 * to the subclass's setOrientation and requests a redraw unless animated is set. Listening starts
 * in onAttachedToWindow and stops in onDetachedFromWindow, and needs both the sensor flag and a
 * helper, which the constructor creates when that flag is set. It also holds the active-target
 * flag and an optional bottom label that subclasses paint through drawLabel. The label sits over a
 * background colored by the accuracy level, and its text layout is cached between draws.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.OrientationSensor;
import de.miberen.tilemapview.R;

public abstract class CompassBaseView extends View implements OrientationSensor.OrientationListener, CompassController {

    private final TextPaint textPaint;

    private OrientationSensor compassHelper;

    private boolean animated;

    private boolean hasActiveTarget;

    private boolean filter;

    /**
     * Starts at -1; getBgColor gives levels 1, 2 and 3 their own colors and any other value,
     * including -1, the default color.
     */
    private int accuracy;

    /**
     * Text for drawLabel, null when hidden; set by setAccuracy or to a no-sensor message on
     * attach.
     */
    private String labelText;

    private StaticLayout layout;

    private int layoutWidth;

    private String layoutText;

    private boolean registerSensorListener;

    // The layout is cached and only rebuilt when the width or the text changes.
    private StaticLayout buildLayout(int maxWidth, String text) {
        // The layout centers and wraps the text within maxWidth and ellipsizes it in the middle
        // when it overflows.
        if (layout == null || layoutWidth != maxWidth || layoutText == null || !layoutText.equals(text)) {
            layout = new StaticLayout(text, 0, text.length(), textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true, TextUtils.TruncateAt.MIDDLE, maxWidth);
            layoutText = text;
            layoutWidth = maxWidth;
        }
        return layout;
    }

    public CompassBaseView(Context ctx, AttributeSet attrs, boolean regSensor) {
        super(ctx, attrs);

        registerSensorListener = regSensor;
        accuracy = -1;
        // Read before the helper is created, so a registerSensor layout attribute overrides the
        // constructor argument.
        if (attrs != null)
            readAttributes(attrs);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#ffeeeeee"));
        textPaint.setTextSize(ctx.getResources().getDimension(R.dimen.sp11));

        if (registerSensorListener) {
            compassHelper = new OrientationSensor(getContext());
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CompassView);
        registerSensorListener = a.getBoolean(R.styleable.CompassView_registerSensor, registerSensorListener);
        a.recycle();
    }

    private int getBgColor() {

        String c;
        switch (accuracy) {
            case 1:
                c = "#aacc3300";
                break;
            case 2:
                c = "#aa996600";
                break;
            case 3:
                c = "#aa00cc00";
                break;
            default:
                c = "#aaff0000";
                break;
        }
        return Color.parseColor(c);
    }

    /**
     * The accuracy argument is not used here; level changes arrive through onAccuracyLevelChanged.
     */
    @Override
    public void onOrientationChanged(float yaw, int accuracy) {
        setOrientation(yaw);
        if (!animated)
            postInvalidate();
    }

    /**
     * Changes only the level and so the label background; unlike setAccuracy it leaves the label
     * text alone.
     */
    @Override
    public void onAccuracyLevelChanged(int accuracy) {
        this.accuracy = accuracy;
        if (!animated)
            postInvalidate();
    }

    /**
     * Draw the optional label (e.g. the sensor accuracy or a missing sensor).
     * To be called in the subclasses' <code>onDraw()</code> method.
     * @param c The canvas to draw on.
     */
    public final void drawLabel(Canvas c) {
        if (labelText == null) {
            return;
        }

        int w = getWidth();
        StaticLayout l = buildLayout(w, labelText);
        if (l != null) {
            int h = getHeight();
            textPaint.setColor(getBgColor());
            // The label is bottom-aligned; its background starts 5 px above the layout top and the
            // text 2 px above.
            float top = h - l.getHeight();
            c.drawRect(0, top - 5, w, h, textPaint);
            // The paint is shared with the layout text, so the text color is restored after the
            // background fill.
            textPaint.setColor(Color.parseColor("#ffeeeeee"));

            c.save();
            c.translate(0, top - 2);
            l.draw(c);
            c.restore();
        }
    }

    /**
     * Reports the registration flag, not whether the device has the sensor.
     */
    @Override
    public boolean isSensorAvailable() {
        return registerSensorListener;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public boolean isAnimated() {
        return animated;
    }

    /**
     * Returns true only when the flag changes; setHasActiveTarget below sets it without that
     * check.
     */
    @Override
    public boolean updateActiveTarget(boolean hasActiveTarget) {
        if (this.hasActiveTarget != hasActiveTarget) {
            this.hasActiveTarget = hasActiveTarget;
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        /*
        * Unregister the listener when detached.
        */
        if (compassHelper != null) {
            compassHelper.stopListening(this);
        }
        super.onDetachedFromWindow();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode())
            return;

        // A flag turned on after construction starts nothing unless setCompassHelper supplied a
        // helper.
        if (!registerSensorListener) {
            return;
        }

        if (compassHelper != null) {
            if (compassHelper.startListening(this) == OrientationSensor.StartResult.NO_SENSOR) {
                labelText = "No Sensor!";
            }
        }
    }

    @Override
    public void setDistanceLabel(FormattedValue fValue) {
    }

    /**
     * Updates the accuracy; a label is shown unless the accuracy is high.
     */
    public void setAccuracy(int accuracy) {
        // Only a new level counts; level 3 clears the label and any other level replaces it with
        // the accuracy text, overwriting a no-sensor message.
        if (accuracy != this.accuracy) {
            this.accuracy = accuracy;
            this.labelText = (this.accuracy != 3 ? OrientationSensor.getAccuracyString(getContext(), accuracy) : null);
        }
    }

    protected final int getAcc() {
        return accuracy;
    }

    protected final void setAcc(int accuracy) {
        this.accuracy = accuracy;
    }

    public final OrientationSensor getCompassHelper() {
        return compassHelper;
    }

    public final void setCompassHelper(OrientationSensor compassHelper) {
        this.compassHelper = compassHelper;
    }

    public final boolean getHasActiveTarget() {
        return hasActiveTarget;
    }

    public final void setHasActiveTarget(boolean hasActiveTarget) {
        this.hasActiveTarget = hasActiveTarget;
    }

    protected final boolean getRegisterSensorListener() {
        return registerSensorListener;
    }

    protected final void setRegisterSensorListener(boolean registerSensorListener) {
        this.registerSensorListener = registerSensorListener;
    }

    public final void setFilter(boolean filter) {
        this.filter = filter;
    }
}
