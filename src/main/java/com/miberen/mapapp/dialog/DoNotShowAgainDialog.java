/*
 * Shows an OK-only message dialog with a checkbox and mirrors the checkbox into the private
 * "dlg_cb" preferences under the key passed as "pref_key". The stored value is the inverse of the
 * checkbox, so Companion.isPrefEnabled answers true while the message should still be shown. The
 * value is written once when the dialog is built and again on every checkbox toggle, so callers
 * can query isPrefEnabled before deciding whether to show the dialog again.
 */
package com.miberen.mapapp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.PrefsUtils;

/**
 * This dialog is used to show a text message.
 * The text message is always shown, unless "do not show again" is enabled.
 *
 */
public final class DoNotShowAgainDialog extends DialogFragment {

	private static final String BKEY_TITLE = "title";

	private static final String BKEY_PREF_KEY = "pref_key";

	public static final Companion Companion = new Companion();

	/**
	 * Save the preference.
	 */
	private void savePreference(String prefKey, boolean doNotShow) {
		SharedPreferences.Editor edit = Companion.getPrefs(getActivity()).edit();
		// Stored inverted: a checked box writes false, which isPrefEnabled then returns, so the
		// message is suppressed.
		edit.putBoolean(prefKey, !doNotShow);
		PrefsUtils.apply(edit);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle extras = getArguments();
		if (extras == null || !extras.containsKey(BKEY_PREF_KEY)) {
			throw new IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!");
		}
		if (extras.containsKey(BKEY_TITLE)) {
			builder.setTitle(extras.getString(BKEY_TITLE));
		}
		if (extras.containsKey("msg")) {
			builder.setMessage(extras.getString("msg"));
		}
		builder.setPositiveButton(android.R.string.ok, null);

		final String prefKey = extras.getString(BKEY_PREF_KEY);

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.dlg_checkbox, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		if (extras.containsKey("cb.text")) {
			checkBox.setText(extras.getString("cb.text"));
		} else {
			checkBox.setText(R.string.do_not_show_again);
		}

		// Without "res.cb.state" the box starts checked, and the save below then already stores
		// false for the key even if the user only presses OK.
		checkBox.setChecked(extras.containsKey("res.cb.state") ? extras.getBoolean("res.cb.state") : true);

		savePreference(prefKey, checkBox.isChecked());

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				savePreference(prefKey, isChecked);
			}
		});

		builder.setView(view);

		return builder.create();
	}

	/**
	 * Companion.
	 */
	public static final class Companion {

		private Companion() {
		}

		private SharedPreferences getPrefs(Activity a) {
			return a.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE);
		}

		/**
		 * Check state of given preference key.
		 */
		public boolean isPrefEnabled(FragmentActivity a, String prefKey) {
			SharedPreferences prefs = getPrefs(a);
			// A key that was never written reads as true, meaning the message is to be shown.
			return prefs.getBoolean(prefKey, true);
		}
	}
}
