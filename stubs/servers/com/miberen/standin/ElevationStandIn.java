package com.miberen.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the elevation call of the app's own web service (MapWebService.requestAltitudes):
 * a POST of {@code latLonCoords=[[lat,lon],...]} is answered with
 * {"result":{"alts":[...],"dists":[...],"length","minAlt","maxAlt","gain","loss","took"}}: the
 * height of each point from {@link #height(double, double)}, the distance along the points, and
 * the totals. Register it for the service's host as the app's own URL names it; the app reaches
 * that service only over HTTPS checked against its bundled trust store.
 */
public final class ElevationStandIn implements StandInServer.Handler {

    /** A simple terrain: a ridge rising 40 m per 0.001 degrees of latitude over a 200 m base. */
    public static double height(double lat, double lon) {
        return 200 + 40_000 * Math.abs(lat - Math.floor(lat)) + 10 * Math.cos(lon);
    }

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        String body = URLDecoder.decode(req.bodyText(), StandardCharsets.UTF_8);
        int at = body.indexOf("latLonCoords=");
        if (at < 0) return StandInServer.Response.text(400, "latLonCoords expected");
        String[] pairs = body.substring(at + 13).replace("[[", "").replace("]]", "").split("\\],\\[");
        StringBuilder alts = new StringBuilder();
        StringBuilder dists = new StringBuilder();
        double dist = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE, gain = 0, loss = 0;
        double prevLat = 0, prevLon = 0, prevH = 0;
        for (int i = 0; i < pairs.length; i++) {
            String[] ll = pairs[i].split(",");
            double lat = Double.parseDouble(ll[0]);
            double lon = Double.parseDouble(ll[1]);
            double h = height(lat, lon);
            if (i > 0) {
                dist += meters(prevLat, prevLon, lat, lon);
                if (h > prevH) gain += h - prevH; else loss += prevH - h;
                alts.append(',');
                dists.append(',');
            }
            alts.append(String.format(Locale.ROOT, "%.2f", h));
            dists.append(String.format(Locale.ROOT, "%.2f", dist));
            min = Math.min(min, h);
            max = Math.max(max, h);
            prevLat = lat;
            prevLon = lon;
            prevH = h;
        }
        return StandInServer.Response.json(String.format(Locale.ROOT,
                "{\"result\":{\"alts\":[%s],\"dists\":[%s],\"length\":%.2f,\"minAlt\":%.2f,\"maxAlt\":%.2f,\"gain\":%.2f,\"loss\":%.2f,\"took\":1}}",
                alts, dists, dist, min, max, gain, loss));
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6_371_000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
