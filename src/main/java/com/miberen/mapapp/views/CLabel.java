/*
 * Shows one text value in an AdjustingTextView inside the data field layout, with no icon and, by
 * default, a unit view. Text arrives either as a plain string or as a FormattedValue. Plain
 * strings are cached in value so repeats are skipped. For a FormattedValue, the unit is cached in
 * unitFormat so the unit symbol is rewritten only when the unit changes.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.ViewUtil;
import de.miberen.tilemapview.R;

/**
 * A widget to show a single text value with an optional label and unit.
 */
public class CLabel extends AbstractValueView<AdjustingTextView> {

    private String value = "";
    private FormattedValue.Unit unitFormat;

    /**
     * Mask 6 means no attrs and a unit view; the next constructor's mask 4 keeps attrs and also
     * adds a unit.
     */
    public CLabel(Context context) {
        this(context, null, false, 6, null);
    }

    public CLabel(Context context, AttributeSet attrs) {
        this(context, attrs, false, 4, null);
    }
    public CLabel(Context context, AttributeSet attrs, boolean hasUnit) {
        // Mask 8 turns the icon off. The base constructor builds the value view before value gets
        // its initial empty string. readAttributes then reads the value attribute from the CLabel
        // styleable.
        super(context, attrs, hasUnit, false, 8, null);
        Intrinsics.checkParameterIsNotNull(context, "context");

        if (attrs != null) {
            this.readAttributes(attrs);
        }
    }

    public CLabel(Context context, AttributeSet attrs, boolean hasUnit, int defaultMask, DefaultConstructorMarker marker) {
        this(context, (defaultMask & 2) != 0 ? null : attrs, (defaultMask & 4) != 0 ? true : hasUnit);
    }

    private final void readAttributes(AttributeSet attrs) {
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.CLabel);
        // value becomes null when the attribute is absent, so the next setValue(String) always
        // writes.
        value = a.getString(R.styleable.CLabel_value);
        if (value != null) {
            this.getValueView().setText(value);
        }
        a.recycle();
    }

    protected AdjustingTextView newValueView(Context ctx, AttributeSet attrs) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        AdjustingTextView result = new AdjustingTextView(ctx, attrs);
        // Runs inside the base constructor, where value is still null because this class's field
        // initializers have not run yet.
        result.setText(value);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setSingleLine();
        ViewUtil.INSTANCE.setBackgroundCompat(result, null);
        result.setGravity(Gravity.CENTER);
        result.setTextColor(this.getValueColor());
        return result;
    }

    @Override
    public void copyFrom(View t) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        super.copyFrom(t);
        if (t instanceof CLabel) {
            this.getValueView().setText(((CLabel) t).getValueView().getText());
            this.getValueView().setTypicalTextLenght(((CLabel) t).getValueView().getTypicalTextLength());
            this.getValueView().setTypeface(((CLabel) t).getValueView().getTypeface());
            // Clearing the cache makes the next setValue(String) write, even if it matches the
            // last string.
            this.value = null;
            this.unitFormat = ((CLabel) t).unitFormat;
        }
    }

    @Override
    public AdjustingTextView createValueView(Context context, AttributeSet attrs) {
        return this.newValueView(context, attrs);
    }

    public final void setTypicalValueViewTextLength(int textLength) {
        this.getValueView().setTypicalTextLenght(textLength);
    }

    @Override
    public void setValue(FormattedValue unitValue) {
        Intrinsics.checkParameterIsNotNull(unitValue, "unitValue");
        this.getValueView().setText(unitValue.getValue());
        // The text was set outside the string cache. Clearing the cache keeps a later
        // setValue(String) with the old string from being skipped.
        this.value = null;
        if (this.getUnitView() != null && this.unitFormat != unitValue.getUnit()) {
            String unitSymbol = unitValue.getUnitSymbol(this.getContext());
            TextView unitView = this.getUnitView();
            if (unitView == null) {
                Intrinsics.throwNpe();
            }
            unitView.setText(unitSymbol);
            this.unitFormat = unitValue.getUnit();
        }
    }

    public final void setValue(String value) {
        if (value == null) {
            return;
        }
        // areEqual handles a null cache, so after a reset any non-null string is written.
        if (!Intrinsics.areEqual(value, this.value)) {
            this.getValueView().setText(value);
            this.value = value;
        }
    }

}
