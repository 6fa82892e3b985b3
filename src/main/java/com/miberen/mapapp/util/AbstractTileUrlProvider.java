package com.miberen.mapapp.util;

/**
 * Abstract base class for URLProviders that use a template URL on which the tile coordinates and zoom
 * are 'filled' in to get the URL to the single tile.
 * Implements {@link com.miberen.mapapp.util.TileKeyFormatter}.
 * 
 *
 */
public abstract class AbstractTileUrlProvider implements TileKeyFormatter {
	
	private final String baseUrl;
	private final String suffix;
	
	AbstractTileUrlProvider(String baseUrl, String suffix){
		// baseUrl must not be null. The slash keeps the key as base/zoom/x/y, e.g. "tiles" with
		// zoom 3, x 4, y 5 and ".png" gives "tiles/3/4/5.png".
		if(!baseUrl.endsWith("/")){
			baseUrl = new StringBuilder(baseUrl).append("/").toString();
		}
		this.baseUrl = baseUrl;
		this.suffix = suffix;
	}
		
	@Override
	public String formatTileKey(int x, int y, int zoom) {
		return new StringBuilder(baseUrl)
				.append(Integer.toString(zoom))
				.append("/")
				.append(Integer.toString(x))
				.append("/")
				.append(Integer.toString(y)).append(suffix)
				.toString();
	}
	
	public static class SimpleTileUrlProvider extends AbstractTileUrlProvider {
		
		public SimpleTileUrlProvider(String baseUrl, String suffix) {
			super(baseUrl, suffix);
		}
	}
}
