package org.weltavia.transform;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transforms Coordinates between two Coordinate Reference Systems.
 * The result is written into a target Coordinate supplied by the caller,
 * see {@link #transform(Coordinate,Coordinate)}.
 * 
 * @see BasicCoordinateTransform
 * 
 *
 */
public class CoordinateTransform
{
  public CoordinateTransform(CoordinateReferenceSystem  source, CoordinateReferenceSystem target)
  {
    // proj4j's transform does the projections and the datum shift between the two systems.
    transform = new BasicCoordinateTransform(source, target);
  }

  private final BasicCoordinateTransform transform;

  // Temporary storage for computation
  private final ProjCoordinate tmpSrc = new ProjCoordinate(), tmpTgt = new ProjCoordinate(); // avoids new's

  /**
   *  Transforms a Coordinate from the source CRS to the target CRS.
   *
   *  @param pSrc the coordinate to be transformed
   *  @param pTgt the coordinate to receive the result
   *  @return the transformed coordinate
   */
  public Coordinate transform(Coordinate pSrc, Coordinate pTgt)
  {
    tmpSrc.setValue(pSrc.x, pSrc.y);
    transform.transform(tmpSrc, tmpTgt);
    pTgt.x = tmpTgt.x;
    pTgt.y = tmpTgt.y;
	// The result is the caller's pTgt, not a new object.
	return pTgt;
  }

}
