/*
 * Animator listener that sets its view to INVISIBLE when the animator ends; ViewHelper's circular
 * hide uses it, so the view keeps its layout space afterwards.
 */
package com.miberen.mapapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class InvisibleOnEndListener extends AnimatorListenerAdapter {
    final View view;


    InvisibleOnEndListener(View view) {
        this.view = view;
    }


    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        this.view.setVisibility(View.INVISIBLE);
    }
}
