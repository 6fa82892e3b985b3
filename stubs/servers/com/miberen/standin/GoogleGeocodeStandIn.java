package com.miberen.standin;

import java.util.Locale;

/**
 * Stand-in for Google's geocoding web service (maps.google.com /maps/api/geocode/json): the
 * places of {@link Places} whose name contains the "address" parameter, in Google's JSON form
 * (status "OK" with results, or "ZERO_RESULTS").
 */
public final class GoogleGeocodeStandIn implements StandInServer.Handler {

    @Override
    public StandInServer.Response handle(StandInServer.Request req) {
        if (!req.path.startsWith("/maps/api/geocode/json")) return null;
        String q = req.param("address") == null ? "" : req.param("address").trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (Places.Place p : Places.ALL) {
            if (q.isEmpty() || !p.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(String.format(Locale.ROOT,
                    "{\"formatted_address\":\"%s, %s\",\"geometry\":{\"location\":{\"lat\":%.7f,\"lng\":%.7f},\"location_type\":\"APPROXIMATE\"},\"place_id\":\"P%d\",\"types\":[\"locality\",\"political\"]}",
                    p.name, p.country, p.lat, p.lon, p.id));
        }
        return StandInServer.Response.json("{\"results\":[" + sb + "],\"status\":\"" + (sb.length() > 0 ? "OK" : "ZERO_RESULTS") + "\"}");
    }
}
