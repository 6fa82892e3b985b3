package com.miberen.standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service behind android.location.Geocoder, which
 * Robolectric doesn't answer for the blocking getFromLocationName (it times out): a shadow that a
 * test names in its @Config(shadows = ...). It answers with the places of {@link Places} whose
 * name contains the searched name, as addresses ("name, country").
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        String q = locationName.trim().toLowerCase(Locale.ROOT);
        List<Address> out = new ArrayList<>();
        for (Places.Place p : Places.ALL) {
            if (out.size() >= maxResults || q.isEmpty() || !p.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            Address a = new Address(Locale.getDefault());
            a.setFeatureName(p.name);
            a.setAddressLine(0, p.name + ", " + p.country);
            a.setCountryName(p.country);
            a.setLatitude(p.lat);
            a.setLongitude(p.lon);
            out.add(a);
        }
        return out;
    }
}
