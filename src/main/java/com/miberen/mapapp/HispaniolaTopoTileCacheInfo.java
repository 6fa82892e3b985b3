/*
 * Online tile source for the Hispaniola topo layer, limited to a fixed bounding box. Below zoom 9
 * every tile counts as in bounds; from zoom 9 upward only tiles that intersect the box do.
 */
package com.miberen.mapapp;

import com.miberen.hispaniola.free.R;
import com.miberen.mapapp.model.BBox;

public final class HispaniolaTopoTileCacheInfo extends OnlineTileSource {

    private final BBox bbox;

    public HispaniolaTopoTileCacheInfo() {
        super(R.string.ln_hispaniola, "AtlTopoHisp", ".jpg", 15, "hspnl");
        // Fixed bounds returned by getBounds and used for the tile test.
        this.bbox = new BBox(20.1563279138, -68.1849222627, 17.4568660659, -75.2842561607);
    }

    @Override
    public boolean isTileInBounds(int tileX, int tileY, int zoomLev) {
        return zoomLev < 9 || this.tileIntersects(bbox, tileX, tileY, zoomLev);
    }

    @Override
    public BBox getBounds() {
        return bbox;
    }
}
