package com.miberen.mapapp;

/**
 * Abstract and without members, so it cannot be instantiated directly.
 */
abstract class MapBase {
}
