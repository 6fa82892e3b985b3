/*
 * Shows a confirmation dialog that contains a single checkbox and reports the checkbox state when
 * the positive button is pressed. Checkbox text, initial state, title and message come from the
 * arguments, and an optional extras bundle is passed through unchanged to the receiver. The host
 * activity is preferred as ConfirmListener, then the target fragment; a target fragment that is
 * not a listener instead gets onActivityResult with the state and extras packed in an Intent.
 * onPause writes the checked state back into the arguments so that a re-created dialog starts
 * checked.
 */
package com.miberen.mapapp.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import com.miberen.mapapp.R;

public final class CheckBoxDialog extends DialogFragment {

	public static final Companion companion = new Companion();

	private static final String BKEY_POINT_BUNDLE = "com.miberen.mapapp.ptbundle";
	private static final String BKEY_CB_STATE = "res.cb.state";
	private static final String BKEY_BT_POS_TXT = "bt.pos.txt";

	public interface ConfirmListener {
		void onConfirm(int requestCode, boolean checked, Bundle extras);
	}

	public static final class Companion {
		private Companion() {
        }
	}

	private CheckBox checkBox;
	private Bundle extras;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle args = getArguments();
		// Falls back to the target request code when no "action" argument exists.
		int action = args.containsKey("action")? args.getInt("action") : getTargetRequestCode();
		extras = args.getBundle(BKEY_POINT_BUNDLE);

		View customView = getActivity().getLayoutInflater().inflate(R.layout.dlg_checkbox, null);
		checkBox = (CheckBox) customView.findViewById(R.id.checkbox);
		if (args.containsKey("cb.text")){
			checkBox.setText(args.getString("cb.text"));
		}
		if (args.containsKey(BKEY_CB_STATE)){
			checkBox.setChecked(args.getBoolean(BKEY_CB_STATE));
		}
		builder.setView(customView);

		String posBtText = args.getString(BKEY_BT_POS_TXT) != null ? args.getString(BKEY_BT_POS_TXT) : getString(android.R.string.ok);
		String title = args.getString("title");
		if (title != null) {
			builder.setTitle(title);
		}
		String msg = args.getString("msg");
		if (msg != null) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(posBtText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Uses the opposite order from ActionDialogFragment: the activity is asked first,
				// then the target fragment.
				Object target = getActivity();
				if (!(target instanceof ConfirmListener)) {
					target = getTargetFragment();
					if (!(target instanceof ConfirmListener)) {
						if (target != null) {
							Fragment f = (Fragment) target;
							Intent data = new Intent();
							data.putExtra(BKEY_CB_STATE, checkBox.isChecked());
							if (extras != null) {
								data.putExtra(BKEY_POINT_BUNDLE, extras);
							}
							// The fallback Intent reuses the argument keys: BKEY_CB_STATE holds
							// the boolean and BKEY_POINT_BUNDLE holds the extras.
							f.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
						}
						return;
					}
				}

				((ConfirmListener) target).onConfirm(action, checkBox.isChecked(), extras);
			}
		});
		// Cancel just dismisses the dialog; no callback is sent.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onPause() {
		// Writes only a checked state, so unchecking leaves any previously stored value in the
		// arguments.
		boolean state = checkBox.isChecked();
		if (state) {
			Bundle args = getArguments();
			if (args != null) {
				args.putBoolean(BKEY_CB_STATE, state);
			}
		}

		super.onPause();
	}
}
