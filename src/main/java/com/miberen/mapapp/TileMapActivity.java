/*
 * Runs the main map screen: it builds the tiled map view and its overlays from saved preferences,
 * keeps them in step with the tracking service, and turns toolbar, drawer, touch and intent events
 * into map changes. Binder callbacks from the service are posted to the main-thread handler, and
 * only there do they touch views, overlays or the cached service state. The map position, zoom,
 * scale and base layer go to shared preferences on pause and are read back on create. Another
 * screen's requests arrive by intent or through the static pending layer result. They are run only
 * once the map view has been laid out or the screen has resumed.
 */
package com.miberen.mapapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miberen.mapapp.dialog.ListItemSelectDialogFragment;
import com.miberen.mapapp.export.PrintMapTask;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Orientation;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.RouteSummary;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.TrackListOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.ui.NorthUpButton;
import com.miberen.mapapp.ui.SMZoomControls;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The map screen: the tiled map view with its overlays, toolbar, zoom controls, compass, the
 * navigation drawer and the legend drawer. It is bound to the tracking service (see
 * {@link TrackRecordActivity}) and shows what other screens send with ACTION_VIEW and the extra
 * "com.miberen.view.what".
 */
public class TileMapActivity extends TrackRecordActivity implements MapHost, TileMapViewCallback,
        TrackServiceConnection.ServiceListener, WayPointsCallback,
        ListItemSelectDialogFragment.SingleItemSelectDialogFragmentCallback {

    /**
     * Intent extra naming what to show; handleIntent reads it and then removes it from the intent.
     */
    private static final String EXTRA_WHAT = "com.miberen.view.what";
    /**
     * Fragment tags; the drawer and legend tags let onCreate find the restored fragments after
     * recreation, and the tutorial tag stops a second tutorial being added.
     */
    private static final String TAG_LAYER_TOGGLE = "layerToggle";
    private static final String TAG_NAV_DRAWER = "navDrawer";
    private static final String TAG_LEGEND = "mapLegend";
    private static final String TAG_TUTORIAL = "tutorial";

    /**
     * Toolbar item ids. They must stay clear of 301 to 305, which addMenuItem uses for the
     * navigation sub menu and onOptionsItemSelected matches in the same switch.
     */
    private static final int MENU_LOCATE = 401;
    private static final int MENU_RECORD = 402;
    private static final int MENU_NAVIGATION = 403;
    private static final int MENU_LAYERS = 406;
    private static final int MENU_ADD_WAYPOINT = 407;
    private static final int MENU_SEARCH = 408;
    private static final int MENU_MEASURE = 409;
    private static final int MENU_NEW_ROUTE = 410;
    private static final int MENU_PRINT = 411;
    private static final int MENU_SHARE_MAP = 412;
    private static final int MENU_CACHE_MAP = 413;
    /**
     * Passed as the action code to checkConnectionForDownload; onPositive matches it to tell this
     * warning apart from the actions its superclass handles.
     */
    private static final int AC_DOWNLOAD_ANYWAY = 414;
    /**
     * Only a selection carrying this action code reaches the view or share step in
     * onSingleItemSelected.
     */
    private static final int ACTION_SHARE_MAP = 323;

    /**
     * A layer another screen added or changed, shown once the map screen is in front again.
     */
    private static LayerAddedOrUpdatedInfo tmpResult;

    /**
     * Built while the activity is constructed, so it posts to the main thread; the service
     * callbacks and long presses use it to get back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private SharedPreferences prefs;
    private LayerManager layerDatabase;
    private ScreenTileMapView mapView;
    private OverlayManager overlayManager;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private SMZoomControls zoomControls;
    private NorthUpButton compassView;
    private RelativeLayout rootView;
    private RelativeLayout mapContainer;
    private RelativeLayout contentContainer;
    private OnMapDatafieldContainer datafieldContainer;
    private NavigationDrawerFragment navigationDrawer;
    private MapLegendFragment legendFragment;
    private boolean legendRegistered;
    private Runnable pendingActions;
    /**
     * True while the map turns with the heading; the compass then is not in north-up mode.
     */
    private boolean northUp;
    private TrackServiceConnection serviceConnection;
    /**
     * Last state flags from the service, cached so that menu building, location updates and
     * showDatafield need no remote call.
     */
    private int serviceState;
    private BannerHolder bannerHolder;
    /**
     * The picture written by the last share export, kept so that onSingleItemSelected can view or
     * share it after the task ends.
     */
    private File lastExport;
    /**
     * Source id of the base map layer. onCreate reads it from preferences, setTileCache changes
     * it, and onPause saves it.
     */
    private long layerId;
    /**
     * Created on the first waypoint address lookup and stopped in onDestroy; it stays null until
     * then.
     */
    private com.android.volley.RequestQueue requestQueue;

    /**
     * The service calls these methods on a binder thread, so each one posts its work to handler
     * and does not touch views directly.
     */
    private final TrackingServiceCallback.Stub serviceCallback = new TrackingServiceCallback.Stub() {
        @Override
        public void onLocationChangedExtended(Location loc, boolean tracking, float speed, int elevation,
                                              boolean speedTimeout, boolean elevationTimeout) {
            // The speed, elevation and timeout values are not used on the map, so the extended
            // call funnels into the plain location path.
            onLocationChanged(loc, tracking, speed, elevation);
        }

        @Override
        public void onLocationChanged(final Location loc, boolean tracking, float speed, int elevation) {
            // The location is captured as final so the posted runnable can use it after this
            // binder call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLocationUpdate(loc);
                }
            });
        }

        @Override
        public void onOrientationChanged(final Orientation o) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The map view may not exist yet, and the service may report no orientation.
                    if (o == null || mapView == null) return;
                    compassView.setHeading(o.getAzimuth());
                    if (northUp) {
                        // The map turns opposite to the heading: an azimuth of 90 rotates the map
                        // to -90, so the direction of travel points up.
                        mapView.rotateTo(-o.getAzimuth(), false);
                    }
                }
            });
        }

        @Override
        public void onPositionChanged(final AGeoPoint pos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each reported position extends the route line drawn by the overlay manager.
                    if (overlayManager != null && pos != null) {
                        overlayManager.addRoutePoint(pos);
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(int oldStatus, final int newStatus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The whole flag set is re-applied, so overlays, data fields and toolbar icons
                    // all follow the new status together.
                    applyServiceState(newStatus);
                }
            });
        }
    };

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the service binding support that getTrackService and
        // setTrackService rely on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tile_map_activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        layerDatabase = LayerManager.Companion.getInstance(this);

        rootView = findViewById(R.id.root);
        mapContainer = findViewById(R.id.framelayout_map);
        contentContainer = findViewById(R.id.content_container);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(new NavDrawerListener(this, drawerToggle));
        drawerToggle.syncState();

        // After recreation the FragmentManager has already restored both fragments, so they are
        // looked up by tag; adding them again would put duplicates into the drawers.
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            navigationDrawer = new NavigationDrawerFragment();
            legendFragment = new MapLegendFragment();
            fm.beginTransaction()
                    .add(R.id.nav_drawer, navigationDrawer, TAG_NAV_DRAWER)
                    .add(R.id.map_legend, legendFragment, TAG_LEGEND)
                    .commit();
        } else {
            navigationDrawer = (NavigationDrawerFragment) fm.findFragmentByTag(TAG_NAV_DRAWER);
            legendFragment = (MapLegendFragment) fm.findFragmentByTag(TAG_LEGEND);
        }

        // The map: the selected layer at the last position (microdegrees), or the layer's own
        // bounds on the first start.
        mapView = findViewById(R.id.mapview);
        // A negative stored id is raised to 0, so the lookup never receives a negative layer id.
        layerId = Math.max(0L, prefs.getLong("map.layer.id", 0L));
        // Null means the stored layer is gone or was never set; the fallback below then tries the
        // first base layer.
        TileProvider tc = layerDatabase.getTileCacheInfo(this, layerId);
        if (tc == null) {
            // No (or no longer an) existing layer selected: the first visible base layer.
            ArrayList<LayerManager.LayerInfo> base = layerDatabase.queryLayers("overlay=? AND hidden!=?", new String[]{"0", "1"});
            if (!base.isEmpty()) {
                layerId = base.get(0).getId();
                tc = layerDatabase.getTileCacheInfo(this, layerId);
            }
        }
        // Checked before the defaults are applied, because the latitude read below returns 0 both
        // for a missing key and for a stored equator position.
        final boolean hasPosition = prefs.contains("map.lat");
        double lat = AGeoPoint.microToDegree(prefs.getInt("map.lat", 0));
        double lon = AGeoPoint.microToDegree(prefs.getInt("map.lon", 0));
        // Without a stored zoom the layer's minimum zoom is used, or 2 when no layer could be
        // found.
        int zoom = prefs.getInt("map.zoom", tc != null ? tc.getMinZoom() : 2);
        File root = AppUtils.getAppRootDir(this);
        // When no layer exists, init is skipped and only a toast is shown; the view still receives
        // its scale and overlays below.
        if (tc != null) {
            mapView.init(this, root, tc, this, lat, lon, zoom);
        } else {
            Toast.makeText(this, R.string.map_layer_no_longer_exists, Toast.LENGTH_LONG).show();
        }
        mapView.setBaseScale(prefs.getFloat("map.scale", 1f));

        // The overlay manager must exist before the overlays are fetched below and before
        // restoreOverlays runs.
        overlayManager = new OverlayManager(this, mapView);
        // The crosshair and the scale bar are always on the map.
        overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_CENTER_OVERLAY);
        overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_SCALE_OVERLAY);
        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
            // The grid starts hidden (as when the preference is switched on while the map runs).
            overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_GRID_OVERLAY).setVisible(true);
        }

        zoomControls = findViewById(R.id.zoom_controls);
        // The zoom buttons step one level from the view's current zoom and go through
        // setZoomLevel, which keeps the controls' display in step.
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoomLevel(mapView.getZoomLevel() + 1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoomLevel(mapView.getZoomLevel() - 1);
            }
        });
        // A long press on the zoom controls opens the zoom and scale slider.
        zoomControls.setOnLongClickListener(new FragmentLongClickListener(this));
        // The controls start at whatever zoom init applied, so they match even before the first
        // zoom change.
        zoomControls.setZoomLevel(mapView.getZoomLevel());

        compassView = findViewById(R.id.compass_view);
        compassView.setOnClickListener(new NorthUpClickListener(this));
        // North-up mode is the default here; restored state below may turn it off when the map was
        // following the heading.
        compassView.setNorthUpMode(true);

        datafieldContainer = findViewById(R.id.onmap_datafields);
        // The data field strip gets its height computed once, from the device size, before any
        // fields are bound.
        datafieldContainer.getLayoutParams().height = OnMapDatafieldContainer.Companion.calculate(this).getSize();

        // A recreated screen takes its overlays and rotation mode from the saved state, not from
        // the defaults above.
        if (savedInstanceState != null) {
            overlayManager.restoreOverlays(this, savedInstanceState);
            northUp = savedInstanceState.getBoolean("northUp");
            // The compass shows north-up mode exactly when the map is not rotating with the
            // heading, so the saved flag is inverted here.
            compassView.setNorthUpMode(!northUp);
            if (savedInstanceState.containsKey("bbox")) {
                // Posting to the map view delays the restore until after layout, when the view has
                // the size needed to fit a box.
                mapView.post(new RestoreBBoxRunnable(this, savedInstanceState));
            }
        } else if (!hasPosition && tc instanceof BoundedTileSource) {
            final BBox bounds = ((BoundedTileSource) tc).getBounds();
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    // Run after layout so that getZoomForBox sees the map's real pixel size.
                    zoomToBox(bounds);
                }
            });
        }

        // Subclasses get the hook only after all views and overlays exist.
        onRootLayout(rootView);

        // The connection reports back through onServiceBound, which registers the callback and
        // applies the service's current state.
        serviceConnection = new TrackServiceConnection(this, this);

        // A recreated screen skips its intent, because handleIntent has already removed the extra
        // it acted on.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
            if (getIntent() != null && getIntent().getBooleanExtra("frst.strt", false)) {
                // The tutorial is posted to the map view so it is added after the first layout.
                mapView.post(new ShowTutorialRunnable(this, TutorialFragment.Companion.getVersion()));
            }
        }
    }

    /**
     * Hook for the concrete map screen, called once the layout is set up.
     *
     * @param main the root layout of the screen
     */
    protected void onRootLayout(RelativeLayout main) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, not the one that first started
        // the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again here because the drawer's restored open state is only known after onCreate
        // has finished.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration so that its toolbar icon keeps matching the
        // drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change made in the settings screen takes effect on return.
        rootView.setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false));
        applyPendingActions();
        // The static result is cleared right after it is shown, so a later resume does not show
        // the same dialog again.
        if (tmpResult != null) {
            showLayerAddedResult(tmpResult);
            tmpResult = null;
        }
        // Updates stopped in onPause restart only when the container was bound to a service mode.
        if (datafieldContainer.isActive()) {
            datafieldContainer.startUpdates();
        }
        // Called on each resume so that a pro unlock made on another screen removes the banner.
        resetBanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop before the state is saved so that nothing refreshes the hidden fields while
        // the screen is paused.
        datafieldContainer.stopUpdates();
        // The position is kept as microdegrees, the way the other screens read it.
        prefs.edit()
                .putInt("map.lat", AGeoPoint.degreeToMicro(mapView.getLatitude()))
                .putInt("map.lon", AGeoPoint.degreeToMicro(mapView.getLongitude()))
                .putInt("map.zoom", mapView.getZoomLevel())
                .putFloat("map.scale", mapView.getBaseScale())
                .putLong("map.layer.id", layerId)
                .apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The overlays write their own state into the bundle; onCreate hands the same bundle to
        // restoreOverlays.
        overlayManager.saveOverlays(outState);
        BBox visible = new BBox();
        mapView.zoomToBox(visible);
        // The box stored under "bbox" is what onCreate checks for, and then hands the saved state
        // to RestoreBBoxRunnable.
        outState.putParcelable("bbox", visible);
        outState.putInt("zoom", mapView.getZoomLevel());
        outState.putBoolean("northUp", northUp);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed while the binding still exists; after unbind the service object
        // can no longer be reached.
        ITrackingService ts = getTrackService();
        if (ts != null) {
            try {
                ts.removeListener(serviceCallback);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        serviceConnection.unbind();
        // The legend is only removed from the three managers when it was registered with them, as
        // recorded through setLegendRegistered.
        if (legendRegistered && legendFragment != null) {
            LayerManager2.Companion.getInstance(this).removeListener(legendFragment);
            TrackManager.Companion.getInstance(this).removeListener(legendFragment);
            RouteStore.Companion.getInstance(this).removeListener(legendFragment);
        }
        if (bannerHolder != null) {
            bannerHolder.destroyBanner(this);
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }
        // Overlays and map resources are released before super.onDestroy, while the views still
        // exist.
        overlayManager.release();
        mapView.releaseResources();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, the navigation drawer before the legend, and only
        // leaves the screen when both are closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tracking service

    @Override
    public void onServiceBound(ITrackingService service) {
        // A connection without a binder gives no service.
        if (service == null) return;
        // Stored before the listener is added, because applyServiceState reads the service back
        // through getTrackService.
        setTrackService(service);
        try {
            service.addListener(serviceCallback);
            // The current flags are applied at once, so the screen shows the right state even if
            // the service sends no status change.
            applyServiceState(service.getStateFlags());
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    /**
     * Both accessors return the same service the superclass holds; it is null while unbound.
     */
    public ITrackingService getRemoteService() {
        return getTrackService();
    }

    public ITrackingService getTrackingService() {
        return getTrackService();
    }

    /**
     * The service state flags (as {@link RecordingHelper} reads them) decide which overlays and
     * data fields show and which toolbar icons are used.
     */
    private void applyServiceState(int state) {
        // Stored first so that menu building, showDatafield and onLocationUpdate see the new
        // flags.
        serviceState = state;
        overlayManager.applyNavigationFlags(getTrackService(), state);
        ITrackingService ts = getTrackService();
        // The masks are tested in this order, and the first one LayerUtils.hasFlag accepts picks
        // the data field mode. For example, flags that match both 66 and 144 give mode 1, because
        // 66 is tested first. A state matching none of the masks gives 0.
        int mode = LayerUtils.hasFlag(state, 66) ? 1 : LayerUtils.hasFlag(state, 144) ? 2
                : LayerUtils.hasFlag(state, 288) ? 3 : LayerUtils.hasFlag(state, 1548) ? 4 : 0;
        // Fields show only when a service is bound and a mode was chosen; otherwise a running
        // container is stopped and hidden.
        if (ts != null && mode != 0) {
            datafieldContainer.bind(this, ts, mode);
            datafieldContainer.show();
        } else if (datafieldContainer.isActive()) {
            datafieldContainer.stopUpdates();
            datafieldContainer.hide();
        }
        // The toolbar icons depend on the flags, so the menu is rebuilt.
        supportInvalidateOptionsMenu();
    }

    private void onLocationUpdate(Location loc) {
        // Guards against a position arriving before the overlays exist.
        if (loc == null || overlayManager == null) return;
        // Following the position (flags 512/1024) keeps the map centred on it.
        boolean follow = LayerUtils.hasFlag(serviceState, 1536);
        // The location arrow gets the bearing only where the fix has one; the value 3 and the flag
        // 64 are passed through as they are.
        overlayManager.updateLocation(loc, loc.hasBearing(), loc.getBearing(), 3, LayerUtils.hasFlag(serviceState, 64));
        if (follow) {
            mapView.setMapCenter(loc);
        }
        mapView.invalidate();
    }

    public boolean isTrackingActive() {
        ITrackingService ts = getTrackService();
        try {
            // A remote failure is logged and counted as not tracking, so callers always get an
            // answer.
            return ts != null && LayerUtils.hasFlag(ts.getStateFlags(), 66);
        } catch (RemoteException e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * Centres the map on the last known position and starts location updates.
     */
    public void toggleLocation() {
        ITrackingService ts = getTrackService();
        // The service is asked to start or resume the track before the map centres, so location
        // updates flow.
        RecordingHelper.INSTANCE.startOrResumeTrack(this, ts);
        // getOverlay is called only so the location arrow is on the map; its return value is not
        // used.
        overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_LOCATION_ARROW_OVERLAY);
        if (ts != null) {
            try {
                // When the service has no location yet, the map keeps its place and only the arrow
                // overlay is added.
                Location loc = ts.getFirstLocation();
                if (loc != null) {
                    mapView.setMapCenter(loc);
                    mapView.invalidate();
                }
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Stops the tracking service and leaves the app.
     */
    public void stopAndQuit() {
        ITrackingService ts = getTrackService();
        if (ts != null) {
            try {
                // Tracking is paused before unbinding, while the service can still be reached
                // through the binder.
                ts.pauseTracking();
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        serviceConnection.unbind();
        // Stopping the service is needed as well as unbinding, because a started service keeps
        // running without bound clients.
        stopService(new Intent(this, TrackingService.class));
        finish();
    }

    /**
     * Quits at once when nothing runs; otherwise the running operations are listed first.
     */
    public void quitApp() {
        int state = 0;
        ITrackingService ts = getTrackService();
        try {
            // With no service the state is 0, and so is the state after a remote failure, so the
            // screen then quits without asking.
            state = ts != null ? ts.getStateFlags() : 0;
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
        // Only states with running operations show the dialog; the user then decides whether to
        // stop them.
        if (StopAndQuitDialog.COMPANION.hasActiveFlags(state)) {
            DialogUtils.showDialogIfAlive(this, new StopAndQuitDialog());
        } else {
            stopAndQuit();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Map view and overlays

    public ScreenTileMapView getMapView() {
        return mapView;
    }

    /**
     * The screen has a single map, so every map view id maps to the same view.
     */
    @Override
    public MapView getMapView(int mapViewId) {
        return mapView;
    }

    public ScreenTileMapView getMapView2(int mapViewId) {
        return mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    @Override
    public OverlayManager getOverlayManager(int mapViewId) {
        return overlayManager;
    }

    public LayerManager getLayerDatabase() {
        return layerDatabase;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setZoomLevel(int zoom) {
        // The controls update when the view accepts the level or is already at it. When
        // applyZoomLevel reports false and the requested level differs from the current one, the
        // controls keep their old value.
        if (mapView.applyZoomLevel(zoom) || zoom == mapView.getZoomLevel()) {
            zoomControls.setZoomLevel(mapView.getZoomLevel());
        }
        // The view is redrawn in both cases, even when the zoom was not applied.
        mapView.invalidate();
    }

    public void setMapScale(float scale) {
        mapView.setBaseScale(scale);
        mapView.invalidate();
    }

    /**
     * Centres the map on the box and picks the largest zoom level that shows all of it.
     */
    public void zoomToBox(BBox box) {
        // A null box does nothing, so callers may pass the bounds of an empty track set.
        if (box == null) return;
        AGeoPoint center = new AGeoPoint();
        box.center(center);
        mapView.setMapCenter(center);
        // A zoom of 0 or less leaves the current zoom in place and only moves the centre.
        int z = mapView.getZoomForBox(box);
        if (z > 0) {
            setZoomLevel(z);
        }
        // Requests queued for the old view are cancelled, so only tiles for the new area load.
        mapView.cancelTileRequests();
    }

    /**
     * Like {@link #zoomToBox(BBox)}, with the zoom level kept within minZoom..maxZoom.
     */
    public void showBox(BBox box, int minZoom, int maxZoom) {
        // Unlike zoomToBox, this method has no null check, so the box must not be null.
        AGeoPoint center = new AGeoPoint();
        box.center(center);
        mapView.setMapCenter(center);
        int z = mapView.getZoomForBox(box);
        // A maxZoom of 0 or less means no upper limit. For example, a box needing zoom 17 with
        // range 3..15 gives 15; one needing 1 gives 3.
        if (maxZoom > 0) z = Math.min(z, maxZoom);
        z = Math.max(z, minZoom);
        setZoomLevel(z);
        mapView.cancelTileRequests();
    }

    /**
     * Switches the map to the tile source. With checkBounds, a source whose bounds do not hold the
     * map centre offers to move there (or to go back to the previous map).
     */
    public void setTileCache(TileProvider tc, boolean checkBounds) {
        if (tc == null) return;
        // Remembered before the switch so the out-of-bounds dialog can offer to go back to the
        // previous map.
        long prevLayerId = layerId;
        mapView.setTileCache(tc);
        // A source with a negative id leaves the stored base layer unchanged, so the next start
        // reopens the last layer that has an id.
        if (tc.sourceId >= 0) {
            layerId = tc.sourceId;
            prefs.edit().putLong("map.layer.id", layerId).apply();
        }
        // A new source can change the view's zoom, so the controls are updated from the view, not
        // from the old value.
        zoomControls.setZoomLevel(mapView.getZoomLevel());
        if (checkBounds && tc instanceof BoundedTileSource) {
            BBox bounds = ((BoundedTileSource) tc).getBounds();
            // Only a centre outside the bounds triggers the offer; sources without bounds are
            // never checked.
            if (bounds != null && !bounds.contains(mapView.getLatitude(), mapView.getLongitude())) {
                OutOfBoundsDialogFragment dlg = new OutOfBoundsDialogFragment();
                Bundle args = new Bundle();
                args.putParcelable("bbox", bounds);
                args.putInt("minz", tc.getMinZoom());
                args.putInt("maxz", tc.getMaxZoom());
                // The dialog receives the bounds, the source's zoom range and the previous id, so
                // it can either move the map or restore the previous layer.
                args.putLong("prevLayerId", prevLayerId);
                dlg.setArguments(args);
                DialogUtils.showDialogIfAlive(this, dlg);
            }
        }
        if (legendFragment != null) {
            // The legend reloads because it describes the current base layer.
            legendFragment.reloadLegend();
        }
        mapView.invalidate();
    }

    /**
     * Shows the tiled overlay layer with this id over the map (-1 removes it).
     */
    public void setTiledOverlayCache(long overlayLayerId) {
        // A negative id gives a null source, which removes the tiled overlay.
        TileProvider tc = overlayLayerId >= 0 ? layerDatabase.getTileCacheInfo(this, overlayLayerId) : null;
        mapView.setTiledOverlayTileCache(tc);
        mapView.invalidate();
    }

    public void setTileOverlay(TileProvider overlay) {
        mapView.setTiledOverlayTileCache(overlay);
        mapView.invalidate();
    }

    public void showErrorReport(MessageLog report) {
        // A null report or one without errors shows nothing.
        if (report != null && report.hasErrors()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(report.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Loads the tracks into the track overlay; with zoomTo the map shows all of them.
     */
    public void applyTracks(long[] ids, boolean zoomTo) {
        TrackListOverlay tlo = (TrackListOverlay) overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_TRACKS_OVERLAY);
        TrackManager tm = TrackManager.Companion.getInstance(this);
        BBox box = null;
        // Colours continue from the tracks already shown, so new tracks do not reuse the colours
        // of earlier ones.
        int count = tlo.getTrackCount();
        for (long id : ids) {
            TrackSet ts = tm.loadTrack(id);
            // Tracks that fail to load are skipped; the others are still shown.
            if (ts == null) continue;
            tlo.addTrack(ts, OverlayManager.LayerTypes.INSTANCE.getTrackColorOrPref(prefs, this, count++));
            BBox b = ts.getBounds();
            if (b != null) {
                // The first box is built anew from the track's corners, so the track's own bounds
                // object is not the one the union calls run on.
                box = box == null ? new BBox(b.getNorth(), b.getEast(), b.getSouth(), b.getWest()) : box.union(b);
            }
        }
        // When no loaded track has bounds, the map does not move even if zoomTo is set.
        if (zoomTo && box != null) {
            zoomToBox(box);
        }
        mapView.invalidate();
    }

    /**
     * Shows the routes on the map and zooms to them.
     */
    public void zoomToRoutes(long[] ids) {
        P2PRouteOverlay ro = (P2PRouteOverlay) overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_P2PROUTE_OVERLAY);
        // loadRoutes returns the combined bounds of the routes, or null, in which case the map
        // stays where it is.
        BBox box = ro.loadRoutes(ids);
        if (box != null) {
            zoomToBox(box);
        }
        mapView.invalidate();
    }

    /**
     * Puts the waypoints into the waypoint overlay and zooms to them.
     */
    public void showWayPoints(ArrayList<WayPoint> wps) {
        // A null or empty list changes nothing.
        if (wps == null || wps.isEmpty()) return;
        WayPointOverlay2 wpo = (WayPointOverlay2) overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_WAYPOINTS_OVERLAY);
        wpo.addAll(wps);
        // A single point only centres the map and keeps its zoom, since one point has no area to
        // fit.
        if (wps.size() == 1) {
            mapView.setMapCenter(wps.get(0).getGeoPoint());
        } else {
            zoomToBox(BBox.fromPoints(wps));
        }
        mapView.invalidate();
    }

    @Override
    public void onWayPointsSelected(ArrayList<WayPoint> wayPoints) {
        showWayPoints(wayPoints);
    }

    /**
     * Opens the route editor on the route (-1 for a new one).
     */
    public void startRouteEditor(long routeId) {
        // An id of -1 picks the constructor for a new route; any other id opens that route for
        // editing.
        final RouteEditActionMode mode = routeId == -1L ? new RouteEditActionMode(this) : new RouteEditActionMode(this, routeId);
        mode.startActionMode();
        // The editor takes over touches until its action mode ends; onSupportActionModeFinished
        // then removes this listener.
        mapView.setOnTouchListener(new EditTouchListener() {
            @Override
            boolean onSelect(MotionEvent ev) {
                return mode.onTap(ev.getX(), ev.getY());
            }

            @Override
            boolean onDrag(MotionEvent ev) {
                return mode.onDrag(ev);
            }

            @Override
            void onAdd(MotionEvent ev) {
                mode.onAddPoint(ev);
            }
        });
    }

    /**
     * Starts measuring a path or area on the map.
     */
    public void startMeasuring() {
        // This local handler hides the activity's handler field inside the listener below.
        final OverlayTouchHandler handler = new OverlayTouchHandler(this);
        handler.startActionMode();
        mapView.setOnTouchListener(new EditTouchListener() {
            @Override
            boolean onSelect(MotionEvent ev) {
                return handler.onTap(ev.getX(), ev.getY());
            }

            @Override
            boolean onDrag(MotionEvent ev) {
                return handler.onTouch(ev);
            }

            @Override
            void onAdd(MotionEvent ev) {
                handler.addPoint(ev);
            }
        });
    }

    /**
     * The route editor and the measuring end with their action mode; the map then takes its
     * touches itself again.
     */
    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Clearing the listener gives all touches back to the map's own panning and zooming.
        mapView.setOnTouchListener(null);
    }

    /**
     * Touches for an editor on the map: a press on one of its points drags that point, a short tap
     * elsewhere adds a point, everything else moves the map.
     */
    private abstract class EditTouchListener implements View.OnTouchListener {
        /**
         * True from a down event that hit an editor point until its up event; while set, the
         * editor gets every move.
         */
        private boolean dragging;
        private float downX;
        private float downY;

        abstract boolean onSelect(MotionEvent ev);

        abstract boolean onDrag(MotionEvent ev);

        abstract void onAdd(MotionEvent ev);

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    // onSelect decides whether the press landed on a point; when it did, the first
                    // drag call places the point at once.
                    dragging = onSelect(ev);
                    if (dragging) onDrag(ev);
                    // Returning true while dragging keeps the gesture from the map; false lets the
                    // map view handle it and pan.
                    return dragging;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) onDrag(ev);
                    return dragging;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        onDrag(ev);
                        dragging = false;
                        return true;
                    }
                    // A tap counts only when the finger moved less than the touch slop on both
                    // axes and lifted before the long-press timeout. A press lasting longer than
                    // that timeout is left to the map's long-press handling.
                    float slop = android.view.ViewConfiguration.get(TileMapActivity.this).getScaledTouchSlop();
                    if (Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop
                            && ev.getEventTime() - ev.getDownTime() < android.view.ViewConfiguration.getLongPressTimeout()) {
                        onAdd(ev);
                    }
                    // Returns false even after a point is added, so the map view still sees the up
                    // event.
                    return false;
                default:
                    // Other actions, such as a second finger, follow the drag state, so pinch zoom
                    // works when nothing is being dragged.
                    return dragging;
            }
        }
    }

    /**
     * Saves a computed route; with needsConfirmation the user is asked first. A route saved before
     * (id not -1) is replaced.
     */
    public void showSaveRouteDialog(boolean needsConfirmation, final RouteSummary summary, final Route route) {
        Runnable save = new Runnable() {
            @Override
            public void run() {
                RouteStore rs = RouteStore.Companion.getInstance(TileMapActivity.this);
                // The copy is inserted first, and the old route is deleted only when the insert
                // returned an id, so a failed save keeps the route that was there.
                long id = rs.insertCalculatedRoute(summary, route);
                if (id != -1L && summary.id != -1L) rs.deleteRoutes(new long[]{summary.id});
                // The summary takes the new id, so the next save replaces this copy and not the
                // one already deleted.
                if (id != -1L) summary.id = id;
                onRouteSaved(id);
            }
        };
        confirmThen(needsConfirmation, save);
    }

    /**
     * Saves the tapped route points: a new route (id -1) is inserted, an existing one updated.
     */
    public void showSaveRouteDialogForPoints(boolean needsConfirmation, final RouteSummary summary,
                                             final ArrayList<AGeoPoint> points) {
        Runnable save = new Runnable() {
            @Override
            public void run() {
                RouteStore rs = RouteStore.Companion.getInstance(TileMapActivity.this);
                // An id of -1 marks an unsaved route. After the insert the summary keeps the new
                // id, so a second save updates it and does not insert it again.
                if (summary.id == -1L) {
                    summary.id = rs.insertRoute(summary, points, null);
                    onRouteSaved(summary.id);
                } else {
                    rs.updateRoutePoints(summary, points);
                    onRouteSaved(summary.id);
                }
            }
        };
        confirmThen(needsConfirmation, save);
    }

    private void confirmThen(boolean needsConfirmation, final Runnable action) {
        // Without confirmation the action runs at once on the calling thread; discarding in the
        // dialog does nothing.
        if (!needsConfirmation) {
            action.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_save_changes_title)
                .setMessage(R.string.dlg_save_changes_msg)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.discard, null)
                .show();
    }

    private void onRouteSaved(long id) {
        // An id of -1 is the failure value of the route store calls above, and it shows the error
        // toast.
        Toast.makeText(this, id != -1L ? R.string.changes_saved : R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------------------------------
    // UI parts

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getZoomControls() {
        return zoomControls;
    }

    public NorthUpButton getCompassView() {
        return compassView;
    }

    public boolean getNorthUp() {
        return northUp;
    }

    public void setNorthUp(boolean northUp) {
        this.northUp = northUp;
    }

    public RelativeLayout getRootView() {
        return rootView;
    }

    public RelativeLayout getMapContainer() {
        return mapContainer;
    }

    public RelativeLayout getContentContainer() {
        return contentContainer;
    }

    public NavigationDrawerFragment getNavigationDrawer() {
        return navigationDrawer;
    }

    public MapLegendFragment getLegendFragment() {
        return legendFragment;
    }

    public boolean getLegendRegistered() {
        return legendRegistered;
    }

    public void setLegendRegistered(boolean registered) {
        legendRegistered = registered;
    }

    public Runnable getPendingActions() {
        return pendingActions;
    }

    public void setPendingActions(Runnable action) {
        pendingActions = action;
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Shows the toolbar again and refreshes its items, whose hints the tutorial points at.
     */
    public void showToolbarTips() {
        showToolbar();
        supportInvalidateOptionsMenu();
    }

    public void showZoomControls() {
        zoomControls.setVisibility(View.VISIBLE);
    }

    public void hideZoomControls() {
        zoomControls.setVisibility(View.GONE);
    }

    public void showDatafield() {
        // The strip is shown only when it is bound or the service reports some state; a plain
        // request while idle leaves it hidden.
        if (datafieldContainer.isActive() || serviceState != 0) {
            datafieldContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideDatafield() {
        datafieldContainer.setVisibility(View.GONE);
    }

    public void setDataFieldsVisible(boolean visible) {
        if (visible) showDatafield();
        else hideDatafield();
    }

    /**
     * Runs the action once the navigation drawer is closed (at once when it is not open).
     */
    public void closeDrawerThen(Runnable action) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // The action is stored and the drawer closes; the drawer's close handling is expected
            // to run pendingActions then.
            pendingActions = action;
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // With the drawer already closed nothing is stored, so an older pending action stays
            // as it is.
            action.run();
        }
    }

    /**
     * Downloads of tiles are started only on Wi-Fi; otherwise the user is told why.
     */
    public boolean checkDownloadAllowed() {
        // The drawer fragment, layer id and action code go to the check, so the warning's continue
        // button comes back here as AC_DOWNLOAD_ANYWAY.
        return NetworkChangeReceiver.Companion.checkConnectionForDownload(this, navigationDrawer, layerId, AC_DOWNLOAD_ANYWAY);
    }

    /**
     * "Continue anyway" of the warnings checkDownloadAllowed shows: the map is cached all the same.
     */
    @Override
    public void onPositive(int action, Intent data) {
        if (action == AC_DOWNLOAD_ANYWAY) {
            // Continuing opens the area frame through the same drawer path as a normal start.
            closeDrawerThen(new ShowOverlayMenuAction(this));
        } else {
            super.onPositive(action, data);
        }
    }

    /**
     * Shows the tutorial when minVersion is 0 or the user has not yet seen that version.
     */
    public void showTutorial(int minVersion) {
        // A seen version at or above minVersion skips the tutorial. For example, seen 3 with
        // minVersion 2 returns; minVersion 0 always passes this check.
        if (minVersion > 0 && prefs.getInt("pres.tut.version", 0) >= minVersion) return;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_TUTORIAL) != null) return;
        // commitAllowingStateLoss is used because the call can arrive from a posted runnable after
        // the state has been saved.
        fm.beginTransaction().add(R.id.root, new TutorialFragment(), TAG_TUTORIAL).commitAllowingStateLoss();
    }

    /** The zoom controls' bottom margin in the layout (it keeps them above the scale bar), -1 until read. */
    private int zoomControlsMargin = -1;

    /**
     * Where the banner slides in, the map controls move up by its height.
     */
    public void setSelectedPage(int bottomOffset) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
        // The layout's margin is read once and kept, so offsets do not add up. With a margin of 24
        // and an offset of 50 the margin becomes 74, and an offset of 0 brings it back to 24.
        if (zoomControlsMargin < 0) zoomControlsMargin = lp.bottomMargin;
        lp.bottomMargin = zoomControlsMargin + bottomOffset;
        zoomControls.setLayoutParams(lp);
    }

    public boolean isProUnlocked() {
        return AppUtils.INSTANCE.hasOptionalFeature(this);
    }

    /**
     * Shows the banner of the free version in the slot at the bottom.
     */
    public void initAds() {
        // A holder that already exists is not created a second time.
        if (bannerHolder != null) return;
        bannerHolder = MapAppSpecificsHolder.getInstance(this).createOverlayProvider(this);
        // isBannerEnabled shows a ready interstitial (as SingleFragmentActivity uses it on close); it
        // does not gate the banner.
        if (bannerHolder != null) {
            ViewStub stub = findViewById(R.id.adView_viewstub);
            // The stub is missing once it has been inflated, which keeps the banner from being
            // inflated twice.
            if (stub != null) {
                bannerHolder.inflateBanner(this, stub, new BannerHandler(this));
            }
        }
    }

    /**
     * Drops the banner once the pro version is unlocked; otherwise the map controls are laid out
     * again around it.
     */
    public static void resetBanner(TileMapActivity activity) {
        // Nothing happens when no banner was ever created.
        if (activity.bannerHolder == null) return;
        if (activity.isProUnlocked()) {
            activity.bannerHolder.destroyBanner(activity);
            activity.bannerHolder = null;
            // The zoom control offset goes back to the layout's own margin once the banner is
            // gone.
            activity.setSelectedPage(0);
        }
        // A layout pass is requested even without an unlock, so the controls settle around the
        // banner.
        activity.mapContainer.requestLayout();
    }

    // ---------------------------------------------------------------------------------------
    // Screens

    public void openManageLayers() {
        startActivity(new Intent(this, ManageLayersListFragmentActivity.class));
    }

    public void openTrackList() {
        startActivity(new Intent(this, TrackListFragmentActivity.class));
    }

    public void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    public void openOptions() {
        startActivity(new Intent(this, V11OptionsActivity.class));
    }

    public void openTripMaster() {
        startActivity(new Intent(this, TripMasterActivity.class));
    }

    public void openWaypointList() {
        startActivity(new Intent(this, WaypointListFragmentActivity.class));
    }

    public void startRouteListActivity() {
        startActivity(new Intent(this, P2PRouteListFragmentActivity.class));
    }

    public void openWhatsNew() {
        startActivity(new Intent(this, WhatsNewFragmentActivity.class));
    }

    /**
     * Caching a map (drawer, once downloads are allowed): shows the frame of the area to cache on
     * the map, or hides it again. While it shows, the toolbar offers to cache the framed area.
     */
    public void toggleOverlayMenu() {
        // The same menu entry adds the frame when none is shown and removes it when one is.
        if (cropFrame() != null) {
            overlayManager.removeLayer(OverlayManager.LayerTypes.IDX_BBOX_OVERLAY);
        } else {
            overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_BBOX_OVERLAY);
        }
        mapView.invalidate();
        // The menu is rebuilt because the cache item appears only while a frame is shown.
        supportInvalidateOptionsMenu();
    }

    private com.miberen.mapapp.overlay.CropOverlay cropFrame() {
        // Returns the first crop overlay in the view's list, or null when none is on the map.
        for (com.miberen.mapapp.overlay.Overlay o : mapView.getMapOverlays()) {
            if (o instanceof com.miberen.mapapp.overlay.CropOverlay) return (com.miberen.mapapp.overlay.CropOverlay) o;
        }
        return null;
    }

    /**
     * The bulk download of the framed area, from the map's zoom level on.
     */
    private void showBulkDownload() {
        com.miberen.mapapp.overlay.CropOverlay frame = cropFrame();
        BBox box = frame != null ? frame.getBounds() : null;
        // No frame, or a frame without bounds, shows no dialog.
        if (box == null) return;
        BulkDownloadFragment f = new BulkDownloadFragment();
        Bundle args = new Bundle();
        args.putLong("tcId", layerId);
        // The box is passed in serialized form; the zoom start and scale tell the dialog which
        // levels and tile size the map shows now.
        args.putString("bboxString", box.serialize());
        args.putInt("zoomStart", mapView.getZoomLevel());
        args.putFloat("baseScale", mapView.getBaseScale());
        f.setArguments(args);
        DialogUtils.showDialogIfAlive(this, f, "bulkDownload");
    }

    public void showChooseMapDialog() {
        DialogUtils.showDialogIfAlive(this, new MapLayerToggleTabsDialogFragment(), TAG_LAYER_TOGGLE);
    }

    /**
     * "Choose map": lets the user switch the map.
     */
    public void refreshMap() {
        showChooseMapDialog();
    }

    public void showWayPointDialog(long wpId) {
        WaypointEditDialog dlg = new WaypointEditDialog();
        Bundle args = new Bundle();
        args.putLong("wpId", wpId);
        dlg.setArguments(args);
        DialogUtils.showDialogIfAlive(this, dlg);
    }

    /**
     * Searches for the position (its coordinates) and lists the results.
     */
    public void searchLocation(double lat, double lon) {
        // Locale.US keeps the decimal point a period on every device, and six decimals are used;
        // for example 10.5, 20.25 becomes "10.500000, 20.250000".
        search(String.format(java.util.Locale.US, "%.6f, %.6f", lat, lon));
    }

    private void search(final String term) {
        // The map centre is captured on the UI thread, before the background task starts, so the
        // search and the result screen use the same point.
        final Location here = new Location("map");
        here.setLatitude(mapView.getLatitude());
        here.setLongitude(mapView.getLongitude());
        new android.os.AsyncTask<Void, Void, ArrayList<MiberenSearchManager.CategorizedSearchResults>>() {
            @Override
            protected ArrayList<MiberenSearchManager.CategorizedSearchResults> doInBackground(Void... params) {
                // The search runs off the main thread, since it may query a database or the
                // network.
                return MiberenSearchManager.Companion.getInstance(TileMapActivity.this).search(TileMapActivity.this, term, here);
            }

            @Override
            protected void onPostExecute(ArrayList<MiberenSearchManager.CategorizedSearchResults> results) {
                // Results that arrive after the screen is finishing are dropped, and no result
                // screen starts.
                if (isFinishing()) return;
                Intent intent = new Intent(TileMapActivity.this, SearchResultFragmentActivity2.class);
                intent.putExtra("title", term);
                intent.putParcelableArrayListExtra("results", results);
                intent.putExtra("loc.prc", here);
                startActivity(intent);
            }
        }.execute();
    }

    private void showSearchDialog() {
        final android.widget.AutoCompleteTextView et = new android.widget.AutoCompleteTextView(this);
        et.setSingleLine(true);
        // Earlier search terms (search.db) are offered as suggestions while typing.
        final MiberenSearchManager sm = MiberenSearchManager.Companion.getInstance(this);
        MiberenSearchManager.SuggestionAdapter suggestions = new MiberenSearchManager.SuggestionAdapter(this,
                android.R.layout.simple_dropdown_item_1line, sm.querySuggestions(""), new String[]{"term"}, new int[]{android.R.id.text1}, 0);
        // Each typed constraint runs a new suggestion query; a null constraint is treated as an
        // empty string.
        suggestions.setFilterQueryProvider(constraint -> sm.querySuggestions(constraint == null ? "" : constraint.toString()));
        et.setAdapter(suggestions);
        new AlertDialog.Builder(this)
                .setTitle(R.string.search)
                .setView(et)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String term = et.getText().toString().trim();
                        // Blank or whitespace-only input starts no search.
                        if (!term.isEmpty()) search(term);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> suggestions.changeCursor(null))
                .show();
    }

    /**
     * Shows a layer another screen added, with the offer to switch the map to it.
     */
    public static void withTmpResult(LayerAddedOrUpdatedInfo info) {
        // Static, so it outlives this screen instance; onResume shows it once the screen is in
        // front and then clears it.
        tmpResult = info;
    }

    private void showLayerAddedResult(final LayerAddedOrUpdatedInfo info) {
        new AlertDialog.Builder(this)
                .setTitle(info.title)
                .setMessage(info.message)
                .setPositiveButton(R.string.switch_map, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The layer is looked up again when the user confirms, so one removed in
                        // the meantime is skipped without error.
                        TileProvider tc = layerDatabase.getTileCacheInfo(TileMapActivity.this, info.layerId);
                        if (tc != null) {
                            // No bounds check here, since zoomToBox moves the map to the new
                            // layer's area when a box is given.
                            setTileCache(tc, false);
                            if (info.bbox != null) zoomToBox(info.bbox);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------------------------------
    // Layer list callbacks (map chooser)

    @Override
    public boolean onItemTap(LayerManager.LayerInfo item, int mapViewId) {
        TileProvider tc = layerDatabase.getTileCacheInfo(this, item.getId());
        if (tc == null) {
            Toast.makeText(this, R.string.map_layer_no_longer_exists, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Overlay layers go over the current map; base layers replace it and get the bounds check.
        if (item.getOverlay()) {
            setTileOverlay(tc);
        } else {
            setTileCache(tc, true);
        }
        return true;
    }

    /**
     * A tiled overlay tapped in the chooser: shown over the map, or taken off when it is the one
     * shown.
     */
    @Override
    public boolean onItemLongTap(LayerManager.LayerInfo item, int mapViewId) {
        // Long-pressing the overlay that is shown now passes -1 and removes it; any other overlay
        // replaces it.
        setTiledOverlayCache(item.getId() == getLastId(mapViewId) ? -1L : item.getId());
        return true;
    }

    /**
     * The map was cleared in the chooser: the tiled overlay and the user overlays go.
     */
    @Override
    public void onLayerRemoved(int mapViewId) {
        mapView.setTiledOverlayTileCache(null);
        // Every overlay the manager knows is switched off, not only the user overlays.
        for (com.miberen.mapapp.overlay.Overlay o : overlayManager.getAllOverlays()) {
            overlayManager.setOverlayActive(o, false);
        }
        mapView.invalidate();
    }

    /**
     * Layers are added in the layer management.
     */
    @Override
    public void onLayerAdded(int mapViewId) {
        openManageLayers();
    }

    @Override
    public long getFirstId(int mapViewId) {
        // The chooser sees the base layer as the first id and the tiled overlay, or -1, as the
        // last.
        return layerId;
    }

    @Override
    public long getLastId(int mapViewId) {
        TileProvider overlay = mapView.getTiledOverlayTileCache();
        return overlay != null ? overlay.sourceId : -1L;
    }

    // ---------------------------------------------------------------------------------------
    // Map view callbacks

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public void onRotationChanged(float angle) {
        // The compass shows the negated map rotation, matching the negated azimuth used in
        // onOrientationChanged.
        compassView.setHeading(-angle);
    }

    @Override
    public void onZoomChanged(final int zoomLevelTile) {
        // Posted so the controls change on the main thread even when the view reports zoom changes
        // from elsewhere.
        handler.post(new Runnable() {
            @Override
            public void run() {
                zoomControls.setZoomLevel(zoomLevelTile);
            }
        });
    }

    @Override
    public void onMapChanged() {
    }

    @Override
    public boolean onScroll(float dX, float dY) {
        // False means the map handles every scroll itself.
        return false;
    }

    /**
     * A long press on a shown waypoint opens its menu; anywhere else a marker is set there and the
     * point's menu opens.
     */
    @Override
    public boolean onLongPress(MotionEvent ev) {
        // The coordinates are copied now, because the event object may be reused once this method
        // returns.
        final float x = ev.getX();
        final float y = ev.getY();
        handler.post(new Runnable() {
            @Override
            public void run() {
                showPopupAt(x, y);
            }
        });
        // Returns true so the map does no further long-press handling of its own.
        return true;
    }

    private void showPopupAt(float x, float y) {
        if (isFinishing()) return;
        int[] mapPos = new int[2];
        int[] rootPos = new int[2];
        mapView.getLocationInWindow(mapPos);
        rootView.getLocationInWindow(rootPos);
        int size = getResources().getDimensionPixelSize(R.dimen.dp16);
        // The touch point is moved from map coordinates to root coordinates, and a square of the
        // dp16 size is centred on it. For example, x 100 with both views at window x 0 and a size
        // of 32 gives a left of 84.
        int left = (int) x + mapPos[0] - rootPos[0] - size / 2;
        int top = (int) y + mapPos[1] - rootPos[1] - size / 2;
        Rect bounds = new Rect(left, top, left + size, top + size);

        WayPointOverlay2 wpo = overlayManager.getCircleOverlay();
        WayPoint hit = wpo != null ? wpo.findAt(mapView, x, y) : null;
        // A waypoint under the finger takes focus and gets its own popup; the marker path below is
        // then skipped.
        if (hit != null) {
            wpo.setFocus(hit);
            mapView.invalidate();
            new MapPopup.MapPointPopup(this, rootView, bounds, hit).show();
            return;
        }

        AGeoPoint gp = mapView.pixelToGeo(x, y, new AGeoPoint());
        WayPoint wp = new WayPoint(LayerManager2.Companion.getInstance(this).uniqueName(getString(R.string.waypoint)),
                gp.getLatitude(), gp.getLongitude(), System.currentTimeMillis());
        // The dropped marker reuses the measure overlay's single point, so each new long press
        // replaces the earlier marker.
        WayPointOverlay pin = (WayPointOverlay) overlayManager.getOverlay(OverlayManager.LayerTypes.IDX_MEASURE_OVERLAY);
        pin.setPoint(wp);
        mapView.invalidate();
        new MapPopup.RouteSearchPopup(this, rootView, bounds, wp).show();
    }

    @Override
    public boolean onTouchDown(MotionEvent ev) {
        return true;
    }

    @Override
    public void onTouchUp(MotionEvent ev) {
    }

    // ---------------------------------------------------------------------------------------
    // Toolbar menu

    /**
     * Adds the navigation sub menu; its items depend on the service state flags.
     */
    public static SubMenu addMenuItem(Menu menu, int stateMask) {
        // The returned sub menu lets the caller set its icon and action flags.
        SubMenu sm = menu.addSubMenu(0, MENU_NAVIGATION, 0, R.string.navigation);
        // 301 ends a goto, 303 a route (TrackRecordActivity.stopGoto/stopRoute).
        if (LayerUtils.hasFlag(stateMask, 144)) {
            sm.add(0, 301, 0, R.string.stop_goto);
        }
        if (LayerUtils.hasFlag(stateMask, 288)) {
            sm.add(0, 303, 0, R.string.stop_route);
        }
        sm.add(0, 302, 0, R.string.select_route);
        sm.add(0, 304, 0, R.string.select_waypoint);
        if (LayerUtils.hasFlag(stateMask, 432)) {
            sm.add(0, 305, 0, R.string.stop);
        }
        return sm;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from the cached flags each time supportInvalidateOptionsMenu runs,
        // so no remote call is made here.
        int state = serviceState;
        menu.add(0, MENU_LOCATE, 0, R.string.my_location)
                .setIcon(ToolbarIcons.instance.locateMeIcon(state)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_RECORD, 0, R.string.record_track)
                .setIcon(ToolbarIcons.instance.trackRecordIcon(state)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addMenuItem(menu, state).getItem()
                .setIcon(ToolbarIcons.instance.navIcon(state)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_LAYERS, 0, R.string.choose_map)
                .setIcon(R.drawable.jk_tb_layers_vector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_ADD_WAYPOINT, 0, R.string.new_waypoint)
                .setIcon(R.drawable.jk_nav_waypoints_vector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SEARCH, 0, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_MEASURE, 0, R.string.measure).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_NEW_ROUTE, 0, R.string.route).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_SHARE_MAP, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_PRINT, 0, R.string.print).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The cache item exists only while the crop frame is shown, which makes MENU_CACHE_MAP
        // reachable only then.
        if (cropFrame() != null) {
            menu.add(0, MENU_CACHE_MAP, 0, R.string.cache_map)
                    .setIcon(R.drawable.ic_file_download_black_16dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first; all other items fall through to the
        // switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        ITrackingService ts = getTrackService();
        switch (item.getItemId()) {
            case MENU_LOCATE:
                toggleLocation();
                return true;
            case MENU_RECORD:
                // Without a bound service, the record button does nothing.
                if (ts != null) {
                    try {
                        RecordingHelper.INSTANCE.toggleTrackRecording(this, ts);
                    } catch (Exception e) {
                        // A RemoteException from the service passes through the Kotlin helper.
                        AppLog.logException(e);
                    }
                }
                return true;
            case 301:
                stopGoto();
                return true;
            case 303:
                stopRoute();
                return true;
            case 302:
                DialogUtils.showDialogIfAlive(this, new RouteSelectDialogFragment());
                return true;
            case 304:
                DialogUtils.showDialogIfAlive(this, new WaypointPickerDialog());
                return true;
            case 305:
                if (ts != null) RecordingHelper.INSTANCE.updateTrackState(ts);
                return true;
            case MENU_LAYERS:
                showChooseMapDialog();
                return true;
            case MENU_ADD_WAYPOINT: {
                // When the upsell check returns true, no waypoint is created.
                if (AppUtils.INSTANCE.showUpsellIfLimited(this)) return true;
                // A new waypoint at the map centre, named after its address where the geocoder knows it.
                final WayPoint wp = new WayPoint(LayerManager2.Companion.getInstance(this).uniqueName(getString(R.string.waypoint)),
                        mapView.getLatitude(), mapView.getLongitude(), System.currentTimeMillis());
                final AddWaypointCallback cb = new AddWaypointCallback(this);
                com.miberen.mapapp.search.NominatimAddressHelper nah = new com.miberen.mapapp.search.NominatimAddressHelper(this);
                // One queue is shared by all address lookups of this screen and stopped in
                // onDestroy.
                if (requestQueue == null) {
                    requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
                }
                // Method 0 is a GET request in Volley. On an error the callback still opens the
                // dialog with the generated name, so a failed lookup never loses the waypoint.
                requestQueue.add(new com.android.volley.toolbox.JsonObjectRequest(0,
                        nah.reverseUrl(wp.getLatitude(), wp.getLongitude()), null, new WayPointJsonListener<Object>(cb, nah, wp),
                        error -> cb.onWaypointSelected(wp)));
                return true;
            }
            case MENU_SEARCH:
                showSearchDialog();
                return true;
            case MENU_MEASURE:
                startMeasuring();
                return true;
            case MENU_NEW_ROUTE:
                startRouteEditor(-1L);
                return true;
            case MENU_SHARE_MAP:
                // The path is remembered so that onSingleItemSelected can open the file the export
                // wrote.
                lastExport = new File(FileSharing.getSharedDir(this), "map.png");
                new ExportFileTask(this, this, mapView, lastExport, false).execute();
                return true;
            case MENU_PRINT:
                new PrintMapTask(this, mapView).execute();
                return true;
            case MENU_CACHE_MAP:
                showBulkDownload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The exported map picture: 0 views it, 1 shares it.
     */
    @Override
    public void onSingleItemSelected(int action, int position, Intent returnData) {
        // Other selection actions, or a selection before any export, are ignored.
        if (action != ACTION_SHARE_MAP || lastExport == null) return;
        Uri uri = FileSharing.getShareUri(this, lastExport);
        // Any position other than 0 shares the picture.
        if (position == 0) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, "image/png");
            // The read grant lets the chosen viewer open the shared URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(view, getString(R.string.view)));
        } else {
            ShareHelper.INSTANCE.shareUri(this, uri, getString(R.string.share));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Intents

    /**
     * Shows what another screen asked to see on the map, once the map has its size.
     */
    private void handleIntent(Intent intent) {
        // Only ACTION_VIEW intents carrying the extra are handled; others leave the map as it is.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        String what = intent.getStringExtra(EXTRA_WHAT);
        if (what == null) return;
        Runnable r = null;
        switch (what) {
            case "com.miberen.view.tracks": {
                long[] ids = intent.getLongArrayExtra("trackIds");
                if (ids != null) {
                    // The map zooms to the tracks unless the sender passed false for centring.
                    r = new ApplyTracksRunnable(this, ids, intent.getBooleanExtra("centerMapOnTrack", true));
                }
                break;
            }
            case "com.miberen.view.routes": {
                long[] ids = intent.getLongArrayExtra("routeIds");
                if (ids != null) {
                    r = new HighlightTracksRunnable(this, ids);
                }
                break;
            }
            case "com.miberen.view.wpoints": {
                // The points are read from the intent now, while the intent is at hand; the
                // runnable only shows them later.
                final ArrayList<WayPoint> wps = AppUtils.INSTANCE.getWayPointsFromIntent(intent);
                r = new Runnable() {
                    @Override
                    public void run() {
                        showWayPoints(wps);
                    }
                };
                break;
            }
            case "com.miberen.view.wpoints_ids": {
                final ArrayList<WayPoint> wps = AppUtils.INSTANCE.getWayPointsByIntentIds(this, intent);
                r = new Runnable() {
                    @Override
                    public void run() {
                        showWayPoints(wps);
                    }
                };
                break;
            }
            case "com.miberen.view.vector_fts":
                // A missing shape id is passed on as -1.
                r = new LoadFeatureRunnable(this, intent.getLongExtra("shapeId", -1L));
                break;
        }
        // Consumed, so a recreated screen does not show it again.
        intent.removeExtra(EXTRA_WHAT);
        if (r != null) {
            // Posting to the map view runs the action after layout, when box fitting knows the
            // view size.
            mapView.post(r);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Nested types

    /**
     * Receives a waypoint picked on the map (named from its address where known) and opens the
     * waypoint dialog for it.
     */
    public static class AddWaypointCallback {
        private final TileMapActivity activity;

        public AddWaypointCallback(TileMapActivity activity) {
            this.activity = activity;
        }

        public TileMapActivity getActivity() {
            return activity;
        }

        public void onWaypointSelected(WayPoint wayPoint) {
            // The address lookup can return after the screen is closing, and then no dialog is
            // opened.
            if (activity.isFinishing()) return;
            WaypointEditDialog dlg = new WaypointEditDialog();
            Bundle args = new Bundle();
            args.putParcelable("wp_parc", wayPoint);
            dlg.setArguments(args);
            DialogUtils.showDialogIfAlive(activity, dlg);
        }
    }

    /**
     * A layer that another screen added or changed: its id, a title and message for the user and
     * the area it covers.
     */
    public static final class LayerAddedOrUpdatedInfo implements Parcelable {
        /**
         * The creator is expected to build instances through the Parcel constructor below.
         */
        public static final Parcelable.Creator<LayerAddedOrUpdatedInfo> CREATOR = new LayerAddedOrUpdatedInfoCreator();

        public final long layerId;
        public final String title;
        public final String message;
        public final BBox bbox;

        public LayerAddedOrUpdatedInfo(long layerId, String title, String message, BBox bbox) {
            this.layerId = layerId;
            this.title = title;
            this.message = message;
            this.bbox = bbox;
        }

        public LayerAddedOrUpdatedInfo(Parcel in) {
            layerId = in.readLong();
            title = in.readString();
            message = in.readString();
            // The box is read with BBox's class loader, so its own Parcelable type can be found.
            bbox = in.readParcelable(BBox.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the same order the Parcel constructor reads them; changing one
            // order without the other corrupts every field after that point.
            dest.writeLong(layerId);
            dest.writeString(title);
            dest.writeString(message);
            dest.writeParcelable(bbox, flags);
        }
    }
}
