/*
 * Looks up a place name with the platform Geocoder and turns up to five returned addresses into
 * search results, naming each by its first address line; an I/O failure is logged and yields null.
 */
package com.miberen.mapapp.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.miberen.mapapp.util.AppLog;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GeocoderSearchProvider extends BaseSearchProvider {

    private final Context ctx;

    public GeocoderSearchProvider(@NotNull Context ctx) {
        super();

        this.ctx = ctx;
    }

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm) {
        try {
            Geocoder geocoder = new Geocoder(ctx);
            ArrayList<SearchResult> result = new ArrayList<>();

            List<Address> adrList = geocoder.getFromLocationName(searchTerm, 5);
            // A null address list counts as zero addresses, so the call returns an empty list
            // instead of failing.
            int size = (adrList != null) ? adrList.size() : 0;
            for (int i = 0; i < size; i++) {
                Address adr = adrList.get(i);
                result.add(new SearchResult("Google Geocoder", adr.getAddressLine(0), adr.getLatitude(), adr.getLongitude(), null));
            }

            return result;
        } catch (IOException e) {
            AppLog.logException(e);
        }

        return null;
    }


}
