/*
 * Converts points between WGS84 longitude/latitude and a fixed set of coordinate systems keyed by
 * integer codes, and answers questions about those systems. getProjString holds each system's
 * proj4 definition. Labels and code strings come from switch tables, while units, projection names
 * and datum ids are parsed from that definition with extractParam and parseDatumId. transformPoint
 * builds a CoordinateTransform from WGS84 to the target, or the reverse when inverse is set, and
 * keeps it in transformCache; codes 4267 and 27700 get a fresh transform built from both proj
 * strings on each call. One shared instance comes from getInstance, and every transform writes
 * through the same srcPoint and dstPoint objects.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.util.HashMap;

import org.weltavia.transform.Coordinate;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.weltavia.transform.CoordinateTransform;
import org.weltavia.transform.CrsFactory;

/**
 * EPSG Projections
 */
public class EpsgProjections {

    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static EpsgProjections instance;

    private static CrsFactory crsFactory = new CrsFactory();
    /**
     * Scratch points reused by each transform call; their values hold only until the next call.
     */
    private Coordinate srcPoint = new Coordinate();
    private Coordinate dstPoint = new Coordinate();
    /**
     * Keyed by code for forward transforms and by the negated code for inverse ones, so both
     * directions of one code are kept side by side.
     */
    private final HashMap<Integer, CoordinateTransform> transformCache = new HashMap<Integer, CoordinateTransform>();

    protected EpsgProjections() {
        super();
    }

    public static EpsgProjections getInstance() {
        if (instance == null)
            instance = new EpsgProjections();
        return instance;
    }

    /**
     * Label for a code: some codes return fixed text, others read string resources, and every
     * other code, 4647 included, gives the unknown resource.
     */
    String epsgLabel(Context ctx, int epsg) {
        switch (epsg) {
            case 4283:
                return "EPSG:4283";
            case 4267:
                return "EPSG:4267";
            case 4269:
                return "EPSG:4269";
            case 27700:
                return "OS National Grid Reference";
            case 3857:
                return "3857";
            case 4326:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg4326);
            case 100000:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_us_cconic);
            case 2263:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg2263);
            case 3006:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg3006);
            case 32118:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg32118);
            case 3347:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg3347);
            case 3348:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg3348);
            case 2193:
                return ctx.getString(de.miberen.tilemapview.R.string.pt_epsg2193);
            default:
                return ctx.getString(de.miberen.tilemapview.R.string.unknown);
        }
    }

    /**
     * Extracts the value of the given parameter from the proj4 string.
     *
     * @param pStr proj4-string
     * @param pParam the parameter, e.g. '+units='
     * @return the value or <code>null</code> if the parameter is not available in the proj4 string.
     */
    private String extractParam(String pStr, String pParam) {
        // Null input yields null rather than an exception.
        if (pStr == null || pParam == null)
            return null;

        // Only the first occurrence counts. Example: "+proj=longlat +datum=NAD27" with "+proj=" is
        // found at 0, p moves to 6 and the cut is at the space at 13, giving "longlat".
        int p = pStr.indexOf(pParam);
        if (p == -1)
            return null;

        p += pParam.length();

        int p2 = pStr.indexOf(' ', p);
        // Without a trailing space the value runs to the end of the string.
        if (p2 == -1)
            p2 = pStr.length();
        return pStr.substring(p, p2);
    }

    /**
     * Returns the code as text for a subset of the known codes; 100000 and 4647 have proj strings
     * but return null here, like any unknown code.
     */
    String epsgCode(int epsg) {

        switch (epsg) {
            case 4283:
                return "4283";
            case 4267:
                return "4267";
            case 27700:
                return "27700";
            case 3857:
                return "3857";
            case 4326:
                return "4326";
            case 2263:
                return "2263";
            case 3006:
                return "3006";
            case 32118:
                return "32118";
            case 3347:
                return "3347";
            case 3348:
                return "3348";
            case 2193:
                return "2193";
            case 4269:
                return "4269";
            default:
                return null;
        }
    }

    String getProjName(String projString) {
        return extractParam(projString, "+proj=");
    }

    /**
     * Null when the proj string has no +units= entry, as for 2263, which uses +to_meter=, or for
     * unknown codes.
     */
    String getUnits(int epsg) {
        return getUnitsValue(getProjString(epsg));
    }

    String getUnitsValue(String projString) {
        return extractParam(projString, "+units=");
    }

    /**
     * Maps the +datum= value, case-insensitively, to 84, 27 or 83; 0 means no datum entry or an
     * unlisted one, e.g. OSGB36 in 27700, or 4283, which has none. projString must not be null.
     */
    int parseDatumId(String projString) {
        int start = projString.indexOf("+datum=");
        if (start == -1)
            return 0;

        // Searching from start+1 skips the leading '+'; the value starts 7 characters after start,
        // the length of "+datum=".
        int end = projString.indexOf(' ', start+1);
        String datum = end == -1 ?
                projString.substring(start+7, projString.length())
                : projString.substring(start + 7, end);
        if (datum != null) {
            datum = datum.trim();
            if ("wgs84".equalsIgnoreCase(datum))
                return 84;
            else if ("nad27".equalsIgnoreCase(datum))
                return 27;
            else if ("nad83".equalsIgnoreCase(datum))
                return 83;
        }
        return 0;
    }

    /**
     * The source is always WGS84 longitude/latitude; inverse swaps the pair so the transform maps
     * the target back to WGS84. The epsg argument is used as the cache key. Any exception while
     * building is logged and gives null, and nothing is cached then.
     */
    private CoordinateTransform createTransform(int epsg, String projDef, boolean useCache, boolean inverse) {
        try {
            final CoordinateReferenceSystem srcCrs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84");
            final CoordinateReferenceSystem dstCrs = parseCrs(projDef);

            final CoordinateTransform result = inverse ? new CoordinateTransform(dstCrs, srcCrs) : new CoordinateTransform(srcCrs, dstCrs);
            if (useCache)
                transformCache.put(epsg, result);
            return result;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /**
     * Returns the cached transform for this direction if present; otherwise builds it and caches
     * it under the already negated key.
     */
    private CoordinateTransform getTransform(int epsgCode, boolean inverse) {
        // inverse transforms are cached under the negated code
        final int cacheKey = inverse ? -epsgCode : epsgCode;
        if (transformCache.containsKey(cacheKey))
            return transformCache.get(cacheKey);

        final String projDef = getProjString(epsgCode);
        return createTransform(cacheKey, projDef, true, inverse);
    }

    private CoordinateReferenceSystem parseCrs(String projDef) {
        // Strings containing '+' or '=' are parsed as proj4 parameters; anything else goes to
        // createFromName.
        return projDef.indexOf("+") >= 0 || projDef.indexOf("=") >= 0 ? crsFactory.createFromParameters("Anon", projDef) : crsFactory.createFromName(projDef);
    }

    /**
     * Forward WGS84-to-target transform through the cache.
     */
    public void transform(int proto, double lon, double lat, double[] dst) {
        transformPoint(proto, lon, lat, dst, false, true);
    }

    public void transformPoint(int proto, double lon, double lat, double[] dst, boolean inverse, boolean useCache) {
        // Codes 4267 and 27700 (datum shifts) go through transformNative, which builds the
        // transform from both proj strings each time.
        if (isLegacyDatum(proto)) {
            // For inverse the code's own string is the source and 4326 the destination, so the
            // point goes back to WGS84; useCache has no effect on this branch.
            String srcProj = inverse ? getProjString(proto) : getProjString(4326);
            String dstProj = inverse ? getProjString(4326) : getProjString(proto);
            transformNative(srcProj, dstProj, lon, lat, dst);
        } else {
            // With useCache false, the transform is built for this call only and not stored.
            CoordinateTransform ct = useCache ? getTransform(proto, inverse) : createTransform(proto, getProjString(proto), false, inverse);

            // Input is longitude as x and latitude as y; dst receives the transformed x and y in
            // indices 0 and 1.
            srcPoint.x = lon;
            srcPoint.y = lat;
            ct.transform(srcPoint, dstPoint);
            dst[0] = dstPoint.x;
            dst[1] = dstPoint.y;
        }
    }

    /**
     * Builds a new transform from both strings on every call, with no caching.
     */
    protected void transformNative(String srcProj, String dstProj, double lon, double lat, double[] dst) {
        CoordinateTransform ct = new CoordinateTransform(parseCrs(srcProj), parseCrs(dstProj));
        srcPoint.x = lon;
        srcPoint.y = lat;
        ct.transform(srcPoint, dstPoint);
        dst[0] = dstPoint.x;
        dst[1] = dstPoint.y;
    }

    /**
     * True when the +proj= value is longlat or latlon, as for 4326, 4267, 4269 and 4283; codes
     * without a proj string throw IllegalArgumentException.
     */
    boolean isLatLonProjection(int pType) {
        String pStr = getProjString(pType);
        if (pStr != null) {
            pStr = pStr.trim();
            String projName = getProjName(pStr);
            return "longlat".equalsIgnoreCase(projName) || "latlon".equalsIgnoreCase(projName);
        } else {
            throw new IllegalArgumentException("illegal pType!");
        }
    }

    /**
     * Builds and caches the forward transform before the first transform call for that code.
     */
    public void prepareTransform(int epsgCode) {
        getTransform(epsgCode, false);
    }

    /**
     * These two codes bypass transformCache and go through transformNative.
     */
    private boolean isLegacyDatum(int epsg) {
        return epsg == 4267 || epsg == 27700;
    }

    /**
     * 0 for codes without a proj string, otherwise the parsed datum id.
     */
    int getDatumId(int proto) {
        String projString = getProjString(proto);
        if (projString == null)
            return 0;

        return parseDatumId(projString);
    }

    /**
     * First treats proto itself as a datum id, so 27, 83 and 84 map directly; otherwise uses the
     * datum from the code's proj string. Example: 4269 is no datum id, getDatumId finds
     * +datum=NAD83 and returns 83, giving "NAD83". Unlisted datums give null.
     */
    String getDatumName(int proto) {
        String result = datumName(proto);
        return result != null ?  datumName(proto) : datumName(getDatumId(proto));
    }

    private String datumName(int datumId) {
        switch (datumId) {
            case 27:
                return "NAD27";
            case 83:
                return "NAD83";
            case 84:
                return "WGS84";
        }
        return null;
    }

    /**
     * Getter for the projection string for a given EPSG code.
     * @param epsgCode the epsg code
     * @return the Proj4 transformation string, or <code>null</code> if the EPSG code was not found.
     */
    public String getProjString(int epsgCode) {
        // Unknown codes return null; getUnits then returns null, getDatumId returns 0 and
        // isLatLonProjection throws.
        switch (epsgCode) {
            case 3857:
                return "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs";

            case 4326:
                return "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs";

            case 4267:
                return "+proj=longlat +datum=NAD27 +no_defs";

            case 4269:
                return "+proj=longlat +datum=NAD83 +no_defs";
            case 4283:
                return "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs";

            case 27700:
                return "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs";
            case 100000:
                return "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
            case 2263:
                return "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs";
            case 3006:
                return "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
            case 32118:
                return "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
            case 3347:
                return "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
            case 3348:
                return "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs";
            case 4647:
                return "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
            case 2193:
                return "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";

        }
        return null;
    }
}
