/*
 * Gives search providers shared defaults: the position-aware search drops the coordinates and
 * delegates to the term-only search, fetchUrl wraps the text download from HttpHelper, toList
 * wraps a single result in a new list, and isAvailable reports false unless a subclass overrides
 * it.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.HttpHelper;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseSearchProvider implements SearchProvider {

    protected final String fetchUrl(@NotNull String urlStr) throws IOException {
        return HttpHelper.fetchText(urlStr);
    }

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm, double lat, double lon) {
        // Latitude and longitude are ignored here, so a subclass that needs them must override
        // this overload.
        return search(ctx, searchTerm);
    }

    protected final ArrayList<SearchResult> toList(@NotNull SearchResult sr) {
        ArrayList<SearchResult> result = new ArrayList<>();
        result.add(sr);
        return result;
    }

    /**
     * @return Default is 'false'.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }
}
