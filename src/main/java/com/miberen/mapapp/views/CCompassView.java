/*
 * Wraps a CompassView in the data field layout with no unit view and with a bottom-left icon set
 * to a magnet drawable. The base constructor builds the compass through createValueView. copyFrom
 * copies the label state first and then the other compass's state.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import de.miberen.tilemapview.R;

/**
 * Wrapper for the compass view itself
 *
 */
public final class CCompassView extends AbstractValueView<CompassView> {

    public CCompassView(Context context, AttributeSet attrs) {
        super(context, attrs, false, true);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(attrs, "attrs");
        // The icon view exists because hasIcon was passed as true.
        ImageView iconView = this.getBottomLeftIconView();
        if (iconView != null) {
            iconView.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.ic_magnet_gray_24dp));
        }
    }

    protected CompassView newValueView(Context ctx, AttributeSet attrs) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        // The compass turns by its own orientation sensor (a registerSensor attribute can still
        // switch that off).
        return new CompassView(ctx, attrs, true);
    }

    @Override
    public void copyFrom(View t) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        super.copyFrom(t);
        if (t instanceof CCompassView) {
            this.getValueView().copyFrom(((CCompassView)t).getValueView());
        }
    }

    /**
     * Runs inside the base constructor, before this class's own parameter checks.
     */
    @Override
    public CompassView createValueView(Context context, AttributeSet attrs) {
        return this.newValueView(context, attrs);
    }

}
