package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs B1-B4: manage layers, add a map, choose map and overlays, the built-in tile sources. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LayersJobTest {

    /**
     * Created fresh for each test and closed in stopServer, so requests() lists only this test's
     * traffic.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Must run before any screen starts, so LayerManager and the download database are not
        // objects left over from an earlier test.
        freshSingletons();
        // Bound before the screens start, because deleting a layer's cache goes through this
        // service.
        bindTaskService();
        server = new StandInServer().useAsProxy();
        server.route("a.tile.openstreetmap.org", new TileServerStandIn());
        server.route("127.0.0.1", new TileServerStandIn());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** B1: from the drawer, the layer list; filter, details, cache statistics, hide, rename, delete cache, delete. */
    @Test
    public void manageLayersFromDrawer() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        LayerManager lm = LayerManager.Companion.getInstance(map);
        // Adds a base layer cached under "standin/"; the three 700-byte files written under 3/2/
        // give the cache statistics a known count of 3.
        LayerManager.LayerInfo user = lm.addTileServerLayer(map, tileServer(map, "Stand-in tiles", "standin"), true, null, false);
        File cache = AppUtils.INSTANCE.getTileCacheFile(map, "standin/");
        for (int y = 0; y < 3; y++) write(new File(cache, "3/2/" + y + ".png"), 700);

        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        ListView lv = list.findViewById(android.R.id.list);
        List<String> labels = rows(lv);
        // "_id>?" with "0" selects every row with a positive id, and the list must show one row
        // per such layer.
        assertEquals(lm.queryLayers("_id>?", new String[]{"0"}).size(), labels.size());
        assertTrue(labels.toString(), labels.contains(map.getString(R.string.layer_name_osm)));
        assertTrue(labels.contains("Stand-in tiles"));

        // details of the user layer: statistics of its cache folder
        int pos = labels.indexOf("Stand-in tiles");
        // The row's adapter id is passed as the click id, and the details intent must carry the
        // layer id under "layerId".
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        Intent details = AppDriver.nextStarted(list);
        assertEquals(user.getId(), details.getLongExtra("layerId", -1));
        ManageLayerDetailsFragmentActivity det = AppDriver.open(details);
        TextView count = det.findViewById(R.id.tv_tilecount);
        // The statistics are computed in the background, so the test waits up to 5 s for the count
        // "3" from the files written above.
        assertTrue(AppDriver.idleUntil(() -> "3".contentEquals(count.getText()), 5000));
        assertEquals("Stand-in tiles", ((TextView) det.findViewById(R.id.tv_layer_name)).getText().toString());
        assertEquals(map.getString(R.string.base_layer), ((TextView) det.findViewById(R.id.tv_layer_type)).getText().toString());

        // hide it: the row is marked hidden, the "no disabled layers" filter leaves it out
        CheckBox visible = det.findViewById(R.id.cb_layer_active);
        assertTrue(visible.isChecked());
        // Unchecking the box marks the layer as not visible in the LayerManager at once.
        visible.performClick();
        assertFalse(lm.isLayerVisible(user.getId()));
        // The list's menu item 10 opens the filter dialog; checking entry 1 and pressing OK drops
        // the now hidden layer, so exactly one row fewer is expected.
        shadowOf(list).clickMenuItem(10);
        AppDriver.idle(100);
        android.app.AlertDialog filter = (android.app.AlertDialog) AppDriver.dialog();
        filter.getListView().setItemChecked(1, true);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        List<String> filtered = rows(lv);
        assertFalse(filtered.contains("Stand-in tiles"));
        assertEquals(labels.size() - 1, filtered.size());

        // rename
        shadowOf(det).clickMenuItem(2);
        AppDriver.idle(100);
        // The rename dialog's name field; OK must store the new label in the database.
        EditText name = AppDriver.dialog().findViewById(R.id.et_name);
        name.setText("Renamed tiles");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Renamed tiles", lm.queryLayerById(user.getId()).getLabel());

        // delete the cache folder through the long-running task service
        Button del = det.findViewById(R.id.bt_delete);
        // With tiles in the cache, the delete button must be enabled.
        assertTrue(del.isEnabled());
        del.performClick();
        AppDriver.idle(100);
        // OK confirms the removal, which runs through LongRunningTaskService, so the test waits up
        // to 5 s for folder "3" to vanish.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue("cache folder still there", AppDriver.idleUntil(() -> !new File(cache, "3").exists(), 5000));

        // delete the layer
        shadowOf(det).clickMenuItem(1);
        AppDriver.idle(100);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the layer finishes the details screen, after which the layer is gone from the
        // database.
        assertTrue(AppDriver.idleUntil(det::isFinishing, 5000));
        assertNull(lm.queryLayerById(user.getId()));
    }

    /** B3: the chooser switches the base map; its buttons open the layer management and clear the map. */
    @Test
    public void chooseMapSwitchesTheBaseMap() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Map menu item 406 shows the chooser as a dialog fragment tagged "layerToggle".
        shadowOf(map).clickMenuItem(406);
        AppDriver.idle(100);
        MapLayerToggleTabsDialogFragment chooser = (MapLayerToggleTabsDialogFragment) map.getSupportFragmentManager().findFragmentByTag("layerToggle");
        assertNotNull(chooser);
        LayerGroupsTabFragment maps = null;
        // The chooser's pages are child fragments; the last LayerGroupsTabFragment found is kept.
        for (Fragment f : chooser.getChildFragmentManager().getFragments()) {
            if (f instanceof LayerGroupsTabFragment) maps = (LayerGroupsTabFragment) f;
        }
        assertNotNull(maps);
        // Copied into an effectively final local so the lambda below can read it.
        LayerGroupsTabFragment page = maps;
        assertTrue(AppDriver.idleUntil(() -> page.getAdapter() != null, 5000));
        ExpandableListView elv = page.listView;
        ExpandableListAdapter ad = page.getAdapter();
        LayerManager lm = LayerManager.Companion.getInstance(map);
        String osm = map.getString(R.string.layer_name_osm);
        long osmId = -1;
        int flat = -1;
        // Walks every group and child to find the OpenStreetMap layer by its label, turning its
        // group and child into a flat list position for the click.
        for (int g = 0; g < ad.getGroupCount(); g++) {
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                LayerManager.LayerInfo li = (LayerManager.LayerInfo) ad.getChild(g, c);
                if (osm.equals(li.getLabel())) {
                    osmId = li.getId();
                    flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                }
            }
        }
        assertTrue(flat >= 0);
        // The row view is built by viewAt rather than taken from a laid-out list, and the layer id
        // is passed as the click id.
        elv.performItemClick(viewAt(elv, flat), flat, osmId);
        AppDriver.idle(100);
        assertEquals(osmId, map.getMapView().getTileCache().sourceId);
        // The choice must both reach the map view and be stored under "map.layer.id".
        assertEquals(osmId, android.preference.PreferenceManager.getDefaultSharedPreferences(map).getLong("map.layer.id", -1));

        // the tiled overlays: a tap lays the hillshading over the map, a second takes it off; "Clear" clears the map
        ((android.support.v4.view.ViewPager) chooser.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        AppDriver.idle(100);
        MapLayersListTabFragment tiled = null;
        for (Fragment f : chooser.getChildFragmentManager().getFragments()) {
            // getClass() == compares the exact class, so a subclass of MapLayersListTabFragment is
            // not taken for this tab.
            if (f != null && f.getClass() == MapLayersListTabFragment.class) tiled = (MapLayersListTabFragment) f;
        }
        assertNotNull(tiled);
        MapLayersListTabFragment tab = tiled;
        assertTrue(AppDriver.idleUntil(() -> tab.getAdapter() != null, 5000));
        long hill = lm.queryLayers("label=?", new String[]{map.getString(R.string.overlay_name_atl_hillshading)}).get(0).getId();
        // Each tap toggles the overlay: the first lays it on (sourceId equals hill), the second
        // takes it off (null), and the third lays it on again so "Clear" has something to remove.
        tap(tab, hill);
        assertEquals(hill, map.getMapView().getTiledOverlayTileCache().sourceId);
        tap(tab, hill);
        assertNull(map.getMapView().getTiledOverlayTileCache());
        tap(tab, hill);
        ((Button) chooser.getView().findViewById(R.id.bt_clear_map)).performClick();
        assertNull(map.getMapView().getTiledOverlayTileCache());

        // "Manage" opens the layer management
        ((Button) chooser.getView().findViewById(R.id.bt_manage)).performClick();
        // "Manage" must start ManageLayersListFragmentActivity from the map.
        Intent manage = AppDriver.nextStarted(map);
        assertNotNull(manage);
        assertEquals(ManageLayersListFragmentActivity.class.getName(), manage.getComponent().getClassName());
    }

    /** B2: in the free version the add-map dialog offers the tile server, and choosing it stops at the pro gate. */
    @Test
    public void addMapStopsAtTheProGateInTheFreeVersion() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        // Menu item 2300 of the list shows the AddMapDialogFragment.
        shadowOf(list).clickMenuItem(2300);
        AppDriver.idle(100);
        AddMapDialogFragment add = (AddMapDialogFragment) fragment(list, AddMapDialogFragment.class);
        List<String> offered = AppDriver.texts(add.getView());
        // Without unlockFeatures, the dialog offers the tile server but not "Add local map".
        assertTrue(offered.toString(), offered.contains(list.getString(R.string.tile_server)));
        assertFalse(offered.contains(list.getString(R.string.add_local_map)));
        button(add.getView(), list.getString(R.string.tile_server)).performClick();
        AppDriver.idle(100);
        // Choosing the tile server starts no activity; the ProVersionDialog is shown instead.
        assertNull(AppDriver.nextStarted(list));
        assertNotNull(fragment(list, ProVersionDialog.class));
    }

    /**
     * B2: a tile server layer on the stand-in, its image format left at the first entry (Auto): empty
     * URL refused, test tile, save, listed, switched to and drawn.
     */
    @Test
    public void addTileServerLayer() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Unlocked, so the tile server entry opens the form instead of the pro dialog.
        unlockFeatures(map);
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        AddTiledOnlineLayerFragmentActivity form = tileServerForm(list);

        EditText url = form.findViewById(R.id.et_base_url);
        View test = form.findViewById(R.id.bt_test);
        test.performClick();
        // An empty base URL sets the field error and runs no test.
        assertEquals(form.getString(R.string.err_field_must_not_be_empty), String.valueOf(url.getError()));

        // The server's base URL with a trailing slash is the base the layer builds its tile URLs
        // on.
        url.setText(server.baseUrl() + "/");
        ((EditText) form.findViewById(R.id.et_layer_name)).setText("Stand in");
        ((EditText) form.findViewById(R.id.et_min_zoom)).setText("2");
        ((EditText) form.findViewById(R.id.et_max_zoom)).setText("16");
        test.performClick();
        View preview = form.findViewById(R.id.ll_mapview);
        // The preview becomes visible once the test tile has loaded; up to 10 s are allowed.
        assertTrue("no preview", AppDriver.idleUntil(() -> preview.getVisibility() == View.VISIBLE, 10000));
        assertTrue(test.isSelected());
        // With min zoom 2, the test tile reaches the server as path /2/1/1.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.path.equals("/2/1/1")));
        // Form menu item 1 saves the layer and closes the form.
        shadowOf(form).clickMenuItem(1);
        assertTrue(form.isFinishing());

        LayerManager lm = LayerManager.Companion.getInstance(map);
        ArrayList<LayerManager.LayerInfo> rows = lm.queryLayers("label=?", new String[]{"Stand in"});
        assertEquals(1, rows.size());
        // refreshList re-reads the layers before the rows are collected.
        list.refreshList();
        assertTrue(rows(list.findViewById(android.R.id.list)).contains("Stand in"));

        // back on the map: the offer to switch to the new layer
        backTo(map);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(rows.get(0).getId(), map.getMapView().getTileCache().sourceId);
        // Requests are counted first, so only tiles asked for while drawing the new layer count.
        int before = server.requests().size();
        assertTrue(drawUntil(map, () -> server.requests().size() > before));
    }

    /** Opens the add-a-tile-server form from the layer list's add menu. */
    private static AddTiledOnlineLayerFragmentActivity tileServerForm(ManageLayersListFragmentActivity list) {
        shadowOf(list).clickMenuItem(2300);
        AppDriver.idle(100);
        AddMapDialogFragment add = (AddMapDialogFragment) fragment(list, AddMapDialogFragment.class);
        button(add.getView(), list.getString(R.string.tile_server)).performClick();
        return AppDriver.open(AppDriver.nextStarted(list));
    }

    /** B2: a tile server layer with a minimum zoom below 0: refused, no test tile asked for. */
    @Test
    public void tileServerLayerRefusesANegativeMinZoom() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        unlockFeatures(map);
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        AddTiledOnlineLayerFragmentActivity form = tileServerForm(list);

        ((EditText) form.findViewById(R.id.et_base_url)).setText(server.baseUrl() + "/");
        ((EditText) form.findViewById(R.id.et_layer_name)).setText("Stand in");
        EditText minZoom = form.findViewById(R.id.et_min_zoom);
        // A negative minimum must be rejected before any tile is requested.
        minZoom.setText("-5");
        ((EditText) form.findViewById(R.id.et_max_zoom)).setText("16");
        form.findViewById(R.id.bt_test).performClick();
        // A full second of idling gives any test tile that was started time to reach the server
        // before its absence is checked.
        AppDriver.idle(1000);
        assertEquals(form.getString(R.string.err_out_of_range), String.valueOf(minZoom.getError()));
        assertFalse(server.requests().toString(), server.requests().stream().anyMatch(r -> r.path.startsWith("/-5/")));
        // The test button stays unselected when the test did not succeed.
        assertFalse(form.findViewById(R.id.bt_test).isSelected());
    }

    /**
     * B2: a WMS layer: an empty address is refused; the server picked from the directory, its
     * capabilities' layers listed, one saved, its tiles asked with GetMap.
     */
    @Test
    public void addWmsLayer() throws Exception {
        server.route("127.0.0.1", new com.miberen.standin.WmsStandIn());
        server.route("maps.example", new com.miberen.standin.WmsIndexStandIn(server.baseUrl() + "/wms"));
        HispaniolaMapsActivity map = AppDriver.startToMap();
        unlockFeatures(map);
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        // Menu item 2305 opens the WMS form.
        shadowOf(list).clickMenuItem(2305);
        AddWMSLayerFragmentActivity form = AppDriver.open(AppDriver.nextStarted(list));
        EditText url = form.findViewById(R.id.et_url);
        form.findViewById(R.id.bt_load).performClick();
        assertEquals(form.getString(R.string.err_field_must_not_be_empty), String.valueOf(url.getError()));
        // bt_servers opens the directory dialog, whose list is filled in the background and must
        // hold exactly one server.
        form.findViewById(R.id.bt_servers).performClick();
        AppDriver.idle(100);
        com.miberen.mapapp.dialog.WMSServerSelectionDialogFragment dir = (com.miberen.mapapp.dialog.WMSServerSelectionDialogFragment)
                fragment(form, com.miberen.mapapp.dialog.WMSServerSelectionDialogFragment.class);
        ListView servers = dir.getView().findViewById(R.id.listview);
        assertTrue(AppDriver.idleUntil(() -> servers.getAdapter() != null && servers.getAdapter().getCount() == 1, 10000));
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        // Add copies the chosen URL into the form, after which the layer list fills without
        // another Load click.
        dir.getView().findViewById(R.id.bt_add).performClick();
        assertEquals(server.baseUrl() + "/wms", url.getText().toString());
        ListView layers = form.findViewById(R.id.listview);
        assertTrue(AppDriver.idleUntil(() -> layers.getAdapter() != null && layers.getAdapter().getCount() > 0, 10000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layers.getAdapter().getCount(); i++) names.add(String.valueOf(layers.getAdapter().getItem(i)));
        assertEquals(java.util.Arrays.asList("Relief", "Roads"), names);
        layers.performItemClick(layers.getAdapter().getView(0, null, layers), 0, 0);
        // The row is also marked checked, so the save takes exactly this layer.
        layers.setItemChecked(0, true);
        form.findViewById(R.id.bt_save).performClick();
        assertTrue(form.isFinishing());

        LayerManager lm = LayerManager.Companion.getInstance(map);
        ArrayList<LayerManager.LayerInfo> rows = lm.queryLayers("label=?", new String[]{"Relief"});
        assertEquals(1, rows.size());
        // The saved layer's TileProvider builds its tile URLs from the GetMap template.
        TileProvider wms = lm.getTileCacheInfo(map, rows.get(0).getId());
        String tileUrl = wms.buildTileUrl(1, 1, 2);
        assertTrue(tileUrl, tileUrl.startsWith(server.baseUrl() + "/wms?"));
        // For buildTileUrl(1, 1, 2), the query must name GetMap, the layer name relief and exactly
        // the BBOX shown.
        assertTrue(tileUrl, tileUrl.contains("REQUEST=GetMap") && tileUrl.contains("LAYERS=relief") && tileUrl.contains("&BBOX=-90,0,0,66.5"));

        backTo(map);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // While the map draws, accepting the switch must lead to GetMap requests for relief.
        assertTrue(server.requests().toString(), drawUntil(map, () -> server.requests().stream()
                .anyMatch(r -> "GetMap".equals(r.param("REQUEST")) && "relief".equals(r.param("LAYERS")))));
    }

    /** B2: a WMS whose layers nest three deep, with keywords below the root: every named layer is listed. */
    @Test
    public void nestedWmsLayersWithKeywordsAreListed() throws Exception {
        // Capabilities with a root layer that has a Title but no Name, relief carrying a
        // KeywordList, and shade nested inside relief.
        byte[] caps = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMT_MS_Capabilities version=\"1.1.1\"><Capability>"
                + "<Layer><Title>Root</Title><Layer><Name>relief</Name><Title>Relief</Title><KeywordList><Keyword>dem</Keyword></KeywordList>"
                + "<Layer><Name>shade</Name><Title>Shade</Title></Layer></Layer></Layer></Capability></WMT_MS_Capabilities>\n").getBytes("UTF-8");
        server.route("127.0.0.1", req -> new StandInServer.Response(200, "application/vnd.ogc.wms_xml", caps));
        HispaniolaMapsActivity map = AppDriver.startToMap();
        unlockFeatures(map);
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        shadowOf(list).clickMenuItem(2305);
        AddWMSLayerFragmentActivity form = AppDriver.open(AppDriver.nextStarted(list));
        ((EditText) form.findViewById(R.id.et_url)).setText(server.baseUrl() + "/wms");
        form.findViewById(R.id.bt_load).performClick();
        ListView layers = form.findViewById(R.id.listview);
        assertTrue(AppDriver.idleUntil(() -> layers.getAdapter() != null && layers.getAdapter().getCount() > 0, 10000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layers.getAdapter().getCount(); i++) names.add(String.valueOf(layers.getAdapter().getItem(i)));
        // Only layers with a Name are listed, in document order, so the root "Root" is left out.
        assertEquals(java.util.Arrays.asList("Relief", "Shade"), names);
    }

    /** A WMS layer in EPSG:4647 (metres, the tile corners projected) asks its tiles with GetMap too. */
    @Test
    public void wmsLayerInEpsg4647AsksItsTiles() throws Exception {
        server.route("127.0.0.1", new com.miberen.standin.WmsStandIn());
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Built directly, without the form: WmsUrlBuilder makes the template for EPSG 4647, and
        // WmsTileSource is configured with it.
        String base = new WmsUrlBuilder(new WmsUrlBuilder.WmsConfig(server.baseUrl() + "/wms", 4647, "relief", "image/png")).getUrlTemplate();
        WmsTileSource source = new WmsTileSource();
        source.configure(map, new WmsTileSource.WmsInitConfig("1.1.1", 4647, base, "relief",
                new com.miberen.mapapp.model.BBox(55.0, 15.0, 47.0, 6.0), "Relief", "wms_relief", ".png", 0, 18, false), null);
        LayerManager lm = LayerManager.Companion.getInstance(map);
        // The layer is stored in the database, and the map is switched to its TileProvider.
        map.setTileCache(lm.getTileCacheInfo(map, lm.addWmsLayer(map, source, server.baseUrl() + "/wms").getId()), true);
        map.getMapView().setMapCenter(new com.miberen.mapapp.model.AGeoPoint(51.0, 10.0));
        // Drawing at the centre 51, 10 must produce a GetMap request with SRS EPSG:4647 within 10
        // s.
        assertTrue(server.requests().toString(), drawUntil(map, () -> server.requests().stream()
                .anyMatch(r -> "GetMap".equals(r.param("REQUEST")) && "EPSG:4647".equals(r.param("SRS")))));
    }

    /** B4: a built-in source out of the map's area offers to move the map into its bounds. */
    @Test
    public void builtInSourceOutOfBoundsMovesTheMapThere() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        LayerManager lm = LayerManager.Companion.getInstance(map);
        long osm = lm.queryLayers("label=?", new String[]{map.getString(R.string.layer_name_osm)}).get(0).getId();
        long topo = lm.queryLayers("label=?", new String[]{map.getString(R.string.ln_hispaniola)}).get(0).getId();
        // OpenStreetMap is set and centred at 48, 11, then drawn until its host is asked, so the
        // map is in a known state before the switch.
        map.setTileCache(lm.getTileCacheInfo(map, osm), true);
        map.getMapView().setMapCenter(new com.miberen.mapapp.model.AGeoPoint(48.0, 11.0));
        assertTrue(server.requests().toString(), drawUntil(map, () -> server.requests().stream()
                .anyMatch(r -> r.host.equals("a.tile.openstreetmap.org"))));
        // Tapping the ln_hispaniola layer from this position must show the
        // OutOfBoundsDialogFragment, whose neutral button moves the map.
        map.onItemTap(lm.queryLayerById(topo), 0);
        AppDriver.idle(100);
        assertNotNull(fragment(map, OutOfBoundsDialogFragment.class));
        AppDriver.press(DialogInterface.BUTTON_NEUTRAL);
        // Afterwards, the map centre lies inside the bounds of the new BoundedTileSource.
        assertTrue(((BoundedTileSource) map.getMapView().getTileCache()).getBounds()
                .contains(map.getMapView().getLatitude(), map.getMapView().getLongitude()));
    }

    /** A test's own call: the features of the bought version, as the store would unlock them. */
    static void unlockFeatures(Activity a) throws Exception {
        MapAppSpecifics specifics = MapAppSpecificsHolder.getInstance(a);
        // Replaces the private featureManager field by reflection; if the specifics are not a
        // HispaniolaMapAppSpecifics, the set throws IllegalArgumentException.
        java.lang.reflect.Field f = HispaniolaMapAppSpecifics.class.getDeclaredField("featureManager");
        f.setAccessible(true);
        // ~0 is an int with all bits set (-1), passed as the first two arguments.
        f.set(specifics, new FeatureManager(~0, ~0, 0));
    }

    /** The map screen comes to the front again (the screen it opened is gone). */
    static void backTo(Activity a) {
        android.app.Instrumentation inst = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming runs the map's onResume again, as when a screen on top of it
        // closes; the idle lets any dialog it posts appear.
        inst.callActivityOnPause(a);
        inst.callActivityOnResume(a);
        AppDriver.idle(100);
    }

    /** A layer with twice the tile size shows the same scale one zoom level lower, but not below its own minimum. */
    @Test
    public void largerTilesKeepTheZoomWithinTheNewLayersRange() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Worked example: starting at 10, a 512-pixel layer would show the same scale at 9, but 9
        // is below the layer's minimum of 10, so 10 is kept.
        map.setZoomLevel(10);
        assertEquals(10, map.getMapView().getZoomLevel());
        DiskCacheTileSource big = new DiskCacheTileSource();
        // A disk cache in the cache dir, with 512 as its tile size and a zoom range of 10 to 14.
        big.configure(map, new TileProvider.ProviderConfig(null, "Big", map.getCacheDir().getPath(), ".png", 10, 14, 512, false, false), new MessageLog());
        map.getMapView().setTileCache(big);
        assertEquals(10, map.getMapView().getZoomLevel());
    }

    /** Draws the map, as the screen does, until cond holds (10 s at most). */
    static boolean drawUntil(TileMapActivity map, java.util.function.BooleanSupplier cond) {
        ScreenTileMapView mv = map.getMapView();
        // One bitmap of the view's size is reused for every draw; if the view's width or height is
        // zero, createBitmap throws.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        return AppDriver.idleUntil(() -> {
            // Drawing is what makes the view ask for tiles, so each poll draws before it checks
            // the condition.
            mv.draw(new android.graphics.Canvas(frame));
            return cond.getAsBoolean();
        }, 10000);
    }

    /** Lets the apps's bindService reach a created LongRunningTaskService, as the system does. */
    static void bindTaskService() {
        android.content.Context app = AppDriver.context();
        // A service instance created by Robolectric; its onBind binder is registered for the bind
        // intent, so the app's bindService connects to it.
        com.miberen.mapapp.lrt.LongRunningTaskService service = org.robolectric.Robolectric.buildService(com.miberen.mapapp.lrt.LongRunningTaskService.class).create().get();
        Intent bind = new Intent(app, com.miberen.mapapp.lrt.LongRunningTaskService.class);
        // as on a device, unbinding does not report a lost connection
        shadowOf((android.app.Application) app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(app, com.miberen.mapapp.lrt.LongRunningTaskService.class), service.onBind(bind));
    }

    /** Taps the row of the layer in a chooser tab. */
    private static void tap(AdapterTabFragment<?> tab, long layerId) {
        // A negative position means the layer is not in the tab, which fails the assert.
        int flat = tab.findFlatPosition(layerId, null);
        assertTrue(flat >= 0);
        tab.listView.performItemClick(viewAt(tab.listView, flat), flat, layerId);
        AppDriver.idle(50);
    }

    private static View viewAt(ExpandableListView elv, int flat) {
        // The flat position is turned back into a group and child, and a new child view is built
        // without a convert view, so it only serves child rows.
        long packed = elv.getExpandableListPosition(flat);
        return elv.getExpandableListAdapter().getChildView(ExpandableListView.getPackedPositionGroup(packed),
                ExpandableListView.getPackedPositionChild(packed), false, null, elv);
    }

    /** The app's singletons of an earlier test (databases, specifics) are not carried into this one. */
    static void freshSingletons() throws Exception {
        // LayerManager.Companion and BulkDownloadDatabase.Companion must be SingletonHolder
        // instances; setting their value to null drops the instance each one holds.
        java.lang.reflect.Field value = SingletonHolder.class.getDeclaredField("value");
        value.setAccessible(true);
        value.set(LayerManager.Companion, null);
        value.set(BulkDownloadDatabase.Companion, null);
        MapAppSpecificsHolder.reset();
    }

    static Fragment fragment(android.support.v4.app.FragmentActivity a, Class<?> type) {
        // Searches only the top-level fragments of the support manager, returning the first
        // instance of the type or null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    static Button button(View root, String text) {
        // Depth-first search of the view tree: the first Button whose text equals the given text
        // wins, and null means none was found.
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = button(g.getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** A tile server layer on the stand-in, configured as the add-map screen configures one. */
    private CustomTileCacheInfo tileServer(Activity ctx, String label, String cacheName) {
        CustomTileCacheInfo tci = new CustomTileCacheInfo();
        // The base URL ends in a slash as on the add-map screen, and cacheName names the layer's
        // tile cache folder.
        tci.configure(ctx, new CustomTileCacheInfo.CustomTCInitConfig("osm", server.baseUrl() + "/", null, label,
                cacheName, ".png", null, 0, 18, 256, true, false), null);
        return tci;
    }

    /** Clicks the drawer entry with this title and returns the screen it opens. */
    static Intent drawer(TileMapActivity map, int titleRes) {
        // Entries are matched by the text1 view of each freshly built row.
        ListView nav = map.getNavigationDrawer().getView().findViewById(R.id.nav_list);
        ListAdapter ad = nav.getAdapter();
        String title = map.getString(titleRes);
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, nav);
            TextView tv = v.findViewById(android.R.id.text1);
            if (tv != null && title.contentEquals(tv.getText())) {
                nav.performItemClick(v, i, ad.getItemId(i));
                // The main looper is idled so the click's posted work starts the screen before
                // nextStarted reads it; the result is null if the entry started nothing.
                shadowOf(Looper.getMainLooper()).idle();
                return AppDriver.nextStarted(map);
            }
        }
        // A title with no matching entry fails the test at once.
        throw new AssertionError("no drawer entry " + title);
    }

    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Builds a new view for each row and reads its tv_label; a row without that view
            // throws NullPointerException.
            out.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.tv_label)).getText().toString());
        }
        return out;
    }

    private static void write(File f, int size) throws Exception {
        // Parent folders are made first, then the file is filled with the given number of zero
        // bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    /** B2: with the features bought, the add-map dialog's "Add local map" opens the local map screen. */
    @Test
    public void addLocalMapOpensTheLocalMapScreen() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        unlockFeatures(map);
        ManageLayersListFragmentActivity list = AppDriver.open(drawer(map, R.string.manage_layers));
        shadowOf(list).clickMenuItem(2300);
        AppDriver.idle(100);
        AddMapDialogFragment add = (AddMapDialogFragment) fragment(list, AddMapDialogFragment.class);
        // With the features unlocked, the dialog offers "Add local map", and its button must start
        // AddLocalCacheLayerFragmentActivity.
        button(add.getView(), list.getString(R.string.add_local_map)).performClick();
        Intent started = AppDriver.nextStarted(list);
        assertNotNull(started);
        assertEquals(AddLocalCacheLayerFragmentActivity.class.getName(), started.getComponent().getClassName());
    }
}
