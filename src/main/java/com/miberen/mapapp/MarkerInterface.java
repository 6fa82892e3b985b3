/*
 * Empty public interface; implementing it adds no methods or constants.
 */
package com.miberen.mapapp;

public interface MarkerInterface {
}
