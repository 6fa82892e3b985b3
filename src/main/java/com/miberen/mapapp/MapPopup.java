/*
 * Shows a context menu for a point on the map by first placing an invisible anchor view over a
 * screen rectangle, then building the popup menu when that anchor is laid out. show() adds the
 * anchor, the anchor's size callback builds and shows the PopupMenu, and dismissing the menu
 * removes the anchor again. Subclasses only fill the menu and handle item ids, and these popups
 * store, share, navigate to, route to, search at or close the given waypoint through the map
 * activity. The three popup types share the base class's anchor, layout and popup fields.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.miberen.mapapp.export.ExportFormatDialog;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.WayPointOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.util.AppLog;

/**
 * Base handler for showing a {@link PopupMenu} on the {@link TileMapActivity}.
 */
public abstract class MapPopup implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {
    private final TileMapActivity mapActivity;
    private final RelativeLayout mainLayout;

    // anchor view; the popup is shown once the anchor has been laid out
    private final View popupAnchor;
    /**
     * Sized and offset from the bounds passed to the constructor, e.g. bounds left 10, top 20,
     * right 110, bottom 70 give a 100 by 50 anchor at margins left 10, top 20.
     */
    private final RelativeLayout.LayoutParams layoutParams;
    /**
     * Null until the anchor has been laid out after show(), and replaced each time showPopup runs.
     */
    public PopupMenu popup;

    public MapPopup(TileMapActivity mapActivity, RelativeLayout mainLayout, Rect bounds) {
        this.mapActivity = mapActivity;
        this.mainLayout = mainLayout;
        // The popup is not shown directly: onSizeChanged runs once the anchor added by show() gets
        // its size, so the menu opens at a view that already has a screen position.
        popupAnchor = new View(mapActivity) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                showPopup(mapActivity);
            }
        };
        layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
        layoutParams.topMargin = bounds.top;
        layoutParams.leftMargin = bounds.left;
    }

    /**
     * Listeners are set before show() so that a dismissal removes the anchor and item clicks reach
     * the subclass handler; the menu is filled fresh on every call.
     */
    private void showPopup(Context context) {
        popup = new PopupMenu(context, popupAnchor);
        popup.setOnDismissListener(this);
        popup.setOnMenuItemClickListener(this);

        final Menu menu = popup.getMenu();

        populateMenu(menu);

        popup.show();
    }

    /**
     * Returns null if called before the anchor has been laid out.
     */
    public final PopupMenu getPopup() {
        return popup;
    }

    protected abstract void populateMenu(Menu menu);

    /**
     * Only adds the anchor; the menu itself appears later from the anchor's size callback.
     */
    public final void show() {
        mainLayout.addView(popupAnchor, layoutParams);
        mainLayout.invalidate();
    }

    protected final TileMapActivity getMapActivity() {
        return mapActivity;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        // Removing the anchor lets a later show() add the same view again.
        mainLayout.removeView(popupAnchor);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false reports the item as unhandled; subclasses override this with their own
        // item ids.
        return false;
    }


    /**
     * Item ids: 1 save, 2 share, 3 go to, 4 edit, 5 close; id -1 on the waypoint marks one that is
     * not stored yet, as the insert in case 3 shows.
     */
    public static final class MapPointPopup extends MapPopup {
        public static final Companion companion = new Companion(null);

        private final WayPoint wayPoint;

        public MapPointPopup(TileMapActivity mapActivity, RelativeLayout mainLayout, Rect bounds, WayPoint wayPoint) {
            super(mapActivity, mainLayout, bounds);

            this.wayPoint = wayPoint;
        }

        public static final class Companion {
            private Companion() {

            }

            public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }

        @Override
        protected void populateMenu(Menu menu) {
            // Save is offered only for an unsaved waypoint, edit only for a stored one, so at most
            // one of ids 1 and 4 appears.
            if (wayPoint != null && wayPoint.getId() == -1L) {
                menu.add(0, 1, 0, R.string.save);
            }

            menu.add(0, 2, 0, R.string.share_location);

            // Goto is offered only while no route is followed.
            if (RecordingHelper.INSTANCE.isRouteInactive(getMapActivity().getTrackService())) {
                menu.add(0, 3, 0, R.string.Goto);
            }

            if (wayPoint != null && wayPoint.getId() != -1L) {
                menu.add(0, 4, 0, R.string.edit);
            }
            menu.add(0, 5, 0, R.string.close);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Each known id returns true as handled; any other id returns false.
            switch (menuItem.getItemId()) {
                case 1:
                    //save wp
                    if (AppUtils.INSTANCE.showUpsellIfLimited(getMapActivity())) {
                        return true;
                    }

                    // The popup is dismissed before the edit dialog opens, and the waypoint
                    // reaches the dialog as a parcelable under the key wp_parc.
                    getPopup().dismiss();
                    final WaypointEditDialog editDialog = new WaypointEditDialog();
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("wp_parc", wayPoint);
                    editDialog.setArguments(bundle);
                    DialogUtils.showDialogIfAlive(getMapActivity(), editDialog);
                    return true;
                case 2:
                    //share wp
                    final LayerManager2.ShareTask shareTask = new LayerManager2.ShareTask(
                            getMapActivity());
                    // The share task only runs when the user clicks in the format dialog, and it
                    // is then executed with this waypoint.
                    ExportFormatDialog.instance.showFormatDialog(getMapActivity(), shareTask,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shareTask.execute(wayPoint);
                                }
                            }, R.string.share);
                    return true;
                case 3:
                    // goto / record
                    final ITrackingService trackingService = getMapActivity().getTrackService();
                    // An unsaved waypoint or a missing tracking service takes the first branch,
                    // e.g. id -1 with a service: the waypoint is inserted, and its new id is sent
                    // with latitude, longitude and name; id 7 without a service: no insert and
                    // nothing is sent. A stored waypoint with a service is handed to
                    // RecordingHelper instead.
                    if (wayPoint.getId() == -1L || trackingService == null) {
                        final LayerManager2 wpStore = LayerManager2.Companion.getInstance(
                                getMapActivity());
                        final ScreenTileMapView mapView = (ScreenTileMapView) MapHost.Companion.getMapView(
                                getMapActivity());
                        // The current zoom level is set as the index before the insert so the
                        // stored record carries it.
                        wayPoint.setIndex(mapView.getZoomLevel());
                        long id = wayPoint.getId() == -1L ? wpStore.insertWayPoint(wayPoint, false) : wayPoint.getId();
                        Location loc = wayPoint.getLocation();
                        if (trackingService != null) {
                            try {
                                trackingService.addWaypoint(loc.getLatitude(), loc.getLongitude(),
                                        wayPoint.getName(), id);
                            } catch (RemoteException e) {
                                // A failed remote call is only logged; the item still counts as
                                // handled.
                                AppLog.logException(e);
                            }
                        }
                    } else {
                        RecordingHelper.INSTANCE.recordWayPoint(getMapActivity(), trackingService, wayPoint);
                    }
                    return true;
                case 4:
                    // Edit
                    getMapActivity().showWayPointDialog(wayPoint.getId());
                    return true;
                case 5:
                    // close
                    final OverlayManager ov = MapHost.Companion.getOverlayManager(getMapActivity());
                    // Clears the focus and hides this waypoint in the circle overlay; once that
                    // overlay holds nothing, overlay 2 is removed from the manager before pending
                    // tile requests are cancelled.
                    final WayPointOverlay2 wayPointOverlay2 = ov.getCircleOverlay();
                    if (wayPointOverlay2 != null) {
                        wayPointOverlay2.clearFocus();
                        wayPointOverlay2.hideById(wayPoint.getId());
                    }
                    if (wayPointOverlay2 != null && wayPointOverlay2.size() == 0) {
                        ov.removeOverlay(2);
                    }
                    final ScreenTileMapView mapView = (ScreenTileMapView) MapHost.Companion.getMapView(
                            getMapActivity());
                    if (mapView != null) {
                        mapView.cancelTileRequests();
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Base ids: 1 save as waypoint, 2 share, 3 go to, 6 close; ids 4 and 5 are handled here but
     * only added by a subclass through addExtraItems.
     */
    public static class WayPointPopup extends MapPopup {
        public static final Companion Companion = new Companion(null);

        private final WayPoint wayPoint;

        public WayPointPopup(TileMapActivity mapAct, RelativeLayout mainLayout, Rect bounds, WayPoint hitWP) {
            super(mapAct, mainLayout, bounds);
            wayPoint = hitWP;
        }

        public static final class Companion {
            private Companion() {

            }

            public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }
        }

        @Override
        protected void populateMenu(Menu menu) {
            // As in MapPointPopup, id -1 marks a waypoint that is not stored yet, so only then is
            // saving offered.
            if (wayPoint.getId() == -1L) {
                menu.add(0, 1, 0, R.string.save_as_waypoint);
            }

            menu.add(0, 2, 0, R.string.share);

            if (RecordingHelper.INSTANCE.isRouteInactive(getMapActivity().getTrackService())) {
                menu.add(0, 3, 0, R.string.Goto);
            }

            // Extra items are added before close, so with equal order values they appear above it.
            addExtraItems(menu);

            // close item
            menu.add(0, 6, 0, R.string.close);
        }

        /**
         * Adds nothing by default; subclasses override it to add items whose ids this class
         * handles.
         */
        protected void addExtraItems(Menu menu) {
        }

        protected final WayPoint getWayPoint() {
            return wayPoint;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case 1:
                    //save wp
                    if (AppUtils.INSTANCE.showUpsellIfLimited(getMapActivity())) {
                        return true;
                    }

                    // Unlike MapPointPopup, the popup is left open when the edit dialog is shown.
                    final WaypointEditDialog editDialog = new WaypointEditDialog();
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("wp_parc", wayPoint);
                    editDialog.setArguments(bundle);
                    DialogUtils.showDialogIfAlive(getMapActivity(), editDialog);
                    return true;
                case 2:
                    //share wp
                    final LayerManager2.ShareTask shareTask = new LayerManager2.ShareTask(getMapActivity());
                    ExportFormatDialog.instance.showFormatDialog(getMapActivity(), shareTask,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    shareTask.execute(wayPoint);
                                }
                            }, R.string.share);
                    return true;
                case 3:
                    // goto / record
                    final ITrackingService trackingService = getMapActivity().getTrackService();
                    // Same branch as in MapPointPopup: unsaved waypoint or no service stores the
                    // waypoint and reports it, otherwise RecordingHelper records it.
                    if (wayPoint.getId() == -1L || trackingService == null) {
                        LayerManager2 wpStore = LayerManager2.Companion.getInstance(getMapActivity());
                        ScreenTileMapView mapView = (ScreenTileMapView) MapHost.Companion.getMapView(
                                getMapActivity());
                        wayPoint.setIndex(mapView.getZoomLevel());
                        long id = wayPoint.getId() == -1L ? wpStore.insertWayPoint(wayPoint, false) : wayPoint.getId();
                        Location loc = wayPoint.getLocation();
                        if (trackingService != null) {
                            try {
                                trackingService.addWaypoint(loc.getLatitude(), loc.getLongitude(),
                                        wayPoint.getName(), id);
                            } catch (RemoteException e) {
                                AppLog.logException(e);
                            }
                        }
                    } else {
                        RecordingHelper.INSTANCE.recordWayPoint(getMapActivity(), trackingService, wayPoint);
                    }
                    return true;
                case 4:
                    // calculate a route ending at this point
                    Intent intent = new Intent(getMapActivity(), CalcRouteFragmentActivity.class);
                    intent.putExtra("end.gp", wayPoint.getGeoPoint());
                    getMapActivity().startActivity(intent);
                    getPopup().dismiss();
                    return true;
                case 5:
                    // Searches at the waypoint's latitude and longitude.
                    getMapActivity().searchLocation(wayPoint.getGeoPoint().getLatitude(),
                            wayPoint.getGeoPoint().getLongitude());
                    return true;
                case 6:
                    // close
                    OverlayManager ov = MapHost.Companion.getOverlayManager(getMapActivity());
                    // Closing clears the measure overlay, if present, and cancels pending tile
                    // requests.
                    WayPointOverlay measureOv = ov.getMeasureOverlay();
                    if (measureOv != null) {
                        measureOv.clear();
                    }
                    getMapActivity().getMapView().cancelTileRequests();
                    return true;

            }
            return false;
        }
    }

    /**
     * The waypoint menu of the map with "calculate a route to here" (4) and "search here" (5).
     */
    public static final class RouteSearchPopup extends WayPointPopup {
        public RouteSearchPopup(TileMapActivity mapAct, RelativeLayout mainLayout, Rect bounds, WayPoint hitWP) {
            super(mapAct, mainLayout, bounds, hitWP);
        }

        @Override
        protected void addExtraItems(Menu menu) {
            // Ids 4 and 5 are handled by WayPointPopup.onMenuItemClick.
            menu.add(0, 4, 0, R.string.calc_route_to_here);
            menu.add(0, 5, 0, R.string.search_here);
        }
    }

}
