package org.weltavia.transform;

/**
 * Creates the {@link Transformation} between two coordinate reference systems.
 */
public class CoordinateTransformFactory {

    public Transformation createTransform(CoordinateReferenceSystem source, CoordinateReferenceSystem target) {
        return new CoordinateTransform(source, target);
    }
}
