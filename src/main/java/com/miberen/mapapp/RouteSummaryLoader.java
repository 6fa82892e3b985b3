/*
 * Loads route summaries on a background thread from the shared RouteStore. The filter, arguments
 * and sort order come from the constructor's bundle and are passed unchanged to queryRoutes.
 * onStartLoading delivers stored results first and starts a new load when content changed or
 * nothing is stored.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.miberen.mapapp.model.RouteSummary;

import java.util.ArrayList;

/**
 * Asynchronous loader for route summaries.
 */
public final class RouteSummaryLoader extends AsyncTaskLoader<ArrayList<RouteSummary>> {
    public static final Companion Companion = new Companion(null);

    private final RouteStore store;
    private String whereClause;
    private String[] whereArgs;
    private String orderBy;
    private ArrayList<RouteSummary> results;

    public RouteSummaryLoader(Context context, Bundle args) {
        super(context);
        this.store = RouteStore.Companion.getInstance(context);

        // A null bundle or a missing key wc, wa or ob leaves that field null, and null is then
        // passed to queryRoutes.
        if (args != null) {
            if (args.containsKey("wc")) {
                this.whereClause = args.getString("wc");
            }

            if (args.containsKey("wa")) {
                this.whereArgs = args.getStringArray("wa");
            }
            if (args.containsKey("ob")) {
                this.orderBy = args.getString("ob");
            }
        }
    }

    public static final class Companion {
        private Companion() {

        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public ArrayList<RouteSummary> loadData() {
        return this.store.queryRoutes(this.whereClause, this.whereArgs, this.orderBy, null);
    }

    @Override
    public ArrayList<RouteSummary> loadInBackground() {
        return loadData();
    }

    @Override
    protected void onStartLoading() {
        // Stored results reach the caller at once, before any reload.
        if (this.results != null) {
            deliverResult(this.results);
        }

        // A new background load runs when the content-changed flag was set or no results are
        // stored.
        if (takeContentChanged() || this.results == null) {
            forceLoad();
        }
    }
}
