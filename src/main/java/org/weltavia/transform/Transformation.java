package org.weltavia.transform;

/**
 * Transforms coordinates from one coordinate reference system into another.
 */
public interface Transformation {

    /**
     * Transforms src and writes the result into tgt, which may be src itself.
     *
     * @return tgt
     */
    Coordinate transform(Coordinate src, Coordinate tgt);
}
