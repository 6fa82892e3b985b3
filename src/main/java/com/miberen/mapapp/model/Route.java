package com.miberen.mapapp.model;

import java.util.ArrayList;

/**
 * This class holds all the data belonging to a route (path from point a to b)
 */
public class Route {

    /**
     * The name of this route
     */
    public final String name;

    /**
     * The latitude and longitude points that define a path from point a to b, or "from to".
     */
    public final ArrayList<AGeoPoint> points;

    /**
     * The via points of the path
     */
    public final ArrayList<AGeoPoint> viaPoints;

    /**
     * The total path length.
     */
    public final double length;

    /**
     * The estimated duration for this path.
     */
    public final double duration;

    /**
     * Package-private and may be null. In that case center stays a default AGeoPoint.
     */
    final BBox bounds;

    public final ArrayList<RouteInstruction> instructions;

    public final RouteSummary summary;

    public final AGeoPoint center;

    public Route(RouteSummary summary, ArrayList<AGeoPoint> points, ArrayList<AGeoPoint> viaPoints) {
        // No name, instructions or bounds are set here, and length and duration are 0.
        this(summary, null, points, viaPoints, null, null, 0, 0);
    }

    public Route(RouteSummary summary, String name, ArrayList<AGeoPoint> points, ArrayList<AGeoPoint> viaPoints, ArrayList<RouteInstruction> instructions, BBox bounds, double length, double duration) {
        this.name = name;
        this.summary = summary;
        this.points = points;
        this.viaPoints = viaPoints;
        this.instructions = instructions;
        this.bounds = bounds;
        this.length = length;
        this.duration = duration;
        // Center is never null. It is filled from bounds only when bounds are given.
        this.center = new AGeoPoint();
        if (bounds != null)
            bounds.center(center);
    }

    public boolean hasPoints() {
        // The has* checks treat a null list and an empty list alike.
        return this.points != null && !this.points.isEmpty();
    }

    public boolean hasViaPoints() {
        return this.viaPoints != null && !this.viaPoints.isEmpty();
    }

    public boolean hasInstructions() {
        return this.instructions != null && !this.instructions.isEmpty();
    }
}
