/*
 * Image button that adds no behavior of its own and relies entirely on the compat image button it
 * extends.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * A custom ImageButton
 *
 */
public final class FadeImageButton extends AppCompatImageButton {

    /**
     * The only constructor takes a context and attribute set, passing both straight to the
     * superclass.
     */
    public FadeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
