/*
 * Serves AdMob banner views and one interstitial ad through the BannerHolder hooks, keeping at
 * most one banner view per activity in a map. inflateBanner inflates the banner from a ViewStub,
 * requests an ad (adding the last location when one is known) and records the view. showBanner and
 * hideBanner animate that stored view, while clearBanner and destroyBanner destroy it and drop it
 * from the map. onResume starts loading a fresh interstitial, and isBannerEnabled shows it once
 * loaded, so it can only return true after an onResume whose load has finished.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

class AdMobProvider extends BannerHolder {

    /**
     * Keyed by host activity and filled by inflateBanner; entries leave only through clearBanner,
     * which also destroys the view.
     */
    private HashMap<Activity, AdView> banners = new HashMap<Activity, AdView>();

    private final String adUnitId;
    private InterstitialAd interstitialAd;
    /**
     * Set by the interstitial listener once a load finishes, and cleared on each resume and after
     * each show.
     */
    private boolean interstitialReady;

    AdMobProvider(Context ctx, String appId, int bannerLayoutId, String adUnitId) {
        super(bannerLayoutId);

        this.adUnitId = adUnitId;

        // Uses the application context so the SDK is not tied to the activity that built the
        // provider.
        MobileAds.initialize(ctx.getApplicationContext(), appId);
    }

    @Override
    void showBanner(Activity onHost) {
        super.showBanner(onHost);
        AdView av = banners.get(onHost);
        // Only a banner currently GONE is animated in, so calling this again on a visible banner
        // does not replay the animation.
        if (av != null && av.getVisibility() == View.GONE){
            animateIn(onHost, av);
        }
    }

    @Override
    void inflateBanner(final Activity onHost, ViewStub vs, int layoutId, final BannerListener listener) {

        vs.setLayoutResource(layoutId);
        final AdView av = (AdView) vs.inflate();

        AdRequest.Builder builder = new AdRequest.Builder();
        Location lastLoc = getLastLocation(onHost);
        if (lastLoc != null) {
            builder.setLocation(lastLoc);
        }
        AdRequest adRequest = builder.build();

        if (listener != null) {
            av.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    listener.onBannerReady(av);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    if (listener != null && listener.isDismissable()) {
                        attachBanner(onHost, av, listener);
                    }
                    av.setVisibility(View.GONE);
                }
            });
        }

        av.loadAd(adRequest);

        banners.put(onHost, av);
    }

    @Override
    void hideBanner(Activity onHost) {
        super.hideBanner(onHost);
        AdView av = banners.get(onHost);
        // isShown also needs every ancestor to be visible, so a banner inside a hidden parent is
        // not animated out.
        if (av != null && av.isShown()) {
            animateOut(onHost, av);
        }
    }

    @Override
    void clearBanner(Activity onHost) {
        super.clearBanner(onHost);

        AdView av = banners.get(onHost);
        if (av != null) {
            av.destroy();
            banners.remove(onHost);
        }
    }

    @Override
    void onResume(Activity onHost) {
        // Each resume drops the previous interstitial and its ready state, so an ad loaded for an
        // earlier activity is never shown.
        interstitialReady = false;
        interstitialAd = new InterstitialAd(onHost);
        interstitialAd.setAdUnitId(adUnitId);

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setGender(AdRequest.GENDER_MALE);

        Location lastLoc = getLastLocation(onHost);
        if (lastLoc != null) {
            builder.setLocation(lastLoc);
        }
        AdRequest adRequest = builder.build();

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                interstitialReady = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.i(AdMobProvider.class.getName(), "(onAdFailedToLoad()");
            }

            @Override
            public void onAdClosed() {
            }
        });
        interstitialAd.loadAd(adRequest);
    }

    @Override
    void destroyBanner(Activity onHost) {
        clearBanner(onHost);
    }

    @Override
    boolean isBannerEnabled(Activity onHost) {
        // Shows the loaded interstitial at most once per load. It returns true only when it
        // actually showed one, and false while loading or after a failed load.
        if (interstitialReady) {
            interstitialAd.show();
            interstitialReady = false;
            return true;
        }
        return false;
    }
}
