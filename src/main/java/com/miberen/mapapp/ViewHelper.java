/*
 * Show, hide and fade helpers for views, reached through the single INSTANCE or through static
 * methods. show and hide act only when the visibility actually changes. They use a circular reveal
 * on Lollipop and later and fall back to an instant visibility change before that. The fade
 * helpers play the fade_in and fade_out resources and attach listeners that make the view GONE, or
 * remove it from its parent, once the fade ends.
 */
package com.miberen.mapapp;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.miberen.mapapp.util.AppLog;

public final class ViewHelper {

    public static final ViewHelper INSTANCE = new ViewHelper();

    private ViewHelper() {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final void revealCircular(final View v) {
        // A detached view cannot run a circular reveal, so the call does nothing and the view
        // stays hidden.
        if (!v.isAttachedToWindow()) {
            return;
        }

        try {
            // get the center for the clipping circle
            final int cx = (v.getLeft() + v.getRight()) / 2;
            final int cy = (v.getTop() + v.getBottom()) / 2;

            // get the final radius for the clipping circle
            final int finalRadius = Math.max(v.getWidth(), v.getHeight());
            // The larger dimension reaches past the farthest corner from the center: for a 200 by
            // 100 view the corner lies about 112 px away, well within a 200 px radius.
            Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);
            // make the view visible and start the animation
            v.setVisibility(View.VISIBLE);
            anim.start();
        } catch (Exception e) {
            // Failures are logged rather than thrown; if setVisibility was not reached, the view
            // stays hidden.
            AppLog.logException(e);
        }
    }

    /**
     * Shrinks the clip circle from the view's width down to zero, after which
     * InvisibleOnEndListener makes the view INVISIBLE.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final void hideCircular(final View v) {
        // createCircularReveal cannot start on a detached view, so such a view is hidden at once.
        if (!v.isAttachedToWindow()) {
            v.setVisibility(View.INVISIBLE);
            return;
        }

        final int cx = (v.getLeft() + v.getRight()) / 2;
        final int cy = (v.getTop() + v.getBottom()) / 2;

        // get the initial radius for the clipping circle
        final int initialRadius = v.getWidth();

        // create the animation (the final radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, initialRadius, 0);

        // make the view invisible when the animation is done
        anim.addListener(new InvisibleOnEndListener(v));

        // start the animation
        anim.start();
    }

    /**
     * Thin wrapper over AnimationUtils that the static fade helpers call through INSTANCE.
     */
    public final Animation loadAnimation(Context ctx, int animResId) {
        return AnimationUtils.loadAnimation(ctx, animResId);
    }


    /**
     * A null context skips everything. An already visible view only gets its visibility set again,
     * so repeated calls do not replay the fade.
     */
    public static void fadeIn(Context context, View v) {
        if (context == null) {
            return;
        }

        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.startAnimation(INSTANCE.loadAnimation(context, R.anim.fade_in));
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A view that is not on screen, whether on its own or through a hidden ancestor, is set GONE
     * at once because a fade would not be seen. Otherwise GoneOnEndListener applies GONE when the
     * fade ends.
     */
    public static void fadeOut(Context context, View view) {
        if (context != null) {
            if (view == null) {
                return;
            } else {
                if (!view.isShown()) {
                    view.setVisibility(View.GONE);
                } else {
                    Animation anim = INSTANCE.loadAnimation(context, R.anim.fade_out);
                    anim.setAnimationListener(new GoneOnEndListener(view));
                    view.startAnimation(anim);
                }
            }
        }
    }

    /**
     * The view stays attached and visible during the fade; RemoveOnEndListener detaches it from
     * parent afterwards.
     */
    public final void fadeOutAndRemove(Context context, ViewGroup parent, View v) {
        if (context == null) {
            return;
        }

        Animation anim = ViewHelper.INSTANCE.loadAnimation(context, R.anim.fade_out);
        anim.setAnimationListener(new RemoveOnEndListener(v, parent));
        v.startAnimation(anim);

    }


    /**
     * Views that are already visible return early; because revealCircular sets VISIBLE at once, a
     * second call during a reveal also returns early.
     */
    public final void show(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            revealCircular(v);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Older versions end in GONE, which frees layout space, while the circular path ends in
     * INVISIBLE, which keeps it, so the resulting layout differs by platform version.
     */
    public final void hide(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            INSTANCE.hideCircular(v);
        } else {
            v.setVisibility(View.GONE);
        }
    }
}
