/*
 * Wraps an elevation profile view in the shared value-view frame with no unit and no icon. It
 * recolours the profile's axis paints with the frame's colours and hides its Y-axis labels.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.views.AbstractValueView;

/**
 * ProfileView wrapper for elevation data.
 */
public final class ElevationValueView extends AbstractValueView<ElevationProfileView> {

    public ElevationValueView(Context context, AttributeSet attrs) {
        // no unit and no icon
        super(context, attrs, false, false);
    }

    @Override
    protected ElevationProfileView createValueView(Context ctx, AttributeSet attrs) {
        if (ctx == null)
            throw new NullPointerException();

        // Recolours the paints returned by the profile's AxisStyle in place: the title uses the
        // value colour, and the axis, dashed and label paints use the label text colour.
        ElevationProfileView epv = new ElevationProfileView(ctx, attrs);
        AxisStyle avRes = epv.getAvRes();
        avRes.getTitlePaint().setColor(getValueColor());
        avRes.getAxisPaint().setColor(getLabelTextColor());
        avRes.getDashedPaint().setColor(getLabelTextColor());
        avRes.getLabelPaint().setColor(getLabelTextColor());
        // Hiding the labels also shrinks the style's left and small insets to its minimum spacing.
        avRes.setShowYAxisLabels(false);
        return epv;
    }

    @Override
    public void copyFrom(View other) {
        if (other == null)
            throw new NullPointerException();

        super.copyFrom(other);
        // The inner profile is copied only from another elevation view; for other views only the
        // frame state is copied by super.
        if (other instanceof ElevationValueView) {
            ElevationValueView oElevationValueView = (ElevationValueView) other;
            ElevationProfileView valueView = getValueView();
            valueView.copyFrom(oElevationValueView.getValueView());
        }
    }

}
