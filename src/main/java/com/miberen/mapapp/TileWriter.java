package com.miberen.mapapp;

import java.io.File;

/**
 * IF for classes that can write tile files.
 */
public interface TileWriter {
	
	/**
	 * Write the tile image exactly for the given parameters.
	 */
	boolean writeTileFile(int x, int y, int zoomlevel, File src);
}
