/*
 * Serves fixed 256 by 256 WMS tiles inside a bounding box. configure checks that the config is a
 * WmsInitConfig, lets BoundedTileSource apply the shared settings, keeps the bounding box for
 * getBounds and builds a WmsUrlBuilder from the base URL, layer name, SRID and image format.
 * buildTileUrl then drops tiles outside the bounds and asks the builder for a 256 by 256 image
 * URL, so configure has to run before any URL is built.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

/**
 * simple WMS tile source (directly using "BBOX=" parameter for 256x256 px)
 *
 */
public class WmsTileSource extends BoundedTileSource 
{
	private BBox bbox;
	private WmsUrlBuilder urlBuilder;
	
	public static class WmsInitConfig extends TileProvider.ProviderConfig 
	{

		private final String layerName;
		private final int srid;
		final BBox bbox;
		private final String imageFormat;

		/**
		 * Holds the WMS-specific values next to the common provider settings; bbox is
		 * package-visible so the tile sources in this package can read it in configure.
		 */
		public WmsInitConfig(String layerName, int srid, String baseUrl, String imageFormat, BBox bbox, 
                             String name, String ext, String copyright, int minZoom, int maxZoom, boolean overlay) 
        {
			super(baseUrl, name, ext, copyright, minZoom, maxZoom, 256, true, overlay);
			
			this.layerName = layerName;
			this.srid = srid;
			this.bbox = bbox;
			this.imageFormat = imageFormat;
		}
		
	}
	
	public WmsTileSource() {
		super();
		
		uninitialized = true;
	}

    public WmsUrlBuilder getUrlBuilder() {
        return urlBuilder;
    }

    @Override
	public String buildTileUrl(int mapTileX, int mapTileY, int zoomLevel) 
	{
		// A null URL marks a tile outside the configured bounds.
		if (isTileInBounds(mapTileX, mapTileY, zoomLevel) == false) {
			return null;
		}
		final String result = urlBuilder.getTileUrlSized(mapTileX, mapTileY, zoomLevel, 256, 256);
		AppLog.logAppMessage(result);
		return result;
	}
	
	@Override
	public void configure(Context ctx, TileProvider.ProviderConfig initConfig, MessageLog messageLog) 
	{
		if (initConfig instanceof WmsInitConfig == false) {
			throw new IllegalArgumentException("initConfig must be of type WMSTCInitConfig!!");
		}

		super.configure(ctx, initConfig, messageLog);
		
		final WmsInitConfig wmsInitConfig = (WmsInitConfig)initConfig;
		
		this.bbox = wmsInitConfig.bbox;
		
		this.urlBuilder = new WmsUrlBuilder(initConfig.baseUrl, wmsInitConfig.layerName, wmsInitConfig.srid, wmsInitConfig.imageFormat);
		
		uninitialized = false;
	}

	@Override
	public String getTileFileName(int mapTileX, int mapTileY, int zoomLevel) {
		return super.getTileFileName(mapTileX, mapTileY, zoomLevel);
	}

	@Override
	public BBox getBounds() {
		return this.bbox;
	}
}
