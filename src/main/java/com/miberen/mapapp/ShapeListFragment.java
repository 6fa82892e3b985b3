/*
 * Lists stored shapes in a selectable grid backed by a FeatureStore. onCreate must run first: it
 * fetches the store and the best last known location, and getShapesMan throws if the store is
 * still unset. queryFolders loads shapes on a background thread and attaches a distance from that
 * location to each non-temporary shape. Then, on the main thread, it replaces the adapter and
 * reapplies the sort order. The action mode can show the first selected shape on the map or delete
 * all selected shapes; deletion runs in a background task that then prunes the adapter and clears
 * the selection.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.util.ComparatorList;
import com.miberen.mapapp.util.LocationUtil;

import java.util.ArrayList;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ShapeListFragment extends SelectGridFragment<ShapeInfo> {

    public static final Companion Companion = new Companion(null);

    /**
     * Action ids handed to the parent FolderActionModeCallback; it holds only 1, the show-on-map
     * item id added in onCreateActionMode.
     */
    private static final ArrayList<Integer> noFolderActions = new ArrayList<>();

    static {
        noFolderActions.add(1);
    }

    /**
     * Set once in onCreate; the inner tasks read it through getShapesMan, so an unset store fails
     * fast instead of with a plain null dereference.
     */
    private FeatureStore shapesMan;

    /**
     * Stays null until the first query finishes; each completed query replaces it with a fresh
     * adapter rather than updating the old one.
     */
    private ShapeInfoListAdapter adapter;

    public ShapeListFragment() {
        super(R.string.no_items);
    }

    /**
     * Static bridge used by the inner task classes; throws UninitializedPropertyAccessException
     * when onCreate has not yet assigned the store.
     */
    public static final FeatureStore getShapesMan(final ShapeListFragment fragment) {
        FeatureStore store = fragment.shapesMan;
        if (store == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shapesMan");
        }
        return store;
    }

    public static final void setAdapter(final ShapeListFragment fragment, final ShapeInfoListAdapter adapter) {
        fragment.adapter = adapter;
    }

    public static final void deleteShapes(final ShapeListFragment fragment, final long[] ids) {
        fragment.deleteShapesInBackground(ids);
    }

    public static final ShapeInfoListAdapter getAdapter(final ShapeListFragment fragment) {
        return fragment.adapter;
    }

    public static final ArrayList getNoFolderActions() {
        return noFolderActions;
    }

    /**
     * Looks up by entity id, so a different instance with the same id still matches; calling this
     * before the first query completes fails because the adapter is still null.
     */
    public int indexOfShape(final ShapeInfo item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        return adapter.indexOfItemId(item.id);
    }

    @Override
    public int indexOf(final BaseEntity entity) {
        // Only ShapeInfo entities are accepted; any other BaseEntity subtype throws
        // ClassCastException here.
        return indexOfShape((ShapeInfo) entity);
    }

    @Override
    public ShapeInfo getItemAt(final int position) {
        return getShapeAt(position);
    }

    @Override
    public ArrayList<ShapeInfo> loadChildren(final long parentId) {
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    @Override
    public ArrayList<ShapeInfo> loadByIds(final long[] ids) {
        // A null id array yields null rather than an empty list, so callers must handle both.
        ArrayList<ShapeInfo> data = null;
        if (ids != null) {
            data = shapesMan.getShapes(ids);
        }
        return data;
    }

    /**
     * A null selection or selectionArgs throws at once through the Intrinsics checks; a null
     * callback is allowed and simply skipped.
     */
    public void queryFolders(String selection, String[] selectionArgs, ReloadCallback callback) {
        Intrinsics.checkParameterIsNotNull(selection, "selection");
        Intrinsics.checkParameterIsNotNull(selectionArgs, "selectionArgs");
        class ShapeListQueryTask1 extends AsyncTask {

            /**
             * Runs on the AsyncTask worker thread, so it only touches the store and the entities,
             * never views.
             */
            protected ArrayList<ShapeInfo> doQuery(final Void... params) {
                Intrinsics.checkParameterIsNotNull(params, "params");
                ArrayList<ShapeInfo> data = ShapeListFragment.getShapesMan(ShapeListFragment.this).queryShapes(selection, selectionArgs, null, null);

                // Without a known own location no distances are attached, so the shapes then carry
                // no length extra.
                if (getLocation() != null) {
                    for (ShapeInfo shapeInfo : data) {
                        // Temporary shapes are skipped and keep no length value.
                        if (!shapeInfo.temporary) {
                            Location shapeLocation = shapeInfo.getLocation();
                            Location ownLocation = getLocation();
                            if (ownLocation == null) {
                                Intrinsics.throwNpe();
                            }

                            // Location.distanceTo gives the straight-line distance in metres; for
                            // example, a shape 1.5 km away is stored as 1500.0.
                            float length = ownLocation.distanceTo(shapeLocation);
                            shapeInfo.putExtra("length", Float.valueOf(length));
                        }
                    }
                }

                return data;
            }

            /**
             * Runs on the main thread with the query result; if the activity is gone or finishing,
             * or the grid view is missing, the result is dropped and the callback never fires.
             */
            protected void showShapes(final ArrayList shapeInfos) {
                Intrinsics.checkParameterIsNotNull(shapeInfos, "shapeInfos");
                if (getActivity() != null) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        Intrinsics.throwNpe();
                    }

                    Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
                    if (!activity.isFinishing()) {
                        if (getGridView() == null) {
                            return;
                        }

                        updateLocationLabel();
                        // A new adapter is built for every query, so any earlier adapter state is
                        // discarded.
                        ShapeListFragment.setAdapter(ShapeListFragment.this, new ShapeInfoListAdapter(getActivity(), getLayoutInflater(), R.layout.griditem_waypoint, shapeInfos));
                        ShapeInfoListAdapter shapeAdapter = ShapeListFragment.getAdapter(ShapeListFragment.this);
                        if (shapeAdapter == null) {
                            Intrinsics.throwNpe();
                        }

                        if (getLocation() != null) {
                            Location location = getLocation();
                            if (location == null) {
                                Intrinsics.throwNpe();
                            }

                            // The adapter only receives a location when one is known, matching the
                            // distances computed in doQuery.
                            shapeAdapter.setLocation(location);
                        }

                        shapeAdapter.setListener(ShapeListFragment.this);
                        getGridView().setAdapter(shapeAdapter);

                        // Reapplies the fragment's current sort order to the freshly built adapter
                        // before the caller is notified.
                        setSortOrder(ShapeListFragment.getAdapter(ShapeListFragment.this), getSortOrder());


                        if (callback != null) {
                            callback.onQueryComplete();
                        }

                        // Restores the empty-grid text that onPreExecute replaced with the loading
                        // message.
                        getTvEmpty().setText(R.string.no_items);
                    }
                }
            }

            protected void onPreExecute() {
                getTvEmpty().setText(R.string.loading_please_wait);
            }

            /**
             * execute passes a Void array, so the cast to Void[] holds when bridging the raw
             * AsyncTask signature to doQuery.
             */
            public Object doInBackground(Object[] params) {
                return doQuery((Void[]) params);
            }

            public void onPostExecute(Object result) {
                showShapes((ArrayList) result);
            }
        }

        (new ShapeListQueryTask1()).execute(new Void[0]);
    }

    @Override
    public String formatCount(final int count) {
        // count both selects the plural form of the waypoints resource and fills its format
        // argument.
        String quantityString = this.getResources().getQuantityString(R.plurals.waypoints, count, new Object[]{Integer.valueOf(count)});
        Intrinsics.checkExpressionValueIsNotNull(quantityString, "resources.getQuantityStr\u2026ints, quantity, quantity)");
        return quantityString;
    }

    public void removeShape(final ShapeInfo item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        throw new NotImplementedError("An operation is not implemented: not implemented");
    }

    /**
     * Offers no implementation!!!!
     */
    @Override
    public void removeEntity(final BaseEntity entity) {
        removeShape((ShapeInfo) entity);
    }

    /**
     * Casts whatever the adapter holds at that position; requires the adapter to have been set by
     * a completed query.
     */
    public ShapeInfo getShapeAt(final int position) {
        Object item = adapter.getItem(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "adapter!!.getItem(position)");
        return (ShapeInfo) item;
    }

    @Override
    public ActionMode.Callback createActionModeCallback() {
        return newActionModeCallback();
    }

    /**
     * Throws a null-pointer exception when the fragment has no context or activity; otherwise it
     * prepares the store and location that later queries depend on.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureStore.Companion companion = FeatureStore.Companion;
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        this.shapesMan = companion.getInstance(context);
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
        // The location is captured once here; later queries reuse this snapshot for all distances.
        this.setLocation(LocationUtil.getBestLastKnownLocation(activity.getApplicationContext()));
    }

    public ShapeActionModeCallback newActionModeCallback() {
        return new ShapeActionModeCallback();
    }

    private void deleteShapesInBackground(long[] ids) {
        class ShapeDeleteBackgroundTask extends AsyncTask {
            /**
             * Runs on the worker thread and always reports true, so onPostDelete never sees a
             * failure value.
             */
            protected Boolean doDelete(final Void... params) {
                Intrinsics.checkParameterIsNotNull(params, "params");
                ShapeListFragment.getShapesMan(ShapeListFragment.this).deleteShapesById(ids);
                return true;
            }

            protected void onPostDelete(final boolean result) {
                super.onPostExecute(result);
                if (getActivity() != null) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        Intrinsics.throwNpe();
                    }

                    Intrinsics.checkExpressionValueIsNotNull(activity, "activity!!");
                    // A finishing activity skips all cleanup, leaving the adapter untouched.
                    if (!activity.isFinishing()) {
                        // Grid choices and both selection lists are cleared before the adapter is
                        // pruned, so the action mode then reflects an empty selection.
                        getGridView().clearChoices();
                        ComparatorList<ShapeInfo> selectedList = getSelectedFolders();
                        if (selectedList != null) {
                            selectedList.clear();
                        }

                        selectedList = getSelectedItems();
                        if (selectedList != null) {
                            selectedList.clear();
                        }

                        if (ShapeListFragment.getAdapter(ShapeListFragment.this) != null) {

                            // Each deleted id is looked up and removed individually; the grid is
                            // told about the change once, after the loop.
                            for (long id : ids) {
                                ShapeInfoListAdapter listAdapter = ShapeListFragment.getAdapter(ShapeListFragment.this);
                                if (listAdapter == null) {
                                    Intrinsics.throwNpe();
                                }

                                ShapeInfo shapeInfo = listAdapter.findItemById(id);
                                listAdapter = ShapeListFragment.getAdapter(ShapeListFragment.this);
                                if (listAdapter == null) {
                                    Intrinsics.throwNpe();
                                }

                                listAdapter.remove(shapeInfo);
                            }

                            ShapeInfoListAdapter listAdapter = ShapeListFragment.getAdapter(ShapeListFragment.this);
                            if (listAdapter == null) {
                                Intrinsics.throwNpe();
                            }

                            listAdapter.notifyDataSetChanged();
                        }

                        // Called whether or not an adapter exists, so the action mode refreshes
                        // after every completed delete.
                        updateActionMode();
                    }
                }
            }

            public Object doInBackground(Object[] params) {
                return this.doDelete((Void[]) params);
            }

            public void onPostExecute(Object result) {
                this.onPostDelete(((Boolean) result).booleanValue());
            }
        }

        (new ShapeDeleteBackgroundTask()).execute(new Void[0]);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(final DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public final class ShapeActionModeCallback extends SelectGridFragment<ShapeInfo>.FolderActionModeCallback {

        public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem item) {
            Intrinsics.checkParameterIsNotNull(actionMode, "actionMode");
            Intrinsics.checkParameterIsNotNull(item, "item");
            boolean handled = true;
            // Item ids 1 and 2 are the two entries added in onCreateActionMode; any other id goes
            // to the parent callback, whose result becomes the return value.
            switch (item.getItemId()) {
                case 1:
                    Context ctx = ShapeListFragment.this.getActivity();
                    // The activity class to open comes from MapAppSpecificsHolder rather than a
                    // fixed class.
                    MapAppSpecifics specifics = MapAppSpecificsHolder.getMapAppSpecifics(ShapeListFragment.this.getContext());
                    Intrinsics.checkExpressionValueIsNotNull(specifics, "MapAppSpecificsHolder.getMapAppSpecifics(context)");
                    Class classType = specifics.getActivityClass();
                    Intent intent = new Intent(ctx, classType);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("com.miberen.view.what", "com.miberen.view.vector_fts");
                    long[] itemIds = ShapeListFragment.this.getSelectedItemIds();
                    if (itemIds == null) {
                        Intrinsics.throwNpe();
                    }

                    // Only the first selected id is sent, so with several shapes selected only one
                    // is shown; an empty selection array throws ArrayIndexOutOfBoundsException.
                    intent.putExtra("shapeId", itemIds[0]);
                    ShapeListFragment.this.startActivity(intent);
                    break;
                case 2:
                    ShapeListFragment fragment = ShapeListFragment.this;
                    long[] itemIds2 = ShapeListFragment.this.getSelectedItemIds();
                    if (itemIds2 == null) {
                        Intrinsics.throwNpe();
                    }

                    // Unlike show-on-map, delete acts on every selected id.
                    ShapeListFragment.deleteShapes(fragment, itemIds2);
                    break;
                default:
                    handled = super.onActionItemClicked(actionMode, item);
            }

            return handled;
        }

        public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
            Intrinsics.checkParameterIsNotNull(actionMode, "actionMode");
            Intrinsics.checkParameterIsNotNull(menu, "menu");
            // Both items use group 0 and order 0, so onActionItemClicked tells them apart by item
            // id alone.
            menu.add(0, 1, 0, R.string.show_on_map);
            menu.add(0, 2, 0, R.string.delete);
            return true;
        }

        public ShapeActionModeCallback() {
            super(ShapeListFragment.getNoFolderActions(), 1);
        }
    }
}
