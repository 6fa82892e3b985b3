package com.miberen.mapapp.util;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * Helper class that supports formatting of various values and measures.
 * The unit system can be set.
 * All values are formatted into the chosen unit system.
 *
 */
public final class UnitFormatter {

	private static final int UNITS_METRIC = 1;
	private static final int UNITS_IMPERIAL = 2;
	private static final int UNITS_NAUTICAL = 3;

	/**
	 * Static and only settable through INSTANCE, since the constructor is private. A change here
	 * affects every caller of the formatter.
	 */
	private static int unitSystem = UNITS_METRIC;

	public static final UnitFormatter INSTANCE = new UnitFormatter();
	
	private static final DecimalFormat FORMAT_SPEED = new DecimalFormat("#0");
	private static final DecimalFormat FORMAT_SPEED_DECIMAL = new DecimalFormat("#0.0");
	private static final DecimalFormat FORMAT_DIST_M = new DecimalFormat("###");
	private static final DecimalFormat FORMAT_DIST_KM = new DecimalFormat("##0.##");
	private static final DecimalFormat FORMAT_DIST_KM_DECIMAL = new DecimalFormat("##0.00");
	private static final DecimalFormat FORMAT_BEARING = new DecimalFormat("##0.0");
	private static final DecimalFormat FORMAT_HOURS = FORMAT_SPEED;
	private static final DecimalFormat FORMAT_COORDINATE = new DecimalFormat("##0.0000##");
	private static final DecimalFormat FORMAT_TWO_DIGITS = new DecimalFormat("00");
	private static final double STATUTE_FOOT_DIVIDER = 0.3048d; // 1 ft = 0.3048 m 

	private UnitFormatter() {
	}
	
	/**
	 * Speeds are always assumed to be in m/s and converted to the set unit system.
	 * According to the set unit system the speed value is multiplied by a constant to match the set unit system.
	 * The used constants:<ul>
	 * <li>Metric: 3.6 (km/h)</li>
	 * <li>Imperial: 2.236936292054402 (mph)</li>
	 * <li>Nautical: 1.9438444924406046 (kt)</li>
	 * </ul>
	 * 
	 * @param speedInMs m/s
	 * @return The converted speed value according to the current unit system.
	 */
	public double convertSpeed(double speedInMs){
		// This is the metric factor, km/h = m/s * 3.6. Any unit system other than imperial or
		// nautical falls through to it.
		double factor = 3.6f;
		switch(unitSystem){
		case UnitFormatter.UNITS_IMPERIAL:
			// 3600 / 1609.344, so 1 m/s is about 2.237 mph. The nautical factor is 3600 / 1852, so
			// 1 m/s is about 1.944 kt.
			factor = 2.236936292054402;
			break;
		case UnitFormatter.UNITS_NAUTICAL:
			factor = 1.9438444924406046;
			break;
		}
		return speedInMs * factor;
	}
	
	/**
	 * Get the currently used unit type represented as an integer.
	 *  
	 * @see #UNITS_IMPERIAL
	 * @see #UNITS_METRIC
	 * @see #UNITS_NAUTICAL
	 */
	public int getUnitSystem(){
		return unitSystem;
	}
	
	public FormattedValue formatAltitude(double altInM, FormattedValue reuse){
		if(reuse == null)
			reuse = new FormattedValue();
		
		FormattedValue ret;
		switch(unitSystem) {
		case UnitFormatter.UNITS_IMPERIAL:
			// Only imperial switches to feet. Nautical keeps meters, e.g. 100 m is shown as 328 ft
			// imperial and 100 m nautical.
			ret = reuse.setUnitAndValue(FormattedValue.Unit.FOOT, FORMAT_DIST_M.format(altInM / STATUTE_FOOT_DIVIDER));
			break;
		default:
			ret = reuse.setUnitAndValue(FormattedValue.Unit.M, FORMAT_DIST_M.format(altInM));
		}
		
		return ret;
		
	}

	public FormattedValue formatSpeed(double speed, boolean wholeNumber, FormattedValue reuse){
		return formatSpeedWithRounding(speed, wholeNumber, false, reuse);
	}

	/**
	 * Formats the given speed value with one decimal digit.
	 *
	 * @param speed The value in m/s that may be converted according to the unit set.
	 */
	public FormattedValue formatSpeed(double speed, FormattedValue reuse){
		return formatSpeedWithRounding(speed, false, false, reuse);
	}

	/**
	 * Formats the given speed value.
	 * @param speed The value in m/s that may be converted according to the unit set.
	 * @param wholeNumber If true a whole number is used, otherwise one decimal digit is used.
	 * @param applyRoundingForDecimals If TRUE the converted speed is rounded to one decimal digit before formatting.
	 * @return The formatted value.
	 * @see #formatSpeed(double, boolean, FormattedValue)
	 */
	public FormattedValue formatSpeedWithRounding(double speed, boolean wholeNumber, boolean applyRoundingForDecimals, FormattedValue reuse){
		if(reuse == null){
			reuse = new FormattedValue();
		}
		FormattedValue ret;
		speed = convertSpeed(speed);
		FormattedValue.Unit unit = FormattedValue.Unit.KMH;
		switch(unitSystem){
		case UnitFormatter.UNITS_IMPERIAL:
			unit = FormattedValue.Unit.MPH;
			break;
		case UnitFormatter.UNITS_NAUTICAL:
			unit = FormattedValue.Unit.KNOTS;
			break;
		}
		
		if(applyRoundingForDecimals)
			speed = Math.round(speed * 10) / 10f;

		if(wholeNumber)
			ret = reuse.setUnitAndValue(unit, FORMAT_SPEED.format(speed));
		else
			ret = reuse.setUnitAndValue(unit, FORMAT_SPEED_DECIMAL.format(speed));

		
		return ret;
	}
	
	public FormattedValue formatAccuracy(float accuracyInM, FormattedValue reuse){
		if(reuse == null)
			reuse = new FormattedValue();
		
		FormattedValue ret;

		StringBuilder sb = new StringBuilder();
		sb.append((char) 177); // the \u00B1 sign
		
		switch(unitSystem){
		case UnitFormatter.UNITS_IMPERIAL:
			ret = reuse.setUnitAndValue(FormattedValue.Unit.FOOT, sb.append(FORMAT_DIST_M.format(accuracyInM / STATUTE_FOOT_DIVIDER)).toString());
			break;
		case UnitFormatter.UNITS_METRIC:
		case UnitFormatter.UNITS_NAUTICAL:
		default:
			ret = new FormattedValue(FormattedValue.Unit.M, sb.append(FORMAT_DIST_M.format(accuracyInM)).toString());
			break;
		}
		
		return ret;
	}
	
	public String formatLatLon(double lat, double lon, String sep){
		return formatCoordinates(lat, lon, Angle.AngleFormat.DEGMIN, sep);
	}
	
	public String formatLatLonDms(double lat, double lon, String sep){
		return formatCoordinates(lat, lon, Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH, sep);
	}
	
	/**
	 * A single static Angle is reused by every call. Both lat and lon are written into it in turn,
	 * so calls must not overlap across threads.
	 */
	private static Angle coordFormatter; // reusable
	
	private String formatCoordinates(double lat, double lon, Angle.AngleFormat format, String sep){
		StringBuilder sb = new StringBuilder();
		if (coordFormatter == null)
			coordFormatter = new Angle(lat);
		else
			coordFormatter.setDecimalValue(lat);

		sb.append(coordFormatter.formatLatitude(format));

		coordFormatter.setDecimalValue(lon);
		sb.append(sep).append(coordFormatter.formatLongitude(format));
		
		return sb.toString();
	}
	
	public String formatBearing(float course){
		
		if(course < 0){
			// Shifts a negative course once into the positive range, e.g. -90 becomes 270, before
			// normalizeCourse is applied.
			course = 360 + course;
		}

		return FORMAT_BEARING.format(GeoUtils.normalizeCourse(course));
	}
	
	public String formatTimeDelta(long millis){
		AppLog.logAppMessage("timedelta: " + millis);
		// Fractions of a second are dropped. Hours appear only when non-zero, e.g. 3725000 ms
		// gives "1:02:05" and 125000 ms gives "02:05".
		long secs = millis / 1000;
		int hrs = (int) (secs / 3600);
		secs = secs - (hrs * 3600);
		int min = (int) (secs / 60);
		secs = secs - (min * 60);
		StringBuilder sb = new StringBuilder();
		if (hrs > 0){
			sb.append(FORMAT_HOURS.format(hrs));
			sb.append(":");
		}
		sb.append(FORMAT_TWO_DIGITS.format(min));
		sb.append(":");
		sb.append(FORMAT_TWO_DIGITS.format(secs));
		
		return sb.toString();
	}

	// sector boundaries of the 16 compass points (22.5 degrees each, shifted by half a sector)
	private static final float[] SECTOR_BOUNDS = { 0.0f, 360.0f / 32f, (3 * 360) / 32f, (5 * 360) / 32f,
			(7 * 360) / 32f, (9 * 360) / 32f, (11 * 360) / 32f, (13 * 360) / 32f, (15 * 360) / 32f,
			(17 * 360) / 32f, (19 * 360) / 32f, (21 * 360) / 32f, (23 * 360) / 32f,
			(25 * 360) / 32f, (27 * 360) / 32f, (29 * 360) / 32f, (31 * 360) / 32f, 360.0f };

	/**
	 * One name per interval of SECTOR_BOUNDS, 17 in all. The last "N" covers 348.75 to 360 so
	 * north wraps around.
	 */
	private static final String[] COMPASS_POINTS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S",
			"SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N" };
	
	/**
	 * Formats the given angle to the compass point as a string.
	 * 
	 * @param dir Angle must be between 0 and 360.
	 * @return A compass point as string like &quot;N&quot;, NNE&quot;, &quot;NE&quot;, &quot;ENE&quot;, &quot;E&quot;, &quot;ESE&quot;, &quot;SE&quot;, &quot;SSE&quot;, &quot;S&quot;, &quot;SSW&quot;, &quot;SW&quot;, &quot;WSW&quot;, &quot;W&quot;, &quot;WNW&quot;, &quot;NW&quot;, &quot;NNW&quot;, ...
	 */
	public String getCompassPoint(float dir){
		String ret = "N";
	
		if(dir < 0){
			dir = dir +360f;
		}
		// Sectors are open below and closed above, e.g. 11.25 gives "N" and 11.26 gives "NNE".
		// Exactly 0, or anything above 360, matches nothing and keeps the default "N".
		for (int i = 0; i < SECTOR_BOUNDS.length -1; i++){
			if (dir > SECTOR_BOUNDS[i] && dir <= SECTOR_BOUNDS[i + 1]) {
				ret = COMPASS_POINTS[i];
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Format a duration in msec into something like <code>1h 2m 3s</code>
	 */
	public String formatDuration(long ms){
		// Zero hours and zero minutes are left out, but seconds always appear. For example,
		// 3723000 gives "1h 2m 3s", 3603000 gives "1h 3s" and 0 gives "0s".
		long sec = ms / 1000;
		int hours = (int) (sec / 3600);
		sec -= hours * 3600;
		int minutes = (int) (sec / 60);
		sec -= minutes * 60;
		
		StringBuilder sb = new StringBuilder();
		if(hours > 0) {
			sb.append(hours).append("h ");
		}
		if(minutes > 0) {
			sb.append(minutes).append("m ");
		}
		sb.append(sec).append("s");
		
		return sb.toString();
	}
	
	/**
	 * Shared static instance. formatPosition reads each display text before the next format call
	 * can overwrite it.
	 */
	private static final FormattedValue sharedValue = new FormattedValue();
	
	/**
	 * Formats the given lat/lon coordinates.
	 * 
	 * @param sep Separator between latitude and longitude.
	 */
	public String formatPosition(Context ctx, double lat, double lon, String sep){
		StringBuilder sb = new StringBuilder();
		
		sb.append(formatLatitude(lat, sharedValue).getDisplayText(ctx));
		sb.append(sep);
		sb.append(formatLongitude(lon, sharedValue).getDisplayText(ctx));
		
		return sb.toString();
	}
	
	private FormattedValue formatLatitude(double lat, FormattedValue reuse){
		StringBuilder sb = new StringBuilder();
		// The hemisphere letter carries the sign and the number is printed as an absolute value,
		// e.g. -33.5 gives 33.5 with "° S".
		sb.append('\u00B0').append(" ").append((lat >= 0) ? "N" : "S");
		return new FormattedValue(FormattedValue.Unit.CUSTOM, sb.toString(), FORMAT_COORDINATE.format(Math.abs(lat)));
	}
	
	private FormattedValue formatLongitude(double lon, FormattedValue reuse){
		StringBuilder sb = new StringBuilder();
		sb.append('\u00B0').append(" ").append((lon >= 0) ? "E" : "W");
		return reuse.setUnitLabelAndValue(FormattedValue.Unit.CUSTOM, sb.toString(), FORMAT_COORDINATE.format(Math.abs(lon)));
	}
	
	/**
	 * Set the unit system based on the given value
	 */
	public void setUnitSystem(int type){
		// Only 1, 2 and 3 are accepted. Any other value throws and leaves the current unit system
		// unchanged.
		switch (type){
		case UnitFormatter.UNITS_METRIC:
			unitSystem = type;
			break;
		case UnitFormatter.UNITS_IMPERIAL:
			unitSystem = type;
			break;
		case UnitFormatter.UNITS_NAUTICAL:
			unitSystem = type;
			break;
		default:
			throw new IllegalArgumentException("Given type is not supported!");
		}
	}
	
	/**
	 * Format position, distance or altitude
	 * 
	 * @param distInM We assume the value is always given in meters.
	 */
	public FormattedValue formatDistance(double distInM, FormattedValue reuse){
		return formatDistanceWithPrecision(distInM, false, reuse);
	}


	/**
	 * Format position, distance or altitude with different precision level.
	 * 
	 * @param distInM We assume the value is always given in meters.
	 * @param onCoarsedPrecisionLevel Coarse precision level or detail precision.
	 * 			If this is <code>true</code> trailing zero decimals are omitted, otherwise two decimal digits are always shown.
	 * @return The formatted value.
	 */
	public FormattedValue formatDistanceWithPrecision(double distInM, boolean onCoarsedPrecisionLevel, FormattedValue reuse) {
		if (reuse == null)
			reuse = new FormattedValue();

		FormattedValue ret;

		switch (unitSystem) {
		case UnitFormatter.UNITS_NAUTICAL:
			// 1 / 1852 m, so 1852 m gives "1.00" NM in detail mode and "1" in coarse mode.
			double distInNM = distInM * 0.0005399568034557236d;
			if(onCoarsedPrecisionLevel)
				ret = reuse.setUnitAndValue(FormattedValue.Unit.NAUTICAL_MILE, FORMAT_DIST_KM.format(distInNM));
			else
				ret = reuse.setUnitAndValue(FormattedValue.Unit.NAUTICAL_MILE, FORMAT_DIST_KM_DECIMAL.format(distInNM));
			break;
		case UnitFormatter.UNITS_IMPERIAL:
			// 1609.344 m per statute mile, e.g. 3218.688 m gives "2.00" mi.
			double distInMiles = distInM / 1609.344;
			if(onCoarsedPrecisionLevel)
				ret = reuse.setUnitAndValue(FormattedValue.Unit.MILE, FORMAT_DIST_KM.format(distInMiles));
			else
				ret = reuse.setUnitAndValue(FormattedValue.Unit.MILE, FORMAT_DIST_KM_DECIMAL.format(distInMiles));
			
			break;
		case UnitFormatter.UNITS_METRIC:
		default:
			// Below 1000 m the value is shown in whole meters. From 1000 m it is shown in km, e.g.
			// 1500 m gives "1.5" km coarse and "1.50" km in detail.
			if (distInM < 1000){
				ret = reuse.setUnitAndValue(FormattedValue.Unit.M, FORMAT_DIST_M.format(distInM));
			} else {
				if(onCoarsedPrecisionLevel)
					ret = reuse.setUnitAndValue(FormattedValue.Unit.KM, FORMAT_DIST_KM.format(distInM / 1000));
				else
					ret = reuse.setUnitAndValue(FormattedValue.Unit.KM, FORMAT_DIST_KM_DECIMAL.format(distInM / 1000));
			}
			break;
		}

		return ret;
	}
	
	/**
	 * Distance on the coarse precision level: no trailing zero decimals.
	 */
	public FormattedValue formatDistanceCoarse(double distInM, FormattedValue reuse) {
		return formatDistanceWithPrecision(distInM, true, reuse);
	}

	public FormattedValue formatDistanceCoarse(float distInM, FormattedValue reuse) {
		return formatDistanceWithPrecision(distInM, true, reuse);
	}

	public FormattedValue formatAcceleration(float acceleration, FormattedValue reuse){
		if(reuse == null)
			reuse = new FormattedValue();
		
		return reuse.setUnitAndValue(FormattedValue.Unit.ACCELERATIONS, FORMAT_DIST_KM_DECIMAL.format(acceleration));
	}
	
	public FormattedValue formatDegrees(float course){
		if(course < 0){
			course = 360 + course;
		}

		// Unlike formatBearing there is no normalizeCourse here. Only one shift is applied, e.g.
		// -30 gives 330.
		return new FormattedValue(FormattedValue.Unit.DEGREES, FORMAT_BEARING.format(course));
	}

	/**
	 * Format a given value in <b>seconds</b> as a clock time, e.g. : 00:05:36.
	 * Hours are not wrapped at 24h, e.g. 32:04:25.
	 */
	public String formatSecondsAsClock(double seconds){
		double secondsRemaining = seconds;
		// Each part is truncated, not rounded. For example, 115296.5 s gives "32:01:36", since
		// hours are not wrapped at 24.
		int sec = (int) secondsRemaining % 60;
		double t = (seconds / 60d);
		
		int m  = (int) (t % 60);
		int h  = (int) (seconds / 3600d);
		
		return String.format("%02d:%02d:%02d", h,m,sec);
	}

	public String formatArea(double areaInM2){
		StringBuilder sb = new StringBuilder();
		// Below one km² (1,000,000 m²) the area is shown in whole m². Otherwise it is shown in km²
		// with two decimals, e.g. 2,500,000 gives "2.50 km²".
		if(areaInM2 < 1000000){
			sb.append(FORMAT_DIST_M.format(areaInM2)).append(" m\u00B2");
		} else {			
			sb.append(FORMAT_DIST_KM_DECIMAL.format(areaInM2 / 1000000)).append(" km\u00B2");
		}
		return sb.toString();
	}
}
