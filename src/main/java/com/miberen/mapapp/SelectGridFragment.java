/*
 * Keeps a checkable grid of entities in which temporary entities act as folders. showFolder stores
 * folderId and runs queryFolders on that id's children, and its callback re-checks the selected
 * cells that are now shown. Checking a folder in onItemClick adds it to selectedFolders and its
 * loaded children to selectedItems; action 200 removes the selected items, and ending the action
 * mode clears both lists. Folder, sort order and selection ids are written in onSaveInstanceState,
 * read back in onActivityCreated, and onResume then reloads the current folder.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miberen.mapapp.model.BaseEntity;
import com.miberen.mapapp.util.ComparatorList;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Grid counterpart of BaseListFragment: a checkable grid of entities with folders (entities whose
 * temporary flag is set), selection lists, sort order and the last known location.
 */
public abstract class SelectGridFragment<T extends BaseEntity> extends BaseCheckableGridFragment implements ResultCallback<T> {

    /**
     * Told when a query started by queryFolders has been applied to the grid.
     */
    public interface ReloadCallback {
        void onQueryComplete();
    }

    /**
     * Action mode for the grid. Actions in noFolderActions are disabled while a folder is
     * selected; 200 removes the selected items through removeEntity.
     */
    public class FolderActionModeCallback extends CheckActionModeCallback {
        /**
         * Menu item ids that onPrepareActionMode disables while any folder is selected; when null,
         * nothing is disabled.
         */
        private final ArrayList<Integer> noFolderActions;

        public FolderActionModeCallback(ArrayList<Integer> noFolderActions, int... singleSelectionActions) {
            super(singleSelectionActions);
            this.noFolderActions = noFolderActions;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // super is not called and no menu is added here; returning true lets the mode start.
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == 200) {
                // Loops over a copy, so the loop is not disturbed if removeEntity changes
                // selectedItems. Only items are removed, which includes the children added when a
                // folder was checked; the folders themselves are not passed to removeEntity.
                for (T entity : new ArrayList<>(selectedItems)) {
                    removeEntity(entity);
                }
                // Finishing the mode ends in onDestroyActionMode, which clears both selection
                // lists.
                mode.finish();
                return true;
            }
            // Any other id is left unhandled here.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // super runs first, so the folder rule is applied last and overrides whatever super
            // enabled.
            super.onPrepareActionMode(mode, menu);
            if (hasSelectedFolders() && noFolderActions != null) {
                for (Integer action : noFolderActions) {
                    MenuItem mi = menu.findItem(action);
                    if (mi != null) {
                        mi.setEnabled(false);
                    }
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Runs however the mode ends, whether after action 200 or when the user closes it.
            selectedFolders.clear();
            selectedItems.clear();
        }
    }

    /**
     * -1 is the root level, any other value the id of the open folder.
     */
    private long folderId = -1L;
    /**
     * 0, 1 or 2 as handled in setSortOrder; the default 0 sorts by descending id.
     */
    private int sortOrder;
    private Location location;
    /**
     * One comparator instance shared by both selection lists, so folders and items are matched the
     * same way.
     */
    private final ComparatorList.ItemComparator<T> itemEquality = (ComparatorList.ItemComparator) ItemIdEquality.INSTANCE;
    private final ComparatorList<T> selectedFolders = new ComparatorList<>(itemEquality);
    private final ComparatorList<T> selectedItems = new ComparatorList<>(itemEquality);

    public SelectGridFragment(int emptyTextRes) {
        super(R.layout.grid_items, emptyTextRes);
    }

    public abstract int indexOf(BaseEntity entity);

    public abstract T getItemAt(int position);

    public abstract ArrayList<T> loadChildren(long parentId);

    public abstract ArrayList<T> loadByIds(long[] ids);

    public abstract String formatCount(int count);

    public abstract void removeEntity(BaseEntity entity);

    /**
     * Queries the entities matching the selection and shows them in the grid.
     */
    public abstract void queryFolders(String selection, String[] selectionArgs, ReloadCallback callback);

    public final Location getLocation() {
        return location;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    protected final long getFolderId() {
        return folderId;
    }

    public final ComparatorList<T> getSelectedFolders() {
        return selectedFolders;
    }

    public final ComparatorList<T> getSelectedItems() {
        return selectedItems;
    }

    public final boolean hasSelectedFolders() {
        return selectedFolders.size() > 0;
    }

    /**
     * Null when no item is selected; folders are not included.
     */
    public final long[] getSelectedItemIds() {
        return selectedItems.isEmpty() ? null : BaseEntity.toIds(selectedItems);
    }

    /**
     * Sorts the adapter, folders first: 0 by descending id, 1 by name, 2 by the "length" extra.
     * The order is kept even when the adapter is null.
     */
    public final void setSortOrder(ArrayAdapter<T> adapter, int newOrder) {
        sortOrder = newOrder;
        if (adapter == null) {
            return;
        }
        Comparator<BaseEntity> order;
        switch (newOrder) {
            case 1:
                // String.valueOf turns a null name into the text "null", so it is sorted as that
                // word instead of throwing.
                order = (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
                break;
            case 2:
                order = (a, b) -> {
                    Object da = a.getExtra("length");
                    Object db = b.getExtra("length");
                    // Entities with a length come before those without: length set on a only gives
                    // -1, on b only gives 1, on neither 0. The extra must be a Float for the cast
                    // to succeed.
                    return da != null && db != null ? Float.compare((Float) da, (Float) db) : (da == null ? (db == null ? 0 : 1) : -1);
                };
                break;
            default:
                // b is compared with a, so ids 5 and 9 sort as 9, then 5.
                order = (a, b) -> Long.compare(b.id, a.id);
                break;
        }
        final Comparator<BaseEntity> byOrder = order;
        // Folders always precede items; byOrder decides only between entities with the same flag.
        // For example, under order 0 a folder with id 2 comes before an item with id 9.
        adapter.sort((a, b) -> a.temporary != b.temporary ? (a.temporary ? -1 : 1) : byOrder.compare(a, b));
        // The menu is rebuilt only while the fragment is attached to an activity that is not
        // finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Shows the last known location with its accuracy in the location row, if the layout has one.
     */
    public final void updateLocationLabel() {
        View root = getView();
        // Returns without changes when there is no location, no view yet, or no location row in
        // the layout; the row then keeps its earlier visibility.
        if (location == null || root == null || root.findViewById(R.id.location) == null) {
            return;
        }
        Context ctx = getActivity().getApplicationContext();
        String accuracy = UnitFormatter.INSTANCE.formatAccuracy(location.getAccuracy(), null).getDisplayText(ctx);
        ((TextView) root.findViewById(R.id.label_location)).setText(TextFormatter.formatAppString(ctx, R.string.last_known_location_0, accuracy) + ":");
        CoordinateFormat formatter = CoordinateFormatFactory.formatFromPreferences(ctx);
        ((TextView) root.findViewById(R.id.tv_location)).setText(formatter.formatCoordsWithContext(ctx, location.getLatitude(), location.getLongitude(), " "));
        root.findViewById(R.id.location).setVisibility(View.VISIBLE);
    }

    /**
     * Leaves an open folder. Returns false at the root, where nothing was done.
     */
    public final boolean navigateUp() {
        // -1 marks the root level.
        if (folderId == -1L) {
            return false;
        }
        showFolder(-1L);
        return true;
    }

    private void showFolder(long id) {
        folderId = id;
        // Selects rows whose parentId equals id; at the root this asks for parentId -1.
        queryFolders("parentId =?", new String[]{String.valueOf(id)}, new ReloadCallback() {
            @Override
            public void onQueryComplete() {
                // Runs only after the new entities are in the grid, so the positions found by
                // indexOf refer to them.
                restoreCheckedItems();
            }
        });
    }

    /**
     * Re-checks the grid cells of the selected entities shown in the current folder.
     */
    private void restoreCheckedItems() {
        int checked = 0;
        // Folders and items are merged; entities outside the current folder get -1 from indexOf
        // and are skipped.
        ArrayList<T> selection = new ArrayList<>(selectedFolders);
        selection.addAll(selectedItems);
        for (T entity : selection) {
            int pos = indexOf(entity);
            if (pos != -1) {
                getGridView().setItemChecked(pos, true);
                checked++;
            }
        }
        // The action mode is updated only when at least one cell was re-checked.
        if (checked > 0) {
            updateActionMode();
        }
    }

    /**
     * The folder icon of a grid item was tapped: the folder is opened.
     */
    @Override
    public void onResult(T entity) {
        // Taps on non-folder entities are ignored.
        if (entity.temporary) {
            showFolder(entity.id);
        }
    }

    /**
     * Checking a folder selects its children too; unchecking removes them again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        T entity = getItemAt(position);
        // Already the new state, as the grid toggles the check before calling onItemClick.
        boolean checked = getGridView().isItemChecked(position);
        if (entity.temporary) {
            // Children are loaded both on check and uncheck, so unchecking removes the same set a
            // check would add; null counts as no children.
            ArrayList<T> children = loadChildren(entity.id);
            if (checked) {
                selectedFolders.add(entity);
                if (children != null) {
                    selectedItems.addAll(children);
                }
            } else {
                selectedFolders.remove(entity);
                if (children != null) {
                    selectedItems.removeAll(children);
                }
            }
        } else if (checked) {
            selectedItems.add(entity);
        } else {
            selectedItems.remove(entity);
        }
        // The selection lists are updated before super runs, so they are current by then.
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing keys fall back to the root folder and to the current sort order.
            folderId = savedInstanceState.getLong(BKEY_FOLDER_ID, -1L);
            sortOrder = savedInstanceState.getInt(BKEY_SORT_ORDER, sortOrder);
            // An empty selection was saved as null, so loadByIds may receive null here.
            ArrayList<T> folders = loadByIds(savedInstanceState.getLongArray(BKEY_SEL_FOLDERS));
            if (folders != null) {
                selectedFolders.addAll(folders);
            }
            ArrayList<T> items = loadByIds(savedInstanceState.getLongArray(BKEY_SEL_ITEMS));
            if (items != null) {
                selectedItems.addAll(items);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the open folder on every resume, which also re-checks the restored selection.
        showFolder(folderId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BKEY_FOLDER_ID, folderId);
        outState.putInt(BKEY_SORT_ORDER, sortOrder);
        // An empty list is stored as null rather than as an empty array.
        outState.putLongArray(BKEY_SEL_FOLDERS, selectedFolders.isEmpty() ? null : BaseEntity.toIds(selectedFolders));
        outState.putLongArray(BKEY_SEL_ITEMS, getSelectedItemIds());
    }

    /**
     * Bundle keys; changing one means state saved under the old key is no longer read back.
     */
    private static final String BKEY_FOLDER_ID = "folder.item_id";
    private static final String BKEY_SORT_ORDER = "sort.order";
    private static final String BKEY_SEL_FOLDERS = "sel.folders";
    private static final String BKEY_SEL_ITEMS = "sel.items";
}
