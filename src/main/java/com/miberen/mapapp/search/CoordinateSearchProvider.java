/*
 * Turns a search term into a single coordinate result when the wrapped coordinate plugin can parse
 * it, labelling the result with the plugin's label, and counts as available only when that plugin
 * is not lazy loaded.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.registry.coordinate.CoordinatePlugin;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Checks if the search term is a coordinate by using the given {@link CoordinatePlugin}.
 */
public final class CoordinateSearchProvider extends BaseSearchProvider {

    private final CoordinatePlugin coordinatePlugin;

    public CoordinateSearchProvider(@NotNull CoordinatePlugin coordinatePlugin) {
        super();

        this.coordinatePlugin = coordinatePlugin;
    }

    @Override
    public ArrayList<SearchResult> search(@NotNull Context ctx, @NotNull String searchTerm) {
        // Two-slot buffer the plugin fills on success; index 0 is passed to SearchResult as
        // latitude and index 1 as longitude.
        double[] coord = new double[2];

        if (coordinatePlugin.parseCoord(searchTerm, coord)) {
            SearchResult sr = new SearchResult(coordinatePlugin.getLabel(ctx), searchTerm, coord[0], coord[1], null);
            sr.setPlaceName("Coordinate");
            return toList(sr);
        }
        // A term the plugin cannot parse gives null rather than an empty list.
        return null;
    }

    @Override
    public boolean isAvailable() {
        return !coordinatePlugin.isLazyLoaded();
    }
}
