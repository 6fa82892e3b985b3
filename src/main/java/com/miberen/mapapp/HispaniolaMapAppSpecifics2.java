package com.miberen.mapapp;

import android.app.Activity;
import android.net.Uri;

/**
 * Hispaniola package/store specific functions and settings.
 */
class HispaniolaMapAppSpecifics2 extends MapAppSpecifics {

    static {
        // Runs once when the class loads and appends to the inherited static list shared by all
        // instances.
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
        return 10;
    }

    @Override
    public Uri getContentUri() {
        // A market: URI, opened by an installed store app rather than a browser.
        return Uri.parse("market://details?id=com.example.hispaniola");
    }
}
