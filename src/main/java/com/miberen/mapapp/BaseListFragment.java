/*
 * Shows a list of entities that can be grouped one level deep into folders, tracks a
 * multi-selection of folders and items, and drives folder navigation, sorting, deletion, renaming
 * and a location header for subclasses. Subclasses supply the data through the abstract query and
 * lookup methods. This class keeps the current folder id (-1 for the root) and two id-compared
 * selection lists. Entering or leaving a folder re-queries children with "parentId =?" and then
 * maps the stored selection back onto list positions. Dialogs are shown with this fragment as
 * target, so their results return here under the request codes used below. Sort order and
 * selection survive through preferences and saved instance state.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dialog.ActionDialogFragment;
import com.miberen.mapapp.dialog.FolderSelectDialogFragment;
import com.miberen.mapapp.dialog.NameDialog;
import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.search.NominatimAddressHelper;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ComparatorChain;
import com.miberen.mapapp.util.ComparatorList;
import com.miberen.mapapp.util.DateUtil;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.PrefsUtils;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Base for the list fragments.
 */
public abstract class BaseListFragment<T extends BaseEntity> extends CheckableListFragment implements ResultCallback<T> {

    /**
     * Shared instance of the empty nested Companion class below; it carries no state.
     */
    public static final Companion companion = new Companion();

    /**
     * Sort chain for order 2: registers the temporary-flag comparator first, then the comparator
     * on the float extra named by distDataKey.
     */
    private static final class DistanceSorter extends ComparatorChain<BaseEntity> {

        public DistanceSorter(String distDataKey) {
            super();
            addComparator(new FoldersFirstComparator());
            addComparator(new DistanceComparator(distDataKey));
        }
    }

    /**
     * Sort chain for order 1: registers the temporary-flag comparator first, then a
     * case-insensitive comparison of names.
     */
    private static final class NameSorter extends ComparatorChain<BaseEntity> {

        public NameSorter() {
            addComparator(new FoldersFirstComparator());
            addComparator(new NameComparator());
        }
    }

    /**
     * Sort chain for order 0: registers the temporary-flag comparator first, then descending id.
     */
    private static final class IdSorter extends ComparatorChain<BaseEntity> {

        public IdSorter() {
            addComparator(new FoldersFirstComparator());
            addComparator(new IdDescComparator());
        }
    }

    /**
     * Orders entities by name without regard to case, so "alpha" and "Alpha" compare as equal.
     */
    private static final class NameComparator implements Comparator<BaseEntity> {

        public int compareNames(BaseEntity wp1, BaseEntity wp2) {
            String name1 = wp1.name;
            String name2 = wp2.name;
            return name1.compareToIgnoreCase(name2);
        }

        @Override
        public int compare(BaseEntity wp1, BaseEntity wp2) {
            return compareNames(wp1, wp2);
        }
    }

    /**
     * Puts entities whose temporary flag is set ahead of those without it; the flag is the same
     * one onItemClick treats as marking a folder.
     */
    private static final class FoldersFirstComparator implements Comparator<BaseEntity> {

        public int compareFoldersFirst(BaseEntity wp0, BaseEntity wp1) {
            boolean first = wp0.temporary;
            boolean second = wp1.temporary;
            // The result is -1 when only wp0 is flagged, 1 when only wp1 is flagged, and 0 when
            // both or neither are, so flagged entities sort ahead.
            return (second ? 1 : 0) - (first ? 1 : 0);
        }

        @Override
        public int compare(BaseEntity wp0, BaseEntity wp1) {
            return compareFoldersFirst(wp0, wp1);
        }
    }

    /**
     * Compares by the float value stored under the given extra key.
     */
    private static final class DistanceComparator implements Comparator<BaseEntity> {
        private final String distDataKey;

        public DistanceComparator(String distDataKey) {
            this.distDataKey = distDataKey;
        }

        /**
         * Sorts ascending by the stored float. If either entity lacks the
         * extra, the pair counts as equal.
         */
        public int compareDistance(BaseEntity wp0, BaseEntity wp1) {
            Object value0 = wp0.getExtra(distDataKey);
            Object value1 = wp1.getExtra(distDataKey);
            if (value0 != null && value1 != null) {
                // Both extras must hold Float values, or this cast fails.
                return Float.compare((Float) value0, (Float) value1);
            } else {
                return 0;
            }
        }

        @Override
        public int compare(BaseEntity wp0, BaseEntity wp1) {
            return compareDistance(wp0, wp1);
        }
    }

    /**
     * Sorts by descending id.
     */
    private static final class IdDescComparator implements Comparator<BaseEntity> {

        public int compareIdDesc(BaseEntity item0, BaseEntity item1) {
            // Subtracting in reverse gives larger ids first: ids 5 and 9 yield 9 - 5 = 4, which
            // places 9 ahead of 5.
            return (int) (item1.id - item0.id);
        }

        @Override
        public int compare(BaseEntity item0, BaseEntity item1) {
            return compareIdDesc(item0, item1);
        }
    }

    /**
     * Lets a caller of queryChildren run code once the children have been loaded, for example to
     * re-check the selected rows.
     */
    public interface QueryCallback {

        /**
         * Callback for queryChildren().
         */
        void onResult();
    }

    /**
     * Holds no members; its private constructor restricts creation to the shared instance above.
     */
    public static final class Companion {

        private Companion() {
        }

    }

    /**
     * Action-mode menu handler for multi-selection, enabling menu items from the current folder
     * and item selection and dispatching the rename/edit and delete commands. Menu ids listed in
     * noFolderActions are disabled whenever any folder is selected.
     */
    public abstract class SelectionActionModeCallback extends MyMultiChoiceModeListener {
        private final ArrayList<Integer> noFolderActions;

        public SelectionActionModeCallback(ArrayList<Integer> noFolderActions, List<Integer> singleSelectionActions) {
            super(singleSelectionActions);
            this.noFolderActions = noFolderActions;
        }

        /**
         * Looks the item up by id and does nothing when the menu lacks it, so one callback can
         * serve menus that hold different subsets of items.
         */
        public final void setActionEnabled(Menu menu, int menuItemId, boolean enable) {
            MenuItem item = menu.findItem(menuItemId);
            if (item != null) {
                item.setEnabled(enable);
            }

        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // Id 201 renames the single selected folder, or failing that edits the single selected
            // item, and then closes the action mode. Id 200 opens the delete confirmation and
            // leaves the mode open until that dialog's result arrives.
            switch (item.getItemId()) {
                case 201:
                    if (BaseListFragment.this.getSelectedFolders().size() == 1) {
                        BaseListFragment.this.renameFolder(BaseListFragment.this.getSelectedFolders().get(0));
                    } else if (BaseListFragment.this.getSelectedItems().size() == 1) {
                        BaseListFragment.this.editItem(BaseListFragment.this.getSelectedItems().get(0));
                    }

                    actionMode.finish();
                    return true;
                case 200:
                    BaseListFragment.this.showDeleteDialog();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            BaseListFragment.this.getSelectedFolders().clear();
            BaseListFragment.this.getSelectedItems().clear();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Single-selection actions count only selectedItems, not folders; a lone selected
            // folder with no children leaves those actions disabled.
            int selCount = BaseListFragment.this.getSelectedItems() != null ? BaseListFragment.this.getSelectedItems().size() : 0;

            for (Integer action : this.getSingleSelectionActions()) {
                this.setActionEnabled(menu, action, selCount == 1);
            }

            MenuItem renameItem = menu.findItem(201);
            if (renameItem != null) {
                // Rename goes by the list's checked ids, so it is enabled only when exactly one
                // row is checked, whether that row is a folder or an item.
                renameItem.setEnabled(BaseListFragment.this.getCheckedItemIds().length == 1);
            }

            MenuItem deleteItem = menu.findItem(200);
            if (deleteItem != null) {
                // The ternary binds as (!onlyItems && one folder) ? ... : onlyItems. With one
                // folder, delete is enabled only if every selected item is a child of that folder.
                // With no folders and some items, it is enabled. With two or more folders, or
                // nothing selected, it is disabled.
                boolean onlyItems = BaseListFragment.this.getSelectedFolders().size() == 0 && BaseListFragment.this.getSelectedItems().size() > 0;
                deleteItem.setEnabled(!onlyItems && BaseListFragment.this.getSelectedFolders().size() == 1 ? BaseListFragment.this.isOnlySelectedFolderWithItems() : onlyItems);
            }

            if (BaseListFragment.this.hasSelectedFolders()) {
                for (Integer action : this.noFolderActions) {
                    MenuItem menuItem = menu.findItem(action);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Coordinate formatter read from preferences in onCreate; it renders the fallback text when no
     * address name is returned.
     */
    private CoordinateFormat formatter;
    /**
     * Id of the open folder; -1 means the root list is shown. Saved in onSaveInstanceState and
     * checked by navigateBack and onPrepareOptionsMenu.
     */
    private long folderId = -1L;
    /**
     * The shared id-equality matcher, so the selection lists treat two entities with the same id
     * as the same entry even when they are distinct objects.
     */
    private final ComparatorList.ItemComparator<T> itemEquality = (ComparatorList.ItemComparator) ItemIdEquality.INSTANCE;
    /**
     * Selected folders. Checking a folder also adds all its children to selectedItems, so the two
     * lists overlap by parent.
     */
    private ComparatorList<T> selectedFolders;
    private ComparatorList<T> selectedItems;
    public View listRoot;
    private SharedPreferences prefs;
    /**
     * Active sort: 0 by descending id, 1 by name, 2 by the "length" extra. Each keeps flagged
     * entities first.
     */
    private int sortOrder;
    private View folderHeaderContainer;
    private TextView folderTitleTV;
    private View folderBorderLeft;
    private View frameLayout;
    /**
     * Created on the first address request and reused afterwards; stopped in onDestroy.
     */
    private RequestQueue httpQueue;
    private TextView tvLabelLocation;
    private TextView tvLocation;
    private View locContainer;
    private Location location;

    /**
     * These static accessors let the anonymous listeners and callbacks below reach private state
     * of the enclosing fragment.
     */
    public static final CoordinateFormat getFormatter(BaseListFragment fragment) {
        return fragment.formatter;
    }

    public static final void refreshCheckedItems(BaseListFragment fragment) {
        fragment.restoreCheckedItems();
    }

    public static final TextView getLocationText(BaseListFragment fragment) {
        return fragment.tvLocation;
    }

    public static final View getLocationContainer(BaseListFragment fragment) {
        return fragment.locContainer;
    }

    public static final void navigateUp(BaseListFragment fragment) {
        fragment.closeFolder();
    }

    /**
     * Wraps the single id in a list so that removal matches by id through removeByIds.
     */
    private final void removeById(ArrayList<T> data, long id) {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(id);
        removeByIds(data, ids);
    }

    /**
     * Gathers the matches first and removes them in a second pass, so the index loop never runs
     * over a list that is shrinking. A null or empty id list leaves data untouched.
     */
    private final void removeByIds(ArrayList<T> data, ArrayList<Long> ids) {
        if (ids != null && ids.size() != 0) {
            ArrayList<T> delItems = new ArrayList<>();
            int size = data.size();

            for (int i = 0; i < size; ++i) {
                T dataItem = data.get(i);
                if (ids.contains(dataItem.id)) {
                    delItems.add(dataItem);
                }
            }

            for (T item : delItems) {
                data.remove(item);
            }
        }

    }

    /**
     * Returns null, not an empty array, for a null or empty list. Bundles and intents built from
     * it therefore carry null when nothing is selected.
     */
    private final long[] toIdArray(ArrayList<? extends BaseEntity> list) {
        if (list != null && list.size() != 0) {
            int size = list.size();
            long[] ret = new long[size];

            for (int i = 0; i < size; ++i) {
                ret[i] = list.get(i).id;
            }

            return ret;
        } else {
            return null;
        }
    }

    /**
     * Always returns a list, empty when the subclass reports no children (null) for the folder.
     */
    private final ArrayList<Long> getChildIds(long folderId) {
        ArrayList<Long> childIds = new ArrayList<>();
        ArrayList<T> childs = this.getChildItems(folderId);
        if (childs != null) {
            for (T item : childs) {
                childIds.add(item.id);
            }
        }

        return childIds;
    }

    /**
     * Switches the view into the given folder: shows the header with the folder name, records its
     * id, and loads its children. It needs listRoot and frameLayout from onCreateView. The header
     * views are looked up and wired only on the first call, which is why closeFolder may run only
     * after this method.
     */
    private final void enterFolder(BaseEntity folder) {
        if (this.folderHeaderContainer == null) {
            // Tapping the up arrow or the folder icon in the header closes the folder.
            View.OnClickListener headerClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    BaseListFragment.navigateUp(BaseListFragment.this);
                }
            };

            ImageView ivUp = (ImageView) this.listRoot.findViewById(R.id.iv_up);
            ImageView ivFolder = (ImageView) this.listRoot.findViewById(R.id.iv_folder);
            ivUp.setOnClickListener(headerClickListener);
            ivFolder.setOnClickListener(headerClickListener);
            this.folderHeaderContainer = this.listRoot.findViewById(R.id.folder_header_container);
            this.folderBorderLeft = this.listRoot.findViewById(R.id.folder_left_border);
            this.folderTitleTV = (TextView) this.listRoot.findViewById(R.id.folder_header_tv);
            ((TextView) this.listRoot.findViewById(android.R.id.empty)).setText(R.string.empty_folder);
        }

        // One animation instance is attached to the header, its left border and the list frame, so
        // all three fade in together.
        Animation fadeInAnim = ViewHelper.INSTANCE.loadAnimation(this.getActivity(), R.anim.fade_in_500);
        // The shared fade-in starts when it is first drawn.
        fadeInAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
        this.folderHeaderContainer.setAnimation(fadeInAnim);
        this.folderBorderLeft.setAnimation(fadeInAnim);
        this.frameLayout.setAnimation(fadeInAnim);
        this.folderHeaderContainer.setVisibility(View.VISIBLE);
        this.folderBorderLeft.setVisibility(View.VISIBLE);
        this.listRoot.postInvalidate();
        this.folderTitleTV.setText(folder.name);
        // folderId must be set before the query so the selection argument names the folder being
        // entered.
        this.folderId = folder.id;
        // Once the children are loaded, the stored selection is mapped back onto the new row
        // positions.
        this.queryChildren("parentId =?", new String[]{String.valueOf(this.folderId)}, new QueryCallback() {
            @Override
            public void onResult() {
                BaseListFragment.refreshCheckedItems(BaseListFragment.this);
            }
        });
    }

    public abstract T getItemAt(int position);

    public abstract ArrayList<T> getChildItems(long folderId);

    public abstract ArrayList<T> getItemsByIds(long[] ids);

    public abstract int getItemPosition(T item);

    public abstract void queryChildren(String selection, String[] selectionArgs, QueryCallback callback);

    public abstract void editItem(T item);

    public abstract String formatCount(int count);

    /**
     * Reverse-geocodes the current location and writes the result into the location row. It
     * requires a non-null location; updateLocationLabel checks this before calling.
     */
    private final void requestAddress() {
        NominatimAddressHelper addressHelper = new NominatimAddressHelper(this.getContext());
        String url = addressHelper.reverseUrl(this.location.getLatitude(), this.location.getLongitude());
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                String msg = null;

                try {
                    // A response without "display_name" throws here; the exception is logged and
                    // msg stays null, which leads to the coordinate fallback.
                    msg = response.getString("display_name");
                } catch (Exception e) {
                    AppLog.logException(e);
                }

                // Only a non-blank name is shown. A name that is empty or whitespace falls through
                // to the formatted coordinates, joined by a single space.
                if (msg != null && msg.trim().length() != 0) {
                    BaseListFragment.getLocationText(BaseListFragment.this).setText(msg);
                    BaseListFragment.getLocationContainer(BaseListFragment.this).setVisibility(View.VISIBLE);
                    return;
                }

                // no address available: show the formatted coordinates instead
                CoordinateFormat coordFormatter = BaseListFragment.getFormatter(BaseListFragment.this);
                Context context = BaseListFragment.this.getActivity();
                double latitude = BaseListFragment.this.getLocation().getLatitude();
                double longitude = BaseListFragment.this.getLocation().getLongitude();
                msg = coordFormatter.formatCoordsWithContext(context, latitude, longitude, " ");
                BaseListFragment.getLocationText(BaseListFragment.this).setText(msg);
                BaseListFragment.getLocationContainer(BaseListFragment.this).setVisibility(View.VISIBLE);
            }
        };
        // No error listener is given, so a failed request leaves the location row as it was.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, null);
        if (this.httpQueue == null) {
            this.httpQueue = Volley.newRequestQueue(this.getActivity());
        }
        this.httpQueue.add(request);
    }

    /**
     * Hides the folder header, returns to the root list and reloads the top-level entries. The
     * header views must already be bound by an earlier enterFolder; navigateBack and the header
     * click only reach this method after one.
     */
    private final void closeFolder() {
        Animation fadeOutAnim = ViewHelper.INSTANCE.loadAnimation(this.getActivity(), R.anim.fade_out_500);
        // The headers fade out while the list frame fades in from a separate animation; only the
        // fade-out is set to start on the first frame.
        Animation fadeInAnim = ViewHelper.INSTANCE.loadAnimation(this.getActivity(), R.anim.fade_in_500);
        fadeOutAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
        this.folderHeaderContainer.setAnimation(fadeOutAnim);
        this.folderBorderLeft.setAnimation(fadeOutAnim);
        this.frameLayout.setAnimation(fadeInAnim);
        this.folderHeaderContainer.setVisibility(View.GONE);
        this.folderBorderLeft.setVisibility(View.GONE);
        this.listRoot.postInvalidate();
        // Resetting to -1 makes the query, navigateBack and onPrepareOptionsMenu treat the view as
        // the root again.
        this.folderId = -1L;
        this.queryChildren("parentId =?", new String[]{"-1"}, null);
        this.restoreCheckedItems();
    }

    /**
     * Re-checks in the list view every selected folder and item that the current list holds.
     * getItemPosition returning -1 means the entity is not shown, as with children of a closed
     * folder. The action mode is refreshed only when at least one row was checked.
     */
    private final void restoreCheckedItems() {
        ArrayList<Integer> selItemPos = new ArrayList<>();
        if (!this.selectedFolders.isEmpty()) {
            for (T folder : this.selectedFolders) {
                int pos = this.getItemPosition(folder);
                if (pos != -1) {
                    selItemPos.add(pos);
                }
            }
        }

        if (this.selectedItems.size() > 0) {
            for (T item : this.selectedItems) {
                int pos = this.getItemPosition(item);
                if (pos != -1) {
                    selItemPos.add(pos);
                }
            }
        }

        for (Integer selPos : selItemPos) {
            ListView listView = this.getListView();
            listView.setItemChecked(selPos, true);
        }

        if (selItemPos.size() > 0) {
            this.updateActionMode();
        }

    }

    public final View getListRoot() {
        return this.listRoot;
    }

    public final void setListRoot(View listRoot) {
        this.listRoot = listRoot;
    }

    /**
     * Records and applies a sort order. A null adapter returns before anything is stored. An order
     * other than 0–2 is stored but sorts nothing. The menu is rebuilt only when the order actually
     * changed and the activity is not finishing, so onPrepareOptionsMenu can disable the newly
     * active option.
     */
    public final void applySortOrder(ArrayAdapter<T> adapter, int newOrder) {
        if (adapter == null) {
            return;
        }
        boolean change = newOrder != this.sortOrder;
        this.sortOrder = newOrder;
        switch (newOrder) {
            case 0:
                adapter.sort(new IdSorter());
                break;
            case 1:
                adapter.sort(new NameSorter());
                break;
            case 2:
                // Order 2 sorts by the float extra named "length"; entities without it compare as
                // equal to any other.
                adapter.sort(new DistanceSorter("length"));
                break;
            default:
                break;
        }

        if (change && this.getActivity() != null) {
            FragmentActivity activity = this.getActivity();
            if (!activity.isFinishing()) {
                this.getActivity().invalidateOptionsMenu();
            }
        }

    }

    /**
     * Result callback from elsewhere in the app: the delivered entity is opened as a folder.
     */
    @Override
    public void onResult(T folder) {
        this.openFolder(folder);
    }

    /**
     * Opens the folder chooser starting at the root (-1), targeting this fragment with request
     * code 302 for its result.
     */
    public final void showFolderPicker(ArrayList<T> selected, String basePathName) {
        DialogFragment itemPicker = new FolderSelectDialogFragment();
        Bundle args = new Bundle();
        args.putLong("folderId", -1L);
        args.putString("title", this.getString(R.string.select_a_folder));
        args.putString("base_path_name", basePathName);
        itemPicker.setArguments(args);
        itemPicker.setTargetFragment(this, 302);
        DialogUtils.INSTANCE.showDialogFromFragment(this, itemPicker);
    }

    protected final long getFolderId() {
        return this.folderId;
    }

    public final int getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Opens the name dialog seeded with the folder's current name. The single id travels in
     * "itemIds", and request code 201 matches the rename menu id.
     */
    public final void renameFolder(T folder) {
        DialogFragment nameDialog = new NameDialog();
        Bundle args = new Bundle();
        args.putLongArray("itemIds", new long[]{folder.id});
        args.putString("name.sug", folder.name);
        args.putString("name.hint", this.getString(R.string.name));
        nameDialog.setArguments(args);
        nameDialog.setTargetFragment(this, 201);
        DialogUtils.INSTANCE.showDialogFromFragment(this, nameDialog);
    }

    public final Location getLocation() {
        return this.location;
    }

    public void openFolder(T folder) {
        this.enterFolder(folder);
    }

    public final ComparatorList<T> getSelectedFolders() {
        return this.selectedFolders;
    }

    public final ComparatorList<T> getSelectedItems() {
        return this.selectedItems;
    }

    public final boolean hasSelectedFolders() {
        return this.selectedFolders.size() > 0;
    }

    /**
     * Returns null rather than an empty array when no items are selected; folder ids are not
     * included.
     */
    public final long[] getSelectedItemIds() {
        if (this.selectedItems.size() == 0) {
            return null;
        } else {
            int size = this.selectedItems.size();
            long[] data = new long[size];

            for (int i = 0; i < size; ++i) {
                data[i] = this.selectedItems.get(i).id;
            }

            return data;
        }
    }

    /**
     * Builds a name from the selection plus a compact timestamp. One selected item gives "<item
     * name>-<stamp>". One folder whose selected items are all its children gives "<folder
     * name>-<stamp>". Otherwise the item count goes through formatCount with spaces turned into
     * underscores, so a result such as "3 points" becomes "3_points-<stamp>".
     */
    public final String buildExportName() {
        String fileNamePart;
        if (this.selectedItems.size() == 1) {
            fileNamePart = this.selectedItems.get(0).name;
        } else if (this.selectedFolders.size() == 1 && this.isOnlySelectedFolderWithItems()) {
            fileNamePart = this.selectedFolders.get(0).name;
        } else {
            String lastResortPart = this.formatCount(this.selectedItems.size());
            fileNamePart = lastResortPart.replace(" ", "_");
        }

        return new StringBuilder(fileNamePart).append("-").append(DateUtil.compactTimestamp()).toString();
    }

    /**
     * Does nothing without a location. Otherwise it labels the row with the location accuracy and
     * starts the address lookup, which fills the text and shows the row when the response arrives.
     */
    public final void updateLocationLabel() {
        if (this.location != null) {
            StringBuilder stringBuilder = new StringBuilder().append(TextFormatter.formatAppString(this.getActivity().getApplicationContext(), R.string.last_known_location_0, new Object[]{UnitFormatter.INSTANCE.formatAccuracy(this.location.getAccuracy(), null)})).append(":");
            this.tvLabelLocation.setText(stringBuilder.toString());
            this.requestAddress();
        }

    }

    /**
     * Re-queries the children of the current folder, or the root entries when folderId is -1,
     * without restoring checks.
     */
    public void reloadFolder() {
        this.queryChildren("parentId =?", new String[]{String.valueOf(this.folderId)}, null);
    }

    /**
     * Asks for confirmation before deleting the selection. The same code, 16711715, is used as the
     * dialog action and the request code. The message counts selected items when no folder is
     * selected. With folders, it counts the folders through a plural resource plus all their
     * children in the database, so two folders holding 3 and 4 children pass 7 to formatCount.
     */
    public final void showDeleteDialog() {
        DialogFragment confDelDialog = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("action", 16711715);

        if (this.selectedFolders.size() == 0) {
            int cnt = this.selectedItems.size();
            args.putString("msg", TextFormatter.formatAppString(this.getActivity(), R.string.qst_delete_0, new Object[]{this.formatCount(cnt)}));
        } else {
            int cnt = 0;
            for (T folder : this.selectedFolders) {
                ArrayList<Long> childIds = this.getChildIds(folder.id);
                if (childIds != null) {
                    cnt += childIds.size();
                }
            }

            int folderCount = this.selectedFolders.size();
            String subMsg = this.getResources().getQuantityString(R.plurals.folders, folderCount, folderCount) + " (" + this.formatCount(cnt) + ")";
            args.putString("msg", TextFormatter.formatAppString(this.getActivity(), R.string.qst_delete_0, new Object[]{subMsg}));
        }

        args.putString("bt.pos.txt", this.getString(R.string.delete));
        Intent returnData = new Intent();
        // Ids go into "sel.items" with folders first and items after, and the intent is handed to
        // the dialog to return with its result. A child that is also selected is listed once under
        // its own id, because child ids are not added separately.
        ArrayList allItems = new ArrayList();
        if (!this.selectedFolders.isEmpty()) {
            allItems.addAll((Collection) this.selectedFolders);
        }

        if (!this.selectedItems.isEmpty()) {
            allItems.addAll((Collection) this.selectedItems);
        }

        returnData.putExtra("sel.items", this.toIdArray(allItems));
        args.putParcelable("returnData", returnData);
        confDelDialog.setArguments(args);
        confDelDialog.setTargetFragment(this, 16711715);
        DialogUtils.INSTANCE.showDialogFromFragment(this, confDelDialog);
    }

    /**
     * Returns true when a folder was open and has been closed, so the caller can treat the back
     * press as handled; at the root it returns false.
     */
    public final boolean navigateBack() {
        if (this.folderId != -1L) {
            this.closeFolder();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when exactly one folder is selected and every selected item has that folder as
     * parent. One folder and no selected items also counts as true.
     */
    public final boolean isOnlySelectedFolderWithItems() {
        if (this.selectedFolders.size() != 1) {
            return false;
        } else {
            BaseEntity folder = this.selectedFolders.get(0);

            for (T item : this.selectedItems) {
                if (item.parentId != folder.id) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * After the base update, the action-mode title shows the count of selected items only, so
     * selected folders do not add to the number.
     */
    @Override
    protected void updateActionMode() {
        super.updateActionMode();
        if (this.getActionMode() != null) {
            ActionMode actionMode = this.getActionMode();
            actionMode.setTitle(Integer.toString(this.selectedItems.size()));
        }

    }

    /**
     * Restores state after onCreate has already read the sort order from preferences, so a saved
     * or argument "sort.order" overrides the preference. Selections are rebuilt by loading
     * entities for the saved ids. The early returns skip only the sort-order step.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        long[] ids;
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key means the root list.
            this.folderId = savedInstanceState.containsKey("folder.item_id") ? savedInstanceState.getLong("folder.item_id") : -1L;
            if (savedInstanceState.containsKey("sel.folders")) {
                ids = savedInstanceState.getLongArray("sel.folders");
                // Entities are loaded again from their ids so the lists hold current objects; a
                // missing key keeps the empty list made in the constructor.
                this.selectedFolders = new ComparatorList((Collection) this.getItemsByIds(ids), this.itemEquality);
            }

            if (savedInstanceState.containsKey("sel.items")) {
                ids = savedInstanceState.getLongArray("sel.items");
                this.selectedItems = new ComparatorList((Collection) this.getItemsByIds(ids), this.itemEquality);
            }

            if (!savedInstanceState.containsKey("sort.order")) {
                return;
            }

            this.sortOrder = savedInstanceState.getInt("sort.order");
        } else {
            Bundle args = this.getArguments();
            if (args == null || !args.containsKey("sort.order")) {
                return;
            }

            this.sortOrder = args.getInt("sort.order");
        }

    }

    /**
     * Fetches the best last known location, the coordinate format and the activity's private
     * preferences. It then takes the saved sort order, defaulting to 0 by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(this.supportsOptionsMenu());
        FragmentActivity activity = this.getActivity();
        this.location = LocationUtil.getBestLastKnownLocation(activity.getApplicationContext());
        CoordinateFormatFactory formatFactory = CoordinateFormatFactory.instance;
        Context context = this.getContext();
        this.formatter = formatFactory.formatFromPreferences(context);
        this.prefs = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        this.sortOrder = this.prefs.getInt("wp_sort_order", 0);
        // Distance order needs a location, so without one it falls back to id order;
        // onPrepareOptionsMenu likewise disables the distance option in that case.
        if (this.sortOrder == 2 && this.location == null) {
            this.sortOrder = 0;
        }

    }

    /**
     * Keeps the root produced by the parent class and binds the list frame and location views that
     * enterFolder, closeFolder and the address lookup use later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listRoot = super.onCreateView(inflater, container, savedInstanceState);
        this.frameLayout = this.listRoot.findViewById(R.id.flist);
        this.locContainer = this.listRoot.findViewById(R.id.location);
        this.tvLabelLocation = (TextView) this.listRoot.findViewById(R.id.label_location);
        this.tvLocation = (TextView) this.listRoot.findViewById(R.id.tv_location);
        return this.listRoot;
    }

    /**
     * Keeps the selection lists in step with the list's check state at the clicked position. An
     * entity with the temporary flag is handled as a folder. Checking it selects the folder and
     * all its children. Unchecking it removes the folder and every selected item whose id belongs
     * to one of its children. A plain item is added or removed by id.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        T entity = this.getItemAt(position);
        boolean folder = entity.temporary;
        if (this.getListView().isItemChecked(position)) {
            if (folder) {
                this.selectedFolders.add(entity);
                ArrayList<T> subItems = this.getChildItems(entity.id);
                if (subItems != null && !subItems.isEmpty()) {
                    this.selectedItems.addAll((Collection) subItems);
                }
            } else {
                this.selectedItems.add(entity);
            }
        } else if (folder) {
            this.selectedFolders.remove(entity);
            ArrayList<Long> childIds = this.getChildIds(entity.id);
            if (!this.selectedItems.isEmpty() && !childIds.isEmpty()) {
                this.removeByIds((ArrayList<T>) this.selectedItems, childIds);
            }
        } else {
            this.removeById((ArrayList<T>) this.selectedItems, entity.id);
        }

        this.updateActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Id 120 asks for the name of a new folder. The dialog targets this fragment with
            // request code 120; onPrepareOptionsMenu shows the item only at the root.
            case 120:
                DialogFragment newNameDialog = new NameDialog();
                Bundle args = new Bundle();
                args.putString("title", this.getString(R.string.new_folder));
                args.putString("name.hint", this.getString(R.string.name));
                args.putString("name.sug", this.getString(R.string.new_folder));
                newNameDialog.setArguments(args);
                newNameDialog.setTargetFragment(this, 120);
                DialogUtils.INSTANCE.showDialogFromFragment(this, newNameDialog);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the sort order under "wp_sort_order", where onCreate reads it the next time the
     * fragment is made.
     */
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("wp_sort_order", this.sortOrder);
        PrefsUtils.save(editor);
    }

    @Override
    public void onDestroy() {
        // Stopping the queue ends any address request still pending.
        super.onDestroy();
        // The address lookup's queue lives as long as the fragment.
        if (this.httpQueue != null) {
            this.httpQueue.stop();
        }
    }

    /**
     * Shows the new-folder item only at the root. It disables the sort option already in effect:
     * 131 for id, 132 for name and 133 for distance. It also disables 133 while no location is
     * known.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(120);
        if (menuItem != null) {
            boolean isRootFolder = this.folderId == -1L;
            menuItem.setVisible(isRootFolder);
        }

        menuItem = menu.findItem(131);
        if (menuItem != null) {
            menuItem.setEnabled(this.sortOrder != 0);
        }

        menuItem = menu.findItem(132);
        if (menuItem != null) {
            menuItem.setEnabled(this.sortOrder != 1);
        }

        menuItem = menu.findItem(133);
        menuItem.setEnabled(this.sortOrder != 2 && this.location != null);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * At the root it loads the top-level entries and restores checks once they arrive. Inside a
     * folder it loads that folder by id and enters it again, which rebinds the header and queries
     * its children. If the id no longer gives exactly one entity, no query runs.
     */
    @Override
    public void onResume() {
        if (this.folderId == -1L) {
            this.queryChildren("parentId =?", new String[]{String.valueOf(this.folderId)}, new QueryCallback() {
                @Override
                public void onResult() {
                    BaseListFragment.refreshCheckedItems(BaseListFragment.this);
                }
            });
        } else {
            ArrayList<T> folderItems = this.getItemsByIds(new long[]{this.folderId});
            if (folderItems != null && folderItems.size() == 1) {
                T item = folderItems.get(0);
                this.enterFolder(item);
            }
        }

        super.onResume();
    }

    /**
     * Saves the folder id every time, and the selections as id arrays. Empty selections have their
     * keys removed, so onActivityCreated keeps the empty lists instead of loading entities for
     * nothing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("folder.item_id", this.folderId);
        if (this.selectedFolders.size() > 0) {
            outState.putLongArray("sel.folders", this.toIdArray((ArrayList) this.selectedFolders));
        } else {
            outState.remove("sel.folders");
        }

        if (this.selectedItems.size() > 0) {
            outState.putLongArray("sel.items", this.toIdArray((ArrayList) this.selectedItems));
        } else {
            outState.remove("sel.items");
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Passes the shared list layout and the subclass layout to the parent, starts with empty
     * id-compared selection lists, and turns off single-choice mode so several rows can be
     * checked.
     */
    public BaseListFragment(int layout) {
        super(R.layout.list_items, layout);
        this.selectedFolders = new ComparatorList(this.itemEquality);
        this.selectedItems = new ComparatorList(this.itemEquality);
        this.setSingleChoiceMode(false);
    }
}
