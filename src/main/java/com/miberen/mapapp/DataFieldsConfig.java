/*
 * Holds the views of a data-field layout, the field type shown in each view, and a preference
 * name. The name gets a "_land" or "_port" suffix, so portrait and landscape layouts are stored
 * under different names. DefaultFieldsConfig fills the type list from a fixed order and cuts it
 * off at the number of views. ConfigUtil supplies the shared add-if-room rule and picks the
 * coordinate type from the default shared preferences.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;

/**
 * Container for used fields.
 *
 */

public class DataFieldsConfig {

    private final String prefsName;

    private final ArrayList<View> views;
    private final ArrayList<Integer> fields;

    public DataFieldsConfig (Context ctx, ArrayList<View> views, ArrayList<Integer> fields, String prefsNameBase) {
        this.views = views;
        this.fields = fields;

        // Both lists are kept by reference with no copy, so later changes the caller makes show
        // through the getters.
        if (this.views == null || this.fields == null) {
            throw new IllegalArgumentException();
        }

        if (prefsNameBase == null) {
            throw new IllegalArgumentException();
        }

        // Example: base "fields" on a landscape configuration gives "fields_land".
        boolean isLandscape = ctx.getResources().getBoolean(R.bool.landscape);

        StringBuilder sb = new StringBuilder(prefsNameBase);
        sb.append(isLandscape ? "_land" : "_port");
        prefsName = sb.toString();
    }

    /**
     * Returns the name fixed at construction, so an orientation change after that does not alter
     * it.
     */
    public String getPrefsName(Context ctx) {
        return prefsName;
    }

    public ArrayList<View> getViews(){
        return views;
    }

    public ArrayList<Integer> getFieldIds(){
        return fields;
    }

    /*
    Util
     */

    /**
     * Adds the type while the list has room for it (see ConfigUtil.addFieldIfRoom).
     */
    public static boolean addType(@NonNull ArrayList<Integer> fields, int maxSize, int type) {
        // Returns false and leaves the list unchanged once it already holds maxSize entries.
        return utils.addFieldIfRoom(fields, maxSize, type);
    }

    /**
     * The coordinate field type of the format chosen in the preferences.
     */
    public static int defaultType(Context ctx) {
        return utils.getCoordFormatCode(ctx);
    }

    public static final ConfigUtil utils = new ConfigUtil();
    public static final class ConfigUtil {
        private ConfigUtil() {}

        /**
         * Field type matching the coordinate format chosen in the preferences.
         */
        public final int getCoordFormatCode(Context ctx) {
            // A missing preference falls back to the lat/lon key, which, like any unrecognized
            // value, keeps the default 23.
            String coordFormat = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("pref_def_coord_format", "pref_def_coords_latlon");
            // 23 is the default type; only the MGRS and UTM keys change it, to 41 and 40.
            int i = 23;
            if ("pref_def_coords_mgrs".equals(coordFormat)) {
                i = 41;
            } else if ("pref_def_coords_utm".equals(coordFormat)) {
                i = 40;
            }
            return i;
        }

        public final boolean addFieldIfRoom(@NonNull ArrayList<Integer> defaultFields, int maxSize, int value) {
            // Adding stops as soon as size equals maxSize, and a maxSize of zero or less never
            // adds anything.
            if (defaultFields.size() < maxSize) {
                defaultFields.add(value);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Default config. The field types are taken from a fixed order, one for each view.
     */
    public static final class DefaultFieldsConfig extends DataFieldsConfig {

        public DefaultFieldsConfig(Context ctx, ArrayList<View> views, String prefsNameBase) {
            // views.size() runs before the super constructor's null check, so a null views list
            // throws NullPointerException here. The type list holds min(views.size(), 17) entries.
            super(ctx, views, factory.buildDefaultFields(ctx, views.size()), prefsNameBase);

        }

        public static final DefaultFieldsFactory factory = new DefaultFieldsFactory();
        public static final class DefaultFieldsFactory {
            private DefaultFieldsFactory() {}

            /**
             * Adds the default field types in a fixed order as long as there are views left.
             * The coordinate field uses the format chosen in the preferences.
             */
            private ArrayList<Integer> buildDefaultFields(Context ctx, int viewsSize) {
                ArrayList<Integer> defaultFields = new ArrayList<>();

                // The order sets priority. With 3 views the list is [1, 2, 3]; with 5 views the
                // fifth entry is the coordinate type from the preferences, for example 41 for
                // MGRS.
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 1);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 2);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 3);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 4);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, DataFieldsConfig.utils.getCoordFormatCode(ctx));
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 19);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 7);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 8);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 10);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 52);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 14);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 15);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 16);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 18);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 9);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 28);
                DataFieldsConfig.utils.addFieldIfRoom(defaultFields, viewsSize, 12);

                return defaultFields;
            }
        }
    }

}
