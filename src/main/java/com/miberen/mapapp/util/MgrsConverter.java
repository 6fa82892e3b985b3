package com.miberen.mapapp.util;

import android.location.Location;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converter for MGRS coordinates.
 *
 * Applies to UTM zones 1 to 60 and up to 100km x 100km grid squares
 *
 */
public class MgrsConverter extends AbstractLocationFormatter {

	/**
	 * Reused by every conversion on this instance, as are utmBuffer and resultHolder, so one
	 * instance serves one call at a time.
	 */
	private UtmConverter utmConverter;
	private double falseNorthing;
	private double northingOffset;
	private double northingMin;
	private long eastingBase;
	private long eastingLimit;
	private DecimalFormat digitFormat;
	private MgrsFormatter resultHolder;
	private double[] utmBuffer;
	/**
	 * Only validateSetup changes this field. setZoneParams reads it to choose the false easting.
	 */
	private String zoneCode = "WE";

	/*
	 * Per latitude band: band letter index, minimum northing, upper latitude, lower latitude and northing offset.
	 */
	private static final double bandTable[][] = {
			{ 2.0,	1100000.0,		-72.0,		-80.5,	0.0 },	// C
			{ 3.0,	2000000.0,		-64.0,		-72.0,	2000000.0 },
			{ 4.0,	2800000.0,		-56.0,		-64.0,	2000000.0 },
			{ 5.0,	3700000.0,		-48.0,		-56.0,	2000000.0 },
			{ 6.0,	4600000.0,		-40.0,		-48.0,	4000000.0 },
			{ 7.0,	5500000.0,		-32.0,		-40.0,	4000000.0 },
			{ 9.0,	6400000.0,		-24.0,		-32.0,	6000000.0 },
			{ 10.0,	7300000.0,		-16.0,		-24.0,	6000000.0 },
			{ 11.0,	8200000.0,		-8.0,		-16.0,	8000000.0 },
			{ 12.0,	9100000.0,		0.0,		-8.0,	8000000.0 },
			{ 13.0,	0.0,		8.0,		0.0,	0.0 },
			{ 15.0,	800000.0,		16.0,		8.0,	0.0 },
			{ 16.0,	1700000.0,		24.0,		16.0,	0.0 },
			{ 17.0,	2600000.0,		32.0,		24.0,	2000000.0 },
			{ 18.0,	3500000.0,		40.0,		32.0,	2000000.0 },
			{ 19.0,	4400000.0,		48.0,		40.0,	4000000.0 },
			{ 20.0,	5300000.0,		56.0,		48.0,	4000000.0 },
			{ 21.0,	6200000.0,		64.0,		56.0,	6000000.0 },
			{ 22.0,	7000000.0,		72.0,		64.0,	6000000.0 },
			{ 23.0,	7900000.0,		84.5,		72.0,	6000000.0 }
	};

	/**
	 * Compiled on first use by getMgrsPattern and then shared by all instances.
	 */
	private static Pattern mgrsPattern;

	public MgrsConverter() {
		// Pads each coordinate to five digits, so 123 becomes "00123".
		digitFormat = new DecimalFormat("00000");
		utmConverter = new UtmConverter();
		utmBuffer = new double[2];
		resultHolder = new MgrsFormatter();
		//        add default setup
		validateSetup(6378137.0, 0.00335281289818644330, zoneCode); // WGS84
	}

	/**
	 * Returns 0 on success, 16 for a non-positive radius, and 32 for a zero flattening or an
	 * inverse flattening outside 250..350. The WGS84 value gives about 298.26. zoneCode changes
	 * only on success.
	 */
	private long validateSetup(double equatorialRadius, double flattening, String zCode)     // Setup for datum ...
	{
		if (equatorialRadius <= 0.0) {
			return(16L);
		} else if (flattening == 0.0) {
			return(32L);
		} else {
			double f = 1 / flattening;
			if ((f < 250) || (f > 350)) {
				return(32L);
			}
		}

		zoneCode = zCode;

		return 0L;
	}

	/**
	 * Sets the column letter range and the row offset for the given UTM zone.
	 *
	 * @param zoneNumber the UTM zone number
	 */
	private void setZoneParams(long zoneNumber) {
		// Maps zones 1..60 onto sets 1..6. For example zone 12 gives 0, which becomes 6, and zone
		// 7 gives 1.
		long zoneSet = zoneNumber % 6;
		if (zoneSet == 0) {
			zoneSet = 6;
		}
		// Parity is 0 only when zoneCode exactly equals one of these four codes. Any other code,
		// including the default, gives 1.
		long parity = (zoneCode.compareTo("CC") != 0 && zoneCode.compareTo("CD") != 0 && zoneCode.compareTo("BR") != 0 && zoneCode.compareTo("BN") != 0 ? 1 : 0);

		// Column letter index ranges (A=0) per set: 1/4 is A..H, 2/5 is J..R, 3/6 is S..Z.
		switch ((int) zoneSet) {
			case 1:
			case 4:
				eastingBase = 0L;
				eastingLimit = 7L;
				break;

			case 2:
			case 5:
				eastingBase = 9L;
				eastingLimit = 17L;
				break;

			case 3:
			case 6:
				eastingBase = 18L;
				eastingLimit = 25L;
				break;
		}

		// With parity 1, even sets get 500000 and odd sets 0. Parity 0 adds 1000000 to both.
		if (parity == 1) {
			falseNorthing = ((zoneSet % 2 == 0) ? 500000.0 : 0.0);
		} else {
			falseNorthing = ((zoneSet % 2 == 0) ? 1500000.0 : 1000000.0);
		}
	}


	/***
	 * Parse an MGRS string (case insensitive) and store the resulting UTM coordinates in the output array.
	 *
	 * @param mgrsStr MGRS string
	 * @param output  receives the parsed coordinates
	 */
	private void parseMgrs(String mgrsStr, double[] output) {

		if (mgrsStr == null) {
			throw new IllegalArgumentException("mgrs string may not be null!");
		}

		mgrsStr = mgrsStr.toUpperCase();
		Matcher m = getMgrsPattern().matcher(mgrsStr);
		if (!m.matches() || m.groupCount() < 5) {
			throw new IllegalArgumentException("not a valid mgrs string: " + mgrsStr);
		}

		String zone = m.group(1);
		String band = m.group(2);
		String digraph = m.group(3);
		digraph += m.group(4);
		String easting = m.group(5);
		String northing = null;
		// This pattern always reports 6 groups. Group 6 is null when there is no separate
		// northing, and parseNumbers then splits group 5 in half.
		if (m.groupCount() > 5) {
			northing = m.group(6);
		}


		// Rebuilds a blank-free string of zone, band, digraph and two five-digit numbers, e.g.
		// "32UMV0012300456".
		StringBuilder buf = new StringBuilder(zone).append(band).append(digraph);
		double[] digits = parseNumbers(easting, northing);
		if (digits == null) {
			throw new IllegalArgumentException("not a valid mgrs string: " + mgrsStr);
		}
		int semiDigits = (northing != null) ? northing.trim().length() : easting.trim().length() / 2;
		double scale = Math.pow(10.0, Math.max(0, 5 - semiDigits));
		String utmStr = toUtmString(buf.append(digitFormat.format(digits[0] * scale)).append(digitFormat.format(digits[1] * scale)).toString());
		utmConverter.parseUtm(utmStr, output);
	}

	private static Pattern getMgrsPattern() {
		if (mgrsPattern == null) {
			// Groups: 1-2 zone digits, a band letter A..X, two digraph letters, 1-10 digits, then
			// an optional second digit run. Blanks are allowed between groups.
			mgrsPattern = Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?", Pattern.CASE_INSENSITIVE);
		}
		return mgrsPattern;
	}


	/**
	 * band, column and row are alphabet indices (A=0). easting and northing are metres inside the
	 * square. precision is the digits per coordinate.
	 */
	private class MgrsComponents {
		private final int zone;
		private final int band;
		private final int column;   // easting
		private final int row;      // northing
		private final double easting;
		private final double northing;
		private final int precision;

		public MgrsComponents(int zone, int band, int column, int row, double easting, double northing, int precision) {
			this.zone = zone;
			this.band = band;
			this.column = column;
			this.row = row;
			this.easting = easting;
			this.northing = northing;
			this.precision = precision;
		}

		@Override
		public String toString() {
			return "MGRS: " + zone + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(band) + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(column) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(row) + " " + easting + " " + northing + " (" + precision + ")";
		}
	}

	/**
	 * Returns null if any check sets a bit in bad. It expects zone digits, exactly three letters,
	 * then an even count of at most 10 digits.
	 */
	private MgrsComponents parseComponents(String mgrsStr) {
		long bad = 0L;
		int zoneLength, bandLength, numbersLength, i;
		int zone = 0;
		int[] band = new int[3];
		double easting, northing;
		easting = northing = 0.0;
		long multiplier = 0;//  same as 10 ** (5 - semiDigits)

		zoneLength = 0;
		for (i = 0; i < mgrsStr.length(); i++) {
			if (mgrsStr.charAt(i) == ' ') {
				continue;
			}
			break;
		}
		while (i < mgrsStr.length()) {
			if (!Character.isDigit(mgrsStr.charAt(i))) {
				break;
			}
			i++;
			zoneLength++;
		}

		// A zone outside 1..60, or no zone digits at all, marks the input invalid.
		if (zoneLength <= 2) {  // read in UTM zone code
			if (zoneLength > 0) {
				zone = Integer.parseInt(mgrsStr.substring(i - zoneLength, i));
				if ((zone < 1) || (zone > 60)) //	make sure zone in range
				{
					bad |= 4L;
				}
			} else {
				zone = 0;
				bad |= 4L;
			}
		}

//		check user input for bands and digraph letters (no I or O)
		bandLength = 0;
		while (i < mgrsStr.length() && Character.isLetter(mgrsStr.charAt(i))) {
			i++;
			bandLength++;
		}

		if (bandLength == 3) //	read three letters into band
		{
			band[0] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrsStr.charAt(i - 3)));
			if ((band[0] == 8) || (band[0] == 14)) {
				bad |= 4L;
			}
			band[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrsStr.charAt(i - 2)));
			if ((band[1] == 8) || (band[1] == 14)) {
				bad |= 4L;
			}
			band[2] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrsStr.charAt(i - 1)));
			if ((band[2] == 8) || (band[2] == 14)) {
				bad |= 4L;
			}
		} else {
			bad |= 4L;
		}

		numbersLength = 0;
		while (i < mgrsStr.length() && Character.isDigit(mgrsStr.charAt(i))) {
			i++;
			numbersLength++;
		}

		int semiDigits = 0;
		// Zero digits is accepted and gives 0/0, the square's corner.
		if (numbersLength > 10) {
			bad |= 4L;
		} else if (numbersLength % 2 != 0) {
			bad |= 4L;
		} else {                       // valid for number of digits
			semiDigits = numbersLength / 2;
			if (semiDigits > 0) {
				int offset = i - numbersLength;
				easting = (double) Integer.parseInt(mgrsStr.substring(offset, offset + semiDigits));
				northing = (double) Integer.parseInt(mgrsStr.substring(offset + semiDigits, offset + 2 * semiDigits));
				// With 3 digits per half the multiplier is 100, so "123456" gives easting 12300
				// and northing 45600.
				multiplier = (long) (Math.pow(10.0, (double) (5 - semiDigits)));
				easting = multiplier * easting;
				northing = multiplier * northing;
			} else {
				northing = easting = 0.0;
			}
		}

		if (bad == 0) {
			return new MgrsComponents(zone, band[0], band[1], band[2], easting, northing, semiDigits);
		} else {
			return null;
		}
	}

	/**
	 * Fills the shared resultHolder and returns its text, so the result reflects only the latest
	 * call on this instance.
	 */
	@Override
	public String formatCoordinate(double lat, double lon) {

		utmConverter.checkRange(lat, lon);
		int zone = utmConverter.getZoneNumber(lon, lat);
		String bandLetter = utmConverter.getBandLetter(lat);
		boolean southern = lat < 0;
		String projString = utmConverter.buildUtmProjString(zone, southern);
		// Writes easting to index 0 and northing to index 1.
		utmConverter.projectToUtm(projString, lon, lat, utmBuffer);
		double northing = utmBuffer[1];
		double easting = utmBuffer[0];

		resultHolder.set(zone, bandLetter, easting, northing);
		return resultHolder.toString();

	}

	@Override
	public String formatLocation(Location loc) {
		return super.formatLocation(loc);
	}

	/**
	 * Converts the given position to MGRS values.
	 *
	 * @param output receives the MGRS values
	 */
	public void encodeInto(double lat, double lon, MgrsFormatter output) {
		utmConverter.checkRange(lat, lon);
		int zone = utmConverter.getZoneNumber(lon, lat);
		String bandLetter = utmConverter.getBandLetter(lat);
		boolean southern = lat < 0;
		String projString = utmConverter.buildUtmProjString(zone, southern);
		utmConverter.projectToUtm(projString, lon, lat, utmBuffer);
		double northing = utmBuffer[1];
		double easting = utmBuffer[0];

		// A null output writes into the internal resultHolder instead.
		MgrsFormatter target = output != null ? output : resultHolder;
		target.set(zone, bandLetter, easting, northing);
	}

	public void formatCoordinates(double lat, double lon, GridCoord destCoord) {
		encode(lat, lon, destCoord);
	}

	public void encode(double lat, double lon, GridCoord output) {
		// output must be a MgrsFormatter, otherwise the cast throws ClassCastException.
		encodeInto(lat, lon, (MgrsFormatter) output);
	}

	/**
	 * Set the separator of the formatted MGRS text
	 *
	 * @param separator the separator
	 */
	public void setSeparator(String separator) {
		// Only changes resultHolder's separator. The zoneCode field that setZoneParams reads is
		// unaffected.
		resultHolder.separator = separator;
	}


	/**
	 * Parse an MGRS string into UTM coordinates
	 *
	 * @param mgrsStr MGRS string
	 * @param buf     receives the parsed coordinates
	 */
	public void parseInto(String mgrsStr, double[] buf) {
		parseMgrs(mgrsStr, buf);
	}

	@Override
	public boolean isValid(Object coord) {
		// Any non-String argument throws ClassCastException.
		return isValidMgrs((String) coord);
	}

	/***
	 * Take the numeric part of the MGRS string and turn it into easting and northing digits.
	 * Without a separate northing part the easting part is split in two halves.
	 *
	 * @param easting  easting digits, or all digits if northing is null
	 * @param northing northing digits, may be null
	 * @return the numbers (as doubles), or null if the digits are invalid
	 */
	double[] parseNumbers(String easting, String northing) {

		if (northing != null) {
			easting = easting.trim();
			northing = northing.trim();
			int eastingDigits = easting.length();
			int northingDigits = northing.length();
			int totalLength = eastingDigits + northingDigits;
			// Separate parts must be non-empty and of equal length.
			if (eastingDigits == 0 || northingDigits == 0 || (totalLength % 2 != 0)) {
				return null;
			} else if (eastingDigits != northingDigits) {
				return null;  // not the same number of digits
			}

			return new double[]{Double.parseDouble(easting), Double.parseDouble(northing)};
		} else {
			int totalDigits = easting.trim().length();
			if (totalDigits == 0) {
				return null;
			} else if (totalDigits % 2 != 0) {
				return null;
			}
			// "123456" splits into "123" and "456".
			int numDigits = totalDigits >> 1;
			String eastingStr = easting.substring(0, numDigits);
			String northingStr = easting.substring(numDigits, totalDigits);
			double[] digits = new double[2];
			try {
				digits[0] = Double.parseDouble(eastingStr);
				digits[1] = Double.parseDouble(northingStr);
			} catch (NumberFormatException e) {
				AppLog.logException(e);
				return null;
			}
			return digits;
		}
	}

	/***
	 * Convert an MGRS string without blanks into a UTM string "zone band easting northing".
	 *
	 * @param mgrsStr  Mgrs string w/o blanks
	 * @return utmStr UTM zone-based string, or null if the input is invalid
	 */
	String toUtmString(String mgrsStr) {

		MgrsComponents components = parseComponents(mgrsStr);
		if (components == null) {
			return null;
		} else {
			// Must run before the column check, because it sets eastingBase and eastingLimit.
			setZoneParams(components.zone);
		}
		// Reject columns outside the zone set's letter range, and row letters past V (21).
		if ((components.column < eastingBase) || (components.column > eastingLimit)) {
			return null;
		} else if (components.row > 21) {
			return null;
		}


		double northing, easting;

		// Rows count 100 km per letter, minus 100 km for each skipped I (8) and O (14). For
		// example P (15) gives 1500000 - 200000 = 1300000.
		northing = ((double) components.row) * 100000.0;
		// Column counts 100 km from its set's first letter. With base 9, K (10) gives 200000, and
		// letters past O drop 100 km.
		easting = ((double) (components.column - eastingBase + 1)) * 100000.0;
		if ((eastingBase == 9) && (components.column > 14)) {
			easting -= 100000.0;
		}
		if (components.row > 14) {
			northing -= 100000.0;
		}
		if (components.row > 8) {
			northing -= 100000.0;
		}
		// Row letters repeat every 2000 km, so keep the value in that cycle.
		if (northing >= 2000000.0) {
			northing -= 2000000.0;
		}

		// Sets northingOffset and northingMin. An unknown band letter gives null.
		if (loadBandParams(components.band) != 0L) {
			return null;
		}

		northing -= falseNorthing;// adjust row for the zone's row offset

		// Wrap back into the 2000 km cycle after subtracting the zone offset.
		if (northing < 0.0) {
			northing += 2000000.0;
		}

		northing += northingOffset;// offset row by the band's northing offset

		// Lift rows that fall below the band's lowest northing into the next 2000 km cycle.
		if (northing < northingMin) { // keep the northing above the band's minimum
			northing += 2000000.0;
		}

		easting += components.easting;
		northing += components.northing;// adjust for coordinates within square

		StringBuilder sb = new StringBuilder();
		try {
			// Produces e.g. "32 U 512300.0 5345600.0", with doubles appended as written.
			sb.append(Integer.toString(components.zone)).append(" ").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(components.band)).append(" ").append(easting).append(" ").append(northing);
		} catch (Exception ignore) {
			return null;
		}

		return sb.toString();

	}

	private long loadBandParams(int bandNumber)   // setup for band
	{
		if ((bandNumber >= 2) && (bandNumber < 8)) {
			northingMin = bandTable[bandNumber - 2][1];
			northingOffset = bandTable[bandNumber - 2][4];
		} else if ((bandNumber >= 9) && (bandNumber < 14)) {
			northingMin = bandTable[bandNumber - 3][1];
			northingOffset = bandTable[bandNumber - 3][4];
		} else if ((bandNumber >= 15) && (bandNumber < 24)) {
			northingMin = bandTable[bandNumber - 4][1];
			northingOffset = bandTable[bandNumber - 4][4];
		} else {
			return 4L;
		}

		return 0L;
	}

	public boolean isValidMgrs(String result) {

		// Only the pattern and the digit counts are checked here. validationResult is 2 on failure
		// and 0 on success.
		if (!super.isValid(result)) {
			return false;
		}

		Matcher m = getMgrsPattern().matcher(result);
		if (m.matches() && m.groupCount() >= 5) {
			String easting = m.group(5);
			String northing = null;
			if (m.groupCount() > 5) {
				northing = m.group(6);
			}
			double[] digits = parseNumbers(easting, northing);
			if (digits == null) {
                validationResult = 2;
				return false;
			}
		} else {
            validationResult = 2;
			return false;
		}

		validationResult = 0;
		return true;
	}

}
