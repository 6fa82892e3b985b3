/*
 * Animation listener that, when a view animation ends, first sets the view GONE and then removes
 * it from the given parent; ViewHelper.fadeOutAndRemove pairs it with a fade-out so the view
 * leaves the hierarchy only after it has faded.
 */
package com.miberen.mapapp;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public final class RemoveOnEndListener implements Animation.AnimationListener {
    final View view;
    final ViewGroup parent;


    RemoveOnEndListener(View view, ViewGroup parent) {
        this.view = view;
        this.parent = parent;
    }


    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.setVisibility(View.GONE);
        this.parent.removeView(this.view);
    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }
}
