/*
 * Keeps one instance per map overlay kind, creates it on demand, attaches it to the MapView, and
 * removes it again by integer layer id. Callers ask getOrCreateOverlay or getOverlay for a
 * LayerTypes id, and the manager caches the instance in a field. removeOverlay clears that field,
 * detaches the overlay from the view and cancels tile requests when the view reports a removal.
 * The same ids key the Bundle entries written by saveOverlays and read back by restoreOverlays,
 * and updateOverlayVisibility and applyNavigationFlags add or remove overlays according to
 * navigation flag bits. Preference changes and waypoint and track events arrive through the
 * listener interfaces and are applied to whichever overlays exist at that moment; the shared route
 * overlay lives in the companion object, and release unregisters the listeners.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import com.miberen.mapapp.overlay.CropOverlay
import com.miberen.mapapp.overlay.Crosshair
import com.miberen.mapapp.overlay.DistanceOverlay
import com.miberen.mapapp.overlay.LocationOverlay
import com.miberen.mapapp.overlay.Overlay
import com.miberen.mapapp.overlay.ScaleBarOverlay
import com.miberen.mapapp.overlay.SimplifiedTrackOverlay
import com.miberen.mapapp.overlay.BitmapOverlay
import com.miberen.mapapp.overlay.CoordinateOverlay
import com.miberen.mapapp.overlay.TrackListOverlay
import com.miberen.mapapp.overlay.VectorFeaturesLayer
import com.miberen.mapapp.overlay.WayPointList
import com.miberen.mapapp.overlay.WayPointOverlay
import com.miberen.mapapp.overlay.WayPointOverlay2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.util.AppLog
import kotlin.math.min

/**
 * Utility class to handle the map-overlay-processing.
 *
 * @param ctx the parents context
 * @param mapView the MapView
 */
class OverlayManager(ctx: Context, private val mapView: MapView) : SharedPreferences.OnSharedPreferenceChangeListener, ItemActionListener, LayerNameFormatter {

    /**
     * Integer ids for each overlay kind. The values are not contiguous. Through layerKey they also
     * form the Bundle keys, and they are the entries of the list stored under "overlays", so
     * changing a value changes how previously saved state is read back.
     */
    object LayerTypes {
        /**
         * The Crosshair/Center-Overlay
         */
        const val IDX_CENTER_OVERLAY = 1
        /**
         * The Waypoint overlay
         */
        const val IDX_WAYPOINTS_OVERLAY = 2
        /**
         * The Track overlay
         */
        const val IDX_TRACKS_OVERLAY = 3
        /**
         * The routes overlay
         */
        const val IDX_ROUTES_OVERLAY = 9
        /**
         * The scale overlay
         */
        const val IDX_SCALE_OVERLAY = 11
        /**
         * The Grid overlay
         */
        const val IDX_GRID_OVERLAY = 12
        /**
         * The Location-Overlay
         */
        const val IDX_LOCATION_OVERLAY = 5

        /**
         * Id of the DistanceOverlay used for a goto target; idFor maps DistanceOverlay to this id.
         */
        const val IDX_GOTO_OVERLAY = 7

        /**
         * map-category: city-labels
         */
        const val IDX_CITIES_OVERLAY = 22
        /**
         * idFor files LocationOverlay, held in locationArrowOverlay, under this id.
         * IDX_LOCATION_OVERLAY is used instead by the track arrow and track line overlays held in
         * locationOverlay.
         */
        const val IDX_LOCATION_ARROW_OVERLAY = 6
        /**
         * Id of the P2PRouteOverlay held in routeOverlay. It is distinct from IDX_ROUTES_OVERLAY,
         * which names the shared RouteOverlay.
         */
        const val IDX_P2PROUTE_OVERLAY = 10
        /**
         * idFor maps WayPointOverlay, held in measureOverlay, to this id.
         */
        const val IDX_MEASURE_OVERLAY = 24
        const val IDX_IMAGE_OVERLAY = 21
        const val IDX_BBOX_OVERLAY = 14
        const val IDX_CENTERCOORDS_OVERLAY = 23
        /**
         * idFor maps MeasureOverlay, held in extraOverlay, to this id.
         */
        const val IDX_MULTIPOINT_DIST_OVERLAY = 25
        /**
         * Id of the VectorFeaturesLayer. Removing IDX_MEASURE_OVERLAY also removes this overlay.
         */
        const val IDX_INFO_OVERLAY = 27

        /**
         * Maps an overlay's runtime class to its id by exact class equality. A subclass of a
         * listed class, or any unlisted class, gives -1. TrackArrowOverlay and TrackLineOverlay
         * share IDX_LOCATION_OVERLAY, so either one is saved and restored under the same key. A
         * result of -1 is treated as not managed: saveOverlays skips it, isUserLayer counts it as
         * a user layer, and removeOverlay does nothing for it.
         */
        fun idFor(clazz: Class<out Overlay>): Int {
            return when (clazz) {
                Crosshair::class.java -> LayerTypes.IDX_CENTER_OVERLAY
                WayPointOverlay2::class.java -> LayerTypes.IDX_WAYPOINTS_OVERLAY
                TrackListOverlay::class.java -> LayerTypes.IDX_TRACKS_OVERLAY
                TrackArrowOverlay::class.java -> LayerTypes.IDX_LOCATION_OVERLAY
                TrackLineOverlay::class.java -> LayerTypes.IDX_LOCATION_OVERLAY
                LocationOverlay::class.java -> LayerTypes.IDX_LOCATION_ARROW_OVERLAY
                DistanceOverlay::class.java -> LayerTypes.IDX_GOTO_OVERLAY
                RouteOverlay::class.java -> LayerTypes.IDX_ROUTES_OVERLAY
                P2PRouteOverlay::class.java -> LayerTypes.IDX_P2PROUTE_OVERLAY
                ScaleBarOverlay::class.java -> LayerTypes.IDX_SCALE_OVERLAY
                GridOverlay::class.java -> LayerTypes.IDX_GRID_OVERLAY
                BitmapOverlay::class.java -> LayerTypes.IDX_IMAGE_OVERLAY
                CityLabelLayer::class.java -> LayerTypes.IDX_CITIES_OVERLAY
                CoordinateOverlay::class.java -> LayerTypes.IDX_CENTERCOORDS_OVERLAY
                WayPointOverlay::class.java -> LayerTypes.IDX_MEASURE_OVERLAY
                CropOverlay::class.java -> LayerTypes.IDX_BBOX_OVERLAY
                VectorFeaturesLayer::class.java -> LayerTypes.IDX_INFO_OVERLAY
                MeasureOverlay::class.java -> LayerTypes.IDX_MULTIPOINT_DIST_OVERLAY
                else -> -1
            }
        }

        /**
         * Get the track-color for a specified index.
         *
         * 0 = default (blue)
         * 1 = green
         * 2 = red
         * 3 = orange
         */
        fun getTrackColor(ctx: Context, i: Int): Int {
            // Uses i % 4, so the colors cycle: i = 5 gives 1 and green, and i = 8 gives 0 and
            // blue. A negative i gives a negative remainder, for example -1, which falls to the
            // else branch and also yields blue.
            return ContextCompat.getColor(
                ctx, when (i % 4) {
                    1 -> R.color.track_green
                    2 -> R.color.track_red
                    3 -> R.color.track_orange
                    else -> R.color.track_blue
                }
            )
        }

        /**
         * Get either the color-preference (if i % 4 = 0) or a fixed color based on [getTrackColor]
         */
        fun getTrackColorOrPref(prefs: SharedPreferences, ctx: Context, i: Int): Int {
            // Only indices with remainder 0 (0, 4, 8, ...) read the track color preference,
            // falling back to track_blue. The others use the fixed cycle, so i = 2 gives red
            // whatever the preference says. restoreOverlays passes a running count of loaded
            // tracks, so the first loaded track is the one that follows the preference.
            return when (i % 4) {
                0 -> prefs.getInt(StyleSettings.trackColorKey, ContextCompat.getColor(ctx, R.color.track_blue))
                else -> getTrackColor(ctx, i)
            }
        }
    }

    /**
     * Application context used for every overlay constructor, resource lookup and manager
     * singleton in this class. Only prefs is built from the constructor's ctx directly.
     */
    private val appContext: Context = ctx.applicationContext
    /**
     * Default preferences that all style values are read from. This manager registers itself on
     * them in init, and release unregisters it.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Each overlay field stays null until getOrCreateOverlay builds it and is set back to null by
     * removeOverlay. While set, it is the instance returned for that id, so each id has at most
     * one instance per manager.
     */
    private var centerOverlay: Crosshair? = null

    private var circleOverlay: WayPointOverlay2? = null

    private var trackOverlay: TrackListOverlay? = null

    /**
     * Holds either a TrackArrowOverlay or a TrackLineOverlay, chosen by createLocationOverlay from
     * the live-track type preference. refreshLocationOverlay swaps it when the preference no
     * longer matches.
     */
    private var locationOverlay: AppContextComponent? = null
    private var locationArrowOverlay: LocationOverlay? = null

    private var gotoOverlay: DistanceOverlay? = null

    /**
     * The P2PRouteOverlay for IDX_P2PROUTE_OVERLAY. The shared RouteOverlay for IDX_ROUTES_OVERLAY
     * lives in the companion object instead.
     */
    private var routeOverlay: P2PRouteOverlay? = null

    private var scaleBarOverlay: ScaleBarOverlay? = null
    private var gridOverlay: GridOverlay? = null
    private var surfaceImageOverlay: BitmapOverlay? = null
    private var citiesOverlay: CityLabelLayer? = null
    private var centerCoordsOverlay: CoordinateOverlay? = null
    private var bboxOverlay: CropOverlay? = null

    /**
     * Readable from outside, but only assigned by getOrCreateOverlay and removeOverlay for
     * IDX_MEASURE_OVERLAY.
     */
    var measureOverlay: WayPointOverlay? = null
        private set
    private var extraOverlay: MeasureOverlay? = null

    /**
     * VectorFeaturesLayer for IDX_INFO_OVERLAY. It is also cleared when the marker overlay is
     * removed.
     */
    private var infoOverlay: VectorFeaturesLayer? = null

    /**
     * These flags stop the manager from being added to LayerManager2 or TrackManager twice when
     * the waypoint or track overlay is recreated. release clears them after removing the listener.
     */
    private var waypointListening = false
    private var trackListening = false

    /**
     * Registration happens in the constructor, so every instance keeps a preference listener until
     * release unregisters it.
     */
    init {
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Maps the label-size choice to a dimension: "small" gives sp9 and "large" gives sp15.
     * "medium", a missing value or any other string give sp12.
     */
    private fun getGridLabelSize(prefs: SharedPreferences): Float {
        val s = prefs.getString("list_gridoverlay_labelsize", "medium")
        val findIt = appContext.resources
        return findIt.getDimension(
            when (s) {
                "small" -> R.dimen.sp9
                "large" -> R.dimen.sp15
                else -> R.dimen.sp12
            }
        )
    }

    /**
     * Any string other than "utm" or "mgrs", including "latlon", yields LATLON.
     */
    private fun parseGridType(s: String): GridOverlay.GridType {
        return when (s) {
            "utm" -> GridOverlay.GridType.UTM
            "mgrs" -> GridOverlay.GridType.MGRS
            else -> GridOverlay.GridType.LATLON
        }
    }

    /**
     * Create the location overlay based on preferences.
     */
    private fun createLocationOverlay(resources: Resources): AppContextComponent {
        val asLine = prefs.getBoolean(StyleSettings.liveTrackTypeKey, false)
        val color = prefs.getInt(StyleSettings.liveTrackColorKey, ContextCompat.getColor(appContext, R.color.track_blue))

        // A true live-track type preference builds a TrackArrowOverlay scaled by display density.
        // A false one builds a TrackLineOverlay using the stored width, or dip3 if none is stored.
        // Both variants take the live-track color preference, which defaults to track_blue.
        return if (asLine) {
            TrackArrowOverlay(
                appContext,
                color,
                resources.displayMetrics.density,
                100
            )
        } else {
            TrackLineOverlay(
                appContext,
                color,
                prefs.getFloat(StyleSettings.liveTrackWidthKey, resources.getDimension(R.dimen.dip3)),
                100
            )
        }
    }

    /** Overlay ids that are always kept and not listed as user layers. */
    private val defaultLayerIds = arrayListOf(LayerTypes.IDX_CENTER_OVERLAY, LayerTypes.IDX_SCALE_OVERLAY, LayerTypes.IDX_ROUTES_OVERLAY)

    /**
     * Whether this overlay is a user-created layer (not a built-in default).
     */
    private fun isUserLayer(overlay: Overlay): Boolean {
        // Overlays are classified by exact class through idFor. Anything not in defaultLayerIds
        // counts as a user layer, including classes idFor does not know and reports as -1.
        val layerId = LayerTypes.idFor(overlay::class.java)
        return !defaultLayerIds.contains(layerId)
    }

    /**
     * Get this layers key.
     */
    private fun layerKey(layerId: Int): String {
        // Builds the Bundle key prefix for one overlay's own state; for example, id 3 gives
        // "layer3". saveOverlays and restoreOverlays both go through this mapping, so they must
        // stay in step.
        return "layer$layerId"
    }

    /**
     * Get the marker-text-size pref.
     */
    private fun getMarkerTextSize(): Float {
        // Reads the marker text size: "small" gives sp10 and "large" gives sp15. "normal", a
        // missing value or anything else give sp12.
        val resources = appContext.resources
        val slctd = prefs.getString("mrkr.textsize", "normal")
        return if ("small" == slctd) {
            resources.getDimension(R.dimen.sp10)
        } else resources.getDimension(
            if ("large" == slctd) {
                R.dimen.sp15
            } else R.dimen.sp12
        )

    }

    /**
     * Adds this manager to LayerManager2 at most once. It is called when the waypoint overlay is
     * first created and undone by release.
     */
    private fun registerWaypointListener() {
        if (!waypointListening) {
            LayerManager2.getInstance(appContext).addListener(this)
            waypointListening = true
        }
    }

    /**
     * Same single-registration rule for TrackManager, called when the track overlay is first
     * created.
     */
    private fun registerTrackListener() {
        if (!trackListening) {
            TrackManager.getInstance(appContext).addListener(this)
            trackListening = true
        }
    }

    /**
     * Recreates the location overlay if its type no longer matches the live-track type preference.
     */
    private fun refreshLocationOverlay() {
        // There is nothing to refresh when no location overlay exists; the next getOrCreateOverlay
        // call builds one that matches the current preference.
        if (locationOverlay == null) return

        val asLine = prefs.getBoolean(StyleSettings.liveTrackTypeKey, false)
        val res = appContext.resources

        // The type is stale when the preference selects the arrow variant but a TrackLineOverlay
        // is present, or the reverse; this matches the choice made in createLocationOverlay. The
        // old instance is detached before the new one is added, so the map never holds both.
        if (asLine && locationOverlay is TrackLineOverlay || !asLine && locationOverlay is TrackArrowOverlay) {
            mapView.removeOverlay(locationOverlay!!)
            locationOverlay = createLocationOverlay(res)
            mapView.addOverlay(locationOverlay!!)
        }
    }

    /**
     * Get an instance of the overlay depending on the mapTile-layer-number passed.
     * Implicitly creates a new overlay-instance when needed.
     *
     * @param overlayIndex [LayerTypes]
     * @return an instance of the required overlay.
     * @see getOrCreateOverlay
     * @see getOverlayLabel
     */
    fun getOverlay(overlayIndex: Int): Overlay? {
        // Passes a single null vararg, so params has size 1 with a null element. The scale-bar
        // branch then finds no Int and uses its default margin.
        return getOrCreateOverlay(overlayIndex, null)
    }

    /**
     * Synchronized so two threads cannot both see a null field and add two instances of the same
     * overlay. Each branch creates its overlay only if the field is null, adds it to the map or
     * view list it belongs in, and returns the cached instance. An unknown id returns null with no
     * side effects. Only the scale-bar branch reads the optional params.
     */
    @Synchronized
    fun getOrCreateOverlay(overlayIndex: Int, vararg params: Any?): Overlay? {
        val res = appContext.resources

        when (overlayIndex) {
            LayerTypes.IDX_CENTER_OVERLAY -> {
                if (centerOverlay == null) {
                    centerOverlay = Crosshair(
                        appContext, res.getDimension(R.dimen.dip2),
                        ContextCompat.getColor(appContext, R.color.blue_miberen),
                        res.getDimension(R.dimen.dp4),
                        Color.parseColor("#88ffffff"),
                        0, 0f, Paint.Align.CENTER, false
                    )
                    // The crosshair goes into the view overlays rather than the map overlays.
                    // Pending tile requests are cancelled after it is added.
                    mapView.addViewOverlay(centerOverlay!!)
                    mapView.cancelTileRequests()
                }
                return centerOverlay
            }

            LayerTypes.IDX_WAYPOINTS_OVERLAY -> {
                if (circleOverlay == null) {
                    val dm = res.displayMetrics
                    // The default circle radius is half the shorter screen side; for example, a
                    // 1080 x 1920 display gives 540 px.
                    val defaultRadius = 0.5f * min(dm.widthPixels, dm.heightPixels)
                    circleOverlay = WayPointOverlay2(
                        appContext,
                        defaultRadius,
                        res.getDimension(R.dimen.sp12)
                    )
                    mapView.addOverlay(circleOverlay!!)

                    // Registering for LayerManager2 events lets onItemsChanged and onItemsRemoved
                    // keep this overlay current.
                    registerWaypointListener()
                }
                return circleOverlay
            }

            LayerTypes.IDX_TRACKS_OVERLAY -> {
                if (trackOverlay == null) {
                    val defaultColor = prefs.getInt(StyleSettings.trackColorKey, ContextCompat.getColor(appContext, R.color.track_blue))
                    val defaultStrokeWidth = prefs.getFloat(
                        StyleSettings.trackWidthKey,
                        res.getDimension(R.dimen.dip3)
                    )
                    // Color and width come from the track preferences, falling back to track_blue
                    // and dip3. onSharedPreferenceChanged later updates them on the live instance.
                    trackOverlay = TrackListOverlay(
                        appContext,
                        100,
                        101,
                        defaultColor,
                        defaultStrokeWidth
                    )
                    mapView.addOverlay(trackOverlay!!)
                    registerTrackListener()
                }
                return trackOverlay
            }

            LayerTypes.IDX_LOCATION_OVERLAY -> {
                // On repeated requests the existing overlay is kept unless the live-track type
                // preference changed. In that case refreshLocationOverlay replaces it, and the new
                // instance is the one returned.
                if (locationOverlay == null) {
                    locationOverlay = createLocationOverlay(res)
                    mapView.addOverlay(locationOverlay!!)
                } else {
                    refreshLocationOverlay()
                }
                return locationOverlay
            }

            LayerTypes.IDX_LOCATION_ARROW_OVERLAY -> {
                if (locationArrowOverlay == null) {
                    locationArrowOverlay = LocationOverlay(appContext)
                    locationArrowOverlay!!.setScale(prefs.getFloat(StyleSettings.locOverlayWidthKey, 1f))
                    locationArrowOverlay!!.setColor(prefs.getInt(
                        StyleSettings.locOverlayColorKey,
                        ContextCompat.getColor(appContext, R.color.loc_overlay_arrow)
                    ))
                    // Added to the TOPMOST layer, with scale and color taken from the location
                    // overlay preferences.
                    mapView.addOverlayToLayer(locationArrowOverlay!!, MapView.OverlayLayer.TOPMOST)
                }
                return locationArrowOverlay
            }

            LayerTypes.IDX_GOTO_OVERLAY -> {
                if (gotoOverlay == null) {
                    gotoOverlay = DistanceOverlay(
                        appContext,
                        101,
                        ContextCompat.getColor(appContext, R.color.track_blue),
                        res.getDimension(R.dimen.overlay_text_size),
                        true
                    )
                    mapView.addOverlay(gotoOverlay!!)
                }
                return gotoOverlay
            }

            LayerTypes.IDX_ROUTES_OVERLAY -> {
                // The RouteOverlay is shared through the companion object, so another manager may
                // already have created it. It is added to this mapView only if no RouteOverlay is
                // already among its map overlays, so a repeated call does not add it twice.
                if (sSharedOverlay != null) {
                    var addOverlay = true
                    for (o in mapView.mapOverlays) {
                        if (o is RouteOverlay) {
                            addOverlay = false
                            break
                        }
                    }
                    if (addOverlay) {
                        mapView.addOverlay(sSharedOverlay!!)
                    }
                } else {
                    // The first use by any manager creates the shared overlay and adds it to this
                    // map.
                    sSharedOverlay = RouteOverlay(appContext, null, true)
                    mapView.addOverlay(sSharedOverlay!!)
                }
                return sSharedOverlay
            }

            LayerTypes.IDX_P2PROUTE_OVERLAY -> {
                if (routeOverlay == null) {
                    val styleSettings = StyleSettings.getInstance(appContext)
                    val color = styleSettings.getIntPref(
                        prefs,
                        StyleSettings.routeColorKey
                    )
                    val width = styleSettings.getFloatPref(
                        prefs,
                        StyleSettings.routeWidthKey
                    )
                    routeOverlay = P2PRouteOverlay(appContext, color, width)
                    mapView.addOverlay(routeOverlay!!)
                }
                return routeOverlay
            }

            LayerTypes.IDX_SCALE_OVERLAY -> {
                if (scaleBarOverlay == null) {
                    val scaleBarLen = res.getDimensionPixelOffset(R.dimen.dip72)
                    // A caller can pass a single Int as the margin; for example,
                    // getOrCreateOverlay(IDX_SCALE_OVERLAY, 16) gives a margin of 16. Otherwise
                    // the dip8 size is used. The value only matters when the scale bar is first
                    // created.
                    val margin = if (params.size == 1 && params[0] is Int) {
                        params[0] as Int
                    } else {
                        res.getDimensionPixelSize(R.dimen.dip8)
                    }
                    val strokeWidth = res.getDimension(R.dimen.scalebar_stroke_width)

                    scaleBarOverlay = ScaleBarOverlay(
                        appContext,
                        scaleBarLen,
                        res.getDimensionPixelSize(R.dimen.dip8),
                        margin,
                        strokeWidth, 1
                    )
                    mapView.addViewOverlay(scaleBarOverlay!!)
                }
                return scaleBarOverlay
            }

            LayerTypes.IDX_GRID_OVERLAY -> {
                if (gridOverlay == null) {
                    // Grid type and label size are read from preferences at creation and later
                    // updated in place by onSharedPreferenceChanged. The grid goes to the GROUND
                    // layer.
                    val sType = prefs.getString("list_gridoverlay_type", "latlon")!!
                    val gridType = parseGridType(sType)
                    gridOverlay = GridOverlay(appContext, gridType)
                    gridOverlay!!.updateBaseSize(getGridLabelSize(prefs))
                    mapView.addOverlayToLayer(gridOverlay!!, MapView.OverlayLayer.GROUND)
                }
                return gridOverlay
            }

            LayerTypes.IDX_IMAGE_OVERLAY -> {
                if (surfaceImageOverlay == null) {
                    // If the constructor throws, the field stays null, the exception is only
                    // logged and null is returned. The next call tries again.
                    try {
                        surfaceImageOverlay = BitmapOverlay(appContext, null, null)
                        mapView.addOverlay(surfaceImageOverlay!!)
                    } catch (ex: Exception) {
                        AppLog.logException(ex)
                    }

                }
                return surfaceImageOverlay
            }

            LayerTypes.IDX_CITIES_OVERLAY -> {
                if (citiesOverlay == null) {
                    citiesOverlay = CityLabelLayer(appContext)
                    mapView.addOverlay(citiesOverlay!!)
                }
                return citiesOverlay
            }

            LayerTypes.IDX_CENTERCOORDS_OVERLAY -> {
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = CoordinateOverlay(appContext)
                    mapView.addViewOverlay(centerCoordsOverlay!!)
                }
                return centerCoordsOverlay
            }

            LayerTypes.IDX_MEASURE_OVERLAY -> {
                if (measureOverlay == null) {
                    val textSize = getMarkerTextSize()
                    measureOverlay = WayPointOverlay(
                        appContext,
                        ContextCompat.getColor(appContext, R.color.track_blue),
                        res.getDimension(R.dimen.dip3),
                        textSize,
                        appContext.getString(R.string.elevation),
                        appContext.getString(R.string.distance),
                        appContext.getString(R.string.bearing)
                    )
                    // The marker overlay takes the marker text size preference and localized
                    // labels, and sits in the TOPMOST layer.
                    mapView.addOverlayToLayer(measureOverlay!!, MapView.OverlayLayer.TOPMOST)
                }
                return measureOverlay
            }

            LayerTypes.IDX_MULTIPOINT_DIST_OVERLAY -> {
                if (extraOverlay == null) {
                    extraOverlay = MeasureOverlay(appContext, null)
                    mapView.addOverlay(extraOverlay!!)
                }
                return extraOverlay
            }

            LayerTypes.IDX_BBOX_OVERLAY -> {
                if (bboxOverlay == null) {
                    // Yes, it's hard coded
                    bboxOverlay = CropOverlay(
                        res.getDimensionPixelSize(R.dimen.dip24),
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(R.dimen.dip2)
                    )
                    mapView.addOverlay(bboxOverlay!!)
                }
                return bboxOverlay
            }

            LayerTypes.IDX_INFO_OVERLAY -> {
                if (infoOverlay == null) {
                    infoOverlay = VectorFeaturesLayer(appContext)
                    mapView.addOverlay(infoOverlay!!)
                }
                return infoOverlay
            }

            else -> return null
        }
    }

    /**
     * Same as [getOverlay].
     */
    fun getLayer(overlayIndex: Int): Overlay? = getOverlay(overlayIndex)

    /**
     * Same as [removeOverlay].
     */
    fun removeLayer(overlayIndex: Int) = removeOverlay(overlayIndex)

    /**
     * Returns the waypoints overlay only if it was already created; this getter never creates one.
     */
    fun getCircleOverlay(): WayPointOverlay2? {
        return circleOverlay
    }

    /**
     * The overlay's own label wins. Otherwise a label is chosen by the id idFor gives, and a null
     * or unknown overlay gets the app's "unknown" string.
     */
    override fun getOverlayLabel(ctx: Context, overlay: Overlay?): String {
        if (overlay == null) return TextFormatter.getAppString(ctx, R.string.unknown)

        val label = overlay.getLabel(ctx)
        if (label != null) return label

        when (LayerTypes.idFor(overlay.javaClass)) {
            // The cast requires WayPointOverlay2, the only class mapped to this id, to be a
            // WayPointList. The label is the waypoints string followed by the item count in
            // parentheses.
            LayerTypes.IDX_WAYPOINTS_OVERLAY -> return ctx.getString(R.string.waypoints) + " (" +
                    (overlay as WayPointList).size() + ")"
            LayerTypes.IDX_TRACKS_OVERLAY -> {
                val tlo = overlay as TrackListOverlay
                val trackCount = tlo.trackCount
                val segCount = tlo.segmentCount
                // One track with one segment gets the plain track label. Otherwise the label lists
                // the track count and, only when there is more than one segment, the segment
                // count. For example, 1 track with 3 segments gives the tracks string with the
                // plurals for 1 track and 3 segments in parentheses.
                return if (trackCount > 1 || segCount > 1) {
                    val sb = StringBuilder(ctx.getString(R.string.tracks))
                    sb.append(" (")
                    sb.append(ctx.resources.getQuantityString(R.plurals.tracks, trackCount, trackCount))
                    if (segCount > 1) {
                        sb.append(", ")
                        sb.append(ctx.resources.getQuantityString(R.plurals.segments, segCount, segCount))
                    }
                    sb.append(")").toString()
                } else {
                    ctx.getString(R.string.track)
                }
            }
            LayerTypes.IDX_LOCATION_OVERLAY -> return ctx.getString(R.string.track_record)
            LayerTypes.IDX_LOCATION_ARROW_OVERLAY -> return ctx.getString(R.string.location)
            LayerTypes.IDX_ROUTES_OVERLAY, LayerTypes.IDX_P2PROUTE_OVERLAY -> return ctx.getString(R.string.routes)
            LayerTypes.IDX_GOTO_OVERLAY -> return ctx.getString(R.string.Goto)
            LayerTypes.IDX_GRID_OVERLAY -> return ctx.getString(R.string.grid)
            LayerTypes.IDX_CENTERCOORDS_OVERLAY -> return "Center Coords"
            LayerTypes.IDX_CITIES_OVERLAY -> return "Cities DB"
            LayerTypes.IDX_MEASURE_OVERLAY -> return ctx.getString(R.string.marker)
            LayerTypes.IDX_IMAGE_OVERLAY -> return "Surface Image"
            LayerTypes.IDX_BBOX_OVERLAY -> return "BBox"
            else -> return TextFormatter.getAppString(ctx, R.string.unknown)
        }
    }

    /**
     * Reload the waypoint with the passed id into the waypoints overlay.
     *
     * @param ctx the Context
     */
    fun showWaypoint(ctx: Context, wpID: Long) {
        // Does nothing until the waypoints overlay exists. The waypoint is fetched from
        // LayerManager2 by id and handed to the overlay to update.
        if (circleOverlay != null) {
            val wp = LayerManager2.getInstance(ctx).getWayPoint(wpID)
            circleOverlay!!.updateWayPoint(wp)
        }
    }

    /**
     * Removes the deleted ids from the waypoint overlay, or does nothing if that overlay has not
     * been created.
     */
    fun onWaypointsDeleted(ctx: Context, deletedIds: ArrayList<Long>) {
        if (circleOverlay != null) {
            circleOverlay!!.removeByIds(deletedIds)
        }

    }

    /**
     * Restore the overlay-states from the passed bundle.
     *
     * @param ctx the Context
     * @param savedInstanceState the bundle the states have been saved to
     * @see saveOverlays
     * @see getOverlay
     * @see getOrCreateOverlay
     */
    fun restoreOverlays(ctx: Context, savedInstanceState: Bundle) {
        // Each saved id is recreated through getOverlay, which also adds the overlay to the map,
        // and its state is then read from the "layer<id>" keys. The ids must be ones
        // getOrCreateOverlay knows, because the !! throws on null. The location overlay is rebuilt
        // in whichever variant the preference now selects.
        val overlayIds = savedInstanceState.getIntegerArrayList("overlays")
        if (overlayIds != null) {
            for (layerId in overlayIds) {
                val l = getOverlay(layerId!!)
                val key = layerKey(layerId)
                l!!.restoreState(ctx, savedInstanceState, key)
                // Track overlays keep only ids in their saved state, so points or tracks are
                // reloaded from TrackManager here. Ids of -1 are skipped, and count rises only for
                // tracks that actually load, so colors cycle over loaded tracks. For example, ids
                // [7, -1, 9] with both tracks present give 7 the preference color and 9 green.
                if (l is SimplifiedTrackOverlay) {
                    val trackIds = l.savedTrackIds
                    if (trackIds != null) {
                        val tm = TrackManager.getInstance(ctx)
                        var count = 0
                        var i = 0
                        val cnt = trackIds.size
                        while (i < cnt) {
                            val trkId = trackIds[i]
                            if (trkId != -1L) {
                                val pts = tm.getTrackPoints(trkId)
                                if (pts != null) {
                                    l.addTrack(pts, trkId, LayerTypes.getTrackColorOrPref(prefs, ctx, count))
                                    count += 1
                                }
                            }
                            i++
                        }
                    }
                } else if (l is TrackListOverlay) {
                    val trackIds = l.restoredIds
                    if (trackIds != null) {
                        val tm = TrackManager.getInstance(ctx)
                        var count = 0
                        var i = 0
                        val cnt = trackIds.size
                        while (i < cnt) {
                            val trkId = trackIds[i]
                            if (trkId != -1L) {
                                // Same reload as above, but through loadTrack, which returns a
                                // whole track rather than points. A null result is skipped without
                                // advancing count.
                                val ti = tm.loadTrack(trkId)
                                if (ti != null) {
                                    l.addTrack(ti, LayerTypes.getTrackColorOrPref(prefs, ctx, count))
                                    count += 1
                                }
                            }
                            i++
                        }
                    }
                }
            }
        }
    }

    fun updateLocation(
        loc: Location,
        hasBearing: Boolean,
        cachedBearing: Float,
        compassAccuracy: Int,
        moveCenter: Boolean
    ) {
        // The location arrow is created on the first update if it is missing, so every location
        // fix has an arrow overlay to go to.
        if (locationArrowOverlay == null) {
            getOverlay(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        }
        // Each overlay is updated only if it exists and is visible, so a hidden overlay keeps its
        // last position until it is shown and updated again. setCourse is called only when
        // hasBearing is true.
        if (locationArrowOverlay != null && locationArrowOverlay!!.isVisible) {
            locationArrowOverlay!!.setLocation(loc)
            locationArrowOverlay!!.setHasCourse(hasBearing)
            if (hasBearing) {
                locationArrowOverlay!!.setCourse(cachedBearing, compassAccuracy)
            }
        }
        if (gotoOverlay != null && gotoOverlay!!.isVisible) {
            gotoOverlay!!.setLocation(loc)
        }
        if (locationOverlay != null && locationOverlay!!.isVisible) {
            locationOverlay!!.onLocationUpdate(loc, cachedBearing, moveCenter)
        }
        if (routeOverlay != null && routeOverlay!!.isVisible) {
            routeOverlay!!.setLocation(loc)
        }
        // The marker pin shows distance and bearing from the current location.
        measureOverlay?.setLocation(loc)
    }

    /**
     * Save all the overlays that have any handle-able state.
     *
     * @param outState the bundle all overlay-states are saved to.
     * @see restoreOverlays
     * @see getOverlay
     * @see getOrCreateOverlay
     */
    fun saveOverlays(outState: Bundle) {
        // Map overlays and view overlays are gathered into one list so that both kinds are saved.
        val olays = ArrayList<Overlay>()
        olays.addAll(mapView.mapOverlays)
        olays.addAll(mapView.viewOverlays)
        val overlayIds = ArrayList<Int>()
        for (overlay in olays) {
            // The crosshair and scale bar are skipped, so their ids never reach the saved list.
            if (Crosshair::class.java == overlay.javaClass) continue
            if (ScaleBarOverlay::class.java == overlay.javaClass) continue

            // The surface image overlay is never saved and keeps its bitmap until release. The
            // image layer is not restored by restoreOverlays.
            if (BitmapOverlay::class.java == overlay.javaClass) {
                continue
            }

            // Overlays whose class idFor does not know are not saved. Each saved overlay writes
            // its state under layerKey(id) and adds its id to the list. Both location variants map
            // to the same id, so either one restores as IDX_LOCATION_OVERLAY.
            val id = LayerTypes.idFor(overlay.javaClass)
            if (id != -1) {
                val key = layerKey(id)
                overlay.saveState(outState, key)
                overlayIds.add(id)
            }
        }
        outState.putIntegerArrayList("overlays", overlayIds)
    }

    /**
     * Only waypoint changes are handled. Each changed id is reloaded into the waypoint overlay,
     * and tile requests are then cancelled once. Null or empty arrays and other item types are
     * ignored.
     */
    override fun onItemsChanged(type: ItemActionListener.ItemType, ids: LongArray?) {
        when (type) {
            ItemActionListener.ItemType.WAYPOINT -> if (ids != null && ids.isNotEmpty()) {
                for (id in ids) {
                    showWaypoint(appContext, id)
                }
                mapView.cancelTileRequests()

            }
            else -> {
            }
        }
    }

    /**
     * Applies the passed flags on the current overlays using the service-instance bound.
     *
     * @param serviceInstance the current service instance or null
     * @param navigationFlags the navigation flags
     */
    fun applyNavigationFlags(serviceInstance: ITrackingService?, navigationFlags: Int) {

        // live track
        if (LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_RECORDING)) {
            // While recording, the live track and the location arrow are created if they are
            // missing.
            getOverlay(LayerTypes.IDX_LOCATION_OVERLAY)
            getOverlay(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        } else if (!LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_RECORD_WAITING) && hasOverlay(LayerTypes.IDX_LOCATION_OVERLAY)) {
            // The live track overlay is removed only when recording is neither active nor waiting,
            // so a waiting state keeps it.
            removeOverlay(LayerTypes.IDX_LOCATION_OVERLAY)
        }

        // goto target
        if (LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_GOTO)) {
            if (serviceInstance != null) {
                try {
                    // The target location and label come from the service and are passed to the
                    // goto overlay, which is created on first use; the location arrow is ensured
                    // as well.
                    val gLoc = serviceInstance.getLastLocation()
                    val gLabel = serviceInstance.getTrackName()

                    // The cast holds because getOverlay(IDX_GOTO_OVERLAY) always returns a
                    // DistanceOverlay. A RemoteException from the service is logged and the remaining
                    // flags are still applied.
                    val dlo = getOverlay(LayerTypes.IDX_GOTO_OVERLAY) as DistanceOverlay
                    dlo.setTarget(gLoc, gLabel)

                    getOverlay(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
                } catch (e: RemoteException) {
                    AppLog.logException(e)
                }

            }
        } else if (!LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_GOTO_WAITING) && hasOverlay(LayerTypes.IDX_GOTO_OVERLAY)) {
            removeOverlay(LayerTypes.IDX_GOTO_OVERLAY)
        }

        // routes
        if (LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_ROUTE)) {
            if (serviceInstance != null) {
                try {
                    // A null last point leaves the route overlay untouched. A non-null one creates
                    // the overlay if needed and sets the point as its current point.
                    val newPoint = serviceInstance.getLastPoint()
                    if (newPoint != null) {
                        (getOverlay(LayerTypes.IDX_P2PROUTE_OVERLAY) as P2PRouteOverlay).setCurrentPoint(newPoint)
                    }
                } catch (e: RemoteException) {
                    AppLog.logException(e)
                }

            }
        } else if (!LayerUtils.hasFlag(navigationFlags, TrackingService.FLAG_ROUTE_WAITING) && hasOverlay(LayerTypes.IDX_P2PROUTE_OVERLAY)) {
            (getOverlay(LayerTypes.IDX_P2PROUTE_OVERLAY) as P2PRouteOverlay).setCurrentPoint(null)
        }

        // This flag mask also makes sure the location arrow exists.
        if (LayerUtils.hasFlag(navigationFlags, 1536)) {
            getOverlay(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        }

        // With no flags set at all, the arrow is told it has no course.
        if (navigationFlags == 0) {
            if (locationArrowOverlay != null) {
                locationArrowOverlay!!.setHasCourse(false)
            }
        }

    }

    /**
     * The new point is applied only when the route overlay exists and is visible. The local copy
     * lets the null check carry over to the following calls.
     */
    fun addRoutePoint(newRoutePoint: AGeoPoint) {
        val routeOverlay = routeOverlay
        if (routeOverlay != null && routeOverlay.isVisible) {
            routeOverlay.setCurrentPoint(newRoutePoint)
        }
    }

    /**
     * Sets the [Overlay] active-state.
     *
     * Returns true if the overlay has been removed (non-active surface image overlay)
     *
     * @param overlay the [Overlay] or null
     * @param active  true means visible, false invisible (stays in memory)
     * @return true, if it was a non active [BitmapOverlay] that has been removed, else false
     */
    override fun setOverlayActive(
        overlay: Overlay?,
        active: Boolean
    ): Boolean {
        // A null overlay is ignored and reports false.
        if (overlay == null) return false
        // Deactivating the image overlay removes it entirely through removeOverlay, which also
        // recycles its bitmap, and returns true. Deactivating any other overlay only hides it, and
        // activating always sets the overlay visible.
        if (!active) {
            val type = LayerTypes.idFor(overlay::class.java)
            if (type == LayerTypes.IDX_IMAGE_OVERLAY) {
                removeOverlay(type)
                return true
            }
        }

        overlay.isVisible = active
        return false
    }

    /**
     * Returns the current location overlay variant, or null; it never creates one.
     */
    fun getLocationOverlay(): AppContextComponent? {
        return locationOverlay
    }

    /**
     * Remove the overlay with the passed index from the map and drop its instance.
     *
     * @param overlayIndex
     */
    fun removeOverlay(overlayIndex: Int) {
        // Each branch detaches its overlay and clears the field. Most branches take the Boolean
        // from mapView.removeOverlay to decide whether tile requests are cancelled after the when.
        // Unknown ids and overlays that do not exist do nothing.
        var cancelTileRequests = false
        when (overlayIndex) {
            LayerTypes.IDX_CENTER_OVERLAY ->
                if (centerOverlay != null) {
                    // The crosshair is hidden before it is detached.
                    centerOverlay!!.isVisible = false
                    cancelTileRequests = mapView.removeOverlay(centerOverlay!!)
                    centerOverlay = null
                }

            LayerTypes.IDX_WAYPOINTS_OVERLAY -> {
                if (circleOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(circleOverlay!!)
                    circleOverlay = null
                }

            }

            LayerTypes.IDX_TRACKS_OVERLAY -> {
                if (trackOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(trackOverlay!!)
                    trackOverlay = null
                }

            }

            LayerTypes.IDX_LOCATION_OVERLAY -> {
                if (locationOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(locationOverlay!!)
                    locationOverlay = null
                }

            }

            LayerTypes.IDX_LOCATION_ARROW_OVERLAY ->
                if (locationArrowOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(locationArrowOverlay!!)
                    locationArrowOverlay = null
                }

            // The shared RouteOverlay is detached from this mapView, released, and cleared in the
            // companion object, so the shared reference is gone for every manager. This branch
            // does not cause tile requests to be cancelled.
            LayerTypes.IDX_ROUTES_OVERLAY ->
                if (sSharedOverlay != null) {
                    mapView.removeOverlay(sSharedOverlay!!)
                    sSharedOverlay!!.release()
                    sSharedOverlay = null
                }

            LayerTypes.IDX_GOTO_OVERLAY -> {
                if (gotoOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(gotoOverlay!!)
                    gotoOverlay = null
                }

            }

            LayerTypes.IDX_P2PROUTE_OVERLAY -> {
                if (routeOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(routeOverlay!!)
                    routeOverlay = null
                }

            }

            LayerTypes.IDX_SCALE_OVERLAY -> {
                if (scaleBarOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(scaleBarOverlay!!)
                    scaleBarOverlay = null
                }

            }

            LayerTypes.IDX_GRID_OVERLAY -> {
                if (gridOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(gridOverlay!!)
                    gridOverlay = null
                }

            }

            LayerTypes.IDX_IMAGE_OVERLAY -> {
                if (surfaceImageOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(surfaceImageOverlay!!)
                    // The bitmap is recycled after detaching, so the instance is dropped rather
                    // than reused.
                    surfaceImageOverlay!!.recycleBitmap()
                    surfaceImageOverlay = null
                }

            }

            LayerTypes.IDX_CITIES_OVERLAY -> {
                if (citiesOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(citiesOverlay!!)
                    citiesOverlay = null
                }

            }

            LayerTypes.IDX_CENTERCOORDS_OVERLAY -> {
                if (centerCoordsOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(centerCoordsOverlay!!)
                    centerCoordsOverlay = null
                }

            }

            // Removing the marker overlay also removes the info overlay, and that second removal
            // does not affect whether tile requests are cancelled.
            LayerTypes.IDX_MEASURE_OVERLAY -> {
                if (measureOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(measureOverlay!!)
                    measureOverlay = null
                }
                if (infoOverlay != null) {
                    mapView.removeOverlay(infoOverlay!!)
                    infoOverlay = null
                }
            }

            LayerTypes.IDX_MULTIPOINT_DIST_OVERLAY -> {
                if (extraOverlay != null) {
                    cancelTileRequests = mapView.removeOverlay(extraOverlay!!)
                    extraOverlay = null
                }
            }

            LayerTypes.IDX_INFO_OVERLAY -> {
                if (infoOverlay != null) {
                    mapView.removeOverlay(infoOverlay!!)
                    infoOverlay = null
                }
            }

            LayerTypes.IDX_BBOX_OVERLAY -> if (bboxOverlay != null) {
                cancelTileRequests = mapView.removeOverlay(bboxOverlay!!)
                bboxOverlay = null
            }
        }

        // Tile requests are cancelled once, and only when a branch reported that mapView removed
        // something.
        if (cancelTileRequests) {
            mapView.cancelTileRequests()
        }

    }

    /**
     * Remove the routes with the passed ids ([deletedIds]) from the current routes.
     *
     * Removes the routes-overlay if no route is left.
     *
     * @param ctx        the Context
     * @param deletedIds the list
     */
    fun removeRoutePoints(ctx: Context, deletedIds: ArrayList<Long>) {
        // Routes are removed first. When none are left, the overlay is hidden and then dropped
        // through removeOverlay, so the next request creates a fresh one.
        val routeOverlay = routeOverlay
        if (routeOverlay != null) {
            routeOverlay.removeRoutes(deletedIds)
            if (routeOverlay.routeCount == 0) {
                routeOverlay.isVisible = false

                removeOverlay(LayerTypes.IDX_P2PROUTE_OVERLAY)
            }
        }

    }

    /**
     * For waypoint removals, the ids are copied into an ArrayList for onWaypointsDeleted, and null
     * or empty arrays are ignored. For track removals, the ids, possibly null, go straight to the
     * track overlay if it exists. Other item types are ignored.
     */
    override fun onItemsRemoved(type: ItemActionListener.ItemType, ids: LongArray?) {
        when (type) {
            ItemActionListener.ItemType.WAYPOINT -> if (ids != null && ids.isNotEmpty()) {
                val list = ArrayList<Long>()
                for (id in ids) {
                    list.add(id)
                }
                onWaypointsDeleted(appContext, list)
            }
            ItemActionListener.ItemType.TRACK -> if (trackOverlay != null) {
                trackOverlay!!.removeTracks(ids)
            }
            else -> {
            }
        }
    }

    /**
     * Returns the crop overlay only if it was already created.
     */
    fun getBBoxOverlay(): CropOverlay? {
        return bboxOverlay
    }

    /**
     * Update overlay-visibility depending on the passed navigation-flags.
     * Will remove the overlays that are not required for the task with the
     * passed [navigationFlags].
     *
     * @param navigationFlags the flags that indicate what is currently running (navigation)
     */
    @Synchronized
    fun updateOverlayVisibility(navigationFlags: Int) {
        // Builds the set of ids to keep. Each flag check adds the overlays that a navigation mode
        // needs.
        val setup = HashSet<Int>()

        if (LayerUtils.hasFlag(navigationFlags, 144)) {
            setup.add(LayerTypes.IDX_GOTO_OVERLAY)
            setup.add(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        }

        if (LayerUtils.hasFlag(navigationFlags, 66)) {
            setup.add(LayerTypes.IDX_LOCATION_OVERLAY)
            setup.add(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        }


        if (LayerUtils.hasFlag(navigationFlags, 288)) {
            setup.add(LayerTypes.IDX_P2PROUTE_OVERLAY)
            setup.add(LayerTypes.IDX_LOCATION_ARROW_OVERLAY)
        }

        // The default ids (center, scale, routes) are always in the set, so this method never
        // removes them.
        setup.addAll(defaultLayerIds)

        // Iterates over a copy of both overlay lists, so removals made by removeOverlay during the
        // loop do not disturb the iteration.
        val allOverlays = ArrayList<Overlay>()
        allOverlays.addAll(mapView.mapOverlays)
        allOverlays.addAll(mapView.viewOverlays)

        var stopTileLoading = false
        for (idx in allOverlays.indices) {
            val o = allOverlays[idx]
            val id = LayerTypes.idFor(o.javaClass)

            // Any overlay not in the set is removed by its id. This includes overlays idFor
            // reports as -1: removeOverlay does nothing for them, but the flag to cancel tile
            // requests is still set. This method only removes overlays; it never creates a kept
            // overlay that is missing.
            if (!setup.contains(id)) {
                removeOverlay(id)
                stopTileLoading = true
            }
        }

        // Runs once after the loop if anything was removed, in addition to any cancel that
        // removeOverlay already made.
        if (stopTileLoading) {
            mapView.cancelTileRequests()
        }

    }

    /**
     * Check if the [Overlay] with the passed index is there.
     *
     * @param overlayIndex the overlay index
     * @return true if the overlay exists (for scale and info overlay: and is visible)
     */
    fun hasOverlay(overlayIndex: Int): Boolean {
        // Checks existence through the fields. Most ids report true as soon as the instance
        // exists, scale and info also require it to be visible, and ids not listed here, such as
        // center or grid, report false.
        when (overlayIndex) {
            LayerTypes.IDX_WAYPOINTS_OVERLAY -> return circleOverlay != null
            LayerTypes.IDX_TRACKS_OVERLAY -> return trackOverlay != null
            LayerTypes.IDX_LOCATION_OVERLAY -> return locationOverlay != null
            LayerTypes.IDX_GOTO_OVERLAY -> return gotoOverlay != null
            LayerTypes.IDX_LOCATION_ARROW_OVERLAY -> return locationArrowOverlay != null
            LayerTypes.IDX_P2PROUTE_OVERLAY -> return routeOverlay != null
            LayerTypes.IDX_SCALE_OVERLAY -> return if (scaleBarOverlay == null) false else scaleBarOverlay!!.isVisible
            LayerTypes.IDX_IMAGE_OVERLAY -> return surfaceImageOverlay != null
            LayerTypes.IDX_INFO_OVERLAY -> return if (infoOverlay == null) false else infoOverlay!!.isVisible
            else -> return false
        }
    }

    /**
     * Get all overlays that are user layers (not built-in defaults like center, scale, routes).
     */
    override fun getAllOverlays(): ArrayList<Overlay> {
        // Collects map overlays first and then view overlays, leaving out the default ids. The
        // returned list is new, so changing it does not change the map.
        val list = ArrayList<Overlay>()
        for (o in mapView.mapOverlays) {
            if (isUserLayer(o)) {
                list.add(o)
            }
        }
        for (o in mapView.viewOverlays) {
            if (isUserLayer(o)) {
                list.add(o)
            }
        }
        return list
    }

    /**
     * Remove all listeners. Should be called on every instance when it's
     * time to destroy it.
     */
    fun release() {
        // Listeners are removed only if they were added. The flags are reset so that a later
        // overlay creation can register again.
        if (waypointListening) {
            LayerManager2.getInstance(appContext).removeListener(this)
            waypointListening = false
        }
        if (trackListening) {
            TrackManager.getInstance(appContext).removeListener(this)
            trackListening = false
        }

        // The image overlay is removed from the map and its bitmap recycled.
        removeOverlay(LayerTypes.IDX_IMAGE_OVERLAY)

        // The preference listener is removed last; after this the manager no longer reacts to
        // style changes.
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Dispatches on the changed key and applies the new value to the overlay it concerns, but only
     * if that overlay exists; a missing overlay picks up the preference when it is created. The
     * grid-enabled key creates or removes the grid, and the live-track type key may replace the
     * location overlay.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String) {
        val res = appContext.resources
        if (key == StyleSettings.liveTrackTypeKey) {
            refreshLocationOverlay()
        } else if (key == StyleSettings.liveTrackColorKey) {
            if (locationOverlay != null) {
                val defColor = prefs.getInt(
                    key, ContextCompat.getColor(appContext, R.color.track_blue)
                )
                locationOverlay!!.onModeChanged(defColor)
            }
        } else if (key == StyleSettings.liveTrackWidthKey) {
            if (locationOverlay != null) {
                val strokeWidth = prefs.getFloat(key, res.getDimension(R.dimen.dip3))
                locationOverlay!!.onScaleChanged(strokeWidth)
            }
        } else if (key == StyleSettings.trackColorKey) {
            // Only the first track in the list follows the track color preference. This matches
            // getTrackColorOrPref, which gives the preference color to index 0; other tracks keep
            // their cycle colors.
            if (trackOverlay != null) {
                val trackIds = trackOverlay!!.trackIdList
                if (trackIds != null && trackIds.isNotEmpty()) {
                    val defColor = prefs.getInt(
                        key, ContextCompat.getColor(appContext, R.color.track_blue)
                    )
                    trackOverlay!!.setTrackColor(trackIds[0], defColor)
                }
            }
        } else if (key == StyleSettings.trackWidthKey) {
            if (trackOverlay != null) {
                val strokeWidth = prefs.getFloat(key, res.getDimension(R.dimen.dip3))
                trackOverlay!!.setStrokeWidth(strokeWidth)
            }
        } else if (key == StyleSettings.locOverlayColorKey) {
            if (locationArrowOverlay != null) {
                val defColor = prefs.getInt(
                    key, ContextCompat.getColor(appContext, R.color.loc_overlay_arrow)
                )
                locationArrowOverlay!!.setColor(defColor)
            }
        } else if (key == StyleSettings.locOverlayWidthKey) {
            if (locationArrowOverlay != null) {
                val scale = prefs.getFloat(key, 1f)
                locationArrowOverlay!!.setScale(scale)
            }
        } else if (key == StyleSettings.routeColorKey) {
            if (routeOverlay != null) {
                val defColor = prefs.getInt(
                    key, ContextCompat.getColor(appContext, R.color.route_green)
                )
                // The route color preference is applied only to the route at index 0.
                routeOverlay!!.setRouteColor(0, defColor)
            }
        } else if (key == StyleSettings.routeWidthKey) {
            if (routeOverlay != null) {
                val strokeWidth = prefs.getFloat(key, res.getDimension(R.dimen.dip3))
                routeOverlay!!.setStrokeWidth(strokeWidth)
            }
        } else if (key == "mrkr.textsize") {
            if (measureOverlay != null) {
                val size = getMarkerTextSize()
                measureOverlay!!.setTextSize(size)
            }
        } else if (key == "cb_gridoverlay_enabled") {
            // Enabling creates the grid only if it does not exist and makes it visible. Disabling
            // removes it only if it exists.
            if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
                if (gridOverlay == null) {
                    val overlay = getOverlay(LayerTypes.IDX_GRID_OVERLAY)
                    overlay!!.isVisible = true
                }
            } else if (gridOverlay != null) {
                removeOverlay(LayerTypes.IDX_GRID_OVERLAY)
            }
        } else if (key == "list_gridoverlay_type") {
            if (gridOverlay != null) {
                // A missing value falls back to "latlon". Any value other than "utm" or "mgrs" is
                // treated as lat/lon.
                val gridType = parseGridType(prefs.getString(key, "latlon")!!)
                gridOverlay!!.setGridType(gridType)
            }
        } else if (key == "list_gridoverlay_labelsize") {
            // The label size is recomputed through getGridLabelSize, using the same mapping as at
            // creation.
            if (gridOverlay != null) {
                gridOverlay!!.updateBaseSize(getGridLabelSize(prefs))
            }
        }
    }

    companion object {

        /**
         * Held in the companion, so one RouteOverlay is shared by every OverlayManager in the
         * process. IDX_ROUTES_OVERLAY creation and removal read and clear this reference.
         */
        private var sSharedOverlay: RouteOverlay? = null
    }
}
