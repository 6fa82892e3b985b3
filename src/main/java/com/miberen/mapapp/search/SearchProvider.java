package com.miberen.mapapp.search;

import android.content.Context;

import java.util.ArrayList;

/**
 * Search abstraction.
 */
public interface SearchProvider {

    /**
     * Default is the shared Holder instance, which holds no state.
     */
    Holder Default = Holder.INSTANCE;

    /**
     * Tells the caller if the provider searches locally or over the net.
     *
     * @return 'true' if results are returned immediately and 'false' if the requests takes some time to finish.
     */
    boolean isAvailable();

    /**
     * @param ctx        the context to be used.
     * @param searchTerm to be looked for.
     * @return If the result is 'null', the search couldn't be done. An 'empty' list indicates no result.
     * Any list with more elements indicate the according objects of type {@link SearchResult}.
     */
    ArrayList<SearchResult> search(Context ctx, String searchTerm);

    /**
     * Search near a reference position. BaseSearchProvider ignores lat and lon and falls back to
     * the two-argument search.
     */
    ArrayList<SearchResult> search(Context ctx, String searchTerm, double lat, double lon);

    final class Holder {

        static final Holder INSTANCE = new Holder();

        private Holder() {
        }
    }
}
