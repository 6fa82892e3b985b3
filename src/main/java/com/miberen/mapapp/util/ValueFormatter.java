package com.miberen.mapapp.util;

/**
 * Base of the coordinate value formatters: checks the text form of a value. status (UTM) and
 * validationResult (MGRS) hold the outcome of the last check: 0 valid, 1 empty, 2 wrong format
 * (the subclasses set 2).
 *
 * @param <V> the type of the formatted value
 */
public abstract class ValueFormatter<V> {

    protected int status;
    protected int validationResult;

    /**
     * True for a value whose text is not blank.
     */
    public boolean matches(Object value) {
        return value != null && value.toString().trim().length() > 0;
    }

    public boolean isValid(Object value) {
        validationResult = matches(value) ? 0 : 1;
        return validationResult == 0;
    }

    public boolean isValidUtm(String value) {
        status = matches(value) ? 0 : 1;
        return status == 0;
    }
}
