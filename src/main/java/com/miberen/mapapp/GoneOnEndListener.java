/*
 * Animation listener that sets its view to GONE when a view animation ends, so the view disappears
 * and frees its layout space; the start and repeat callbacks do nothing.
 */
package com.miberen.mapapp;

import android.view.View;
import android.view.animation.Animation;

public final class GoneOnEndListener implements Animation.AnimationListener {
    final View view;


    GoneOnEndListener(View view) {
        this.view = view;
    }


    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }
}
