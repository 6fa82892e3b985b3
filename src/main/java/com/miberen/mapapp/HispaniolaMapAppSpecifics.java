package com.miberen.mapapp;

import android.content.Context;

import com.miberen.hispaniola.free.R;

public class HispaniolaMapAppSpecifics extends HispaniolaMapAppSpecifics2 {
	
	private AdMobProvider adProvider;
	private FeatureManager featureManager;
	
	public HispaniolaMapAppSpecifics() {
	}

	@Override
	BannerHolder createOverlayProvider(Context ctx) {
		// The ad provider is created once on the first call and reused afterwards.
		if(adProvider == null){
			adProvider = new AdMobProvider(ctx, ctx.getString(R.string.ads_app_id), R.layout.adview, ctx.getString(R.string.admob_id_interstitial));
		}
		return adProvider;
	}
	
	@Override
	FeatureManager getZoomInfo(Context ctx) {
		// The feature manager is created lazily once and then reused.
		if(featureManager == null){
			featureManager = new FeatureManager.BasicFeature();
		}
		return featureManager;
	}
}
