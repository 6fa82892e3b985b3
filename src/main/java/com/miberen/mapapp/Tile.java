package com.miberen.mapapp;

import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.MathUtils;

import java.io.File;

/**
 * Tile that describes a specific zoom/x/y location and has a {@link TileProvider} instance assigned.
 * <p/>
 * Each tile has a method for checking IF it has already been fetched from the {@link TileProvider}.
 */
public class Tile {

    final TileProvider provider;
    private final String relativePath;
    private String url;

    private int xIndex, yIndex;
    final String pathPrefix;
    boolean cacheable;

    /**
     * the Zoom level for this tile
     */
    public final int zoom;
    /**
     * the x index at the given {@link #zoom} level.
     */
    public final int tileX;
    /**
     * the y index at the given {@link #zoom} level.
     */
    public final int tileY;

    /**
     * the existing file the tile represents.
     */
    private File existingFile;

    /**
     * the tested & resolved file for retrieval. */
    private File cachedFile;

    /**
     * The default constructor.
     *
     * @param provider  the {@link TileProvider} to use.
     * @param tilex     the tile x index at the given {@link #zoom} level.
     * @param tiley     the tile y index at the given {@link #zoom} level.
     * @param zoom      the zoom level.
     */
    public Tile(TileProvider provider, int tilex, int tiley, int zoom) {
        this.provider = provider;
        tileX = tilex;
        tileY = tiley;
        this.zoom = zoom;

        // Each axis has 2^zoom tiles. Indices are reduced modulo that count for the path and URL,
        // while tileX and tileY keep the input values. For example, at zoom 3 there are 8 tiles
        // per axis, so x 9 becomes 1.
        int maxTiles = (int) Math.pow(2, zoom);
        xIndex = MathUtils.modulo(tilex, maxTiles);
        yIndex = MathUtils.modulo(tiley, maxTiles);

        pathPrefix = provider.buildTilePath(xIndex, yIndex, zoom);
        relativePath = provider.getTileFileName(xIndex, yIndex, zoom);
        cacheable = provider.isCacheable();
    }

    /**
     * Get the actual file from the storage directory.
     *
     * @param storageDir the storage location
     *
     * @return the file or null if the Tile does NOT represent a direct link to a file.
     */
    public File resolveFile(File storageDir) {
        if (relativePath == null) {
            return null;
        }

        // The file is resolved once. Later calls return it even if they pass a different
        // storageDir.
        if (cachedFile == null) {
            cachedFile = FileUtils.fileEnsuringParents(storageDir, relativePath, true);
        }

        return cachedFile;
    }

    /**
     * Get the URL for the tile.
     *
     * @return url to fetch tile or {@code null}, if a cache file is the only source for this tile.
     */
    public String getUrl() {
        if (provider.requiresNetwork()) {
            return null;
        }

        // The URL is built once and then reused.
        if (url == null) {
            url = provider.buildTileUrl(xIndex, yIndex, zoom);
        }
        return url;
    }

    /**
     * If available, returns the existing file for this tile.
     *
     * @param storageDir the storage dir to search
     *
     * @return existing file, null if no such file exists or direct links are not available.
     */
    public File findExistingFile(File storageDir) {
        // Only a file that was found is cached. A miss is checked again on every call.
        if (existingFile != null) {
            return existingFile;
        }

        File file = resolveFile(storageDir);
        if (file != null && file.exists()) {
            existingFile = file;
            return existingFile;
        }

        return null;
    }

    /**
     * Get the relative path to the file in the cache dir.
     *
     * @return the relative path, e.g., tilecache/mapnik/4/9/3 or {@code null}, if a relative path cannot be specified
     * for this tile.
     */
    public String getRelativePath() {
        return relativePath;
    }

    /**
     * Get to know if this tile needs to be downloaded (or fetched).
     * <p/>
     * This is the case if there is no relative path or if there is a cached file that the provider does not
     * accept as valid.
     *
     * @return {@code true}, if the tile needs to be updated, otherwise {@code false}.
     */
    boolean needsDownload(File storageDir) {
        // Without a relative path there is no file to check, so a download is always needed.
        if (relativePath == null) {
            return true;
        }

        File file = findExistingFile(storageDir);
        // A missing file gives false here. Only an existing file that the provider rejects returns
        // true.
        return file != null && !provider.isFileValid(file);
    }

    @Override
    public String toString() {
        return tileX + " / " + tileY + " / " + zoom;
    }
}
