/*
 * Answers Nominatim /search by lowercase name substring and /reverse by nearest place, from the
 * Places list.
 */
package com.miberen.standin;

import java.util.Locale;

/**
 * Stand-in for the Nominatim geocoder (nominatim.openstreetmap.org): /search finds the places of
 * {@link Places} whose name contains the query; /reverse answers the nearest place with an address
 * made from it. Answers use Nominatim's JSON field names.
 */
public final class NominatimStandIn implements StandInServer.Handler {

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        if (req.path.startsWith("/search")) {
            String q = req.param("q") == null ? "" : req.param("q").trim().toLowerCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder("[");
            for (Places.Place p : Places.ALL) {
                if (q.isEmpty() || !p.name.toLowerCase(Locale.ROOT).contains(q)) continue;
                if (sb.length() > 1) sb.append(',');
                sb.append(String.format(Locale.ROOT,
                        "{\"place_id\":%d,\"lat\":\"%.5f\",\"lon\":\"%.5f\",\"display_name\":\"%s, %s\",\"class\":\"place\",\"type\":\"%s\",\"importance\":%.2f}",
                        p.id, p.lat, p.lon, p.name, p.country, p.type, p.importance));
            }
            return StandInServer.Response.json(sb.append(']').toString());
        }
        if (req.path.startsWith("/reverse")) {
            double lat = Double.parseDouble(req.param("lat"));
            double lon = Double.parseDouble(req.param("lon"));
            Places.Place p = Places.nearest(lat, lon);
            // Unlike Nominatim, reverse answers echo the asked lat and lon, not the place's own.
            return StandInServer.Response.json(String.format(Locale.ROOT,
                    "{\"place_id\":%d,\"lat\":\"%.5f\",\"lon\":\"%.5f\",\"display_name\":\"%s, %s\","
                            + "\"address\":{\"road\":\"Calle %s\",\"suburb\":\"Centro\",\"city\":\"%s\",\"county\":\"%s\",\"country\":\"%s\"}}",
                    p.id, lat, lon, p.name, p.country, p.name, p.name, p.province, p.country));
        }
        return null;
    }
}
