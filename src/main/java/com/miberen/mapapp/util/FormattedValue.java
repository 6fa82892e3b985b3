/*
 * Holds a unit, an optional label and an already formatted value string, and joins them into
 * display text such as "12.5 km/h". Unit symbols are fixed strings except KNOTS, which is read
 * from string resources through the Context, and CUSTOM, which uses the label. The setters return
 * this, so a formatter can refill one instance across calls.
 */
package com.miberen.mapapp.util;

import android.content.Context;

import de.miberen.tilemapview.R;

/**
 * Unit and value container for a formatted value.
 *
 */
public class FormattedValue {
	
	public static enum Unit {
		M,
		KM,
		KMH,
		DEGREES,
		ACCELERATIONS,
		FOOT,
		MILE,
		YARD,
		MPH,
		KNOTS,
		NAUTICAL_MILE,
		TIME_DAYS_HOURS_MIN_SEC,
		CUSTOM
	}
	
	private Unit unit;
	private String label;
	private String value;
	
	public FormattedValue(){
		this(null, null);
	}
	
	/**
	 * The label stays null here; only CUSTOM reads it when building the symbol.
	 */
	public FormattedValue(Unit u, String value){
		this(u, null, value);
	}
	
	public FormattedValue(Unit u, String label, String value){
		this.unit = u;
		this.label = label;
		this.value = value;
	}
	
	/**
	 * @return The unit for this value.
	 */
	public Unit getUnit(){
		return unit;
	}

	/**
	 * Replace the given values
	 */
	public FormattedValue setUnitAndValue(Unit u, String value){
		unit = u;
		this.value = value;
		return this;
	}
	
	/**
	 * Unlike setUnitAndValue, this also replaces the label, so an earlier CUSTOM label is cleared
	 * or overwritten.
	 */
	FormattedValue setUnitLabelAndValue(Unit u, String label, String value){
		unit = u;
		this.label = label;
		this.value = value;
		return this;
	}
	
	/**
	 * @return The unit symbol for this value.
	 */
	public String getUnitSymbol(Context ctx) {
		// Requires a non-null unit, because switching on a null enum throws NullPointerException;
		// the no-argument constructor leaves unit null.
		switch(unit){
		case ACCELERATIONS:
			return "m/s\u00B2";
		case DEGREES:
			return "\u00B0";
		case FOOT:
			return "ft";
		case KM:
			return "km";
		case KMH:
			return "km/h";
		case M:
			return "m";
		case MILE:
			return "mi";
		case MPH:
			return "mph";
		case KNOTS:
			return ctx.getString(R.string.knots);
		case YARD:
			return "yd";
		case NAUTICAL_MILE:
			return "NM";
		case CUSTOM:
			return label;
		}
		// Reached by TIME_DAYS_HOURS_MIN_SEC, which has no case, so its display text ends in a
		// bare space.
		return "";
	}
	
	/**
	 * @return The result of the formatted value as a string without the dimension.
	 */
	public String getValue(){
		return value;
	}
	
	/**
	 * @return The value with the unit in a single string.
	 */
	public String getDisplayText(Context ctx){
		// The value must be non-null, since StringBuilder rejects a null string; a CUSTOM unit
		// with a null label appends the text "null".
		return new StringBuilder(getValue()).append(" ").append(getUnitSymbol(ctx)).toString();
	}
	
	public String format(Context ctx){
		return getDisplayText(ctx);
	}

	public String toString(Context ctx){
		return getDisplayText(ctx);
	}

	/**
	 * Labels count only when both are non-null; exactly one null label gives false. For example,
	 * (KM, null, "3") equals (KM, null, "3") but not (KM, "x", "3").
	 */
	@Override
	public boolean equals(Object o) {
		if(o != null){
			if(o instanceof FormattedValue){
				FormattedValue other = (FormattedValue) o;
				if(other.label != null && label == null){
					return false;
				} else if (other.label == null && label != null){
					return false;
				} else if (other.label == null && label == null){
					return other.unit == unit && (other.value == null ? value == null : other.value.equals(value));
				}
				
				return other.unit == unit && (other.value == null ? value == null : other.value.equals(value)) && other.label.equals(label);
			}
			return false;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		// Returns only the raw value without any unit, and this may be null.
		return getValue();
	}
}
