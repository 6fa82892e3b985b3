/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.miberen.mapapp;

final class FileFormatSwitchMap {
}
