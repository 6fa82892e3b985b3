/*
 * Picks one of four quarter codes (2, 4, 8, 16) around a screen point, away from the directions to
 * its previous and next points. Each neighbour's offset from the point becomes a bearing, and the
 * bearing becomes a quarter. With one neighbour the result is the opposite quarter; with two it is
 * the first quarter, in the order 2, 4, 8, 16, that neither neighbour takes.
 */
package com.miberen.mapapp.placement;

import android.graphics.PointF;

import com.miberen.mapapp.model.Vector2D;

import java.util.ArrayList;

/**
 * Chooses a quarter around a point (2, 4, 8 or 16) that is not taken by the directions
 * towards its neighbouring points.
 */
public final class LabelPlacer extends PlacementConstants {

    public static final Companion companion = new Companion();

    /**
     * Search order used by firstFreeQuarter.
     */
    private static final ArrayList<Integer> quarters = new ArrayList<Integer>();

    static {
        quarters.add(2);
        quarters.add(4);
        quarters.add(8);
        quarters.add(16);
    }

    private final Vector2D scratch = new Vector2D();

    /**
     * Pairs 16 with 4 and 8 with 2; any other value yields 2.
     */
    private int oppositeQuarter(int quarter) {
        switch (quarter) {
            case 16:
                return 4;
            case 4:
                return 16;
            case 8:
                return 2;
            case 2:
                return 8;
            default:
                return 2;
        }
    }

    /**
     * Bearings in (45,135] give 8, (135,225] give 16 and (225,315] give 2. Everything else,
     * including 0 to 45 and above 315, gives 4.
     */
    private int quarterForAngle(Vector2D other) {
        float bearing = other.bearingDegrees();

        if (bearing > 45 && bearing <= 135)
            return 8;
        if (bearing > 135 && bearing <= 225)
            return 16;
        if (bearing > 225 && bearing <= 315)
            return 2;

        return 4;
    }

    /**
     * With at most two used values among four candidates a free one always exists, so the fallback
     * 8 is not reached from choosePlacement.
     */
    private int firstFreeQuarter(ArrayList<Integer> used) {
        for (int quarter : quarters) {
            if (!used.contains(quarter))
                return quarter;
        }
        return 8;
    }

    public int choosePlacement(PointF cp, Vector2D lastPoint, Vector2D nextPoint) {
        int result;
        // With no neighbours the result is 8.
        if (lastPoint == null && nextPoint == null)
            return 8;

        scratch.set(cp.x, cp.y);

        ArrayList<Integer> used = new ArrayList<Integer>();

        if (lastPoint != null) {
            // subtract is called on the caller's vectors themselves, measuring them relative to cp
            // before their bearing is taken.
            lastPoint.subtract(scratch);
            used.add(quarterForAngle(lastPoint));
        }
        if (nextPoint != null) {
            nextPoint.subtract(scratch);
            used.add(quarterForAngle(nextPoint));
        }

        // Example: neighbours at bearings 90 and 180 give used [8, 16], so the first free quarter
        // is 2. A single neighbour at 90 gives [8], whose opposite is 2.
        switch (used.size()) {
            case 1:
                result = oppositeQuarter(used.get(0));
                break;
            case 2:
                result = firstFreeQuarter(used);
                break;
            default:
                result = 8;
        }
        return result;
    }

    public static final class Companion {

        private Companion() {}
    }
}
