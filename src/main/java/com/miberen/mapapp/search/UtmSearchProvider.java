/*
 * Parses the search term as a UTM coordinate with UtmConverter and returns it as a single
 * coordinate result; any exception while parsing is logged and yields null. isAvailable returns
 * true.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.UtmConverter;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public final class UtmSearchProvider extends BaseSearchProvider {

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm) {
        try {
            UtmConverter utmConverter = new UtmConverter();
            double[] dest = new double[2];
            // The return value is not checked, so only an exception keeps a result from being
            // built; dest index 0 is passed as latitude and index 1 as longitude.
            utmConverter.parseUtm(searchTerm, dest);

            SearchResult sr = new SearchResult("UTM", searchTerm, dest[0], dest[1], null);
            sr.setPlaceName("Coordinate");
            return toList(sr);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
