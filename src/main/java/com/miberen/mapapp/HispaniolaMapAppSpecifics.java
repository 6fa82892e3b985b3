/*
 * Supplies this app variant's ad provider, feature manager, map activity, base and overlay layer
 * classes, database version and store URI. The ad provider and feature manager are created on
 * their first request and the same instance is returned afterwards. A static block adds the
 * hillshading overlay to the default layer list when the class loads.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.miberen.hispaniola.free.R;

/**
 * Hispaniola package/store specific functions and settings.
 */
public class HispaniolaMapAppSpecifics extends MapAppSpecifics {
	
	private AdMobProvider adProvider;
	private FeatureManager featureManager;
	
	public HispaniolaMapAppSpecifics() {
	}

	@Override
	BannerHolder createOverlayProvider(Context ctx) {
		if(adProvider == null){
			// The ad provider is built once from the app id, layout and interstitial id resources,
			// then reused.
			adProvider = new AdMobProvider(ctx, ctx.getString(R.string.ads_app_id), R.layout.adview, ctx.getString(R.string.admob_id_interstitial));
		}
		return adProvider;
	}
	
	@Override
	FeatureManager getZoomInfo(Context ctx) {
		if(featureManager == null){
			// The basic feature set is used for this variant.
			featureManager = new FeatureManager.BasicFeature();
		}
		return featureManager;
	}

    static {
        // Runs once, when the class is loaded, so the overlay is listed before any instance is
        // used.
        defaultLayerClasses.add(AtlTileCacheInfo.AtlHillshadingOverlay.class.getName());
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return HispaniolaMapsActivity.class;
    }

    @Override
    Class<TileProvider>[] getBaseLayerClasses() {
        // A raw Class array, so the cast to Class<TileProvider>[] is unchecked.
        return new Class[]{
                HispaniolaTopoTileCacheInfo.class,
                AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo.class,
                AtlTileCacheInfo.OpenTopoMapsTileCacheInfo.class,
                AtlTileCacheInfo.OCMTCInfo.class,
                AtlTileCacheInfo.ThunderforestOutdoorsTC.class,
                AtlTileCacheInfo.ThunderforestLandscapeTC.class,
                AtlBingTileCacheInfo.BRoadTC.class,
                AtlBingTileCacheInfo.BAerialTC.class,
                AtlGoogleTileCacheInfo.GRoadTC.class,
                AtlGoogleTileCacheInfo.GTerrTC.class,
        };
    }

    @Override
    Class<TileProvider>[] getOverlayLayerClasses() {
        //noinspection unchecked
        return new Class[]{AtlTileCacheInfo.AtlHillshadingOverlay.class};
    }

    @Override
    protected int getDbVersion() {
        // Schema version of the app database for this variant.
        return 10;
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("market://details?id=com.example.hispaniola");
    }
}
