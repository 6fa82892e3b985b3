package org.weltavia.transform;

/**
 * Thrown when a coordinate reference system name or definition cannot be resolved.
 */
public class UnknownCrsException extends RuntimeException {

    public UnknownCrsException(String message) {
        super(message);
    }
}
