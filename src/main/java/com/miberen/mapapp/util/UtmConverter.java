package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Locatable;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.weltavia.transform.Coordinate;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.weltavia.transform.CoordinateTransform;
import org.weltavia.transform.CrsFactory;

/**
 * Convert geo coordinates to UTM and vice versa.
 */
public class UtmConverter extends AbstractLocationFormatter<GridCoord> {

    /**
     * Compiled lazily on first use and then shared by all instances.
     */
    private static Pattern PATTERN;

    /**
     * Return the pattern to parse UTM Strings.
     *
     * @return the pattern
     */
    static Pattern getPattern() {
        if (PATTERN == null) {
            // The zone is one or two digits and the band a single letter A–X. Easting and northing
            // follow as up to 16 digits, dots or commas each, with optional spaces between, e.g.
            // "33U 389000 5819000".
            PATTERN = Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})");
        }
        return PATTERN;
    }

    /**
     * Proj string of the cached to-UTM transform; projectToUtm rebuilds the CRS and transform only
     * when it changes.
     */
    private String cachedUtmZone;

    /**
     * Transforms from LatLon to UTM coordinates.
     */
    private CoordinateTransform toUtmTransform;
    /**
     * Transforms from UTM to LatLon coordinates.
     */
    private CoordinateTransform toLatLonTransform;
    /**
     * Factory for the coordinate reference systems.
     */
    private CrsFactory crsFactory = new CrsFactory();

    private CoordinateReferenceSystem wgs84Crs;
    /**
     * The target CRS when converting to UTM.
     */
    private CoordinateReferenceSystem utmCrs;
    /**
     * The source UTM CRS when converting back to LatLon.
     */
    private CoordinateReferenceSystem latLonCrs;

    /* Reused coordinates for the transformations */
    private Coordinate srcPoint = new Coordinate();
    /**
     * srcPoint, dstPoint, tmpBuffer, tmpCoord and the cached transforms are reused across calls,
     * so calls on one instance must not overlap.
     */
    private Coordinate dstPoint = new Coordinate();
    /**
     * Proj string of the cached to-LatLon transform, compared in projectFromUtm.
     */
    private String cachedLatLonZone;

    /**
     * The coordinate for temporary calculations.
     */
    private final GridCoord tmpCoord = new GridCoord();
    /**
     * Buffer of two values for calculations.
     */
    private double[] tmpBuffer = new double[2];
    private BBox boundingBox = new BBox();


    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("00");

    /**
     * Create a new instance.
     */
    public UtmConverter() {
        // Built once; every transform converts to or from this CRS, with longitude as the first
        // coordinate.
        wgs84Crs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees");
    }

    /**
     * Approx. western boundary longitude of a zone in degrees.
     *
     * @param zoneNo  [1,60]
     * @param zoneLtr The zone letter, needed to handle the special zones of bands V and X.
     * @return the longitude in degrees
     */
    private double getZoneLongitude(int zoneNo, String zoneLtr) {
        // Zone n starts at (n - 1) * 6 - 180, e.g. zone 33 gives 12. Zone 32 starts 3° further
        // west in band V, giving 3, and 3° further east in band X, giving 9.
        int degreePerZone = 6;
        int refAtLon = -180;

        double lon0 = ((zoneNo - 1) * degreePerZone + refAtLon);
        //Handle V32 and X32 incl. W 3 and E 3
        if ("V".equals(zoneLtr)) {
            if (zoneNo == 32) {
                lon0 -= 3;
            }
        } else if ("X".equals(zoneLtr)) {
            if (zoneNo == 32) {
                lon0 += 3;
            }
        }

        return lon0;
    }

    /**
     * Build the proj string for a UTM zone, using the southern variant for negative latitudes.
     *
     * @param zone     the zone number
     * @param latitude the latitude
     * @return the proj string
     */
    private String buildProjString(int zone, double latitude) {
        // The hemisphere comes from the sign of the latitude, not from the band letter; latitude 0
        // counts as north.
        return buildUtmProjString(zone, latitude < 0);
    }

    /**
     * Get the bounding box of the UTM square of a given zone and band.
     *
     * @param zone the zone number
     * @param band the band letter
     * @param box If <code>null</code> a new BBox will be created, if not the given BBox will be reused and filled.
     */
    private void fillBox(int zone, String band, BBox box) {
        if (box == null) {
            box = new BBox();
        }

        // tmpBuffer receives the southern and northern limits of the band.
        getBandBounds(band, tmpBuffer);
        double lon1 = getZoneLongitude(zone, band);
        // The eastern edge is the start of the next zone, e.g. zone 33 spans 12 to 18, and zone 60
        // ends at 180.
        double lon2 = getZoneLongitude(zone + 1, band);
        // The arguments are passed as northern latitude, eastern longitude, southern latitude,
        // western longitude.
        box.set(tmpBuffer[1], lon2, tmpBuffer[0], lon1);
    }

    /**
     * Return "N" or "S" for the northern or southern hemisphere.
     *
     * @param band the band letter
     * @return "N" or "S"
     */
    private String getHemisphere(String band) {
        // Letters before N are southern. Every other string, including N and later letters, gives
        // "N".
        String latitudeDirections = "ACDEFGHJKLM";
        return latitudeDirections.indexOf(band) > -1 ? "S" : "N";
    }

    /**
     * Create either a named CRS (i.e. "WGS84") or a custom CRS (i.e. "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees").
     *
     * @param params The parameters for the new CRS.
     * @return the new CRS
     */
    private CoordinateReferenceSystem createCrs(String params) {
        CoordinateReferenceSystem crs;
        // A string containing "+" or "=" is taken as proj parameters for an unnamed CRS; anything
        // else is looked up by name.
        if (params.indexOf("+") >= 0 || params.indexOf("=") >= 0) {
            crs = crsFactory.createFromParameters("Anon", params);
        } else {
            crs = crsFactory.createFromName(params);
        }
        return crs;
    }


    /**
     * Calculates the Latitude band letter for the given latitude
     *
     * @param lat the latitude
     * @return the band letter
     */
    String getBandLetter(double lat) {
        // Bands are 8° wide with the lower limit inclusive, e.g. latitude 0 is "N" and -8 is "M".
        // Everything from 72 upward, including beyond 84, is "X", and everything below -72 is "C".
        if (lat < -72) {
            return "C";
        } else if (lat < -64) {
            return "D";
        } else if (lat < -56) {
            return "E";
        } else if (lat < -48) {
            return "F";
        } else if (lat < -40) {
            return "G";
        } else if (lat < -32) {
            return "H";
        } else if (lat < -24) {
            return "J";
        } else if (lat < -16) {
            return "K";
        } else if (lat < -8) {
            return "L";
        } else if (lat < 0) {
            return "M";
        } else if (lat < 8) {
            return "N";
        } else if (lat < 16) {
            return "P";
        } else if (lat < 24) {
            return "Q";
        } else if (lat < 32) {
            return "R";
        } else if (lat < 40) {
            return "S";
        } else if (lat < 48) {
            return "T";
        } else if (lat < 56) {
            return "U";
        } else if (lat < 64) {
            return "V";
        } else if (lat < 72) {
            return "W";
        }
        return "X";
    }

    @Override
    public String formatCoordinate(double latitude, double longitude) {
        // Writes into the shared tmpCoord, then formats it.
        latLonToUtm(latitude, longitude, tmpCoord);
        return tmpCoord.toString();
    }

    /**
     * Create a proj string for a UTM zone.
     *
     * @param zoneNo  The zone number.
     * @param isSouth if <code>true</code> the proj String will have the "+south" value.
     * @return the proj string.
     */
    String buildUtmProjString(int zoneNo, boolean isSouth) {
        // For example, zone 33 with isSouth gives "+proj=utm +zone=33 +south +ellps=WGS84
        // +datum=WGS84 +units=m +no_defs".
        StringBuilder sb = new StringBuilder("+proj=utm +zone=");
        sb.append(Integer.toString(zoneNo));
        sb.append(" ");
        if (isSouth) {
            sb.append("+south ");
        }
        sb.append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs");
        return sb.toString();
    }

    @Override
    public String formatLocation(Location loc) {
        return formatCoordinate(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Get the bounding box of the square the given coordinate is part of.
     *
     * @param lon  The longitude.
     * @param lat  The latitude.
     * @param dest if <code>null</code> a new <code>BBox</code> will be created, otherwise the destination box will be used to store the box.
     */
    public void latLonToBBox(double lon, double lat, BBox dest) {
        int zone = getZoneNumber(lon, lat);
        fillBox(zone, getBandLetter(lat), dest);
    }

    /**
     * Helper method to get the UTM values (UTM Zone, band letter + easting/northing).
     *
     * @param lat The value for the latitude.
     * @param lon The value for the longitude.
     * @param ref The {@link GridCoord} that will be used to store the results.
     */
    public void formatCoordinates(double lat, double lon, GridCoord destCoord) {
        latLonToUtm(lat, lon, destCoord);
    }

    public void latLonToUtm(double lat, double lon, GridCoord ref) {
        latLonToUtmCoord(lat, lon, ref, false);
    }

    /**
     * Helper method to get the UTM values (UTM Zone, band letter + easting/northing).
     *
     * @param lat       The value for the latitude.
     * @param lon       The value for the longitude.
     * @param ref       If <code>null</code> a new {@link GridCoord} instance will be created, but a {@link GridCoord} given here gets reused.
     * @param useZoneAs If <code>true</code> the UTM zone given by 'ref' is used for the UTM calculation. Otherwise 'ref' gets a new full UTM coordinate according 'lat'/'lon'.
     */
    public void latLonToUtmCoord(double lat, double lon, GridCoord ref, boolean useZoneAs) {
        if (ref == null) {
            ref = new GridCoord();
        }
        // Throws IllegalArgumentException outside latitude [-80, 84] or longitude [-180, 180],
        // before any zone is chosen.
        checkRange(lat, lon);
        // With useZoneAs, the zone and band already in ref are kept, so a point just across a zone
        // border is projected in ref's zone. The hemisphere still follows the latitude.
        int zoneNo = useZoneAs ? ref.zone : getZoneNumber(lon, lat);
        String bandLetter = useZoneAs ? ref.band : getBandLetter(lat);

        projectToUtm(buildProjString(zoneNo, lat), lon, lat, tmpBuffer);

        ref.set(zoneNo, bandLetter, tmpBuffer[0], tmpBuffer[1]);
    }

    /**
     * Fill the given {@link GridCoord} with the values stored in the given {@link Location}.
     *
     * @param loc a {@link Location} object.
     * @param utm the {@link GridCoord} to fill.
     */
    public void locationToUtm(Location loc, GridCoord utm) {
        latLonToUtm(loc.getLatitude(), loc.getLongitude(), utm);
    }

    /**
     * Fill the given {@link GridCoord} with the values of a given point.
     *
     * @param loc a {@link Locatable} object.
     * @param utm the {@link GridCoord} to fill.
     */
    public void pointToUtm(Locatable loc, GridCoord utm) {
        latLonToUtm(loc.getLatitude(), loc.getLongitude(), utm);
    }

    /**
     * Fill the given {@link GridCoord} with the values of a given point.
     *
     * @param loc      a {@link Locatable} object.
     * @param utm      The {@link GridCoord} to be used for the converted coordinate.
     * @param useAsRef If <code>true</code> the given {@link GridCoord} will be used for its zone and band string.
     */
    public void pointToUtmCoord(Locatable loc, GridCoord utm, boolean useAsRef) {
        latLonToUtmCoord(loc.getLatitude(), loc.getLongitude(), utm, useAsRef);
    }

    /**
     * Convert UTM coordinates to geo coordinates.
     *
     * @param utm  The UTM coordinate.
     * @param dest An array of size 2 to put the results in. If <code>null</code> a new array will be created.
     */
    public void utmToLatLon(GridCoord utm, double[] dest) {
        if (dest == null) {
            dest = new double[2];
        }

        // Here the hemisphere comes from the band letter, while latLonToUtmCoord uses the latitude
        // sign.
        boolean isSouth = this.getHemisphere(utm.band).equals("S");
        projectFromUtm(buildUtmProjString(utm.zone, isSouth), utm.easting, utm.northing, dest);
    }

    /**
     * Convert this point to UTM.
     *
     * @param projParams the proj params of the UTM zone
     * @param lon        the longitude
     * @param lat        the latitude
     * @param dest       receives easting and northing
     */
    void projectToUtm(String projParams, double lon, double lat, double[] dest) {
        // The CRS and transform are created only when the proj string changes; repeated calls in
        // one zone reuse them.
        if (cachedUtmZone == null || !cachedUtmZone.equals(projParams)) {
            utmCrs = createCrs(projParams);

            toUtmTransform = new CoordinateTransform(wgs84Crs, utmCrs);
            cachedUtmZone = projParams;
        }
        // The transform takes x then y: longitude in x, latitude in y.
        srcPoint.x = lon;
        srcPoint.y = lat;

        toUtmTransform.transform(srcPoint, dstPoint);

        dest[0] = dstPoint.x;
        dest[1] = dstPoint.y;
    }

    /**
     * Parse the UTM representation of a coordinate.
     *
     * @param strRep The UTM representation as String.
     * @param dest   receives latitude and longitude
     */
    public void parseUtm(String strRep, double[] dest) {
        if (dest == null) {
            dest = new double[2];
        }
        Matcher m = getPattern().matcher(strRep);
        // This pattern always has four groups, so the outcome rests on matches(). The whole string
        // must match, so leading or trailing text fails.
        if (m.matches() && m.groupCount() >= 4) {
            int zone = Integer.parseInt(m.group(1));
            String band = m.group(2);
            double easting = Double.parseDouble(m.group(3).replace(',', '.'));
            double northing = Double.parseDouble(m.group(4).replace(',', '.'));
            boolean isSouth = getHemisphere(band).equals("S");
            projectFromUtm(buildUtmProjString(zone, isSouth), easting, northing, dest);
        } else {
            throw new IllegalArgumentException("Wrong format: " + strRep);
        }
    }

    /**
     * Check if the given string represents a valid UTM coordinate.
     *
     * @param utm the string to check
     * @return <code>true</code> if the string is valid
     */
    @Override
    public boolean isValidUtm(String utm) {
        if (!super.isValidUtm(utm)) {
            return false;
        }
        Matcher m = getPattern().matcher(utm);
        if (m.matches() && m.groupCount() >= 4) {
            return true;
        } else {
            // Status 2 records a format mismatch after the base checks have passed.
            this.status = 2; //wrong format
        }
        return false;
    }

    /**
     * Compute the UTM zone number of a position.
     *
     * @param lon The longitude in -180 to +180 degrees.
     * @param lat The latitude in -80 to +84 degrees. Beyond this, UPS (Universal Polar Stereographic) should be used.
     * @return The UTM zone number.
     */
    int getZoneNumber(double lon, double lat) {
        String bandLetter = getBandLetter(lat);

        /* special zone cases for the bands V and X */
        if ("V".equals(bandLetter)) {

            // In band V, longitudes in (3, 12] belong to zone 32.
            if (lon > 3 && lon <= 12) {
                return 32;
            }
        } else if ("X".equals(bandLetter)) {

            // Band X uses only the odd zones 31 to 37 for these longitude ranges. Other longitudes
            // fall through to the regular formula below.
            if (lon > 0 && lon <= 9) {
                return 31;
            }
            if (lon > 9 && lon <= 21) {
                return 33;
            }
            if (lon > 21 && lon <= 33) {
                return 35;
            }
            if (lon > 31 && lon <= 42) {
                return 37;
            }
        }

        int lonZone;
        if (lon < 0) {
            // For example, longitude -3.7 gives 176.3 / 6 + 1 = 30.38, which the cast truncates to
            // zone 30.
            double z = ((180.0 + lon) / 6) + 1;
            lonZone = (int) z;
        } else {
            // For example, longitude 13.4 gives 2.23 + 31 = 33.23, zone 33.
            double z = (lon / 6) + 31;
            lonZone = (int) z;
        }
        // Longitude 180 gives 61 and wraps to zone 1.
        if (lonZone > 60) {
            lonZone -= 60;
        }
        return lonZone;
    }

    /**
     * Convert the given UTM values to WGS84.
     *
     * @param projParams the proj4 params for a zone.
     * @param easting    Easting in meter.
     * @param northing   Northing in meter.
     * @param dest       receives the Lat/Lon values for the UTM values given.
     */
    void projectFromUtm(String projParams, double easting, double northing, double[] dest) {
        if (cachedLatLonZone == null || !cachedLatLonZone.equals(projParams)) {
            // Always built as a parameter CRS, unlike projectToUtm, which goes through createCrs.
            latLonCrs = crsFactory.createFromParameters("utm2latlon", projParams);

            toLatLonTransform = new CoordinateTransform(latLonCrs, wgs84Crs);
            cachedLatLonZone = projParams;
        }

        srcPoint.x = easting;
        srcPoint.y = northing;

        toLatLonTransform.transform(srcPoint, dstPoint);

        // The transform returns x then y; they are stored swapped so dest holds latitude at 0 and
        // longitude at 1.
        dest[1] = dstPoint.x;
        dest[0] = dstPoint.y;
    }


    /**
     * Compute the upper and lower bounds (latitudes) of a given UTM zone.
     *
     * @param zoneLetter The zone letter.
     * @param dest       If <code>null</code> a new array with 2 elements will be created, otherwise the destination array will be filled with MIN and MAX values.
     */
    public void getBandBounds(String zoneLetter, double[] dest) {
        if (dest == null || dest.length != 2) {
            dest = new double[2];
        }
        int n;
        // Lower-case letters are accepted; a null letter throws NullPointerException.
        zoneLetter = zoneLetter.toUpperCase();
        int zoneCount = BAND_LETTERS.length;
        for (n = 0; n < zoneCount; n++) {
            if (BAND_LETTERS[n].equals(zoneLetter)) {
                break;
            }
        }
        // An unknown letter such as "A", "I" or "O" throws IllegalArgumentException.
        if (n == zoneCount) {
            throw new IllegalArgumentException("Illegal utmZone " + zoneLetter);
        }
        // BAND_LIMITS has one more entry than BAND_LETTERS, so n + 1 stays in range; e.g. "X"
        // gives 72 and 84.
        dest[0] = BAND_LIMITS[n];
        dest[1] = BAND_LIMITS[n + 1];
    }

    /**
     * Throws an {@link IllegalArgumentException} if the given values for latitude and/or longitude are out of allowed ranges.
     *
     * @param lat [-80,84]
     * @param lon [-180,180]
     */
    void checkRange(double lat, double lon) {
        // The upper bound 84 matches the top of band X in BAND_LIMITS.
        if (lat < -80 || lat > 84 || lon < -180 || lon > 180) {
            // UPS - universal polar stereographic - handling if needed.
            throw new IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].");
        }
    }

    /**
     * UTM Band boundaries max values. Starting with 'C' at -80deg. lat.
     */
    public static final double[] BAND_LIMITS = {-80, -72, -64, -56, -48, -40, -32, -24, -16, -8, 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 84};
    /**
     * The band letters. Start at 'C' and end at 'X'. 'I' and 'O' are not used.
     */
    public static String[] BAND_LETTERS = {"C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X"};
}
