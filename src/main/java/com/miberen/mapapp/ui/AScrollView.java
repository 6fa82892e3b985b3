/*
 * Lets a layout attribute fix the answer to whether this scroll view intercepts touch events,
 * taking the gesture from its children. Without the attribute, normal scrolling behavior applies.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.miberen.mapapp.R;

/**
 * Allows (via attributes in the layout file) to 'override' the return value of the
 * onInterceptTouchEvent call.
 */
public final class AScrollView extends ScrollView {

    /**
     * Set only when the attribute is present, so an absent attribute differs from an explicit
     * false.
     */
    private boolean hasInterceptTouchEventReturnValue;
    private boolean interceptTouchEventReturnValue;

    public AScrollView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AScrollView);
            if (a.hasValue(R.styleable.AScrollView_onInterceptTouchEventReturnValue)) {
                interceptTouchEventReturnValue = a.getBoolean(R.styleable.AScrollView_onInterceptTouchEventReturnValue, false);
                hasInterceptTouchEventReturnValue = true;
            }
            a.recycle();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A fixed true takes every gesture from the children; a fixed false lets children receive
        // all touch events.
        return hasInterceptTouchEventReturnValue ? interceptTouchEventReturnValue : super.onInterceptTouchEvent(ev);
    }
}
