/*
 * A ViewFlipper whose detachment from the window catches any Exception thrown by the superclass
 * and logs it through AppLog instead of letting it propagate.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.miberen.mapapp.util.AppLog;

public final class StableViewFlipper extends ViewFlipper {

    public StableViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
