/*
 * Content provider for the bulkdownloads table that serves only reads. query runs a plain select
 * through SQLiteQueryBuilder on the shared BulkDownloadDatabase and ties the cursor to the request
 * URI for change notices, while insert, update, delete and getType return 0 or null. The companion
 * builds the provider's URI from the app-specific authority on first use and caches it in a static
 * field.
 */
package com.miberen.mapapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BulkDownloadProvider extends ContentProvider {
    /**
     * companion object
     */
    public static final Companion Companion = new Companion(null);
    
    /**
     * Static, so one value serves every caller in the process once resolveUri has built it.
     */
    private static Uri contentUri;

    public static final class Companion {


        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Uri resolveUri(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");

            if (BulkDownloadProvider.getContentUri() == null) {
                BulkDownloadProvider.setContentUri(
                        Uri.parse("content://" + MapAppSpecificsHolder.getInstance(ctx).getContentAuthority(ctx) + "/bulkdownloads")
                );
            }
            Uri contentUri = BulkDownloadProvider.getContentUri();
            if (contentUri == null) {
                Intrinsics.throwNpe();
            }
            return contentUri;
        }
    }


    public static final Uri getContentUri() {
        return contentUri;
    }

    public static final void setContentUri(Uri uri) {
        contentUri = uri;
    }

    /**
     * Fetches the database through the BulkDownloadDatabase singleton on every call, using this
     * provider's context.
     */
    private final SQLiteDatabase getDatabase() {
        BulkDownloadDatabase.Companion companion = BulkDownloadDatabase.Companion;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue((Object) context, "context");
        return companion.getInstance(context).getDatabase();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Removes nothing and reports 0 rows affected.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Stores nothing and returns no new row URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here; the database is fetched on each query through getDatabase.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Always this table, whatever the URI says; groupBy and having are passed as null below.
        qb.setTables("bulkdownloads");
        Cursor c = qb.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        Context context = getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // Lets anyone holding the cursor be told when a change is notified on this same URI.
        c.setNotificationUri(context.getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Changes nothing and reports 0 rows affected.
        return 0;
    }
}
