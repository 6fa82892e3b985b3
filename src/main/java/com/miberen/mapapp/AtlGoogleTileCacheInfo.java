/*
 * Builds Google tile URLs by appending x, y and zoom query parameters to the base url, plus the
 * default language when the layer enables it. Each such layer reports itself as a base layer.
 */
package com.miberen.mapapp;

import java.util.Locale;

class AtlGoogleTileCacheInfo extends AtlTileCacheInfo {
    /**
     * Read once when the class loads, so a later change of the default locale does not reach the
     * URLs.
     */
    private static final String language = Locale.getDefault().getLanguage();
    private final boolean useLanguage;

    AtlGoogleTileCacheInfo(int layerNameResId, String urlSuffix, String extension, int maxZoomLevel, String tsKey, boolean useLanguage) {
        super(layerNameResId, urlSuffix, extension, maxZoomLevel, false, tsKey);
        this.useLanguage = useLanguage;
    }

    @Override
    public int getSourceType() {
        return R.drawable.google_poweredby;
    }

    /**
     * For x=3, y=5, zoom 4 and language en, this yields the base url followed by
     * x=3&y=5&z=4&hl=en.
     */
    @Override
    public String buildTileUrl(int x, int y, int zoomLevel) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("x=").append(x);
        sb.append("&y=").append(y);
        sb.append("&z=").append(zoomLevel);
        if (useLanguage) {
            sb.append("&hl=").append(language);
        }
        return sb.toString();
    }

    @Override
    public boolean isBaseLayer() {
        return true;
    }

    public static class GTerrTC extends AtlGoogleTileCacheInfo {
        public GTerrTC() {
            super(R.string.layer_name_google_terrain, "gterrain", ".jpg", 15, "gtr", true);
        }
    }

    public static class GRoadTC extends AtlGoogleTileCacheInfo {
        public GRoadTC() {
            super(R.string.layer_name_google_road, "groad", ".png", 17, "grd", true);
        }
    }
}
