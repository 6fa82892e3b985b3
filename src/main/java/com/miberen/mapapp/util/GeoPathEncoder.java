/*
 * encode turns points into one string and decode turns it back, with encodeValue and decodeValue
 * handling one number each; both sides keep a running previous latitude and longitude that start
 * at 0, so the first point is written in full.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Locatable;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a path as an encoded polyline string (coordinates at 1e-5 degrees, each value as the
 * difference to the previous point in 5-bit chunks offset by 63) and decodes it.
 */
public final class GeoPathEncoder {

    public String encode(List<? extends Locatable> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLon = 0;
        for (Locatable p : points) {
            long lat = Math.round(p.getLatitude() * 1e5);
            long lon = Math.round(p.getLongitude() * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lon - prevLon, sb);
            prevLat = lat;
            prevLon = lon;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        // Shifting left frees the low bit for the sign: 1 becomes 2, and -1 becomes ~(-2) = 1.
        v = v < 0 ? ~(v << 1) : v << 1;
        // The 0x20 bit marks that more chunks follow; 40 is written as 8|0x20, then 1.
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    public ArrayList<AGeoPoint> decode(String encoded) {
        ArrayList<AGeoPoint> points = new ArrayList<>();
        int index = 0;
        int len = encoded.length();
        long lat = 0;
        long lon = 0;
        while (index < len) {
            // The one-slot array carries the value out because decodeValue returns the next index.
            long[] result = new long[1];
            index = decodeValue(encoded, index, result);
            lat += result[0];
            index = decodeValue(encoded, index, result);
            lon += result[0];
            // Rounding in encode means decoded coordinates can differ from the originals by up to
            // 5e-6 degrees.
            points.add(new AGeoPoint(lat / 1e5, lon / 1e5));
        }
        return points;
    }

    private static int decodeValue(String encoded, int index, long[] result) {
        long v = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            v |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20 && index < encoded.length());
        // Undoes the sign folding of encodeValue: 1 gives -1 and 2 gives 1.
        result[0] = (v & 1) != 0 ? ~(v >> 1) : v >> 1;
        return index;
    }
}
