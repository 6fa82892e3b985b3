/*
 * Empty public interface with no members or constants.
 */
package com.miberen.mapapp;

public interface Sentinel {

}
