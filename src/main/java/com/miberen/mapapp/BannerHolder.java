/*
 * Manages a banner view for an activity. Subclasses decide whether a banner is enabled, how it is
 * inflated from a ViewStub and how it is destroyed, while this class keeps the current banner view
 * and a cached last location. attachBanner swaps an existing ad view for the banner layout and
 * reports it to a BannerListener. showBanner and hideBanner then slide it in and out with bottom
 * push animations, and clearBanner drops the reference.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;


import java.util.List;

public abstract class BannerHolder {

    /**
     * Cached result of findLastKnownLocation; it stays null until a lookup finds a fix, so later
     * calls keep retrying until one does.
     */
    private Location lastLocation;
    /**
     * Banner currently managed; it is null before attachBanner and after clearBanner, which makes
     * showBanner and hideBanner do nothing.
     */
    private View bannerView;

    /**
     * Layout resource for banner.
     */
    protected final int layoutRes;

    protected BannerHolder(final int layoutRes) {
        this.layoutRes = layoutRes;
    }

    abstract boolean isBannerEnabled(Activity context);

    abstract void destroyBanner(Activity context);

    void onAttach() {
        // no-op
    }

    /**
     * Returns the most recent fix among enabled providers, judged by its age against the current
     * time: with now at 10000, a GPS fix at 4000 (age 6000) loses to a network fix at 9000 (age
     * 1000). Any exception, such as a missing location permission, yields null.
     */
    private Location findLastKnownLocation(Context ctx) {
        try {
            final LocationManager lm = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            Location bestLocation = null;
            long minTime = Long.MAX_VALUE;
            long now = System.currentTimeMillis();

            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    long diffTime = now - l.getTime();
                    if (diffTime < minTime) {
                        bestLocation = l;
                        minTime = diffTime;
                    }
                }
            }
            return bestLocation;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up the location only while nothing is cached; once a fix is found it is reused for the
     * life of this holder and never refreshed.
     */
    Location getLastLocation(Context ctx) {
        if (lastLocation == null) {
            lastLocation = findLastKnownLocation(ctx);
        }
        return lastLocation;
    }

    /**
     * Only a banner that is GONE is animated in, so repeated calls do not restart the slide-in.
     */
    void showBanner(Activity activity) {
        if (bannerView != null && bannerView.getVisibility() == View.GONE) {
            animateIn(activity, bannerView);
        }
    }

    void attachBanner(final Activity context, View ad, final BannerListener listener) {
        if (ad == null) {
            return;
        }
        final ViewGroup parent = (ViewGroup) ad.getParent();
        parent.removeView(ad);


        // The banner layout takes the ad's place in the same parent. Because inflate with
        // attachToRoot true returns the root, bannerView here is the parent group itself, and that
        // group is what receives the click listener below.
        bannerView = context.getLayoutInflater().inflate(R.layout.banner_gopro, parent, true);
        parent.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction();
                }
            }
        });
        if (listener != null) {
            listener.onBannerReady(bannerView);
        }
    }

    void inflateBanner(final Activity context, ViewStub bannerStub, BannerListener listener) {
        inflateBanner(context, bannerStub, layoutRes, listener);
    }

    abstract void inflateBanner(final Activity context, ViewStub bannerStub, int layoutRes, BannerListener listener);

    /**
     * Slides the view out to the bottom and sets it GONE only when the animation ends, so it stays
     * visible while moving; showBanner depends on that GONE state to animate it back in.
     */
    void animateOut(Context context, final View bannerView) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bannerView.setVisibility(View.GONE);
            }
        });
        bannerView.startAnimation(anim);
    }

    /**
     * Callbacks used by attachBanner: onBannerReady once the banner is in place and onAction for
     * each click on it; isDismissable returns false unless a subclass overrides it.
     */
    public abstract static class BannerListener {
        abstract void onBannerReady(View bannerView);

        abstract void onAction();

        boolean isDismissable() {
            return false;
        }
    }

    void onHide() {
        //no-op
    }

    /**
     * Called when the host activity resumes; no-op by default.
     */
    void onResume(Activity activity) {
        //no-op
    }

    /**
     * Forgets the banner without removing it from the layout, so later show and hide calls skip
     * it.
     */
    void clearBanner(Activity context) {
        if (bannerView != null) {
            bannerView = null;
        }
    }

    /**
     * isShown also requires every ancestor to be visible, so a banner inside a hidden parent is
     * left as it is.
     */
    void hideBanner(Activity activity) {
        if (bannerView != null && bannerView.isShown()) {
            animateOut(activity, bannerView);
        }
    }


    /**
     * Visibility is set right after starting the animation, so the view is drawn from the first
     * frame of the slide-in.
     */
    void animateIn(Context context, View view) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        view.startAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }
}
