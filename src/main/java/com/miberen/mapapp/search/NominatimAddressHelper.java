/*
 * Builds Nominatim reverse-geocoding URLs and pulls address pieces out of the JSON they return,
 * with static string helpers for splitting comma-separated names and joining address fields. The
 * instance holds only a contact email made from the app name, appended to every reverse URL, and
 * reverseUrl always requests zoom 18 with address details. getRoad and getDistrict read the
 * "address" object of a parsed response, and the static joinValues forwards to the Companion.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;

import de.miberen.tilemapview.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class NominatimAddressHelper {

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns the text before the first comma, the whole string when there is none, and null
         * for null; "Main St, Town" gives "Main St".
         */
        public final String firstPart(String s) {
            int cIdx = s != null ? s.indexOf(',') : -1;
            return cIdx != -1 ? s.substring(0, cIdx) : s;
        }

        /**
         * Joins the trimmed comma separated parts following the first one, stopping before the
         * result would exceed the limit. Returns null if the string contains no comma.
         */
        public final String joinWithLimit(String s, int limit) {
            // The first part is always skipped, and the loop runs at most four times, so
            // "A,B,C,D,E,F,G" gives "B, C, D, E". The limit check counts part lengths but not the
            // ", " separators: "A, B, C" with limit 10 appends "B", then the tail "C" since 1 + 1
            // <= 10, giving "B, C". Stopping at a middle part that is too long returns what was
            // built so far, and a tail that is too long is dropped.
            int nextIdx = s != null ? s.indexOf(',') : -1;
            if (nextIdx != -1) {
                StringBuilder sb = new StringBuilder();
                int numAdded = 0;
                do {
                    int sIdx = nextIdx + 1;
                    nextIdx = s != null ? s.indexOf(',', sIdx) : -1;
                    if (nextIdx != -1) {
                        String part = s.substring(sIdx, nextIdx).trim();

                        int tmpLen = sb.length() + part.length();
                        if (tmpLen > limit) {
                            return sb.toString();
                        } else {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(part);
                        }
                    } else {
                        if (s.length() > sIdx) {
                            String tail = s.substring(sIdx).trim();
                            if (sb.length() + tail.length() <= limit) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(tail);
                            }
                        }
                        break;
                    }
                } while (++numAdded <= 3);
                return sb.toString();
            }
            return null;
        }

        @NotNull
        public final String joinValues(@NotNull JSONObject adr, @NotNull String... jsKeys) {
            StringBuilder sb = new StringBuilder();
            String prevValue = null;
            String value;
            for (String key : jsKeys) {
                try {
                    if (adr.has(key)) {
                        if ((value = adr.getString(key)) == null) {
                            continue;
                        }
                        if (prevValue != null && prevValue.equals(value)) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(value);
                        prevValue = value;
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            }
            return sb.toString();
        }
    }

    public static final Companion Companion = new Companion();

    private final String email;

    public NominatimAddressHelper(@NotNull Context ctx) {

        // The email is the app name string plus a fixed domain, used verbatim as the email query
        // parameter.
        email = ctx.getString(R.string.app_name) + "@mapapp.example";
    }

    /**
     * Coordinates go through GeoUtils.formatCoordinate; addressDetails true adds zoom=18 and
     * addressdetails=1, and false adds only addressdetails=0.
     */
    private String buildUrl(double lat, double lon, boolean addressDetails) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://nominatim.openstreetmap.org/reverse")
                .append("?format=json&lat=")
                .append(GeoUtils.formatCoordinate(lat))
                .append("&lon=")
                .append(GeoUtils.formatCoordinate(lon));

        if (addressDetails) {
            sb.append("&zoom=18&addressdetails=1");
        } else {
            sb.append("&addressdetails=0");
        }

        sb.append("&email=").append(email);

        return sb.toString();

    }

    public String reverseUrl(double lat, double lon) {
        return buildUrl(lat, lon, true);
    }

    @Nullable
    public final String getRoad(@NotNull JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when "address" is absent, so that case reaches the
        // caller instead of returning null.
        JSONObject adr = json.getJSONObject("address");
        if (adr != null) {
            if (adr.has("road")) {
                return adr.getString("road");
            }
        }
        return null;
    }

    @Nullable
    public final String getDistrict(@NotNull JSONObject json) throws JSONException {
        JSONObject adr = json.getJSONObject("address");
        // Joins suburb, city_district and county in that order, dropping a value equal to the one
        // before it.
        return (adr != null) ? Companion.joinValues(adr, "suburb", "city_district", "county") : null;
    }

    public static String joinValues(JSONObject adr, String... jsKeys) {
        return Companion.joinValues(adr, jsKeys);
    }
}
