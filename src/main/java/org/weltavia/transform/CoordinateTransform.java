package org.weltavia.transform;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.datum.GeocentricConverter;

/**
 * Transforms Coordinates between two Coordinate Reference Systems.
 * The result is written into a target Coordinate supplied by the caller,
 * see {@link #transform(Coordinate,Coordinate)}.
 * 
 * @see Transformation
 * 
 *
 */
public class CoordinateTransform
{
  public CoordinateTransform(CoordinateReferenceSystem  source, CoordinateReferenceSystem target)
  {
    this.source = source;
    this.target = target;
    // A null or IDENTITY system counts as invalid, and that side copies the coordinate instead of
    // projecting it.
    sourceValid = (source != null) && (source != CoordinateReferenceSystem.CS_GEO);
    targetValid = (target != null) && (target != CoordinateReferenceSystem.CS_GEO);
    
    // Datums are compared by reference here. Distinct but equal datum objects still set
    // needsTransform, and applyShift then returns early through isEqual.
    needsTransform = sourceValid 
    && targetValid
    && (source.getDatum() != target.getDatum());
    
    // An intermediate step is needed if the ellipsoids differ
    // or if one of the datums carries a shift
    if (needsTransform) {
    	if (! source.getDatum().getEllipsoid().isEqual(target.getDatum().getEllipsoid())) {
    		needsIntermediate = true;
    	}
    	// if source or target has a shift then need intermediate
		if (source.getDatum().hasTransformToWGS84() || target.getDatum().hasTransformToWGS84()) {
  	      needsIntermediate = true;
		}
		// The helpers are built only when needed. Otherwise they stay null, and applyShift leaves
		// the point unchanged.
		if (needsIntermediate) {
    		sourceHelper = new GeocentricConverter(source.getDatum().getEllipsoid());
    		targetHelper = new GeocentricConverter(target.getDatum().getEllipsoid());
    	}
    }
  }
  
  private void applyShift(ProjCoordinate pd)
  {
      if (source.getDatum().isEqual(target.getDatum()))
          return;
    // converts with the source helper, adds the source shift,
    // removes the target shift and converts back with the target helper
	  
	if (needsIntermediate) {
        // Order matters here. Shifts are added and removed only in geocentric form, between the
        // conversion out of the source ellipsoid and the conversion into the target ellipsoid.
        sourceHelper.convertGeodeticToGeocentric(pd);
        if (source.getDatum().hasTransformToWGS84())
            source.getDatum().transformFromGeocentricToWgs84(pd);
        // revert the shift for target on the way
        if (target.getDatum().hasTransformToWGS84())
            target.getDatum().transformToGeocentricFromWgs84(pd);
        
        targetHelper.convertGeocentricToGeodetic(pd);
	}
  }
  
  /**
   * The source Coordinate system.
   */
  private CoordinateReferenceSystem  source;

  /**
   * The target Coordinate system.
   */
  private CoordinateReferenceSystem  target;
  
  /**
   * Helper class used for transforming coordinates to and
   * from the source reference system (if needed).
   */
  private GeocentricConverter sourceHelper;

  /**
   * Helper class used for transforming coordinates to and
   * from the target reference system (if needed).
   */
  private GeocentricConverter targetHelper;

  private boolean sourceValid = true;
  private boolean targetValid = true;
  private boolean needsTransform = false;
  private boolean needsIntermediate = false;
  
  // Temporary storage for computation
  private ProjCoordinate tmpCoord = new ProjCoordinate(); // avoids new's

  /**
   *  Transforms a Coordinate from the source CRS to the target CRS.
   *
   *  @param pSrc the coordinate to be transformed
   *  @param pTgt the coordinate to receive the result
   *  @return the transformed coordinate
   */
  public Coordinate transform(Coordinate pSrc, Coordinate pTgt)
  {
	// the source coordinate is inverse projected first
	// (copied unchanged if there is no valid source)
	if (sourceValid) {
      // tmpCoord is shared per instance, so concurrent calls on one transform overwrite each
      // other's intermediate values.
      source.getProjection().inverseProjectRadians(new ProjCoordinate(pSrc.easting, pSrc.northing), tmpCoord);
	} else {
	  tmpCoord.setValue(pSrc.easting, pSrc.northing);
	}
	
	// the elevation is not used by the transformation
	tmpCoord.clearZ();

	// the datum shift is only applied if the datums differ
	if (needsTransform) {
      applyShift(tmpCoord);
	}
	
    // pTgt may be the same object as pSrc, because pSrc is no longer read once tmpCoord is filled.
    if (targetValid) {
      target.getProjection().projectRadians(tmpCoord, tmpCoord);
    }
    else {
    }
    pTgt.easting = tmpCoord.x;
    pTgt.northing = tmpCoord.y;
    
	// The result is the caller's pTgt, not a new object.
	return pTgt;
  }

}
