/*
 * Builds WMS GetMap URLs for map tiles. The private constructor validates its input and assembles
 * the fixed query part once, in the configured parameter order, into baseUrl; the four-argument
 * public constructor keeps the given base URL as is. For each tile, getTileUrlSized writes the
 * tile's bounds into the reused bbox field and buildUrl appends BBOX, projected to the service
 * coordinate system, then WIDTH, HEIGHT and any extra parameters. Because bbox and the two scratch
 * arrays are overwritten on every call, one instance must not build two URLs at the same time.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.TileSource;
import com.miberen.mapapp.util.WmsUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Very simple WMS URL builder. Tries to generate SRS, CRS, EPSG codes and extent order properly according to version and srs params.
 *
 */
public class WmsUrlBuilder implements TileSource {

    /**
     * Parameter for the WMS service according to the Open Geospatial Consortium.
     */
    enum WmsParam {LAYERS, FORMAT, SERVICE, VERSION, REQUEST, STYLES, SRS, EXCEPTIONS, TRANSPARENT}

    /**
     * A simple WMS service configuration.
     */
    public static class WmsConfig {
        final String baseUrl;
        public String version;
        public String wmsVersion = "1.1.1";
        public String extraParams = "";
        final int crs;
        final String layers;
        public String exceptions = null;
        public boolean transparent = false;
        /**
         * Leaving this at defaultParams gives the "?"-or-"&" prefix rule in the constructor; only
         * the legacyParamOrder array itself, compared by reference, switches to the legacy rule.
         */
        public WmsParam[] paramOrder = defaultParams;
        final String format;

        public WmsConfig(String baseUrl, int crs, String layers, String format) {
            this(baseUrl, crs, layers, format, "");
        }

        public WmsConfig(String baseUrl, int crs, String layers, String format, String extraParams) {
            this.baseUrl = baseUrl;
            this.crs = crs;
            this.layers = layers;
            this.format = format;
            this.extraParams = extraParams;
        }
    }

    /**
     * Default parameters.
     */
    public static final WmsParam[] defaultParams = {WmsParam.SERVICE, WmsParam.REQUEST, WmsParam.VERSION, WmsParam.SRS,
            WmsParam.LAYERS, WmsParam.STYLES, WmsParam.EXCEPTIONS, WmsParam.FORMAT, WmsParam.TRANSPARENT};

    /**
     * Compared by reference in the constructor, so a copy with the same entries is treated as a
     * normal order. It has no EXCEPTIONS or TRANSPARENT entry, so those parameters are never
     * written with it.
     */
    public static final WmsParam[] legacyParamOrder = {WmsParam.LAYERS, WmsParam.FORMAT, WmsParam.SERVICE,
            WmsParam.VERSION, WmsParam.REQUEST, WmsParam.STYLES, WmsParam.SRS};

    /**
     * Part of the URL explicitly added by user
     */
    public String extraParams;

    final String baseUrl;
    final BBox bbox;

    final TileBounds tileCalc;

    private final WmsUtils bboxUtil;

    private final int srs;
    private final String version;
    private final String layers;
    /**
     * US symbols keep the dot as decimal separator whatever the device locale, the pattern has no
     * grouping, and at most nine fraction digits remain, so 1113194.9079327357 is written as
     * 1113194.907932736.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("##.#########", new DecimalFormatSymbols(Locale.US));

    private WmsParam[] paramOrder = defaultParams;
    private EpsgProjections crsHelper;

    int cachedCount = 0;
    /**
     * Scratch space for the two projected corners, overwritten by each appendBbox call.
     */
    private double[] tmpXy1 = new double[2];
    private double[] tmpXy2 = new double[2];

    /**
     * Constructor
     * @param params the parameter.
     */
    public WmsUrlBuilder(WmsConfig params) {
        // WmsConfig has no styles; an empty STYLES asks for the default styles, as GetMap needs.
        this(params.wmsVersion, params.baseUrl, params.crs, params.layers,
                params.format, "", params.exceptions,
                params.transparent, params.extraParams, params.paramOrder);
    }

    /**
     * Unlike the private constructor, this one validates nothing, adds no query parameters to
     * baseUrl and starts with extraParams null, so buildUrl appends only BBOX, WIDTH and HEIGHT to
     * the base URL as given.
     */
    public WmsUrlBuilder(String baseUrl, String version, int srs, String layers) {
        this.baseUrl = baseUrl;
        this.version = version;
        this.srs = srs;
        this.layers = (layers != null) ? layers.replace(" ", "%20") : layers;
        this.bboxUtil = new WmsUtils();
        this.tileCalc = new TileBounds();
        this.bbox = new BBox();
        // crsHelper is only needed by the 4647 branch of appendBbox, so it is loaded just for that
        // code.
        if (srs == 4647) {
            crsHelper = EpsgProjections.getInstance();
        }
        paramOrder = defaultParams;
        extraParams = null;
    }

    private WmsUrlBuilder(String version, String baseUrl, int srs, String layers, String format,
                          String styles, String exceptions, boolean transparent, String extraParams,
                          WmsParam[] paramOrder) {
        this.bboxUtil = new WmsUtils();
        this.tileCalc = new TileBounds();

        if (baseUrl == null) {
            throw new IllegalArgumentException("service base must not be null !!");
        }

        if (format == null) {
            throw new IllegalArgumentException("image format must be given !!");
        }

        if (paramOrder == null) {
            throw new IllegalArgumentException("parameter order must be given !!");
        }

        // Only these six codes pass; appendSrs writes a name for each, and appendBbox projects all
        // of them except 4326.
        if (srs != 4326 && srs != 3857 && srs != 900913 && srs != 102113 && srs != 102100 && srs != 4647) {
            throw new IllegalArgumentException("Illegal crs!");
        }

        if (srs == 4647) {
            crsHelper = EpsgProjections.getInstance();
        }

        this.version = version;
        this.srs = srs;
        this.bbox = new BBox();
        this.layers = (layers != null) ? layers.replace(" ", "%20") : layers;
        this.extraParams = extraParams;
        // buildUrl appends the extra parameters last, so they are given a leading "&" here when
        // they lack one.
        if (this.extraParams != null && !this.extraParams.startsWith("&")) {
            this.extraParams = "&" + this.extraParams;
        }
        this.paramOrder = paramOrder;

        StringBuilder sb = new StringBuilder(baseUrl);

        if (this.paramOrder == legacyParamOrder) {
            if (!baseUrl.endsWith("&")) {
                sb.append("&");
            }
        } else {
            // This prefix supplies the separator before the first parameter: a base "svc" gets
            // "?", "svc?map=x" gets "&", and a base ending in "?", "&" or "/" gets nothing.
            if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&") && !baseUrl.endsWith("/")) {
                sb.append(baseUrl.contains("?") ? "&" : "?");
            }
        }

        // itemNo counts positions in paramOrder and grows even when a parameter is skipped; only
        // position 0 is written without a separator, relying on the prefix above.
        int itemNo = 0;
        for (WmsParam parameter : this.paramOrder) {
            switch (parameter) {
                case SERVICE:
                    // A base URL that already names the service, in any letter case, does not get
                    // a second SERVICE entry.
                    if (!sb.toString().toLowerCase().contains("service=wms")) {
                        appendSeparator(sb, itemNo);
                        sb.append("SERVICE=WMS");
                    }
                    break;

                case REQUEST:
                    appendSeparator(sb, itemNo);
                    sb.append("REQUEST=GetMap");
                    break;

                case VERSION:
                    appendSeparator(sb, itemNo);
                    sb.append("VERSION=").append(version);
                    break;

                case SRS:
                    appendSeparator(sb, itemNo);
                    appendSrs(sb);
                    break;

                case LAYERS:
                    if (layers != null) {
                        appendSeparator(sb, itemNo);
                        sb.append("LAYERS=").append(this.layers);
                    }
                    break;

                case STYLES:
                    if (styles != null) {
                        appendSeparator(sb, itemNo);
                        sb.append("STYLES=").append(styles);
                    }
                    break;

                case FORMAT:
                    appendSeparator(sb, itemNo);
                    sb.append("FORMAT=").append(format);
                    break;

                case EXCEPTIONS:
                    if (exceptions != null) {
                        appendSeparator(sb, itemNo);
                        sb.append("EXCEPTIONS=").append(exceptions);
                    }
                    break;

                case TRANSPARENT:
                    if (transparent) {
                        appendSeparator(sb, itemNo);
                        sb.append("transparent=TRUE");
                    }
                    break;
            }

            itemNo++;
        }
        // For base "svc", the default order, version 1.1.1, code 3857, layers "a b", format
        // "image/png", empty styles and no exceptions or transparency, this holds
        // svc?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&SRS=EPSG:3857&LAYERS=a%20b&STYLES=&FORMAT=image/png.
        this.baseUrl = sb.toString();
    }

    private String formatCoord(double coord) {
        return numberFormat.format(coord);
    }

    /**
     * Version 1.3.0 names the parameter CRS, any other version SRS. The default branch covers
     * 4326, written as CRS:84 under 1.3.0 and as EPSG:4326 otherwise; 900913 is written with a
     * percent-encoded colon.
     */
    private void appendSrs(StringBuilder sb) {
        // version must not be null here, since a switch on a null String throws
        // NullPointerException.
        switch (version) {
            case "1.1.1":
                sb.append("SRS=");
                break;
            case "1.3.0":
                sb.append("CRS=");
                break;
            default:
                sb.append("SRS=");
                break;
        }

        switch (srs) {
            case 900913:
                sb.append("EPSG%3A900913");
                break;
            case 3857:
                sb.append("EPSG:3857");
                break;
            case 102113:
                sb.append("EPSG:102113");
                break;
            case 102100:
                sb.append("EPSG:102100");
                break;
            case 4647:
                sb.append("EPSG:4647");
                break;
            default:
                if ("1.3.0".equals(version)) {
                    sb.append("CRS:84");
                } else {
                    sb.append("EPSG:4326");
                }
                break;
        }
    }

    /**
     * Nothing is written for position 0; later positions get "?" while the URL has none yet and
     * "&" after that.
     */
    private void appendSeparator(StringBuilder sb, int count) {
        if (count > 0) {
            sb.append(sb.indexOf("?") == -1 ? "?" : "&");
        }
    }

    @Override
    public int getMaxZoom() {
        return cachedCount;
    }

    @Override
    public String getTileUrl(int tileX, int tileY, int zoomLevel) {
        return getTileUrlSized(tileX, tileY, zoomLevel, 256, 256);
    }

    /**
     * Build the URL for a given tile and a defined size.
     * @param tileX the tile X in map coordinates.
     * @param tileY the tile Y in map coordinates.
     * @param zoomLevel the zoom level.
     * @param width the width.
     * @param height the height.
     * @return the URL to grab this tile.
     */
    public String getTileUrlSized(int tileX, int tileY, int zoomLevel, int width, int height) {
        // The shared bbox field is filled by TileBounds and then read by buildUrl.
        tileCalc.getTileBounds(tileX, tileY, zoomLevel, bbox);
        return buildUrl(bbox, width, height);
    }

    /**
     * The fixed part from the constructor comes first, then BBOX, WIDTH and HEIGHT, and
     * extraParams last when set.
     */
    public String buildUrl(BBox bbox, int tileWidth, int tileHeight) {
        StringBuilder sb = new StringBuilder(baseUrl);

        appendBbox(sb, bbox);

        appendSize(sb, tileWidth, tileHeight);

        if (extraParams != null) {
            sb.append(extraParams);
        }

        return sb.toString();
    }

    void appendSize(StringBuilder sb, int tileWidth, int tileHeight) {
        sb.append("&WIDTH=");
        sb.append(Integer.toString(tileWidth));

        sb.append("&HEIGHT=");
        sb.append(Integer.toString(tileHeight));
    }

    void appendBbox(StringBuilder sb, BBox bbox) {
        sb.append("&BBOX=");
        String result = null;
        // For 4326 the bounds go out as WmsUtils formats them; for 4647 the north-west and
        // south-east corners are transformed by EpsgProjections, and for every other code they are
        // projected by toMercator, each corner into tmpXy1 and tmpXy2.
        switch (srs) {
            case 4326:
                result =  bboxUtil.bboxParam(bbox);
                break;

            case 4647:
                crsHelper.transform(4647, bbox.getWest(), bbox.getNorth(), tmpXy1);
                crsHelper.transform(4647, bbox.getEast(), bbox.getSouth(), tmpXy2);
                break;

            default:
                bboxUtil.toMercator(bbox.getNorth(), bbox.getWest(), tmpXy1);
                bboxUtil.toMercator(bbox.getSouth(), bbox.getEast(), tmpXy2);
                break;
        }

        // The four projected values come crosswise from the two corner arrays: index 1 of the
        // north-west corner, index 0 and 1 of the south-east corner, then index 0 of the
        // north-west corner; which axis each index holds is set by toMercator and transform.
        if (srs != 4326) {
            sb.append(formatCoord(tmpXy1[1]));
            sb.append(",").append(formatCoord(tmpXy2[0]));
            sb.append(",").append(formatCoord(tmpXy2[1]));
            sb.append(",").append(formatCoord(tmpXy1[0]));
        } else {
            sb.append(result);
        }
    }

    @Override
    public String getName() {
        return "WMS";
    }

    @Override
    public String getCopyrightText() {
        return extraParams;
    }

    @Override
    public String getUrlTemplate() {
        // Returns the fixed query part without BBOX, size or extra parameters.
        return baseUrl;
    }

    public String getLayers() {
        return layers;
    }

    public int getSrs() {
        return srs;
    }

    public String getVersion() {
        return version;
    }
}
