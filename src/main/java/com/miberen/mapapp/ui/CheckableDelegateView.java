package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A layout implementation taking another view with the tag 'checker', implementing
 * the Checkable interface. By using it as the delegate view of a CheckBox it's very easy
 * to create complex checkable views.
 */
public final class CheckableDelegateView extends FrameLayout implements Checkable {
    /**
     * Found once on first use and cached afterwards.
     */
    private Checkable checkable;

    /* (non-Javadoc)
     * @see android.widget.FrameLayout#FrameLayout(android.content.Context, android.util.AttributeSet)
     */
    public CheckableDelegateView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /* (non-Javadoc)
     * @see android.widget.Checkable#isChecked()
     */
    @Override
    public boolean isChecked() {
        return getCheckable().isChecked();
    }

    /* (non-Javadoc)
     * @see android.widget.Checkable#setChecked(boolean)
     */
    @Override
    public void setChecked(boolean checked) {
        getCheckable().setChecked(checked);
    }

    /* (non-Javadoc)
     * @see android.widget.Checkable#toggle()
     */
    @Override
    public void toggle() {
        getCheckable().toggle();
    }

    /**
     * Get the Checkable.
     *
     * @return A checkable.
     */
    private Checkable getCheckable() {
        if (checkable == null) {
            // The layout must contain a descendant tagged "checker" that implements Checkable;
            // otherwise this call fails at the first check access.
            View v = findViewWithTag("checker");
            // Keeps focus and clicks on this layout instead of the inner checkable view.
            v.setFocusable(false);
            v.setClickable(false);
            checkable = (Checkable) v;
        }
        return checkable;
    }
}
