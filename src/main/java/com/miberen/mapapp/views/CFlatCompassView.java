/*
 * Wraps a FlatCompassView in the data field layout with no unit view and a magnet icon at the
 * bottom left. Unlike CCompassView, it does not require attrs to be non-null. copyFrom copies the
 * label state and then the flat compass state from another CFlatCompassView.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;
import de.miberen.tilemapview.R;

/**
 * Wrapper for the flat compass view itself
 *
 */
public final class CFlatCompassView extends AbstractValueView<FlatCompassView> {

  public CFlatCompassView(Context context, AttributeSet attrs) {
    super(context, attrs, false, true);
    Intrinsics.checkParameterIsNotNull(context, "context");
    ImageView iconView = this.getBottomLeftIconView();
    if (iconView != null) {
      iconView.setImageDrawable(ContextCompat.getDrawable(context,
          R.drawable.ic_magnet_gray_24dp));
    }
  }

  protected FlatCompassView newValueView(Context ctx, AttributeSet attrs) {
    Intrinsics.checkParameterIsNotNull(ctx, "ctx");
    return new FlatCompassView(ctx, attrs);
  }

  @Override
  public void copyFrom(View t) {
    Intrinsics.checkParameterIsNotNull(t, "t");
    super.copyFrom(t);
    // Field types other than CFlatCompassView get only the label copy from the base class.
    if (t instanceof CFlatCompassView) {
      this.getValueView().copyFrom(((CFlatCompassView)t).getValueView());
    }
  }

  @Override
  public FlatCompassView createValueView(Context context, AttributeSet attrs) {
    return this.newValueView(context, attrs);
  }

}
