/*
 * Sizes its text from its width so that about typicalTextLength characters fit. Any explicit
 * setTextSize call fixes the size for good. The typical length comes from the typicalLength
 * attribute or a setter and takes effect at the next size change.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import de.miberen.tilemapview.R;

/**
 * A TextView that tries to adjust its text size so that a (user defined) "typical length" of text fits.
 *
 */
public final class AdjustingTextView extends TextView {

  /**
   * Once this is true, onSizeChanged stops resizing, and nothing shown here resets it.
   */
  private boolean textSizeFixed;
  private int typicalTextLength = 4;

  public AdjustingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Intrinsics.checkParameterIsNotNull(context, "context");
    if (attrs != null) {
      this.readAttributes(attrs);
    }
  }

  private final void readAttributes(AttributeSet attrs) {

    TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.AdjustingTextView);
    if (a.hasValue(R.styleable.AdjustingTextView_typicalLength)) {
      typicalTextLength = a.getInt(
          R.styleable.AdjustingTextView_typicalLength,
          typicalTextLength);
    }
    a.recycle();
  }

  private final void setTypicalTextLength(int typicalTextLength) {
    this.typicalTextLength = typicalTextLength;
  }

  public final int getTypicalTextLength() {
    return this.typicalTextLength;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Uses integer division, e.g. width 200 and length 4 give 50 px, and a length of 0 throws
    // ArithmeticException. Calling super.setTextSize bypasses the overrides, so automatic sizing
    // does not set textSizeFixed.
    if (!this.textSizeFixed) {
      super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.floor(w / this.typicalTextLength));
    }
  }

  @Override
  public void setTextSize(float size) {
    this.textSizeFixed = true;
    super.setTextSize(size);
  }

  @Override
  public void setTextSize(int unit, float size) {
    this.textSizeFixed = true;
    super.setTextSize(unit, size);
  }

  public final void setTypicalTextLenght(int typicalTextLength) {
    this.typicalTextLength = typicalTextLength;
  }
}
