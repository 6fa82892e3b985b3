package com.miberen.mapapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miberen.mapapp.registry.Registry;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * Implementations of this class provide application specific settings like default layers, names etc.
 */
public abstract class MapAppSpecifics {

    String name;
    Registry settings;
    private FeatureManager zoomInfo;

    /**
     * A shared static list. getCacheClassNames returns this list itself, so a change made by any
     * caller is seen everywhere.
     */
    static final ArrayList<String> defaultLayerClasses = new ArrayList<>();
    static {
        defaultLayerClasses.add(AtlTileCacheInfo.OCMTCInfo.class.getName());
        defaultLayerClasses.add(AtlTileCacheInfo.ThunderforestOutdoorsTC.class.getName());
        defaultLayerClasses.add(AtlTileCacheInfo.ThunderforestLandscapeTC.class.getName());
    }

    abstract Class<? extends Activity> getActivityClass();

    abstract int getDbVersion();

    abstract Class<TileProvider>[] getOverlayLayerClasses();

    abstract Class<TileProvider>[] getBaseLayerClasses();

    protected Class<? extends TileProvider> resolveLayerClass(String className){
        return null;
    }

    ArrayList<String> getCacheClassNames(){
        return defaultLayerClasses;
    }

    /**
     * Populate the layers table of a fresh database with the base and overlay layers.
     *
     * @param ctx     needs a context.
     * @param db the settings database.
     */
    protected void populateLayers(Context ctx, SQLiteDatabase db) {
        // All inserts, including the layers_meta row, share one transaction. Any exception, for
        // example a null base layer array, is logged and nothing is committed.
        try {
            Class<TileProvider>[] baseLayer = getBaseLayerClasses();
            TileProvider layer;

            // Reused for every base layer. putLayerValues rewrites all of its keys, so no value
            // carries over from one layer to the next.
            ContentValues values = new ContentValues();

            // When called from upgradeLayers this transaction is nested. If an inner transaction
            // ends without being marked successful, the outer one rolls back too.
            db.beginTransaction();

            for (Class<TileProvider> layerClass : baseLayer) {
                layer = instantiateLayer(layerClass);
                putLayerValues(ctx, layer, values);
                values.put("overlay", 0);
                db.insert("layers", "_id", values);
            }

            Class<TileProvider>[] overlayLayer = getOverlayLayerClasses();
            if (overlayLayer != null) {
                values = new ContentValues();
                for (Class<TileProvider> layerClass : overlayLayer) {
                    layer = instantiateLayer(layerClass);
                    putLayerValues(ctx, layer, values);
                    values.put("overlay", 1);
                    db.insert("layers", "_id", values);
                }
            }

            values = new ContentValues();
            values.put("version", getDbVersion());
            values.put("time", System.currentTimeMillis());
            db.insert("layers_meta", "_id", values);

            db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Create an instance of a {@link TileProvider} defined by the class passed in.
     *
     * @param layerClass the layer class to instantiate.
     * @return the new {@link TileProvider}.
     * @throws IllegalAccessException if the class or its constructor is not accessible.
     * @throws InstantiationException if the class cannot be instantiated.
     */
    TileProvider instantiateLayer(Class<? extends TileProvider> layerClass) throws IllegalAccessException, InstantiationException {
        // The class needs an accessible no-argument constructor.
        return layerClass.newInstance();
    }

    /**
     * Get a list of all currently hidden layers that has not been added by the user. Those needs to be kept on an upgrade.
     *
     * @param db the database.
     * @return a list of all classes (layers) currently hidden.
     */
    private ArrayList<String> getHiddenUserLayerClasses(SQLiteDatabase db) {
        ArrayList<String> result = new ArrayList<String>();

        Cursor c = null;
        try {
            // Despite the method name, this selects hidden layers that were not defined by the
            // user.
            String selClause = "user_defined!=? AND hidden==?";
            c = db.query("layers", new String[]{"_id", "class", "hidden", "user_defined"},
                    selClause, new String[]{"1", "1"}, null, null, null);

            if (c == null) {
                return result;
            }

            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex("class")));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Upgrade the layer information of the user's layer setup.
     *
     * @param ctx        needs a context.
     * @param db    the database.
     * @param oldVersion the old database version.
     * @param newVersion the new database version.
     */
    protected void upgradeLayers(Context ctx, SQLiteDatabase db, int oldVersion, int newVersion) {
        final int asVersion = getDbVersion();
        // Runs only when the upgrade crosses the app's version, meaning oldVersion < asVersion <=
        // newVersion. With asVersion 5, an upgrade from 4 to 5 runs and one from 5 to 6 does not.
        if (oldVersion >= asVersion || newVersion < asVersion) {
            return;
        }

        try {
            // Get all currently hidden layers that are not created by the user
            ArrayList<String> hiddenBaseClasses = getHiddenUserLayerClasses(db);

            String updClause;
            ContentValues values;

            db.beginTransaction();

            // Only rows not defined by the user are removed, so user layers survive. The hidden
            // classes were read before this delete because it drops their rows.
            db.delete("layers", "user_defined!=?", new String[]{"1"});

            populateLayers(ctx, db);

            // Hidden flags are restored by class name, and a class that is no longer listed
            // matches no row. Failures here are logged, and the new layers are still committed.
            try {
                if (!hiddenBaseClasses.isEmpty()) {
                    values = new ContentValues();
                    values.put("hidden", 1);
                    updClause = "class=?";
                    for (String cname : hiddenBaseClasses) {
                        db.update("layers", values, updClause, new String[]{cname});
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Hook for subclasses, does nothing by default.
     */
    protected void onPostUpgrade() {

    }

    /**
     * Put the layer values into the according content values to insert into the database.
     *
     * @param ctx    needs a context.
     * @param layer  the layer to take the information from.
     * @param values the contentValues to put the layer information.
     */
    void putLayerValues(Context ctx, TileProvider layer, ContentValues values) {
        values.put("label", layer.getDisplayName(ctx.getApplicationContext()));
        values.put("class", layer.getClass().getName());
        values.put("user_defined", 0);
        values.put("cache_intern", layer.isBaseLayer() ? 1 : 0);
        values.put("bulkdownload", layer.isOverlay() ? 1 : 0);
        values.put("min_zoom", layer.getMinZoom());
        values.put("max_zoom", layer.getMaxZoom());
    }

    /**
     * Created lazily with all-zero values. ctx is not used.
     */
    FeatureManager getZoomInfo(Context ctx) {
        if (zoomInfo == null) {
            zoomInfo = new FeatureManager(0, 0, 0);
        }
        return zoomInfo;
    }

    /**
     * Cached after the first call. ctx is not used.
     */
    public Registry getSettings(Context ctx) {
        if (settings == null) {
            settings = Registry.getInstance();
        }
        return settings;
    }

    public abstract Uri getContentUri();

    /**
     * For example, the package org.example.maps gives
     * "org.example.maps.BulkDownloadContentProvider".
     */
    String getContentAuthority(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getApplicationContext().getPackageName()).append(".BulkDownloadContentProvider");
        return sb.toString();
    }

    MarkerInterface[] getDefaultOverlays(Context ctx) {
        return null;
    }

    public EpsgProjections getInfoProvider(Context ctx) {
        return EpsgProjections.getInstance();
    }

    void releaseSettings() {
        if (settings != null) {
            settings.startAll();
        }
    }

    /**
     * Override this if app specific extra items should be provided.
     *
     * @return an array of extra items or {@code null}.
     */
    public FileConsumer[] getExtraItems() {
        return null;
    }

    /**
     * The default activity class, {@link WaypointListFragmentActivity} unless overridden.
     */
    Class<? extends Activity> getDefaultActivityClass() {
        return WaypointListFragmentActivity.class;
    }

    /**
     * Create and return a new {@link StateWorker}: a {@link LicenseChecker} that reports to an
     * activity that takes licence results, {@code null} otherwise.
     */
    StateWorker createActivityHook(Activity activity) {
        if (activity instanceof FeatureManager.LicenseCallback) {
            return new LicenseChecker((FeatureManager.LicenseCallback) activity);
        }
        return null;
    }

    /**
     * Create and return a new {@link BannerHolder}, {@code null} by default.
     */
    BannerHolder createOverlayProvider(Context ctx) {
        return null;
    }

    abstract static class MapAppActionHook {

        abstract String getLabel(Context ctx);

        abstract void run(Activity activity);

    }

    /**
     * Provide an action hook if any.
     * @return The hook or {@code null}
     */
    MapAppActionHook getActivityHook() {
        return null;
    }

    boolean isReadOnly() {
        return false;
    }

    /**
     * App specific checks that the system check runs after its own, {@code null} for none.
     */
    java.util.List<SystemCheck> getSystemChecks(Context ctx) {
        return null;
    }

    /**
     * City search reads the cities database that ships in the app's assets (cities.db).
     */
    boolean isEnableFeatureCitySearch() {
        return true;
    }

    int getMaxConcurrentDownloads(){
        return 2;
    }

    int[] getTileSizes(){
        return null;
    }

    int[] getZoomLevels(){
        return null;
    }
}
