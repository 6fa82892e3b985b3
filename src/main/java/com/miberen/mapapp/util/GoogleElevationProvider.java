package com.miberen.mapapp.util;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An elevation provider using google's elevation api
 *
 */
public class GoogleElevationProvider extends ElevationProvider {

    /**
     * Percent-encoded form of the pipe character.
     */
    private static final String encodedPipe = URLEncoder.encode("|");
    private final boolean encoded;

    public GoogleElevationProvider() {
        this(false);
    }

    public GoogleElevationProvider(boolean encoded) {
        this.encoded = encoded;
    }

    /**
     * One value of the polyline encoding: scaled by 1e5, then sign-folded and split into chunks.
     */
    private String encodeValue(double val) {
        return encodeSignedInt(scaleToInt(val));
    }

    /**
     * Builds the request url for the given location, either plain or polyline encoded.
     */
    private String buildUrl(double lat, double lon, boolean encoded) {

        // The plain form sends the location as "lat,lon" decimal text; the encoded form prefixes
        // "enc:".
        StringBuilder sb = new StringBuilder("http://maps.google.com/maps/api/elevation/json?");
        sb.append("locations").append("=");

        if (encoded) {
            sb.append("enc:");
            sb.append(encodeValue(lat));
            sb.append(encodeValue(lon));
        } else {
            sb.append(Double.toString(lat)).append(",").append(Double.toString(lon));
        }

        sb.append("&sensor=").append(false);

        return sb.toString();
    }

    /**
     * Encodes a signed value: shifted left, inverted if negative, and encoded as chunks.
     */
    private static String encodeSignedInt(int value) {
        // Puts the sign in the lowest bit. Example: -1 shifts to -2, inverted to 1; 1 becomes 2.
        int shifted = value << 1;
        return encodeChunks(value < 0 ? ~shifted : shifted);
    }

    /**
     * Scale the double value to integer
     */
    private static int scaleToInt(double value) {
        // Floor rounds toward negative infinity, e.g. -1.5 scaled becomes -2.
        return (int)Math.floor(value * 1e5);
    }

    /**
     * OR-ing each chunk with 32
     */
    private static String encodeChunks(int value) {
        StringBuilder sb = new StringBuilder();
        // Emits 5-bit chunks, lowest bits first. Every chunk but the last has 0x20 set to mark
        // continuation; adding 63 maps each into printable ASCII, so 0 becomes '?'.
        while (value >= 0x20) {
            sb.append((char)((value & 0x1f | 0x20) + 63));
            value >>= 5;
        }
        // OR-ing the last one with 0
        sb.append((char)(value + 63));
        return sb.toString();
    }

    @Override
    public float elevationAt(double lat, double lon) throws IOException {
        double result;
        try {
            // build the request url, encoded or plain
            String u = buildUrl(lat, lon, encoded);
            // debug
            System.out.println(u);
            String content = fetchText(u);
            // debug
            System.out.println(content);
            JSONObject jo = new JSONObject(content);
            // Only the first result is used; an empty array throws JSONException, handled below.
            JSONObject resJO = jo.getJSONArray("results").getJSONObject(0);
            result = resJO.getDouble("elevation");
        } catch (JSONException e) {
            AppLog.logException(e);
            // Integer.MIN_VALUE signals that no elevation was read. Only JSON errors are caught
            // here; IOException reaches the caller.
            result = Integer.MIN_VALUE;
        }

        return (float)result;
    }
}
