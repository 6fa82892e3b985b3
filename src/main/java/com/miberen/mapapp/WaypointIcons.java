/*
 * Lazily creates and caches one Icon per integer type id, each wrapping a drawable resource with
 * an anchor, and draws icons onto a Canvas at a given point. Two static arrays list the ids that
 * getIcon accepts, one for waypoints and one for track points, and Companion.getTypeIds selects
 * between them by namespace. An Icon computes its pixel anchor from fractions of the drawable's
 * intrinsic size. It draws optional halo circles centered on the point, then the drawable shifted
 * so its anchor lands on that point.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

public final class WaypointIcons {

    /**
     * Single instance, since Companion's constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * Contains the IDs of available waypoint icons.
     */
    private static final int[] waypointTypes = new int[]{
            0, // place blue waypoint type
            1, // place green waypoint type
            2, // place red waypoint type
            3, // place orange waypoint type
            4, // place yellow waypoint type
            5, // small circle blue waypoint type
            6, // small circle green waypoint type
            7, // small circle red waypoint type
            8, // small circle orange waypoint type
            9, // small circle yellow waypoint type
            21, // attraction
            20, // campground
            22, // food
            24, // mobile home
            23, // sleep
            25, // hiking hut
            26, // sleeping hut
            27, // extinguisher
            28, // fishing
            29, // swimming
            31, // beach access
            32, // drink
            30, // home
            33, // car
            34, // EV station
    };

    /**
     * Contains the IDs of available track point icons.
     */
    private static final int[] trackTypes = new int[]{
            100, // map_track_start
            101, // map_track_end
    };

    /**
     * Returns the array itself, not a copy.
     */
    public static final int[] getWaypointTypes() {
        return waypointTypes;
    }

    /**
     * Static access to {@link Companion#getTypeIds(int)} for callers outside this class.
     */
    public static int[] getTypeIds(int namespace) {
        // Namespace 0 gives the waypoint ids, 1 the track ids; any other value throws
        // IllegalArgumentException.
        return Companion.getTypeIds(namespace);
    }

    public static final int[] getTrackTypes() {
        return trackTypes;
    }

    private final Context ctx;
    /**
     * Cache filled by getIcon, holding one Icon per type for this WaypointIcons object and its
     * context.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, Icon> icons = new HashMap<>();

    public WaypointIcons(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * A cache hit returns the stored Icon; otherwise the icon is built, stored and returned. An
     * unknown type throws IllegalArgumentException before anything is cached. The place ids 0–4
     * use a bottom-center anchor with a halo, the small-circle and landmark ids use the centered
     * default without a halo, and the two track ids use an explicit anchor without a halo.
     */
    public final Icon getIcon(int type) {
        if (icons.containsKey(type)) return icons.get(type);

        Icon icon;
        switch (type) {
            case 0:
                // Anchor (0.5, 1) puts the drawable's bottom center on the point, e.g. a 48x48
                // drawable gets offsets (24, 48).
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_place_blue_24dp, 0.5f, 1f, true);
                break;

            case 1:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_place_green_24dp, 0.5f, 1f, true);
                break;

            case 2:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_place_red_24dp, 0.5f, 1f, true);
                break;

            case 3:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_place_orange_24dp, 0.5f, 1f, true);
                break;

            case 4:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_place_yellow_24dp, 0.5f, 1f, true);
                break;

            case 9:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_small_circle_yellow_24dp);
                break;
            case 5:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_small_circle_blue_24dp);
                break;
            case 6:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_small_circle_green_24dp);
                break;
            case 7:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_small_circle_red_24dp);
                break;
            case 8:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_small_circle_orange_24dp);
                break;

            // Landmarks
            case 21:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_attraction);
                break;

            case 20:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_campground);
                break;

            case 22:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_food);
                break;

            case 23:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_sleep);
                break;

            case 25:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_hiking_hut);
                break;

            case 26:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_sleeping_hut);
                break;

            case 24:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_mobile_home);
                break;

            case 27:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_extinguisher);
                break;

            case 28:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_fishing);
                break;

            case 29:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_swimming);
                break;
            case 33:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_car_black_24dp);
                break;

            case 32:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_drink_black_24dp);
                break;

            case 34:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_ev_station_black_24dp);
                break;

            case 31:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_beach_access_black_24dp);
                break;

            case 30:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.waypoint_home_black_24dp);
                break;

            case 100:
                // Same horizontal centering; the vertical offset is 0.96330273 times the intrinsic
                // height.
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.map_track_start, 0.5f, 0.96330273f);
                break;
            case 101:
                icon = new Icon(ctx, type, de.miberen.tilemapview.R.drawable.map_track_end, 0.5f, 0.96330273f);
                break;
            default:
                throw new IllegalArgumentException("unsupported type!");
        }

        icons.put(type, icon);
        return icon;
    }

    public final void drawIcon(Canvas c, int type, float x, float y) {
        // An unknown type throws from getIcon rather than being skipped.
        Icon icon = getIcon(type);
        if (icon != null) {
            icon.drawAt(c, x, y);
        }
    }


    /**
     * Immutable after construction apart from the halo paint, whose color is set on each draw.
     */
    public static final class Icon {

        private final Drawable drawable;
        private final int width;
        private final int height;
        /**
         * Pixel offsets of the anchor from the drawable's top-left corner.
         */
        private final float offsetX;
        private final float offsetY;

        /**
         * Created only when the halo is enabled, and drawAt touches it only under the same flag.
         */
        private Paint haloPaint;
        private float haloRadius;
        private final int haloFill;
        private final int haloStroke;

        private final boolean haloEnabled;

        private final int type;
        private final int drawableRes;
        private final float anchorFracX;
        private final float anchorFracY;

        public Icon(Context ctx, int type, int drawableRes) {
            this(ctx, type, drawableRes, 0.5f, 0.5f, false);
        }

        public Icon(Context ctx, int type, int drawableRes, float anchorFracX, float anchorFracY) {
            this(ctx, type, drawableRes, anchorFracX, anchorFracY, false);
        }

        /**
         * Loads the drawable and sizes it from its intrinsic dimensions; getIntrinsicWidth and
         * getIntrinsicHeight return -1 for a drawable without an intrinsic size, which would carry
         * into the bounds and offsets.
         */
        public Icon(Context ctx, int type, int drawableRes, float anchorFracX, float anchorFracY, boolean showHalo) {
            this.type = type;
            this.drawableRes = drawableRes;
            this.anchorFracX = anchorFracX;
            this.anchorFracY = anchorFracY;
            this.haloEnabled = showHalo;

            this.drawable = ContextCompat.getDrawable(ctx, drawableRes);
            // ARGB colors for the outer and inner halo circles.
            haloFill = Color.parseColor("#99ffffff");
            haloStroke = Color.parseColor("#99000000");

            this.width = drawable.getIntrinsicWidth();
            this.height = drawable.getIntrinsicHeight();

            // Bounds sit at the origin so that the canvas translation in drawAt alone positions
            // the drawable.
            drawable.setBounds(0, 0, this.width, this.height);
            offsetX = this.anchorFracX * this.width;
            offsetY = this.anchorFracY * this.height;

            if (haloEnabled) {
                this.haloPaint = new Paint();
                haloPaint.setAntiAlias(true);
                // getDimension returns the size in pixels as a float.
                haloRadius = ctx.getResources().getDimension(de.miberen.tilemapview.R.dimen.dp5);
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Translates to (x, y) so the halo is centered on the point: a filled circle of haloRadius
         * in the fill color, then one of half that radius in the second color. It then shifts by
         * the anchor offsets and draws, e.g. a 48x48 icon anchored at (0.5, 1) drawn at (100, 200)
         * covers (76, 152)-(124, 200). save and restore undo both translations.
         */
        public void drawAt(Canvas c, float x, float y) {
            c.save();
            c.translate(x, y);

            if (haloEnabled) {
                haloPaint.setColor(haloFill);
                c.drawCircle(0, 0, haloRadius, haloPaint);

                haloPaint.setColor(haloStroke);
                c.drawCircle(0, 0, 0.5f * haloRadius, haloPaint);
            }

            c.translate(-offsetX, -offsetY);
            drawable.draw(c);
            c.restore();
        }

        public void drawAtPoint(Canvas c, PointF pf) {
            drawAt(c, pf.x, pf.y);
        }

        public final int getType() {
            return type;
        }

        public final int getDrawableRes() {
            return drawableRes;
        }

        /**
         * Returns the anchor as a fraction of the width, not in pixels.
         */
        public final float getAnchorX() {
            return anchorFracX;
        }

        public final float getAnchorY() {
            return anchorFracY;
        }
    }

    /**
     * Companion object for static helpers.
     */
    public static final class Companion {

        private Companion() {

        }

        /**
         * Get an array of types IDs available inside this class.
         *
         * @param namespace either <code>0</code> for waypoint or <code>1</code> for a track type id.
         */
        public final int[] getTypeIds(int namespace) {
            // Throws IllegalArgumentException without a message for any namespace other than 0 or
            // 1.
            switch (namespace) {
                case 0:
                    return getWaypointTypes();
                case 1:
                    return getTrackTypes();
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
