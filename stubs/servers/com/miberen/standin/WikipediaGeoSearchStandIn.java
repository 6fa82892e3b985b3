/*
 * Answers geosearch queries from a fixed place list, nearest first.
 */
package com.miberen.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Wikipedia's geosearch API (en.wikipedia.org /w/api.php?action=query&list=geosearch):
 * the places of {@link Places} within gsradius metres of gscoord ("lat|lon"), nearest first, as
 * the API's query.geosearch entries (title, lat, lon, dist).
 */
public final class WikipediaGeoSearchStandIn implements StandInServer.Handler {

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        if (!req.path.startsWith("/w/api.php") || !"geosearch".equals(req.param("list"))) return null;
        String[] c = req.param("gscoord").split("\\|");
        double lat = Double.parseDouble(c[0]);
        double lon = Double.parseDouble(c[1]);
        double radius = Double.parseDouble(req.param("gsradius"));
        // Every place within the radius is returned, because gslimit is ignored here, unlike
        // Wikipedia, which gives at most 10 results by default.
        List<double[]> hits = new ArrayList<>();
        for (int i = 0; i < Places.ALL.length; i++) {
            double d = metres(lat, lon, Places.ALL[i].lat, Places.ALL[i].lon);
            if (d <= radius) hits.add(new double[]{d, i});
        }
        hits.sort((a, b) -> Double.compare(a[0], b[0]));
        StringBuilder sb = new StringBuilder();
        for (double[] h : hits) {
            Places.Place p = Places.ALL[(int) h[1]];
            if (sb.length() > 0) sb.append(',');
            sb.append(String.format(Locale.ROOT, "{\"pageid\":%d,\"ns\":0,\"title\":\"%s\",\"lat\":%.6f,\"lon\":%.6f,\"dist\":%.1f,\"primary\":\"\"}",
                    1000 + p.id, p.name, p.lat, p.lon, h[0]));
        }
        return StandInServer.Response.json("{\"batchcomplete\":\"\",\"query\":{\"geosearch\":[" + sb + "]}}");
    }

    /** Great-circle distance (haversine, mean earth radius). */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
