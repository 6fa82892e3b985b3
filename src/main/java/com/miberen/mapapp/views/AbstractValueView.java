/*
 * Builds a RelativeLayout data field from several children: a top-left label, an optional
 * bottom-right unit, a centered value view supplied by the subclass, an optional top-right
 * overflow button and an optional bottom-left icon. The constructor first sets color and size
 * defaults, lets readAttributes override them from the CLabel styleable, and then creates and adds
 * the children in that order. copyFrom and setValue carry label and unit state from one field to
 * another, and subclasses extend them for their value views.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.ViewUtil;
import de.miberen.tilemapview.R;

/**
 * A base class for data fields showing a label, an optional unit, a value view
 * and optional overflow button and icon.
 *
 */
public abstract class AbstractValueView<T extends View> extends RelativeLayout implements CompassViewSync {

  private String labelText;
  private TextView labelView;

  private String unitText;
  private TextView unitView;

  private T valueView;

  /**
   * A null value means no overflow button is added. Only readAttributes sets it, and it runs
   * before the children are built.
   */
  private Drawable overflowDrawable;
  private int valueColor = -1;
  private int labelTextColor;
  private float labelTextSize;
  /**
   * Non-null only when the constructor ran with hasIcon true, or after setBottomLeftIconView.
   */
  private ImageView bottomLeftIconView;

  public AbstractValueView(Context context, AttributeSet attrs, boolean hasUnit, boolean hasIcon) {
    super(context, attrs);
    Intrinsics.checkParameterIsNotNull(context, "ctx");
    // These defaults must be set before readAttributes, which passes the current values to
    // getColor and getDimension as fallbacks.
    labelTextColor = ContextCompat.getColor(context, R.color.datafield_label_text);
    // getDimension returns pixels, so the label and unit sizes are applied in pixels.
    labelTextSize = this.getResources().getDimension(R.dimen.overlay_text_size_small);
    if (attrs != null) {
      this.readAttributes(attrs);
    }
    // The dp3 padding insets the label and the icon from the left edge and the unit from the right
    // edge.
    int padding = this.getResources().getDimensionPixelSize(R.dimen.dp3);

    // Each child is built from the same AttributeSet, so standard view attributes from the layout
    // also reach it.
    TextView labelTextView = new TextView(context, attrs);
    labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.labelTextSize);
    labelTextView.setSingleLine();
    labelTextView.setEllipsize(TextUtils.TruncateAt.END);
    labelTextView.setTypeface(Typeface.SANS_SERIF);
    labelTextView.setTextColor(this.labelTextColor);
    if (this.labelText != null) {
      labelTextView.setText(this.labelText);
    }
    ViewUtil.INSTANCE.setBackgroundCompat(labelTextView, null);
    labelTextView.setPadding(padding, 0, 0, 0);
    this.labelView = labelTextView;
    LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    labelParams.addRule(ALIGN_PARENT_TOP, TRUE);
    this.addView(this.labelView, labelParams);

    if (hasUnit) {
      TextView unitTextView = new TextView(context, attrs);
      if (this.unitText != null) {
        unitTextView.setText(this.unitText);
      }
      unitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.labelTextSize);
      unitTextView.setSingleLine();
      unitTextView.setTypeface(Typeface.SANS_SERIF);
      unitTextView.setTextColor(this.labelTextColor);
      ViewUtil.INSTANCE.setBackgroundCompat(unitTextView, null);
      unitTextView.setPadding(0, 0, padding, 0);
      unitTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
      this.unitView = unitTextView;
      LayoutParams unitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      unitParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
      unitParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
      this.addView(this.unitView, unitParams);
    }

    // The value view fills the layout, centered, and is added after label and unit, so it is drawn
    // over them.
    this.valueView = this.createValueView(context, attrs);
    LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    valueParams.addRule(CENTER_IN_PARENT);
    this.addView(this.valueView, valueParams);

    // When attrs is non-null, readAttributes supplies the default state drawable if the attribute
    // is absent. When attrs is null, readAttributes is skipped and no button is added.
    if (this.overflowDrawable != null) {
      ImageButton button = new ImageButton(context);
      ViewUtil.INSTANCE.setBackgroundCompat(button, this.overflowDrawable);
      button.setId(R.id.ib_overflow);
      LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      imgParams.addRule(ALIGN_PARENT_TOP, TRUE);
      imgParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
      this.addView(button, imgParams);
    }

    if (hasIcon) {
      ImageView iconView = new ImageView(context, attrs);
      ViewUtil.INSTANCE.setBackgroundCompat(iconView, null);
      iconView.setPadding(padding, 0, 0, 0);
      this.bottomLeftIconView = iconView;
      int iconSize = this.getResources().getDimensionPixelSize(R.dimen.dp16);
      LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
      iconParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
      // The icon sits at the bottom left, sized dp16 square.
      iconParams.addRule(ALIGN_PARENT_LEFT, TRUE);
      this.addView(this.bottomLeftIconView, iconParams);
    }
  }

  /**
   * Entry point for default arguments. Bit 4 of defaultMask replaces hasUnit with true, bit 8
   * replaces hasIcon with false, and the marker is not used. E.g. mask 8 with hasUnit false gives
   * neither a unit nor an icon.
   */
  public AbstractValueView(Context context, AttributeSet attrs, boolean hasUnit, boolean hasIcon, int defaultMask, DefaultConstructorMarker marker) {
    this(context, attrs, (defaultMask & 4) != 0 ? true : hasUnit, (defaultMask & 8) != 0 ? false : hasIcon);
  }

  /**
   * Label and unit text change only when their attributes are present. Colors and label size fall
   * back to the values already held, and the TypedArray is recycled before returning.
   */
  private final void readAttributes(AttributeSet attrs) {
    TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.CLabel);
    if (a.hasValue(R.styleable.CLabel_label)) {
      this.labelText = a.getString(R.styleable.CLabel_label);
    }

    if (a.hasValue(R.styleable.CLabel_unit)) {
      this.unitText = a.getString(R.styleable.CLabel_unit);
    }

    Drawable drawable;
    if (a.hasValue(R.styleable.CLabel_dfMoreOverflow)) {
      drawable = a.getDrawable(R.styleable.CLabel_dfMoreOverflow);
      this.overflowDrawable = drawable;
    } else if (this.overflowDrawable == null) {
      drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.datafields_more_overflow_state);
      this.overflowDrawable = drawable;
    }

    this.valueColor = a.getColor(R.styleable.CLabel_dfMainLabelColor, this.valueColor);
    this.labelTextColor = a.getColor(R.styleable.CLabel_dfSubLabelColor, this.labelTextColor);
    this.labelTextSize = a.getDimension(R.styleable.CLabel_dfSubLabelTextSize, this.labelTextSize);
    a.recycle();
  }

  /**
   * Copies the label text and size, and also the unit text and size when this field has a unit
   * view. Colors, icon and value content are left to subclasses. If this field has a unit view but
   * other does not, throwNpe throws.
   */
  @Override
  public void copyFrom(View other) {
    Intrinsics.checkParameterIsNotNull(other, "other");
    if (other instanceof AbstractValueView) {
      AbstractValueView<?> otherView = (AbstractValueView<?>) other;
      this.labelView.setText(otherView.labelView.getText());
      // getTextSize() returns pixels, so the size is applied in pixels as well
      this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherView.labelView.getTextSize());

      if (this.unitView != null) {
        TextView otherUnitView = otherView.unitView;
        if (otherUnitView == null) {
          Intrinsics.throwNpe();
        }
        this.unitView.setText(otherUnitView.getText());
        this.unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherUnitView.getTextSize());
      }
    }
  }

  /**
   * Called once from the base constructor, before the subclass constructor body and its field
   * initializers run, so an implementation sees its own fields at their zero values.
   */
  protected abstract T createValueView(Context context, AttributeSet attrs);

  public final ImageView getBottomLeftIconView() {
    return this.bottomLeftIconView;
  }

  protected final String getLabel() {
    return this.labelText;
  }

  protected final int getLabelTextColor() {
    return this.labelTextColor;
  }

  public final TextView getLabelView() {
    return this.labelView;
  }

  public final TextView getUnitView() {
    return this.unitView;
  }

  protected final int getValueColor() {
    return this.valueColor;
  }

  public final T getValueView() {
    return this.valueView;
  }

  protected final void setBottomLeftIconView(ImageView imageView) {
    this.bottomLeftIconView = imageView;
  }

  /**
   * These setters change only the field; views that are already built keep their text, color and
   * size.
   */
  protected final void setLabel(String labelText) {
    this.labelText = labelText;
  }

  protected final void setLabelTextColor(int color) {
    this.labelTextColor = color;
  }

  protected final void setLabelView(TextView view) {
    Intrinsics.checkParameterIsNotNull(view, "<set-?>");
    this.labelView = view;
  }

  protected final void setUnitView(TextView view) {
    this.unitView = view;
  }

  /**
   * The base version updates only the unit symbol; subclasses that show text set the value
   * themselves.
   */
  protected void setValue(FormattedValue unitValue) {
    Intrinsics.checkParameterIsNotNull(unitValue, "unitValue");
    TextView unitView = this.unitView;
    if (unitView != null) {
      unitView.setText(unitValue.getUnitSymbol(this.getContext()));
    }
  }

  protected final void setValueColor(int color) {
    this.valueColor = color;
  }

  protected final void setValueView(T view) {
    Intrinsics.checkParameterIsNotNull(view, "<set-?>");
    this.valueView = view;
  }
}
