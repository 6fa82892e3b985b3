package com.miberen.mapapp;

/**
 * DB column types.
 */
public interface ColumnTypes {

    /**
     * DB column type.
     */
    public enum ColumnType {String, Long, Double}
}
