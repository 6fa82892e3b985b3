/*
 * Builds Bing tile URLs. When the resolver finishes, onFinished creates a BingTileSource from the
 * base url and the resolver's suffix. Until then, buildTileUrl returns null.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.BaseTileSource;

/**
 * Implementation of TileCacheInfo for Bing.
 *
 */
class AtlBingTileCacheInfo extends AtlTileCacheInfo {
    private final boolean bingLogo;

    private BaseTileSource.BingTileSource tcSource = null;

    AtlBingTileCacheInfo(int nameResId, String fileType, String extension, int maxZoomLevel, String tsKey, boolean bingLogo) {
        super(nameResId, fileType, extension, maxZoomLevel, false, tsKey);

        this.bingLogo = bingLogo;
    }

    @Override
    public void onFinished() {
        tcSource = new BaseTileSource.BingTileSource(baseUrl, resolver.suffix, true);
    }

    @Override
    public String buildTileUrl(int x, int y, int zoomLevel) {
        return tcSource != null ? tcSource.getTileUrl(x, y, zoomLevel) : null;
    }

    /**
     * Returns the bing_poweredby drawable id as the source type.
     */
    @Override
    public int getSourceType() {
        return R.drawable.bing_poweredby;
    }

    /**
     * Both Bing layers reach zoom 19; aerial uses the .jpg extension and road uses .png.
     */
    public static class BAerialTC extends AtlBingTileCacheInfo {

        public BAerialTC() {
            super(R.string.layer_name_bing_aerial, "ve_aerial", ".jpg", 19, "baerl", true);
        }
    }

    public static class BRoadTC extends AtlBingTileCacheInfo {
        public BRoadTC() {
            super(R.string.layer_name_bing_road, "ve_road", ".png", 19, "brd", true);
        }
    }
}
