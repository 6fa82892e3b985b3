package com.miberen.mapapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared-preferences helpers. The apply forms write in the background, the save/commit forms
 * write before they return.
 */
public final class PrefsUtils {

    private PrefsUtils() {
    }

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void applyCompat(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static void applyChanges(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static boolean commitEditor(SharedPreferences.Editor editor) {
        return editor.commit();
    }

    public static boolean save(SharedPreferences.Editor editor) {
        return commitEditor(editor);
    }

    public static boolean saveEditor(SharedPreferences.Editor editor) {
        return commitEditor(editor);
    }

    /**
     * Sets the defaults of one preferences file. The framework keeps a single "defaults set" flag
     * for all files, so each file gets its own flag here; values already stored stay.
     */
    public static void setDefaultValues(Context ctx, int xmlResId, boolean readAgain) {
        SharedPreferences flags = ctx.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);
        String key = "xml." + ctx.getResources().getResourceEntryName(xmlResId);
        if (readAgain || !flags.getBoolean(key, false)) {
            PreferenceManager.setDefaultValues(ctx, xmlResId, true);
            apply(flags.edit().putBoolean(key, true));
        }
    }

    /**
     * The integers stored under key as a string set; an empty set when there are none.
     */
    public static Set<Integer> getIntSet(SharedPreferences prefs, String key) {
        Set<Integer> result = new HashSet<>();
        Set<String> stored = prefs.getStringSet(key, null);
        if (stored != null) {
            for (String s : stored) {
                try {
                    result.add(Integer.valueOf(s));
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
        }
        return result;
    }

    public static void putIntSet(SharedPreferences.Editor editor, String key, Set<Integer> values) {
        Set<String> stored = new HashSet<>();
        for (Integer i : values) {
            stored.add(i.toString());
        }
        editor.putStringSet(key, stored);
    }
}
