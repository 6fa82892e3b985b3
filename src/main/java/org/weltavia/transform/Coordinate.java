package org.weltavia.transform;

import java.text.DecimalFormat;

/**
 * A Coordinate represents an ordinate location in an n-dimensional Cartesian coordinate system with n <= 3.  
 * It contains three ordinate values <code>(x, y, z)</code>,
 * allowing representation of coordinates for two- and three-dimensional coordinate reference systems.
 * The <code>z</code> value contained by a Coordinate can be set to <code>Double.NaN</code> to represent
 * the <b>null</b> elevation value.
 *
 */
public class Coordinate  {
	
  /**
   * The X ordinate.
   */
  public double x;

 /**
  * The Y ordinate.
  */
  public double y;
  
 /**
  * The Z ordinate.
  */
  public double elevation;

  public static String decimalPattern = "0.0###############";
  /**
   * The pattern keeps at least one decimal place and up to sixteen, so 2 formats as "2.0".
   */
  public static DecimalFormat decimalFormat = new DecimalFormat(decimalPattern);

  /**
   * Constructs a Coordinate at (0,0).
   */
  public Coordinate() {
      // Elevation starts as NaN, which means no elevation.
      this(0d, 0d);
  }

  /**
   * Constructs a Coordinate having the given <code>(x,y)</code> values.
   *
   * @param x the <code>x</code>-value
   * @param y the <code>y</code>-value
   */
  public Coordinate(double x, double y) {
  	this.x = x;
  	this.y = y;
  	this.elevation = Double.NaN;
  }



	private static int doubleHash(double value) {
		long f = Double.doubleToLongBits(value);
		// This folds the 64-bit pattern into 32 bits by XOR of its high and low halves.
		return (int)(f^(f>>>32));
	}

  public void clearElevation() {
      this.elevation = Double.NaN;
  }

  /**
   * Sets the values for this <code>Coordinate</code>.
   *
   * @param other the <code>Coordinate</code> to copy
   */
  public void set(Coordinate other) {
      this.x = other.x;
      this.y = other.y;
      this.elevation = other.elevation;
  }
  
  public boolean hasElevation() {
      return ! Double.isNaN(elevation);
  }
  
  /**
   * Tests if another coordinate has the same values for the <i>X</i> and <i>Y</i> ordinates.
   * The <code>z</code> ordinate is ignored.
   *
   * @param other a <code>Coordinate</code> with which to do the 2D comparison.
   * @return <code>true</code> if <i>other</i> is a <code>Coordinate</code>
   * with the same values for <i>X</i> and <i>Y</i>.
   */
  @Override
  public boolean equals(Object other)
  {
      // null fails instanceof, so equals(null) is false.
      if (!(other instanceof Coordinate)) {
          return false;
      }
      Coordinate otherCoord = (Coordinate) other;
      // The comparison uses ==, so a NaN ordinate never equals anything, and 0.0 equals -0.0.
      // Because hashCode works on bit patterns, two such equal coordinates may hash differently.
      if (this.x != otherCoord.x) {
          return false;
      }
      if (this.y != otherCoord.y) {
          return false;
      }
      return true;
  }
  
  /**
   * Computes a hash code from the <i>X</i> and <i>Y</i> ordinates.
   */
  @Override
  public int hashCode() {
      // Only X and Y feed the hash, matching equals, which ignores elevation.
      int result = 17;
      result = 37 * result + doubleHash(x);
      result = 37 * result + doubleHash(y);
      return result;
  }



  /**
   * Returns <code>(x,y,z)</code> status of this coordinate.
   *
   * @return a representation of this coordinate
   */
  @Override
  public String toString()
  {
    // An unset elevation prints as NaN.
    return "ProjCoordinate[" + x + " " + y  + " " + elevation + "]";
  }


}
