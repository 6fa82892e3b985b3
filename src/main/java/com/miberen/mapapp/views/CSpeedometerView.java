/*
 * Wraps a SpeedometerView in the data field layout with neither unit nor icon. It passes mask 8 so
 * that the default hasIcon of false applies alongside the explicit hasUnit of false. copyFrom
 * copies the label state and then the speedometer state from another CSpeedometerView.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Speedometer widget wrapper
 *
 */
public final class CSpeedometerView extends AbstractValueView<SpeedometerView> {

    public CSpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs, false, false, 8, (DefaultConstructorMarker)null);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }

    protected SpeedometerView newValueView(Context ctx, AttributeSet attrs) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        // No typeface of its own: the paints keep the default one.
        return new SpeedometerView(ctx, attrs, null);
    }

    @Override
    public void copyFrom(View t) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        super.copyFrom(t);
        // Field types other than CSpeedometerView receive only the label copy.
        if (t instanceof CSpeedometerView) {
            this.getValueView().copyFrom(((CSpeedometerView)t).getValueView());
        }
    }

    @Override
    public SpeedometerView createValueView(Context context, AttributeSet attrs) {
        return this.newValueView(context, attrs);
    }

}
