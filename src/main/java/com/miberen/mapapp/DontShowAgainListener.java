/*
 * Stores the inverse of a checkbox state under one preference key: checking "do not show again"
 * writes false, which AnnotationHelper.shouldShow reads back as "hide".
 */
package com.miberen.mapapp;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.miberen.mapapp.util.PrefsUtils;

final class DontShowAgainListener implements CompoundButton.OnCheckedChangeListener {
    final SharedPreferences preferences;
    final String prefKey;

    DontShowAgainListener(final SharedPreferences preferences, final String prefKey) {
        super();
        this.preferences = preferences;
        this.prefKey = prefKey;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(prefKey, !isChecked);
        PrefsUtils.applyEditor(edit);
    }
}
