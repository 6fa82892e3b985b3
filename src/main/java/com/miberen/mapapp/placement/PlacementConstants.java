/*
 * Abstract base holding one shared Companion instance whose constructor is private.
 */
package com.miberen.mapapp.placement;

public abstract class PlacementConstants {

    public static final Companion instance = new Companion();

    public static final class Companion {

        private Companion() {}
    }

}
