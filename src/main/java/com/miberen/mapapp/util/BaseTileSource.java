package com.miberen.mapapp.util;

import java.util.Locale;

/**
 * Base class for tile sources that build tile URLs from a base URL and a suffix
 * in different tile layouts, e.g.: <i>TMS</i>, <i>OSM</i>, <i>zyx</i>, <i>Google</i> or <i>Bing</i>.
 *
 */
public abstract class BaseTileSource implements TileSource {

    /**
     * Stored exactly as given. Only OsmTileSource adds a trailing slash, so the other layouts need
     * a base URL that already ends in the right separator.
     */
    protected final String baseUrl;
    protected final String suffix;

    protected BaseTileSource(String baseUrl, String suffix) {
        this.baseUrl = baseUrl;
        this.suffix = suffix;
    }

    private static String ensureTrailingSlash(String str) {
        if (!str.endsWith("/")) {
            str = new StringBuilder(str).append("/").toString();
        }
        return str;
    }

    @Override
    public int getMaxZoom() {
        return 0;
    }

    /**
     * @return The suffix.
     */
    public String getCopyrightText() {
        return suffix;
    }

    /**
     * @return The base URL.
     */
    @Override
    public String getUrlTemplate() {
        return baseUrl;
    }


    /**
     * Implementation of the TMS (Tile Map Service) tile layout.
     * The row is flipped and the URL is built in the OSM layout.
     */
    public static class TmsTileSource extends BaseTileSource {

        /**
         * The delegate receives the slashed base URL, while this instance keeps the unmodified one
         * that getUrlTemplate returns.
         */
        private final OsmTileSource delegate;

        public TmsTileSource(String baseUrl, String suffix) {
            super(baseUrl, suffix);
            this.delegate = new OsmTileSource(baseUrl, suffix);
        }

        @Override
        public String getTileUrl(int col, int row, int zoom) {
            // At zoom z there are 2^z rows, and TMS counts them from the other edge, e.g. zoom 2
            // row 0 becomes row 3.
            row = (int) (Math.pow(2, zoom) - row - 1);
            return delegate.getTileUrl(col, row, zoom);
        }

        @Override
        public String getName() {
            return "tms";
        }
    }

    /**
     * Implementation of the OpenStreetMap tile layout (zoom/col/row).
     */
    public static class OsmTileSource extends BaseTileSource {


        public OsmTileSource(String baseUrl, String suffix) {
            super(ensureTrailingSlash(baseUrl), suffix);
        }

        @Override
        public String getTileUrl(int col, int row, int zoom) {
            StringBuilder sb = new StringBuilder(baseUrl);
            sb.append(zoom).append("/").append(col).append("/").append(row);

            if (suffix != null) {
                sb.append(suffix);
            }

            return sb.toString();
        }

        @Override
        public String getName() {
            return "osm";
        }
    }


    /**
     * Implementation of the ZYX directory tile layout.
     *
     */
    public static class ZyxTileSource extends BaseTileSource {


        /**
         * The base URL is used verbatim and the path order is zoom/row/col, the reverse of the OSM
         * order.
         */
        public ZyxTileSource(String baseUrl, String suffix) {
            super(baseUrl, suffix);
        }

        @Override
        public String getTileUrl(int col, int row, int zoom) {
            StringBuilder sb = new StringBuilder(baseUrl);

            sb.append(zoom).append("/").append(row).append("/").append(col);

            if (suffix != null) {
                sb.append(suffix);
            }

            return sb.toString();
        }

        @Override
        public String getName() {
            return "zyx";
        }
    }

    /**
     * Implementation of the Google Maps tile layout. This is using the x/y coordinates directly in the tile URL.
     *
     */
    public static class GoogleTileSource extends BaseTileSource {

        public GoogleTileSource(String baseUrl, String suffix) {
            super(baseUrl, suffix);
        }

        @Override
        public String getTileUrl(int col, int row, int zoom) {
            StringBuilder sb = new StringBuilder();
            // Yields base + "x=3&y=5&z=4" + suffix, so the base URL must already end where "x="
            // may follow.
            sb.append(baseUrl).append("x=").append(Integer.toString(col)).append("&y=").append(Integer.toString(row)).append("&z=").append(Integer.toString(zoom));

            if (suffix != null) {
                sb.append(suffix);
            }

            return sb.toString();
        }

        @Override
        public String getName() {
            return "google";
        }
    }

    /**
     * Implementation of the Bing tile layout.
     * This implements a quadtree tile coordinates.<br/>
     * If requested, the market code of the default locale is appended as query parameter <i>mkt</i>.
     */
    public static class BingTileSource extends BaseTileSource {

        /**
         * Built once in the constructor. A later change of the default locale is not reflected.
         */
        private String queryParams;


        public BingTileSource(String baseUrl, String suffix, boolean appendMarketCode) {
            super(baseUrl, suffix);

            // The suffix comes first. "mkt" starts the query with "?" only when there is no
            // suffix, e.g. locale de_DE gives "?mkt=de-DE". The result is null when both are
            // empty.
            StringBuilder sb = new StringBuilder();
            if (suffix != null) {
                sb.append(suffix);
            }

            if (appendMarketCode) {
                Locale locale = Locale.getDefault();
                sb.append(suffix == null ? "?" : "&");
                sb.append("mkt=").append(locale.getLanguage()).append("-").append(locale.getCountry());
            }

            queryParams = (sb.length() > 0) ? sb.toString() : null;
        }

        private String quadKey(int col, int row, int zoom) {
            StringBuilder quadKey = new StringBuilder();
            // One digit per zoom level, taking the highest bit first; a col bit adds 1 and a row
            // bit adds 2. For example, col 3, row 5, zoom 3 gives "213", and zoom 0 gives an empty
            // key.
            for (int i = zoom; i > 0; i--) {
                char digit = '0';
                int mask = 1 << (i - 1);
                if ((col & mask) != 0) {
                    digit++;
                }
                if ((row & mask) != 0) {
                    digit++;
                    digit++;
                }
                quadKey.append(digit);
            }
            return quadKey.toString();
        }

        @Override
        public int getMaxZoom() {
            return 1;
        }

        @Override
        public String getTileUrl(int col, int row, int zoom) {
            String quadKey = quadKey(col, row, zoom);

            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl).append(quadKey);
            if (queryParams != null) {
                sb.append(queryParams);
            }

            return sb.toString();
        }

        @Override
        public String getName() {
            return "bing";
        }
    }
}
