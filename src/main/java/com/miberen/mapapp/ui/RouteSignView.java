/*
 * Draws a filled and outlined arrow path centred in the view, rotated by the turn type of the
 * current RouteInstruction, with the instruction's turn description optionally drawn near the
 * bottom edge. onSizeChanged works out the centre and builds the arrow path at 95% of the smaller
 * side, and onDraw then translates and rotates the canvas to draw it. The instruction is kept
 * across instance-state save and restore through a nested BaseSavedState that parcels it after the
 * superclass state. The two setters only store their values.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.model.RouteInstruction;
import com.miberen.mapapp.views.CompassShapes;

/**
 * Custom View that will visualize a turn-arrow for the current route instruction.
 */
public final class RouteSignView extends View {

    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint textPaint;

    private boolean showRouteInstructionText;
    private RouteInstruction routeInstruction;

    /**
     * Set in onSizeChanged; viewHeight places the text baseline in onDraw.
     */
    private int viewWidth, viewHeight;

    private float centerX, centerY;

    /**
     * Built in onSizeChanged around the origin, so onDraw must translate to the centre before
     * drawing it.
     */
    private Path pathArrow;

    /**
     * Writes the RouteInstruction after the superclass state, and the Parcel constructor reads it
     * back in the same order.
     */
    private static final class RouteSignViewSavedState extends BaseSavedState {
        public static final Creator<RouteSignViewSavedState> CREATOR = new Creator<RouteSignViewSavedState>() {
            @Override
            public RouteSignViewSavedState createFromParcel(Parcel in) {
                return new RouteSignViewSavedState(in);
            }

            @Override
            public RouteSignViewSavedState[] newArray(int size) {
                return new RouteSignViewSavedState[size];
            }
        };

        public static final RouteSignViewSavedState.Companion Companion = new RouteSignViewSavedState.Companion();

        private final RouteInstruction routeInstruction;

        private RouteSignViewSavedState(Parcel in) {
            super(in);
            // This saved-state class's class loader resolves the RouteInstruction class while
            // unparcelling.
            Parcelable parcelable = in.readParcelable(this.getClass().getClassLoader());
            this.routeInstruction = (RouteInstruction)parcelable;
        }

        public RouteSignViewSavedState(Parcelable superState, RouteInstruction routeInstruction) {
            super(superState);
            this.routeInstruction = routeInstruction;
        }

        public final RouteInstruction getRouteInstruction() {
            return this.routeInstruction;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(this.routeInstruction, 0);
        }

        public static final class Companion {
            private Companion() {
            }
        }
    }

    public RouteSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        textPaint = new Paint();

        Resources res = context.getResources();

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(ContextCompat.getColor(context, R.color.blue_main));
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(res.getDimension(R.dimen.dip3));

        // The copy keeps the anti-aliasing, round join and dip3 stroke width, so the outline lies
        // exactly on the fill's stroked edge; only the style and colour differ.
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.blue));

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(res.getDimension(R.dimen.sp12));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * return the absolute rotation to be used for the arrow
     *
     * @param turn
     */
    private float arrowRotation(int turn) {
        // Maps turn types -3 to 3 to 45-degree steps, with positive values turning clockwise on
        // the canvas: 2 gives 90 and -3 gives -135. Any other value, including 0, leaves the
        // rotation at 0.
        float rotation = 0;
        switch (turn) {
            case 0:
                break;
            case 1:
                rotation = 45;
                break;
            case 2:
                rotation = 90;
                break;
            case 3:
                rotation = 135;
                break;
            case -3:
                rotation = -135;
                break;
            case -2:
                rotation = -90;
                break;
            case -1:
                rotation = -45;
                break;
        }
        return rotation;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // save and restore limit the translation and rotation to the arrow, so the text below is
        // drawn in plain view coordinates.
        c.save();
        // Moving the origin to the centre makes the rotation pivot there.
        c.translate(centerX, centerY);
        if (routeInstruction != null) {
            c.rotate(arrowRotation(routeInstruction.getTurnType()));
        }
        // The fill is drawn first so that the outline drawn next stays visible on top.
        c.drawPath(pathArrow, fillPaint);
        c.drawPath(pathArrow, strokePaint);
        c.restore();

        if (showRouteInstructionText && routeInstruction != null) {
            // The text is centred on centerX by Align.CENTER, with its baseline one text size
            // above the bottom edge; for example, height 200 and size 36 give y 164.
            c.drawText(routeInstruction.getTurnDescription(), centerX, viewHeight - textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state, including the plain superclass state saved when there was no
        // instruction, goes straight to the superclass.
        if (!(state instanceof RouteSignView.RouteSignViewSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            RouteSignView.RouteSignViewSavedState ss = (RouteSignView.RouteSignViewSavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            // A null saved instruction leaves the current field unchanged.
            if (ss.getRouteInstruction() != null) {
                this.routeInstruction = ss.getRouteInstruction();
            }

        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        // The state is wrapped only when there is an instruction; otherwise the superclass state
        // is returned as it is.
        if (routeInstruction != null) {
            return new RouteSignView.RouteSignViewSavedState(parcelable, routeInstruction);
        } else {
            return parcelable;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        centerX = w / 2f;
        centerY = h / 2f;

        // For example, w 400 and h 300 give a size of 285.
        float size = Math.min(w, h) * 0.95f;
        pathArrow = CompassShapes.instance.createSouthArrow(size);

    }

    /**
     * Set the route-instruction to be displayed.
     *
     * @param routeInstruction the {@link RouteInstruction}.
     */
    public final void setRouteInstruction(RouteInstruction routeInstruction) {
        this.routeInstruction = routeInstruction;
    }

    public final void setShowRouteInstructionText(boolean showRouteInstructionText) {
        this.showRouteInstructionText = showRouteInstructionText;
    }
}
