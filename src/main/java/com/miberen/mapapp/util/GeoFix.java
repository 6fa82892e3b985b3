package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;

/**
 * Helper class for handling extended parameters of a GPS-Fix, especially altitude, speed, distance bearing etc
 */
public class GeoFix {
	public AGeoPoint point;
	
	public long time;
	
	/**
	 * Each has* flag tells whether the paired value is set. Unset values stay 0.
	 */
	public double distance;
	public boolean hasDistance;
	public double bearing;
	public boolean hasBearing;
	public double speed;
	public boolean hasSpeed;
	public double altitude;
	public boolean hasAltitude;
	public float accuracy;
	public boolean hasAccuracy;

	public GeoFix() {
		point = new AGeoPoint();
	}

	/**
	 * Sets altitude without touching hasAltitude.
	 */
	void setPosition(double lat, double lon, double alt) {
		point.setLatLon(lat, lon);
		this.altitude = alt;
	}	
}
