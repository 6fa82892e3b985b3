/*
 * Abstract base for tile sources drawn from a local data file. configure accepts only a
 * LocalRenderedInitConfig, copies its application, file and bounds, marks the source initialized,
 * and warns through the error report, when one is given, if the file is missing. Subclasses supply
 * the extensions, layer name and bounds computation. isSupportedFile uses the extensions to filter
 * candidate files, and getBounds falls back to the whole world when no bounds were configured.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

/**
 * Base class for tile sources that render their tiles from a local file.
 */
public abstract class LocalRenderedTileSource extends BoundedTileSource {

    /**
     * Carries the inputs configure needs; it passes a fixed tile size of 256 and two flags up to
     * the base config, with layerName given as both of the first two arguments.
     */
    public static class LocalRenderedInitConfig extends TileProvider.ProviderConfig {
        /**
         * The application object
         */
        public final Application application;

        public EpsgProjections tileOptions;
        /**
         * the raw source name
         */
        public final String sourceName;
        /**
         * the file containing the data
         */
        public File file;
        /**
         * the bounds to use
         */
        public final BBox bounds;

        public final String attribution;
        public final String cacheKey;
        public final String legend;
        public String description;

        public LocalRenderedInitConfig(Application application, String sourceName, String layerName, File file, String cacheKey, String attribution, BBox bounds, int minZoom, int maxZoom, String attributionUrl, String description) {
            super(layerName, layerName, cacheKey, attribution, minZoom, maxZoom, 256, true, false);

            this.application = application;
            this.sourceName = sourceName;
            this.file = file;
                this.cacheKey = cacheKey;
            this.attribution = attribution;
            this.bounds = bounds;
            // The attributionUrl argument is stored in the legend field.
            this.legend = attributionUrl;
            this.description = description;

        }

    }


    protected ActivityResultHandler.Marker callback;
    protected File file;
    protected BBox bounds;
    /**
     * Starts at -1, which isFileValid treats as unset because it requires a positive value.
     */
    private long lastModifiedCutoff = -1;
    protected Application application;

    protected LocalRenderedTileSource() {
        this("tile_oob_256.png");
    }

    /**
     * @param oobImageName
     */
    protected LocalRenderedTileSource(String oobImageName) {
        super(oobImageName);
    }

    @Override
    public void configure(Context ctx, TileProvider.ProviderConfig initConfig, MessageLog errorReport) {
        super.configure(ctx, initConfig, errorReport);
        // Any other config type is rejected here, after the base class has already processed it.
        if (!(initConfig instanceof LocalRenderedInitConfig))
            throw new IllegalArgumentException("Init config must be of type LocalRenderedTCInitConfig !");

        LocalRenderedInitConfig config = (LocalRenderedInitConfig) initConfig;
        this.application = config.application;
        // The file comes from sourceName and is null when sourceName is null, which also skips the
        // existence warning.
        this.file = config.sourceName != null ? new File( config.sourceName) : null;
        this.bounds = config.bounds;
        this.uninitialized = false;
        if (errorReport!=null) {
            if (file!=null && !file.exists())
                errorReport.addWarning("File not found", "File " + file.getAbsolutePath() + " could not be found!");

        }
    }


    /**
     * Set a callback
     * @param callback
     */
    public void setCallback(ActivityResultHandler.Marker callback) {
        this.callback = callback;
    }

    @Override
    public boolean isFileValid(File f) {
        // A file counts as valid only with a positive cutoff and a last-modified time before it;
        // with the initial -1 every file fails.
        return lastModifiedCutoff > 0 && f.lastModified() < lastModifiedCutoff;
    }

    /**
     * Return the list of supported extensions.
     *
     * @return List of extensions supported by this tile source or <code>null</code> if everything will be accepted.
     */
    public abstract String[] getExtensions();

    public String getAttribution(Context ctx, File a, File b) {
        return null;
    }

    public boolean isSupportedFile(File f) {
        // Null, missing and non-regular files are rejected before any extension check.
        if (f != null && f.exists() && f.isFile()) {
            String fileExt = FileUtils.getFileExtension(f);
            if (fileExt == null)
                return false;

            // Adds a dot and lower-cases the extension before comparing, so entries from
            // getExtensions must be lower case and start with a dot to match.
            fileExt = "." + fileExt.toLowerCase();

            String[] exts = getExtensions();
            // A null extension list accepts any existing regular file that has an extension.
            if (exts == null)
                return true;

            for (String ext : exts) {
                if (ext.equals(fileExt))
                    return true;
            }
        }
        return false;
    }

    public Point getTileSize(Context ctx, File a, File b) {
        return null;
    }

    public boolean isAvailable(Context ctx, File a, File b) {
        return true;
    }

    public abstract String getLayerName();

    @Override
    public BBox getBounds() {
        // Both bound getters return the same value: the configured bounds, or BBox.WORLD when none
        // were given.
        return getBounds2();
    }

    public String getDescription() {
       return null;
    }

    public String getCopyright() {
        return null;
    }

    public int getMaxZoom2() {
        return -1;
    }

    public BBox getBounds2() {
        if(bounds!=null) {
            return bounds;
        }
        return BBox.WORLD;
    }

    /**
     * Return a view for additional settings of this source.
     *
     * @return the view to be shown for such configuration, can be <code>null</code>
     */
    public View createView(Activity activity, LayoutInflater inflater) {
        return null;
    }

    /**
     * @return instance of ActivityResultHandler, <code>null</code> by default
     */
    public ActivityResultHandler getLoader() {
        return null;
    }

    public abstract BBox computeBounds(Context ctx, File a, File b);
}
