/*
 * Produces a tile by having a TileWriter write it straight to the tile's file under the root
 * directory, then reports success or failure through the same callback a download job uses.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

public final class RenderTileJob extends TileDownloadJob {

    private final TileWriter renderer;

    public RenderTileJob(Tile tile, File rootDir, TileWriter renderer, DownloadCallback callback) {
        super(tile, rootDir, callback);
        this.renderer = renderer;
    }

    @Override
    public void run() {
        try {
            File tileFile = this.getTile().resolveFile(this.getRootDir());
            boolean rendered = this.renderer.writeTileFile(this.getTile().tileX, this.getTile().tileY, this.getTile().zoom, tileFile);
            // A cancelled job reports nothing; on success the file's length is passed as the tile
            // size.
            if (rendered) {
                if (!this.getCancelled()) {
                    this.getCallback().onTileDownloaded(this.getTile(), (int) tileFile.length(), this.getExistingSize());
                }
            } else if (!this.getCancelled()) {
                this.getCallback().onTileFailed(this.getTile());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            if (!this.getCancelled()) {
                this.getCallback().onTileFailed(this.getTile());
            }
        }
    }
}
