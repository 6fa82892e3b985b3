package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A programmatic way to enable internationalization (I18n) for tags of OSM data.
 *
 */
public class OsmStrings {
	/** Resource bundle **/
	private static ResourceBundle bundle;

	/** The keys of the resource bundle. **/
	private static ArrayList<String> keys;
	
	static {
		// If loading fails, bundle stays null and localize returns its input unchanged.
		try {
			bundle = ResourceBundle.getBundle("com.miberen.mapapp.util.OSMi18n");
			keys = new ArrayList<String>();
			Enumeration<String> _keys = bundle.getKeys();
			while (_keys.hasMoreElements()) {
				keys.add(_keys.nextElement());
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	public static final String localize(String s) {
		if (s == null) return null;
		if (bundle == null) return s;
		
		try {
			// Spaces become underscores before trim, so " Bus Stop" gives "_bus_stop".
			String key = normalizeKey(s);
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the original text, not the normalized key.
			return s;
		}
	}
	
	private static String normalizeKey(String s) {
		return s.toLowerCase().replace(' ', '_').trim();
	}
}
