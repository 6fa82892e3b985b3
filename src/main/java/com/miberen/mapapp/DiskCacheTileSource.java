/*
 * Serves map tiles as files from a local directory instead of over the network. configure must run
 * first: it takes the directory from the config's pathPrefix, makes sure it ends in a separator,
 * and builds the key formatter. buildPath, buildTilePath and createRequest all use that formatter
 * to turn x, y and zoom into a file path, and createRequest wraps the path in a FileReadTask.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AbstractTileUrlProvider;
import com.miberen.mapapp.util.TileKeyFormatter;

import java.io.File;

public class DiskCacheTileSource extends TileProvider {
    /**
     * Created only in configure; until then buildPath has nothing to format with.
     */
    private TileKeyFormatter cache;

    public DiskCacheTileSource() {
        baseUrl = null;
        tileSize = 256;
        // Stays true until configure finishes with a non-null path prefix.
        uninitialized = true;
    }

    @Override
    public String buildTileUrl(int tileX, int tileY, int zoom) {

        return null;
    }


    private String buildPath(int tileX, int tileY, int zoom) {
        return this.cache.formatTileKey(tileX, tileY, zoom);
    }


    @Override
    public ResultHandler createRequest(Tile tile) {
        return new FileReadTask(tile, new File(buildPath(tile.tileX, tile.tileY, tile.zoom)));
    }



    @Override
    public String buildTilePath(int tileX, int tileY, int zoom) {
        return buildPath(tileX, tileY, zoom);
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }



    @Override
    public boolean isBaseLayer() {
        return  false;
    }

    @Override
    public String getTileFileName(int tileX, int tileY, int zoom) {
        return  null;
    }

    @Override
    public void configure(Context context, TileProvider.ProviderConfig config, MessageLog errorReport) {
        super.configure(context, config, errorReport);
        pathPrefix = config.pathPrefix;
        // A null prefix ends configuration early, so uninitialized stays true and cache stays
        // unset.
        if (pathPrefix == null) {
            errorReport.addError("An error occurred", "The path to the cache is not set!");
            return;
        }
        else {
            File f = new File(pathPrefix);
            // A missing directory is only reported; configuration still goes on and the source is
            // marked initialized.
            if (!f.exists())
                errorReport.addError("An error occurred", "The given dir " + f.getAbsolutePath() + " does not exist!");
        }
        this.overlay = true;

        this.cacheable = false;

        StringBuilder builder = new StringBuilder(pathPrefix);
        // Adds a slash unless the prefix already ends in either separator, e.g. "tiles" becomes
        // "tiles/" while "tiles/" or "tiles\" are kept as they are.
        if (!pathPrefix.endsWith("\\") && !pathPrefix.endsWith("/")) {
            builder.append("/");
        }
        this.cache = new AbstractTileUrlProvider.SimpleTileUrlProvider(builder.toString(), config.fileExtension);

        this.uninitialized = false;
    }
}
