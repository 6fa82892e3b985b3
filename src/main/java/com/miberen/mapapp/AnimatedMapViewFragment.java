/*
 * Hosts a ScreenTileMapView and drives it with animations. onCreate reads the start position and
 * layer id from the arguments. onCreateView builds the map for that layer and adds the route,
 * route-debug and waypoint overlays. onMapChanged then marks the start point and zooms in, once
 * per created view. zoomToRoute and zoomToSegment each fill an AnimationManager with zoom and pan
 * steps and hand it to the map view. mapView and the three overlay fields are assigned only in
 * onCreateView and checked on each read, so calls made before the view exists throw.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.util.GeoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Fragment with a map view that animates to a route, a route segment or the start position.
 */
public final class AnimatedMapViewFragment extends Fragment implements TileMapViewCallback {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private ScreenTileMapView mapView;
    private WayPointOverlay2 waypointOverlay;

    /**
     * Returns the overlay made in the latest onCreateView. Before that the field is null, and the
     * call throws UninitializedPropertyAccessException instead of returning null.
     */
    public final RouteDebugOverlay getRouteDebugOverlay() {
        RouteDebugOverlay overlay = this.routeDebugOverlay;
        if (routeDebugOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("routeDebugOverlay");
        }

        return overlay;
    }

    /**
     * Replaced in each onCreateView; zoomToSegment hands it the segment points.
     */
    public RouteDebugOverlay routeDebugOverlay;
    private P2PRouteOverlay routeOverlay;
    /**
     * Created empty in the constructor and filled in onCreate from the startPos argument. It is
     * the initial position given to the map view's init, and onMapChanged treats latitude and
     * longitude both 0 as no start point.
     */
    private AGeoPoint startPoint;
    private final HashMap<AGeoPoint, Long> pointTimes;
    private long nextWaypointId;
    /**
     * -1 means no layer chosen. onCreate may set it from the layerId argument; otherwise
     * onCreateView reads the map.layer.id preference, which also defaults to -1.
     */
    private long layerId;
    private final ArrayList<AGeoPoint> waypoints;
    /**
     * Cleared in every onCreateView, so each new view shows the start point once.
     */
    private boolean startShown;

    /**
     * Wraps the point in a WayPoint with an empty name and -1 as last argument, then assigns
     * nextWaypointId before incrementing it. The counter starts at 1, so the first call yields id
     * 1 and the second id 2.
     */
    private final WayPoint toWaypoint(AGeoPoint geoPoint) {
        WayPoint wp = new WayPoint("", geoPoint.getLatitude(), geoPoint.getLongitude(), -1L);
        long id = this.nextWaypointId++;
        wp.setId(id);
        return wp;
    }

    /**
     * Loads the route into the route overlay and animates toward the box it returns; a null box
     * leaves the map untouched. The target zoom is one above GeoUtils.zoomForBox at 320 by 320,
     * but at least 12: a fitted 9 gives max(12, 10) = 12, while 14 gives 15. The zoom always
     * starts one level below the target, and the pan runs from the box's north-east corner to its
     * center, both over 1500 ms.
     */
    public final void zoomToRoute(long routeId) {
        P2PRouteOverlay overlay = this.routeOverlay;
        if (routeOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("routeOverlay");
        }

        BBox box = overlay.loadRoutes(new long[]{routeId});
        if (box != null) {
            AnimationManager animMgr = new AnimationManager();
            int zoom = Math.max(12, GeoUtils.zoomForBox(box, 320, 320) + 1);
            double targetZoom = zoom;
            List animations = animMgr.getAnimations();
            long duration = 1500L;
            ZoomAnimation zoomAnimation = new ZoomAnimation(duration, targetZoom - 1, targetZoom);
            animations.add(zoomAnimation);
            AGeoPoint target = new AGeoPoint();
            box.toNorthEast(target);
            AGeoPoint center = new AGeoPoint();
            box.center(center);
            PointAnimation pointAnimation = new PointAnimation(duration, target, center);
            animations = animMgr.getAnimations();
            animations.add(pointAnimation);
            ScreenTileMapView view = this.mapView;
            if (mapView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
            }

            view.setMapAnimation(animMgr);
            view = this.mapView;
            if (mapView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
            }

            view.setMapAnimation(animMgr);
        }

    }

    /**
     * Frames a list of points by panning to the center of their bounding box and zooming to the
     * fitted level, raised to at least 11. For example, a fitted 8 becomes 11 and 13 stays 13.
     */
    public final void zoomToSegment(ArrayList<AGeoPoint> segment) {
        Intrinsics.checkParameterIsNotNull(segment, "segment");
        BBox box = BBox.fromGeoPoints((List) segment);

        AGeoPoint target = new AGeoPoint();
        box.center(target);

        AnimationManager animMgr = new AnimationManager();

        int boxZoom = GeoUtils.zoomForBox(box, 320, 320);
        int minZoom = 11;
        int zoom = Math.max(minZoom, boxZoom);
        ScreenTileMapView view = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        // The zoom step is added only when the target differs from the current level, so an
        // unchanged zoom yields a pan-only animation starting from the view's current level.
        if (zoom != view.getZoomLevel()) {
            long duration = 1500L;
            List animations = animMgr.getAnimations();
            double targetZoom = zoom;
            ScreenTileMapView currentView = this.mapView;
            if (mapView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
            }

            ZoomAnimation zoomAnimation = new ZoomAnimation(duration, currentView.getZoomLevel(), targetZoom);
            animations.add(zoomAnimation);
        }

        // The pan starts from a fresh AGeoPoint passed through the map view's clampToBounds, and
        // lasts 1500 ms whether or not a zoom step was added.
        AGeoPoint start = new AGeoPoint();
        view = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        view.clampToBounds(start);

        PointAnimation pointAnimation = new PointAnimation(1500L, start, target);
        List animations = animMgr.getAnimations();
        animations.add(pointAnimation);

        view = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        view.setMapAnimation(animMgr);
        RouteDebugOverlay debugOverlay = this.routeDebugOverlay;
        if (routeDebugOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("routeDebugOverlay");
        }

        // The debug overlay receives the caller's list; no copy is made here.
        debugOverlay.setSegmentPoints(segment);
    }

    /**
     * All touch callbacks return false, and the zoom, scale, rotation and touch-up callbacks do
     * nothing; only onMapChanged reacts.
     */
    @Override
    public boolean onTouchDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onZoomChanged(int newZoom) {
    }

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public void onRotationChanged(float rotateInDegree) {
    }

    @Override
    public void onTouchUp(MotionEvent event) {
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        return false;
    }

    /**
     * Rebuilds the map for each new view. The tile provider comes from the LayerManager instance
     * for layerId; if it is null, throwNpe raises a NullPointerException before init. init gets
     * this fragment as callback and startPoint as initial position. Fresh overlays are then added
     * in the order route, route debug, waypoints.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        View view = inflater.inflate(R.layout.frag_animated_mapview, container, false);
        View mapViewView = view.findViewById(R.id.mapview);
        Intrinsics.checkExpressionValueIsNotNull(mapViewView, "view.findViewById(R.id.mapview)");
        this.mapView = (ScreenTileMapView) mapViewView;
        this.startShown = false;
        // The preference is read only while layerId is still -1. A layerId argument from onCreate,
        // or the value used by an earlier view, is therefore kept.
        if (this.layerId == -1L) {
            this.layerId = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong("map.layer.id", -1L);
        }

        // Each of the repeated context checks throws a NullPointerException if the fragment is not
        // attached.
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        File appRoot = AppUtils.getAppRootDir(context);

        LayerManager.Companion layerManagerCompanion = LayerManager.Companion;
        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        LayerManager layerManager = layerManagerCompanion.getInstance(context);
        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        TileProvider ti = layerManager.getTileCacheInfo(context, this.layerId);

        ScreenTileMapView tileMapView = this.mapView;
        if (tileMapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        if (ti == null) {
            Intrinsics.throwNpe();
        }

        tileMapView.init(context, appRoot, ti, this, this.startPoint, 0);

        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        Resources res = context.getResources();

        P2PRouteOverlay.RouteOverlayFactory factory = P2PRouteOverlay.factory;
        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        this.routeOverlay = factory.create(context);

        tileMapView = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        Overlay overlay = this.routeOverlay;
        if (routeOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("routeOverlay");
        }

        tileMapView.addOverlay(overlay);

        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        this.routeDebugOverlay = new RouteDebugOverlay(context);

        tileMapView = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        overlay = this.routeDebugOverlay;
        if (routeDebugOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("routeDebugOverlay");
        }

        tileMapView.addOverlay(overlay);

        context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        // getDimension converts the dp42 and sp11 resources to pixels for the waypoint overlay.
        float w = res.getDimension(R.dimen.dp42);
        float h = res.getDimension(R.dimen.sp11);
        this.waypointOverlay = new WayPointOverlay2(context, w, h);

        tileMapView = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        overlay = this.waypointOverlay;
        if (waypointOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("waypointOverlay");
        }

        tileMapView.addOverlay(overlay);
        return view;
    }

    /**
     * Runs on every map change. With a start point set, the first call for a view adds a waypoint
     * with a fresh id and starts a zoom from 8 to 12 over 1500 ms.
     */
    @Override
    public void onMapChanged() {
        // Both axes are compared with 0, so a start at exactly 0,0 is never shown, while latitude
        // 0 with longitude 12.5 still passes.
        if (!this.startShown && (this.startPoint.getLatitude() != 0 || this.startPoint.getLongitude() != 0)) {
            this.startShown = true;
            WayPointOverlay2 overlay = this.waypointOverlay;
            if (waypointOverlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("waypointOverlay");
            }

            // nextWaypointId is never reset, so the start waypoint of each recreated view gets the
            // next id: 1, then 2, and so on. The waypoints list likewise keeps growing.
            overlay.add(this.toWaypoint(this.startPoint));
            this.waypoints.add(startPoint);

            AnimationManager animMan = new AnimationManager();

            long duration = 1500L;
            animMan.getAnimations().add(new ZoomAnimation(duration, 8, 12));

            ScreenTileMapView view = this.mapView;
            if (mapView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
            }

            view.setMapAnimation(animMan);
        }

    }

    /**
     * Runs before onCreateView, so these values feed the first view. startPos is copied into the
     * existing startPoint with assign instead of replacing the field. layerId overrides the -1
     * default and thereby skips the preference lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            Bundle args = this.getArguments();
            if (args == null) {
                Intrinsics.throwNpe();
            }

            if (args.containsKey("startPos")) {
                AGeoPoint start = this.startPoint;
                Bundle startArgs = this.getArguments();
                if (startArgs == null) {
                    Intrinsics.throwNpe();
                }

                Parcelable parcel = startArgs.getParcelable("startPos");
                start.assign((AGeoPoint) parcel);
            }

            Bundle layerArgs = this.getArguments();
            if (layerArgs == null) {
                Intrinsics.throwNpe();
            }

            if (layerArgs.containsKey("layerId")) {
                layerArgs = this.getArguments();
                if (layerArgs == null) {
                    Intrinsics.throwNpe();
                }

                this.layerId = layerArgs.getLong("layerId");
            }
        }

    }

    /**
     * Releases the map view's resources; the field keeps referring to the old view until the next
     * onCreateView replaces it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ScreenTileMapView mapView = this.mapView;
        if (mapView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mapView");
        }

        mapView.releaseResources();
    }

    /**
     * Sets the defaults the lifecycle methods rely on: an empty start point, an id counter at 1,
     * and -1 for no layer.
     */
    public AnimatedMapViewFragment() {
        this.startPoint = new AGeoPoint();
        this.pointTimes = new HashMap();
        this.nextWaypointId = 1L;
        this.layerId = -1L;
        this.waypoints = new ArrayList();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
