package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.BBoxOverlay;
import com.miberen.mapapp.overlay.CrosshairOverlay;
import com.miberen.mapapp.overlay.MarkerLayer;
import com.miberen.mapapp.overlay.TrackListOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.ui.SMZoomControls;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Fragment that can be used to display a small section of a map inside a UI.
 * To be used with maps eg in a dialog.
 * Usage:
 * Create an instance of <code>TileMapPreviewFragment</code> and an <code>InitConfig</code>,
 * then pass the config to <code>initialize</code>.
 * A config that is already set when the view gets created is applied to the map there.
 */
public final class TileMapPreviewFragment extends Fragment {

    public static final Companion Companion = new Companion();

    /**
     * Optional callback for hosts that want to be informed if the zoom-level changes within this `Fragment`.
     * A parent fragment implementing this interface is notified about zoom changes of the map,
     * a hosting activity implementing it is notified about zoom changes by the zoom-controls.
     */
    public interface ZoomListener {

        /**
         * Called when the zoom-level changed.
         *
         * @param zoomLevel The zoom-level.
         */
        void onZoomChanged(int zoomLevel);
    }

    /**
     * Defines an action to be applied to the map as soon as it is ready.
     */
    public interface MapViewAction {

        /**
         * Called when a `MapView` instance is ready.
         *
         * @param mapView The `MapView` instance
         */
        void apply(MapView mapView);
    }

    /** Bundle-key for the label text, if the fragment is created as a fragment argument. */
	private static final String ARG_LABEL = "label";

    //the internal map-view.
	private ScreenTileMapView mapView;

	private SMZoomControls zoomControls;
	
	private String label;

	public TextView tvInitLabel;

	private InitConfig initConfig;

	private MarkerLayer markerLayer;

	private WayPointOverlay2 waypointLayer;

	private BBoxOverlay maskLayer;

	private TrackListOverlay trackLayer;

	private boolean initialized = false;

    private boolean mapReady = false;
    /** Stores a pending action, if the map-ui is not ready before an action was called. */
    private MapViewAction pendingAction;

	private final TileMapViewCallback tmvc = new TileMapViewCallback() {

        @Override
        public boolean onLongPress(MotionEvent e) {
            return false;
        }

        @Override
        public void onScaleChanged(float newScale) {
        }

        @Override
        public boolean onScroll(float velX, float velY) {
            return false;
        }

        @Override
        public boolean onTouchDown(MotionEvent e) {
            // While a locked config is set, touch-down returns false; with no config yet, touches
            // are always accepted.
            if (initConfig != null && initConfig.isLocked())
                return false;
            return true;
        }

        @Override
        public void onTouchUp(MotionEvent event) {
        }

        @Override
        public void onZoomChanged(int newZoom) {
            setZoomControlState(newZoom);
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof ZoomListener) {
                ((ZoomListener) parent).onZoomChanged(newZoom);
            }
        }

        @Override
        public void onMapChanged() {
            // Config position and zoom are applied before the pending action, so a pending
            // action's own center and zoom win. This runs only on the first map change.
            if (mapReady)
                return;
            if (initConfig != null) {
                mapView.centerOn(initConfig.getLat(), initConfig.getLon());
                mapView.applyZoomLevel(initConfig.getZoom());
            }
            if (pendingAction != null)
                pendingAction.apply(mapView);
            pendingAction = null;
            // Set only after the pending action ran; actions requested from here on are applied
            // directly.
            mapReady = true;
        }

        @Override
        public void onRotationChanged(float angle) {
        }
    };

    /**
     * Creates a basic configuration at position 0/0 with zoom-level 0.
     * @param ctx The context.
     * @return An initial configuration.
     */
	public InitConfig createInitConfig(final Context ctx) {
		return createInitConfig(ctx, 0.0, 0.0, 0);
	}

    /**
     * Creates a basic configuration to start with, using the layer stored in the preferences.
     * @param ctx The context.
     * @param lat initial latitude
     * @param lon initial longitude
     * @param zoomLevel initial zoom-level
     * @return An initial configuration.
     */
	public InitConfig createInitConfig(final Context ctx, final double lat, final double lon, final int zoomLevel) {
		// Uses the fragment's activity, not ctx, so the fragment must be attached. Layer id 0 is
		// used when no layer is stored.
		final FragmentActivity activity = getActivity();
		final Context appCtx = activity.getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
		final long layerId = prefs.getLong("map.layer.id", 0L);
		TileProvider tc = LayerManager.Companion.getInstance(appCtx).getTileCacheInfo(activity, layerId);
		// A stored layer id without a tile provider ends here, before a config without provider
		// can be built.
		if (tc == null) {
			throw new NullPointerException();
		}
		return new InitConfig(tc, lat, lon, zoomLevel, false, false, false);
	}
	
	/**
	 * Make sure, there is a marker layer and return the marker's new position.
	 * 
	 * @param ctx The context used to create the marker layer.
	 * @param lat latitude
	 * @param lon longitude
	 * @return The position of the marker.
	 */
	private MarkerLayer.MapPosition ensureMarkerLayer(final Context ctx, final double lat, final double lon) {
		// The marker layer is created and added once; later calls only move the marker. Needs the
		// view created, since mapView is used.
		if (markerLayer == null) {
			markerLayer = new MarkerLayer(ctx);
			mapView.addOverlay(markerLayer);
		}
		return markerLayer.setPosition(lat, lon);
	}
	
	/**
	 * Places the marker at the given position, adding the marker layer if needed.
	 * 
	 * @param gp The position.
	 * @return The position of the current marker.
	 */
	public MarkerLayer.MapPosition markerAt(final Context ctx, final AGeoPoint gp) {
		return ensureMarkerLayer(ctx, gp.getLatitude(), gp.getLongitude());
	}
	
	/**
	 * Notifies a hosting activity implementing <code>ZoomListener</code> about a zoom change.
	 * 
	 * @param newZoom The new zoom-level.
	 */
	private void notifyZoomChanged(int newZoom) {
        FragmentActivity act = getActivity();
		if (act != null && act instanceof ZoomListener)
			((ZoomListener) act).onZoomChanged(newZoom);
	}

    /**
     * Only one action can wait: a second call before the map is ready replaces the first, so only
     * the last requested action runs.
     */
    private void applyWhenReady(MapViewAction action) {
        if (mapReady)
            action.apply(mapView);
        else
            pendingAction = action;
    }

	/**
	 * Show the given point at zoom-level 12 and add a cross-hair overlay.
	 *
	 * @param lat
	 * @param lon
	 */
	public void showPointAt(final double lat, final double lon) {
		showPointAt(lat, lon, 12);
	}
	
	/**
	 * Show the given point and add a cross-hair overlay.
	 * 
	 * @param lat
	 * @param lon
	 * @param zoomLevel
	 */
	public void showPointAt(final double lat, final double lon, final int zoomLevel) {
        applyWhenReady(new MapViewAction() {
            @Override
            public void apply(MapView mapView) {
                // The action may run after the fragment has been detached; nothing is shown then.
                if (getActivity() != null) {
                    Context ctx = getActivity();
                    CrosshairOverlay ch = new CrosshairOverlay(ctx, false, 0.0, 0.0);
                    ch.setPosition(lat, lon);

                    mapView.applyZoomLevel(zoomLevel);
                    mapView.centerOn(lat, lon);

                    mapView.addOverlay(ch);
                    mapView.cancelTileRequests();
                }
            }
        });

	}

    /**
     * Show a route on this map, automatically adjusting zoom-level and map-center
     * to the route's bounding box.
     *
     * @param trackId Id of the track in the local track-db.
     * @param isRoute If <code>true</code> the route points are loaded and shown.
     */
    public void showTrack(final long trackId, final boolean isRoute) {
        new AsyncTask<Void, Void, BBox>() {

            private ArrayList<AGeoPoint> routePoints;

            @Override
            protected BBox doInBackground(Void... params) {
                // Points are loaded off the main thread, and only routes produce a box. Without
                // points the box is null and nothing is shown.
                if (isRoute) {
                    routePoints = RouteStore.Companion.getInstance(getContext()).getPoints(trackId);
                    return routePoints != null ? BBox.fromPoints(routePoints) : null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(BBox bbox) {
                if ((bbox != null || !isRoute) && getActivity() != null) {
                    // routePoints was written in doInBackground; AsyncTask makes that write
                    // visible here on the main thread.
                    applyWhenReady(isRoute ? new RouteOverlayAction(getActivity(), bbox, routePoints)
                            : new TrackOverlayAction(getActivity(), trackId));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Essential! Call this as soon as possible.
     * @param activity
     */
    public void initialize(final Activity activity) {
        // Starts at 0/0 and zoom 0 with the layer stored in the preferences.
        initialize(activity.getApplicationContext(), createInitConfig(activity, 0.0, 0.0, 0));
    }

    /**
     * Essential! Call this as soon as possible.
     * @param ctx
     * @param initConfig
     */
    public void initialize(Context ctx, InitConfig initConfig) {
        // The map view is set up only on the first call; later calls only reapply the settings
        // below. The view must already exist, so call this after onCreateView.
        if (!initialized) {
            mapView.setDoDraw(initConfig.isDoDraw());
            File cacheDir = initConfig.getCacheDir();
            // Without a cache dir in the config the app root dir is used.
            if (cacheDir == null) {
                cacheDir = AppUtils.getAppRootDir(ctx);
            }
            mapView.initialize(getActivity(), cacheDir, initConfig.getTileCacheInfo(), tmvc, null,
                    initConfig.getLat(), initConfig.getLon(), initConfig.getZoom());
            initialized = true;
        }
        mapView.setOffline(initConfig.isOffline());
        mapView.setTapZoomEnabled(initConfig.isTapZoomEnabled());
        mapView.centerOn(initConfig.getLat(), initConfig.getLon());
        mapView.applyZoomLevel(initConfig.getZoom());
        mapView.setShowZoomAnimation(initConfig.isShowZoomAnimation());

        // Controls are only ever hidden here, never made visible again.
        if (!initConfig.isZoomControlsVisible()) {
            zoomControls.setVisibility(View.GONE);
        }

        // Stored last; the touch and map-change callbacks read it from here on.
        this.initConfig = initConfig;
    }

    /**
     * Applies the config; before the view exists it is kept for onCreateView.
     */
    public void applyInitConfig(Context ctx, InitConfig initConfig) {
        if (mapView == null) {
            this.initConfig = initConfig;
        } else {
            initialize(ctx, initConfig);
        }
    }

    /**
     * Show the bounding box of this map, draw it as mask to highlight the area.
     *
     * @param bbox The bounding box
     * @param drawMask If `true` draw the maskLayer over the rest of the visible map.
     * @param maskColor The color for the maskLayer if 'drawMask' is `true`.
     * @param zoomToBox If <code>true</code> zoom to the bounding box.
     * @param centerMap If <code>true</code> center the map on the bounding box.
     */
	private void showBounds(final BBox bbox, final boolean drawMask, final int maskColor, final boolean zoomToBox,
            final boolean centerMap) {
        applyWhenReady(new MapViewAction() {
            @Override
            public void apply(MapView mapView) {
                if (zoomToBox) {
                    // One level further out than the level returned for the box, e.g. 11 when the
                    // box fits at 12, which leaves room around the box.
                    int zoom = mapView.getZoomForBox(bbox) - 1;
                    mapView.applyZoomLevel(zoom);
                }

                if (centerMap) {
                    AGeoPoint center = new AGeoPoint();
                    bbox.center(center);
                    mapView.setMapCenter(center);
                }

                // The mask layer is created once. drawMask and maskColor only count on that first
                // call; later calls just move the box.
                if (maskLayer == null) {
                    maskLayer = new BBoxOverlay(getActivity(), bbox);
                    if (drawMask) {
                        maskLayer.setMode(BBoxOverlay.DrawMode.MASK);
                        maskLayer.setMaskColor(maskColor);
                    }
                    mapView.addOverlay(maskLayer);
                } else {
                    maskLayer.setBBox(bbox);
                }
                mapView.cancelTileRequests();
            }
        });
	}
	
	/**
	 * Update the zoom-control's button states.
	 * 
	 * @param zoomLevel The current zoom-level.
	 */
	private void setZoomControlState(final int zoomLevel) {
		final TileProvider tc = mapView.getTileCache();
		// Buttons are disabled at the provider's limits, e.g. with max zoom 18 zoom-in is off at
		// level 18, and with min zoom 0 zoom-out is off at level 0.
		zoomControls.setIsZoomInEnabled(zoomLevel < tc.getMaxZoom());
		zoomControls.setIsZoomOutEnabled(zoomLevel > tc.getMinZoom());
		zoomControls.setZoomLevel(zoomLevel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label comes only from the fragment arguments, so it is restored when the fragment is
		// recreated.
		if (getArguments() != null && getArguments().containsKey(ARG_LABEL)) {
			label = getArguments().getString(ARG_LABEL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_map_preview, container, false);

		mapView = v.findViewById(R.id.mapview);
		// Animation is off until initialize applies the config's setting.
		mapView.setShowZoomAnimation(false);
		zoomControls = v.findViewById(R.id.zoom_controls);
		
		tvInitLabel = v.findViewById(R.id.tv_label_init);
		
        if (label != null) {
			TextView tv = v.findViewById(R.id.tv_label);
			tv.setText(label);
			tv.setVisibility(View.VISIBLE);
		}

		// A config set before the view exists is applied here. The cache dir is always the app
		// root dir here, whatever the config holds.
		if (initConfig != null) {
			File cacheDir = AppUtils.getAppRootDir(getActivity());
			mapView.initialize(getActivity(), cacheDir, initConfig.getTileCacheInfo(), tmvc, 
                    null, initConfig.getLat(), initConfig.getLon(), initConfig.getZoom());
			initialized = true;
			if (!initConfig.isZoomControlsVisible())
				zoomControls.setVisibility(View.GONE);
		}

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Controls and the activity are updated only when the zoom call reports a change.
                if (mapView.zoomInAt(null)) {
					setZoomControlState(mapView.getZoomLevel());
					notifyZoomChanged(mapView.getZoomLevel());
				}

			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mapView.zoomOutAt(null)) {
					setZoomControlState(mapView.getZoomLevel());
					notifyZoomChanged(mapView.getZoomLevel());
				}

			}
		});

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapView.destroy();
		mapView.pauseLoading();
		markerLayer = null;
		waypointLayer = null;
		maskLayer = null;
		trackLayer = null;
		mapReady = false;
		initialized = false;
	}

    /**
     * Defines the init-config to use for <code>TileMapPreviewFragment</code>.
     */
	public static final class InitConfig {

		private final TileProvider tileCacheInfo;
		private final double lat;
		private final double lon;
		private int zoom;
		private boolean offline;
		private boolean locked;
		private boolean tapZoomEnabled;
        /**
         * Drawing is on unless setDoDraw(false) is called, and zoom controls are visible by
         * default. A null cacheDir means the app root dir.
         */
        private boolean doDraw;
        private File cacheDir;
        private boolean zoomControlsVisible = true;
        private boolean showZoomAnimation;

		/**
		 * The constructor always enables drawing; cache dir, control visibility and zoom animation
		 * are set afterwards through the setters.
		 */
		public InitConfig(final TileProvider tcInfo, final double lat, final double lon, final int zoom, boolean offline, boolean locked, boolean tapZoomEnabled) {
			this.tileCacheInfo = tcInfo;
			this.lat = lat;
			this.lon = lon;
			this.zoom = zoom;
			this.offline = offline;
			this.locked = locked;
			this.tapZoomEnabled = tapZoomEnabled;
            this.doDraw = true;
		}

        public File getCacheDir() {
            return cacheDir;
        }

        public void setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
        }

        public void setZoomControlsVisible(boolean visible) {
            this.zoomControlsVisible = visible;
        }

        public void setDoDraw(boolean doDraw) {
            this.doDraw = doDraw;
        }

        public boolean isZoomControlsVisible() {
            return zoomControlsVisible;
        }

        public void setShowZoomAnimation(boolean showZoomAnimation) {
            this.showZoomAnimation = showZoomAnimation;
        }

        public boolean isShowZoomAnimation() {
            return showZoomAnimation;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public TileProvider getTileCacheInfo() {
			return tileCacheInfo;
		}

		public double getLat() {
			return lat;
		}
		
		public double getLon() {
			return lon;
		}
		
		public int getZoom() {
			return zoom;
		}
		
		public boolean isOffline() {
			return offline;
		}
		
		public boolean isLocked() {
			return locked;
		}
		
		public boolean isTapZoomEnabled() {
			return tapZoomEnabled;
		}

        public boolean isDoDraw() {
            return doDraw;
        }
	}

    /**
     * Shows a list of points as one track, fitted and centered on the given box. The box is not
     * computed from the points here, and routePoints must not be null.
     */
    private static final class RouteOverlayAction implements MapViewAction {

        private final Activity activity;
        private final BBox bbox;
        private final ArrayList<AGeoPoint> routePoints;

        public RouteOverlayAction(Activity activity, BBox bbox, ArrayList<AGeoPoint> routePoints) {
            this.activity = activity;
            this.bbox = bbox;
            this.routePoints = routePoints;
        }

        @Override
        public void apply(MapView mapView) {
            mapView.applyZoomLevel(mapView.getZoomForBox(bbox) - 1);
            AGeoPoint center = new AGeoPoint();
            bbox.center(center);
            mapView.setMapCenter(center);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

            Resources res = activity.getResources();
            int defaultTrackColor = ContextCompat.getColor(activity, R.color.track_blue);
            // Track color and width come from the preferences, falling back to track_blue and
            // dip3.
            final int trackColor = prefs.getInt(StyleSettings.Companion.getTrackColorKey(), defaultTrackColor);
            final float lineWidth = prefs.getFloat(StyleSettings.Companion.getTrackWidthKey(), res.getDimension(R.dimen.dip3));

            TrackListOverlay trackLayer = new TrackListOverlay(activity, 100, 101, trackColor, lineWidth);
            TrackSet ts = new TrackSet();
            TrackSet.TrackSegment tp = new TrackSet.TrackSegment();
            // All points go into a single segment, so the route is drawn as one continuous line;
            // an empty list gives an empty segment.
            for (AGeoPoint route : routePoints) {
                tp.addPoint(new GeoFix(route.getLatitude(), route.getLongitude()));
            }
            ts.addSegment(tp);
            trackLayer.addTrack(ts, trackColor);
            mapView.addOverlay(trackLayer);
            mapView.invalidate();
        }
    }

    /**
     * Loads the track by id and draws it with the route color and width from the style settings.
     */
    private static final class TrackOverlayAction implements MapViewAction {

        private final Activity activity;
        private final long trackId;

        public TrackOverlayAction(Activity activity, long trackId) {
            this.activity = activity;
            this.trackId = trackId;
        }

        @Override
        public void apply(MapView mapView) {
            Context ctx = activity.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            StyleSettings styleSettings = StyleSettings.Companion.getInstance(ctx);

            int color = styleSettings.getIntPref(prefs, StyleSettings.Companion.getRouteColorKey());
            float width = styleSettings.getFloatPref(prefs, StyleSettings.Companion.getRouteWidthKey());

            P2PRouteOverlay routeOverlay = new P2PRouteOverlay(activity, color, width);

            routeOverlay.loadRoutes(new long[]{trackId});
            mapView.addOverlay(routeOverlay);

            mapView.invalidate();
        }
    }

	/**
	 * Set the way-point to be drawn on the map.
	 * 
	 * @param waypoint The way-point to be drawn at its position.
	 */
	public void showWayPoint(WayPoint waypoint){
		showWayPointAt(waypoint.getLatitude(), waypoint.getLongitude(), waypoint.getIconId());
	}
	
	/**
	 * Show a way-point on the map.
	 *
     * @param lat way-point's latitude
     * @param lon way-point's longitude
	 * @param iconId icon to be displayed.
	 */
	public void showWayPointAt(final double lat, final double lon, final int iconId) {
		// The layer is created and added at once, so the view must exist even though the way-point
		// itself waits for the map.
		if(waypointLayer == null) {
            Context ctx = getContext();
            Resources res = ctx.getResources();
            waypointLayer = new WayPointOverlay2(ctx, res.getDimension(R.dimen.dip240),
                    res.getDimension(R.dimen.sp12));
            mapView.addOverlay(waypointLayer);
        }

        applyWhenReady(new MapViewAction() {
            @Override
            public void apply(MapView mapView) {
                WayPoint newWP = new WayPoint("", lat, lon, -1L);
                newWP.setIconId(iconId);
                // Earlier way-points are removed, so only the last one is shown.
                waypointLayer.clearWayPoints();
                waypointLayer.add(newWP);
            }
        });
	}

	/**
	 * Show the given track without a ready-callback.
	 *
	 * @param track The <code>TrackSet</code> to be displayed.
	 * @param useBounds If <code>true</code> zoom to and center on the track's bounds.
	 */
	public void showTrackOverlay(final TrackSet track, final boolean useBounds) {
		// Passes a callback that does nothing.
		showTrackOverlay(track, useBounds, NoOpCallback.instance);
	}
	
	/**
	 * Show the given track.
	 * 
	 * @param track The <code>TrackSet</code> to be displayed.
	 * @param useBounds If <code>true</code> zoom to and center on the track's bounds.
	 * @param isReadyCallback This callback gets called as soon as the display of the track has been scheduled.
	 */
	public void showTrackOverlay(final TrackSet track, final boolean useBounds, final Function0<Unit> isReadyCallback) {
		new AsyncTask<Void, Void, BBox>() {
			@Override
			protected BBox doInBackground(Void... params) {
				// Bounds are computed off the main thread and only when needed; null keeps the
				// current position and zoom.
				return useBounds ? track.getBounds() : null;
			}
			
			protected void onPostExecute(final BBox box) {
                MapViewAction action = new MapViewAction() {
                    @Override
                    public void apply(MapView mapView) {
                        // Drawing stays off while the layer is cleared and refilled, so no frame
                        // shows the emptied layer; it is switched back on at the end.
                        mapView.setDoDraw(false);

                        if (box != null) {
                            mapView.applyZoomLevel(mapView.getZoomForBox(box) - 1);
                            AGeoPoint center = new AGeoPoint();
                            box.center(center);
                            mapView.setMapCenter(center);
                        }

                        Context ctx = getContext();
                        // The track layer is created once; later calls clear it, so only one track
                        // is shown at a time.
                        if (trackLayer == null) {
                            final int trackColor = ContextCompat.getColor(ctx, R.color.mc_blue1);
                            final float lineWidth = getResources().getDimension(R.dimen.dip5);
                            trackLayer = new TrackListOverlay(ctx, 100, 101, trackColor, lineWidth);
                            mapView.addOverlay(trackLayer);
                        } else {
                            trackLayer.clear();
                        }
                        int color = ContextCompat.getColor(ctx, R.color.mc_blue1);

                        trackLayer.addTrack(track, color);
                        mapView.setDoDraw(true);
                    }

                };

                applyWhenReady(action);
                // The callback fires once the action is scheduled. If the map isn't ready yet,
                // this is before the track is drawn. A null callback is allowed.
                mapView.cancelTileRequests();
                if (isReadyCallback != null) {
                    isReadyCallback.invoke();
                }
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Highlight the bounding box by masking the area around it.
	 *
	 * @param bbox The bounding box
	 */
	public void showBBoxHighlight(final BBox bbox){
		// Translucent black with alpha 0x66 of 0xFF, about 40 %. No zoom or centering, only the
		// mask.
		showBounds(bbox, true, Color.parseColor("#66000000"), false, false);
	}
	
	/**
	 * Show a BBox and zoom to it.
	 * 
	 * @param bbox The bounding box.
	 */
	public void showBBox(final BBox bbox) {
		// Zooms to and centers on the box, without a mask.
		showBounds(bbox, false, 0, true, true);
	}

    /**
     * Show a route on the map.
     * @param bbox The <code>BBox</code> of the given route.
     * @param routePoints The route's points.
     */
    public void showRoute(BBox bbox, ArrayList<AGeoPoint> routePoints){
        applyWhenReady(new RouteOverlayAction(getActivity(), bbox, routePoints));
    }

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Call if the map's view needs to be refreshed.
     */
    public void resumeMap() {
        // Only cancels pending tile requests.
        mapView.cancelTileRequests();
	}

	public TextView getInitLabel() {
		return tvInitLabel;
	}

    /**
     * Empty holder that cannot be instantiated from outside.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
