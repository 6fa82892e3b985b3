/*
 * Builds the map screen's legend as an expandable list with groups for the tile source's legend
 * items and for the tracks, routes and waypoints overlays. reloadLegend refills two parallel
 * lists, groups and children, and LegendAdapter reads them by index. After each refill it notifies
 * the adapter, then expands groups that have entries and collapses empty ones. Store change and
 * removal callbacks post a full reload to the UI thread. onCreateView must run first, because
 * reloadLegend does nothing until the adapter exists.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.RouteSummary;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.TrackListOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.ui.MapLegendView;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend drawer of the map screen: the current map's legend and the tracks, routes and
 * waypoints shown on the map, in one group each. It listens to the stores, so the lists follow
 * deleted or changed items.
 */
public final class MapLegendFragment extends Fragment implements ItemActionListener {

    /**
     * One legend row: a line in a colour or a waypoint icon, and its label. Neither for plain
     * text rows.
     */
    private static final class Entry {
        final String label;
        /**
         * Read only when line is true. iconType -1 means no icon, and a row with neither line nor
         * icon shows only its label.
         */
        final int color;
        final int iconType;
        final boolean line;

        Entry(String label, int color, int iconType, boolean line) {
            this.label = label;
            this.color = color;
            this.iconType = iconType;
            this.line = line;
        }
    }

    /**
     * Index i of children holds the entries of group i. reloadLegend clears and fills both lists
     * together so their sizes always match, which the adapter relies on.
     */
    private final ArrayList<String> groups = new ArrayList<>();
    private final ArrayList<ArrayList<Entry>> children = new ArrayList<>();
    private ExpandableListView listView;
    private LegendAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated. The adapter reads the fragment's lists
        // directly, so the reload below fills them before the view is returned.
        listView = new ExpandableListView(inflater.getContext());
        adapter = new LegendAdapter();
        listView.setAdapter(adapter);
        reloadLegend();
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, updateCollapseState skips its work. The adapter is kept, so a reload
        // still refills the lists until a new view is created.
        listView = null;
    }

    /**
     * Rebuilds the groups from the map screen's current layer and overlays.
     */
    public void reloadLegend() {
        FragmentActivity act = getActivity();
        // Returns with the lists unchanged when the host isn't a TileMapActivity, or before
        // onCreateView has set the adapter.
        if (!(act instanceof TileMapActivity) || adapter == null) return;
        TileMapActivity tma = (TileMapActivity) act;
        Context ctx = act;

        groups.clear();
        children.clear();

        // The map itself: its name and the legend items of its tile source.
        ArrayList<Entry> mapEntries = new ArrayList<>();
        ScreenTileMapView mapView = tma.getMapView();
        // The map group is added only when a tile cache exists; otherwise the list starts with the
        // overlay groups.
        TileProvider tp = mapView != null ? mapView.getTileCache() : null;
        if (tp != null) {
            LegendItem[] items = tp.createLayers(ctx);
            if (items != null) {
                for (LegendItem li : items) {
                    String label = li.getLabel(ctx);
                    // Falls back to the text of a text item. Items that still have no label are
                    // skipped, and the rest become plain text rows (colour 0, iconType -1, no
                    // line).
                    if (label == null && li instanceof LegendItem.TextLegendItem) {
                        label = ((LegendItem.TextLegendItem) li).getText();
                    }
                    if (label != null) {
                        mapEntries.add(new Entry(label, 0, -1, false));
                    }
                }
            }
            // Added even when no item had a label; updateCollapseState then collapses it.
            groups.add(tp.getDisplayName(ctx));
            children.add(mapEntries);
        }

        OverlayManager om = tma.getOverlayManager();
        if (om != null) {
            // hasOverlay is checked first so the cast below runs only on an overlay that is
            // present.
            if (om.hasOverlay(OverlayManager.LayerTypes.IDX_TRACKS_OVERLAY)) {
                TrackListOverlay tlo = (TrackListOverlay) om.getOverlay(OverlayManager.LayerTypes.IDX_TRACKS_OVERLAY);
                ArrayList<Entry> tracks = new ArrayList<>();
                List<Long> ids = tlo.getTrackIdList();
                if (ids != null) {
                    TrackManager tm = TrackManager.Companion.getInstance(ctx);
                    for (Long id : ids) {
                        NamedPlace np = tm.getTrack(id);
                        // A track missing from the store is shown by its id, so id 42 is listed as
                        // "42". The row draws a line in that track's colour.
                        tracks.add(new Entry(np != null ? np.getName() : String.valueOf(id), tlo.getTrackColor(id), -1, true));
                    }
                }
                groups.add(getString(R.string.tracks));
                children.add(tracks);
            }
            if (om.hasOverlay(OverlayManager.LayerTypes.IDX_P2PROUTE_OVERLAY)) {
                P2PRouteOverlay ro = (P2PRouteOverlay) om.getOverlay(OverlayManager.LayerTypes.IDX_P2PROUTE_OVERLAY);
                ArrayList<Entry> routes = new ArrayList<>();
                RouteStore rs = RouteStore.Companion.getInstance(ctx);
                for (Long id : ro.getRouteIds()) {
                    RouteSummary r = rs.getRoute(id);
                    // Routes follow the tracks' rule: the stored name, or else the id, with the
                    // route's own line colour.
                    routes.add(new Entry(r != null ? r.name : String.valueOf(id), ro.colorForId(id), -1, true));
                }
                groups.add(getString(R.string.routes));
                children.add(routes);
            }
            // The waypoint group is added whenever this overlay exists, even if it holds no
            // waypoints.
            WayPointOverlay2 wpo = om.getCircleOverlay();
            if (wpo != null) {
                ArrayList<Entry> wps = new ArrayList<>();
                for (WayPoint wp : wpo.getWayPoints()) {
                    // Each waypoint becomes an icon row: iconType is its icon id and line is
                    // false.
                    wps.add(new Entry(wp.getName(), 0, wp.getIconId(), false));
                }
                groups.add(getString(R.string.waypoints));
                children.add(wps);
            }
        }
        // Notifying first makes the list's group count match before groups are expanded by index.
        adapter.notifyDataSetChanged();
        updateCollapseState();
    }

    /**
     * Expands the groups that have entries and collapses the empty ones.
     */
    public void updateCollapseState() {
        if (listView == null) return;
        // For example, groups [map, Tracks] with entry counts [0, 3] collapse group 0 and expand
        // group 1.
        for (int i = 0; i < groups.size(); i++) {
            if (children.get(i).isEmpty()) {
                listView.collapseGroup(i);
            } else {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public void onItemsChanged(ItemType type, long[] ids) {
        // The type and ids are ignored: any change triggers a full rebuild.
        reloadOnUiThread();
    }

    @Override
    public void onItemsRemoved(ItemType type, long[] ids) {
        reloadOnUiThread();
    }

    private void reloadOnUiThread() {
        FragmentActivity act = getActivity();
        if (act == null) return;
        // The store callbacks may arrive off the UI thread, so the reload is posted there. The
        // fragment may be detached by the time it runs, which is why isAdded is checked again.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) reloadLegend();
            }
        });
    }

    private final class LegendAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return children.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions and hasStableIds is false, since each reload replaces every
            // list.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView; otherwise a new one is
            // created.
            TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int pad = getResources().getDimensionPixelSize(R.dimen.dp8);
            // Leaves room for the group indicator on the left.
            tv.setPadding(pad * 5, pad, pad, pad);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setText(groups.get(groupPosition));
            return tv;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            Entry e = children.get(groupPosition).get(childPosition);
            int pad = getResources().getDimensionPixelSize(R.dimen.dp8);

            // Child rows are built fresh on every call; convertView is not reused.
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad * 2, pad / 2, pad, pad / 2);

            // A marker is added for line rows and icon rows. When both are set, line wins.
            if (e.line || e.iconType != -1) {
                MapLegendView lv = new MapLegendView(ctx, null);
                if (e.line) {
                    lv.setType(MapLegendView.LegendType.LINE);
                    lv.setLineColor(e.color);
                } else {
                    lv.setType(MapLegendView.LegendType.ICON);
                    lv.setMapIconType(e.iconType);
                }
                // The marker is four units of dp8 wide and three tall.
                row.addView(lv, new LinearLayout.LayoutParams(pad * 4, pad * 3));
            }

            TextView tv = new TextView(ctx);
            tv.setText(e.label);
            tv.setPadding(pad, 0, 0, 0);
            // Zero width with weight 1 lets the label take the rest of the row beside the marker.
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Legend rows are display only, so they cannot be selected.
            return false;
        }
    }
}
