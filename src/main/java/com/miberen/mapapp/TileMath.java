package com.miberen.mapapp;

/**
 * Pure tile-math.
 */
public class TileMath extends MercatorProjection {
    /**
     * Mutable tile holder. The methods below write into Tile objects passed in by the caller.
     */
    public static class Tile {

        public long tileX;

        public long tileY;

        public int zoom;

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof Tile) {
                Tile other = (Tile) o;
                equals = other.tileX == tileX && other.tileY == tileY && other.zoom == zoom;
            }
            return equals;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("tx: ").append(Long.toString(tileX));
            sb.append(", ty: ").append(Long.toString(tileY));
            sb.append(", z: ").append(Integer.toString(zoom));

            return sb.toString();
        }
    }

    /**
     * Calculates the number of tiles for a side at the given zoom level
     */
    public static int tilesPerSide(int zoom) {
        // Returns 2^zoom, for example zoom 3 gives 8. The int cast saturates, so zoom 31 or more
        // gives Integer.MAX_VALUE and a negative zoom gives 0.
        return (int) Math.pow(2d, zoom);
    }

    /**
     * Get the parent tile for the given tile
     *
     * @param tx           the given tiles x
     * @param ty           the given tiles y
     * @param z            the given zoom level
     * @param parentholder a ref to the holder for the parent tile
     * @return true if parent was found, else false
     */
    public boolean parentTile(long tx, long ty, int z, Tile parentholder) {
        // Zoom 0 has no parent and leaves the holder unchanged. For example, (5, 6, 3) gives the
        // parent (2, 3, 2).
        if (z > 0) {
            parentholder.tileX = tx / 2;
            parentholder.tileY = ty / 2;
            parentholder.zoom = z - 1;

            return true;
        }
        return false;
    }

    /**
     * Get the relative pixel offset of the given tile to its parent.
     *
     * @param tx             the given tiles x
     * @param ty             the given tiles y
     * @param offsetholder   array of 2 ints, the first will receive the relative x, the 2nd the relative y.
     * @return always true
     */
    public boolean tileOffset(long tx, long ty, int[] offsetholder) {
        // Gives 0 or 1 for the tile's half within its parent, for example tx 5 gives 1. A negative
        // tx gives -1 because Java's % keeps the sign.
        offsetholder[0] = (int) (tx % 2);
        offsetholder[1] = (int) (ty % 2);

        return true;
    }

    /**
     * Get the 4 child tiles of that given tile
     *
     * @param tx      the given tiles x
     * @param ty      the given tiles y
     * @param z       the given tiles zoom
     * @param tiles   array of at least 4 tiles. If null a new array will be created
     * @return an array of the 4 child tiles
     */
    public Tile[] childTiles(long tx, long ty, int z, Tile[] tiles) {
        // Longer arrays are accepted, but only the first four entries are written. Children are
        // stored in the order (2x,2y), (2x+1,2y), (2x,2y+1), (2x+1,2y+1). For example, (3, 1, 2)
        // gives (6,2), (7,2), (6,3) and (7,3) at zoom 3.
        if (tiles == null) {
            tiles = new Tile[]{new Tile(), new Tile(), new Tile(), new Tile()};
        }

        if (tiles.length < 4) {
            throw new IllegalArgumentException("a tile has 4 children!");
        }

        int tZoom = z + 1;
        tiles[0].tileX = tx*2;
        tiles[0].tileY = ty*2;
        tiles[0].zoom = tZoom;
        tiles[1].tileX = tx*2+1;
        tiles[1].tileY = ty*2;
        tiles[1].zoom = tZoom;
        tiles[2].tileX = tx*2;
        tiles[2].tileY = ty*2+1;
        tiles[2].zoom = tZoom;
        tiles[3].tileX = tx*2+1;
        tiles[3].tileY = ty*2+1;
        tiles[3].zoom = tZoom;

        return tiles;
    }
}
