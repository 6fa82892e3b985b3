/*
 * Helpers for the data-field screens. One works out how many grid columns and rows to use for the
 * device width and orientation, and writes them into an array the caller supplies. The other opens
 * an expandable-list dialog with the field types from the field manager, grouped by name, so the
 * user can replace one field. All dialog settings travel in a Bundle of arguments, and the dialog
 * is handed to DialogUtils.showDialogIfAlive.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.miberen.mapapp.dialog.ExpandableListViewDialogFragment;
import com.miberen.mapapp.util.ScreenUtil;

import java.util.ArrayList;

/**
 * Dialog-Helper
 *
 *
 */
public final class DataFieldDialogs {

    /**
     * Both methods are static, so this instance carries no state.
     */
    public static final DataFieldDialogs INSTANCE = new DataFieldDialogs();

    private DataFieldDialogs() {
    }

    /**
     * Compute grid size to show data fields.
     *
     * @param reuseGridSize Reusable array with two values: number of grid columns and number of grid rows.
     */
    public static void computeGridSize(@NonNull Context ctx, @NonNull int[] reuseGridSize) {

        Resources r = ctx.getResources();

        boolean isLandscape = r.getBoolean(R.bool.landscape);
        float rotatedMinWidth = ScreenUtil.getMinScreenSizePx(ctx);
        boolean is600DpAndWider = r.getBoolean(R.bool.is_sw600dp_device);

        int numGridCols = 0;
        int numGridRows = 0;
        // Example: a wide device in portrait gets 3 columns by 5 rows, and in landscape 5 by 3.
        if (is600DpAndWider) {
            numGridCols = isLandscape ? 5 : 3;
            numGridRows = isLandscape ? 3 : 5;
        } else {
            // rotatedMinWidth is in pixels, so it is converted to dp before comparing it with
            // 320 dp.
            boolean is320dpWideOrSmaller = rotatedMinWidth / r.getDisplayMetrics().density <= 320;
            // Example: 480 px at density 1.5 is 320 dp, which counts as small, so portrait gets
            // 2x4 instead of 2x5; landscape is 3x3 in both branches.
            if (is320dpWideOrSmaller) {
                numGridCols = isLandscape ? 3 : 2;
                numGridRows = isLandscape ? 3 : 4;
            } else {
                numGridCols = isLandscape ? 3 : 2;
                numGridRows = isLandscape ? 3 : 5;
            }
        }

        // Index 0 always gets the columns and index 1 the rows, so the array must have at least
        // two slots or this throws.
        reuseGridSize[0] = numGridCols;
        reuseGridSize[1] = numGridRows;
    }

    /**
     * fieldId goes in as the "action" argument, and replaceType is packed into the returnData
     * intent under "used_field", so a result can be matched to the slot and to the type being
     * replaced.
     */
    public static void showFieldsDialog(@NonNull FragmentActivity fa, @NonNull DataFieldManager fieldManager, int replaceType, int fieldId) {

        ArrayList<DataFieldManager.FieldGroup> groups = fieldManager.getFieldGroups(fa, true);

        ExpandableListViewDialogFragment fragment = new ExpandableListViewDialogFragment();
        Bundle data = new Bundle();
        // The title shows the localized label of the field type being replaced.
        data.putString("title",
                TextFormatter.formatAppString(fa, R.string.replace_0_with___,
                DataFieldManager.Companion.getLabel(fa, replaceType)));
        data.putInt("action", fieldId);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("used_field", replaceType);
        data.putParcelable("returnData", returnIntent);

        ExpandableListViewDialogFragment.Groups groupValues = new ExpandableListViewDialogFragment.Groups();

        for (DataFieldManager.FieldGroup group : groups) {
            ArrayList<DataFieldManager.TypeEntry> entries = group.getFields();
            ArrayList<String> labels = new ArrayList<>(entries.size());
            // A raw list that holds RetValueInt wrappers, each carrying one entry's field type.
            ArrayList values = new ArrayList<>(entries.size());

            final int size = entries.size();
            // Labels and values are filled at the same index, so position i in a group pairs a
            // label with its field type.
            for (int i = 0; i < size; i++) {
                labels.add(i, entries.get(i).getLabel());
                values.add(i, new ExpandableListViewDialogFragment.RetValueInt(entries.get(i).getType()));
            }
            groupValues.putGroup(group.getName(), labels, values);
        }
        data.putParcelable("groups", groupValues);

        fragment.setArguments(data);

        DialogUtils.showDialogIfAlive(fa, fragment);
    }

}
