package com.miberen.mapapp.views;

import com.miberen.mapapp.util.FormattedValue;

/**
 * Common set of operations for a compass instrument
 *
 */
public interface CompassController {

    /**
     * Whether a sensor is available to drive the compass.
     */
    boolean isSensorAvailable();

    /**
     * Sets whether a destination is active, returning true if that changed.
     */
    boolean updateActiveTarget(boolean hasActiveTarget);

    /**
     * Whether the view is animated.
     */
    boolean isAnimated();

    /**
     * Set the heading shown in the center of the compass.
     *
     * @param bearing the heading in degrees.
     */
    void setOrientation(float bearing);

    /**
     * Set the course to the destination.
     *
     * @param bearing the bearing to the desired destination.
     */
    void setCourseToDestination(float bearing);

    /**
     * Set the distance to the desired destination that can be shown in the compass.
     *
     * @param ff the distance to the desired destination already formatted.
     */
    void setDistanceLabel(FormattedValue ff);
}
