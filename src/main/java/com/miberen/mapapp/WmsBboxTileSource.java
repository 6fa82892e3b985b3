/*
 * Builds a tile URL by appending a BBOX parameter, computed by WmsUtils from tile X, Y and zoom,
 * to the base URL held by TileProvider. configure must run first: it accepts only a
 * WmsTileSource.WmsInitConfig, lets the superclass apply it, copies its bounding box and clears
 * the uninitialized flag.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.WmsUtils;

/**
 * Tile source that requests the tiles by "BBOX=" parameter (not via tile-grid and therefore
 * not using WMTS style...).
 *
 */
public class WmsBboxTileSource extends TileProvider {

	protected BBox bbox;
	private final WmsUtils bboxCalculator = new WmsUtils();
	
	/**
	 * public constructor
	 */
	public WmsBboxTileSource() {
		super();
		
		uninitialized = true;
	}
	
	@Override
	public String buildTileUrl(int mapTileX, int mapTileY, int zoomLevel) 
	{
		final StringBuilder sb = new StringBuilder(baseUrl);
		// The parameter is added with "&" and no check for "?", so the base URL must already carry
		// a query string.
		sb.append("&BBOX=");
		sb.append(bboxCalculator.buildTileBbox(mapTileX, mapTileY, zoomLevel));
		
		AppLog.logAppMessage(sb.toString());
		
		return sb.toString();
	}

	@Override
	public void configure(Context ctx, ProviderConfig initConfig, MessageLog messageLog) 
	{
		if (initConfig instanceof WmsTileSource.WmsInitConfig == false) {
			throw new IllegalArgumentException("init config must be of type WMSTCInitConfig !!");
		}

		super.configure(ctx, initConfig, messageLog);
		
		final WmsTileSource.WmsInitConfig wmsTsci = (WmsTileSource.WmsInitConfig)initConfig;
		this.bbox = wmsTsci.bbox;
		
		uninitialized = false;
	}

}
