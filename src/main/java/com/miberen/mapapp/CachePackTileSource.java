/*
 * Serves map tiles from local zip archives instead of a URL. configure hands a CachePackInfo to
 * loadCachePack, which opens the archive at its path, appends it to cachePacks and records its
 * bounding box for getBounds. createRequest then yields one CacheTileLoader per tile, but only
 * once a pack is loaded. Each loader needs setListeners, reached through dispatch, before run,
 * which finds the tile's zip entry, decodes it, caches the bitmap and reports the outcome to the
 * file store.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CachePackTileSource extends BoundedTileSource {

    public static final class CachePackInfo extends TileProvider.ProviderConfig {
        private final String cachePackPath;
        private final BBox bbox;
        private final String description;

        public CachePackInfo(
                @NotNull String cachePackPath,
                @NotNull BBox bbox, @NotNull String label, String copyright, int minZoom, int maxZoom, String description) {
            super(null, label, null, copyright, minZoom, maxZoom, 256, false, false);
            this.cachePackPath = cachePackPath;
            this.bbox = bbox;
            this.description = description;
        }

        public CachePackInfo(
                @NotNull String cachePackPath,
                @NotNull BBox bbox, @NotNull String label, String copyright, int minZoom, int maxZoom) {
            this(cachePackPath, bbox, label, copyright, minZoom, maxZoom, null);
        }

        @NotNull
        public final String getCachePackPath() {
            return cachePackPath;
        }

        @NotNull
        public final BBox getBBox() {
            return bbox;
        }
    }

    /**
     * Loads one tile; fsProvider and callback stay null until setListeners runs, and run
     * dereferences fsProvider on every path, so run must not come first.
     */
    public final class CacheTileLoader extends ResultHandler {

        private final Tile tile;
        private TileFileStore fsProvider;
        private MapViewport callback;

        public CacheTileLoader(@NotNull Tile tile) {
            this.tile = tile;
        }

        /**
         * Walks cachePacks in insertion order and returns a stream from the first pack whose
         * bounding box intersects the tile and that holds the entry; a missing entry or an
         * IOException moves on to the next pack, and null means no pack had it.
         */
        private InputStream openTileStream() {
            for (CachePack cp : getCachePacks()) {
                if (tileIntersects(cp.getBBox(), tile.tileX, tile.tileY, tile.zoom)) {
                    // Entry names are zoom/x/y plus fileExtension when set: zoom 5, x 17, y 11
                    // with ".png" give "5/17/11.png", and with no extension "5/17/11".
                    final StringBuilder sb = new StringBuilder();
                    sb.append(String.valueOf(tile.zoom))
                            .append("/")
                            .append(String.valueOf(tile.tileX))
                            .append("/")
                            .append(String.valueOf(tile.tileY));
                    if (fileExtension != null) {
                        sb.append(fileExtension);
                    }
                    final String entryName = sb.toString();

                    try {
                        final ZipEntry entry = cp.getZipFile().getEntry(entryName);
                        if (entry != null) {
                            return cp.getZipFile().getInputStream(entry);
                        } else {
                            AppLog.logAppMessage("entry is null!");
                        }
                    } catch (IOException e1) {
                        AppLog.logException(e1);
                    }
                }
            }
            return null;
        }

        @Override
        public void dispatch(TileFileStore fsProvider, MapViewport cb) {
            setListeners(fsProvider, cb);
        }

        public void setListeners(@NotNull TileFileStore fsProvider, MapViewport cb) {
            this.fsProvider = fsProvider;
            this.callback = cb;
        }

        @Override
        public void run() {
            // A null stream skips decoding and notification, so only the pending mark is cleared.
            InputStream in = openTileStream();
            if (in != null) {
                try (InputStream stream = in) {
                    try {
                        // decodeStream returns null for data it cannot read as an image, which is
                        // reported with code 2 just like a thrown Exception.
                        Bitmap bmp = BitmapFactory.decodeStream(stream);
                        if (bmp != null) {
                            fsProvider.cacheBitmap(tile, bmp);
                            fsProvider.notifyListener(callback, 1, tile);
                        } else {
                            fsProvider.notifyListener(callback, 2, tile);
                        }
                    } catch (Exception e1) {
                        AppLog.logException(e1);
                        fsProvider.notifyListener(callback, 2, tile);
                    } catch (OutOfMemoryError e1) {
                        // An Error is not caught by the Exception clause above, so running out of
                        // memory while decoding goes to notifyFailure instead of code 2.
                        AppLog.logException(e1);
                        fsProvider.notifyFailure(callback, tile);
                    }
                } catch (IOException e) {
                    // a failure on closing the stream is passed on unchanged
                    throw this.<RuntimeException>rethrow(e);
                }
            }
            // Reached after a normal close whether or not a stream was found; if closing throws,
            // the exception leaves run before this line.
            fsProvider.removePending(tile);
        }

        /**
         * Erasure makes the cast to T unchecked, so a checked exception is thrown unwrapped and
         * undeclared; the RuntimeException return type lets callers write throw so the compiler
         * sees the branch end.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public CachePackTileSource() {
        localSource = true;
    }

    /**
     * Opens the archive in the constructor, so a missing or unreadable file throws IOException and
     * no CachePack is created.
     */
    public static final class CachePack {
        private final String localPath;
        private final BBox bbox;
        private final String label;
        private final ZipFile zipFile;

        public CachePack(
                @NotNull String localPath,
                @NotNull BBox bbox,
                @NotNull String label) throws IOException {
            this.localPath = localPath;
            this.bbox = bbox;
            this.label = label;
            this.zipFile = new ZipFile(this.localPath);
        }

        public final ZipFile getZipFile() {
            return zipFile;
        }

        public final BBox getBBox() {
            return bbox;
        }
    }

    /**
     * Bounding box of the most recently added pack; null until a pack loads, and each later load
     * overwrites it.
     */
    private BBox boundingBox;
    private ArrayList<CachePack> cachePacks = new ArrayList<CachePack>();

    @Override
    public ResultHandler createRequest(@NotNull Tile tile) {
        // With no pack loaded the caller gets null instead of a loader.
        if (!cachePacks.isEmpty()) {
            return new CacheTileLoader(tile);
        }
        return null;
    }

    @Override
    public String buildTileUrl(int tileX, int tileY, int zoomLevel) {
        return null;
    }

    public final ArrayList<CachePack> getCachePacks() {
        return cachePacks;
    }

    /**
     * A missing file is reported and skipped only when msgLog is given; with a null msgLog the
     * ZipFile constructor is tried anyway, throws, and the exception is dropped, so no pack is
     * added either way.
     */
    protected void loadCachePack(
            @NotNull Context ctx,
            @NotNull CachePackInfo ci, MessageLog msgLog) {
        final String subPath = ci.getCachePackPath();

        File cachePackFile = new File(subPath);
        if (!cachePackFile.exists() && msgLog != null) {
            msgLog.addError(ctx.getString(R.string.not_available), "The file " + cachePackFile.getAbsolutePath() + " does not exist!");
            return;
        }

        try {
            cachePacks.add(new CachePack(cachePackFile.getAbsolutePath(), ci.getBBox(), ""));
            // Set only after the add succeeds, so a failed archive leaves the previous bounds in
            // place.
            boundingBox = ci.getBBox();
        } catch (Exception e) {
            if (msgLog != null) {
                msgLog.addError(ctx.getString(R.string.error_occurred), e.getLocalizedMessage());
            }
        }

    }

    @Override
    public void configure(
            @NotNull Context ctx,
            @NotNull TileProvider.ProviderConfig ci,
            MessageLog msgLog) {
        super.configure(ctx, ci, msgLog);
        // Other config types get only the base configuration and no pack, so createRequest then
        // returns null.
        if (ci instanceof CachePackInfo) {
            loadCachePack(ctx, (CachePackInfo) ci, msgLog);
        }
    }

    @Override
    public boolean handleTileError(@NotNull Context ctx, @NotNull TileProvider.TileErrorListener callback) {
        return true;
    }

    @Override
    public boolean isOverlay() {
        return false;
    }

    @Override
    public String getTileFileName(int tileX, int tileY, int zoom) {
        // not supported by CachePackTileSource!
        return null;
    }

    @Override
    public BBox getBounds() {
        return boundingBox;
    }
}
