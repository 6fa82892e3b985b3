/*
 * Builds an AlertDialog from argument-bundle keys (title, message, button texts and visibility,
 * cancelability) and sends button clicks to a ResultListener. Each click handler checks the target
 * fragment first and then the hosting activity, and only the positive path falls back to the
 * target fragment's onActivityResult with RESULT_OK. The request code passed along is the "action"
 * argument or, when that is absent, the target request code. Subclasses add to the dialog through
 * buildDialog and may fire the positive result themselves through notifyResult.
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

/**
 * Base dialog class which handles registering an "action" on positive and negative buttons.
 * Target fragments or activities implement the "ResultListener" interface to receive it.
 *
 */
public class ActionDialogFragment extends DialogFragment {

	/**
	 * Callbacks a target fragment or host activity implements; requestCode carries the dialog's
	 * action value, and resultData is the parcelable stored under the return-data key, which is
	 * null when that key was not supplied.
	 */
	public interface ResultListener {
		void onPositive(int requestCode, Intent resultData);

		void onNegative(int requestCode, Intent resultData);

		void onNeutral(int requestCode);

		void onDismiss(int requestCode);
	}

	/**
	 * Argument keys read in onCreateDialog; the title is read under the literal key "title"
	 * instead of a constant.
	 */
	private static final String BKEY_ACTION = "action";
	private static final String BKEY_RETURN_DATA = "returnData";
	private static final String BKEY_BT_POS_VISIBLE = "bt.pos.visible";
	private static final String BKEY_BT_POS_TXT = "bt.pos.txt";
	private static final String BKEY_MSG = "msg";
	private static final String BKEY_MSG_CS = "msg_cs";
	private static final String BKEY_DLG_CANCELABLE = "dlg_cnc";
	private static final String BKEY_BT_NEG_VISIBLE = "bt.neg.visible";
	private static final String BKEY_BT_NEG_TEXT = "bt.neg.txt";
	private static final String BKEY_NEUTRAL_BT_TEXT = "bt.neutral.text";

	public static final Companion companion = new Companion();
	/**
	 * Returns the request code chosen in onCreateDialog; it stays 0 until that method runs with
	 * non-null arguments.
	 */
	protected final int getAction() {
      return this.action;
    }

	// hook for subclasses to customize the dialog
	protected void buildDialog(Bundle args, AlertDialog.Builder builder) {
    }

	private int action;
	private Intent resultData;

	/**
	 * Delivers the positive result in priority order: a listening target fragment, then a
	 * listening activity, then onActivityResult on a non-listening target fragment. If there is no
	 * target fragment and the activity is not a listener, nothing is notified. The positive button
	 * calls this, and subclasses may call it directly.
	 */
	protected final void notifyResult() {
		Fragment f = getTargetFragment();
		if (f != null && f instanceof ResultListener) {
			((ResultListener) f).onPositive(action, resultData);
		} else {
			Activity a = getActivity();
			if (a instanceof ResultListener) {
				((ResultListener) a).onPositive(action, resultData);
			} else if (f != null) {
				f.onActivityResult(action, Activity.RESULT_OK, resultData);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (getArguments() != null) {
			Bundle args = getArguments();
			// An explicit action argument wins; for example, with no "action" key and
			// setTargetFragment(f, 7), the action is 7.
			this.action = args.containsKey(BKEY_ACTION) ? args.getInt(BKEY_ACTION) : getTargetRequestCode();

			if (args.containsKey(BKEY_RETURN_DATA)) {
				resultData = args.getParcelable(BKEY_RETURN_DATA);
			}

			// Both buttons default to visible and to the platform OK and Cancel labels when their
			// keys are missing.
			boolean posVisible = args.containsKey(BKEY_BT_POS_VISIBLE) ? args.getBoolean(BKEY_BT_POS_VISIBLE) : true;
			String posBtText = args.getString(BKEY_BT_POS_TXT) != null ? args.getString(BKEY_BT_POS_TXT) : getString(android.R.string.ok);

			String title = args.getString("title");
			if (title != null) {
				builder.setTitle(title);
			}

			// A String message takes precedence, and the CharSequence key is consulted only when
			// BKEY_MSG is absent, so styled text can still be passed.
			if (args.containsKey(BKEY_MSG)) {
				String msg = args.getString(BKEY_MSG);
				builder.setMessage(msg);
			} else if (args.containsKey(BKEY_MSG_CS)) {
				CharSequence cs = args.getCharSequence(BKEY_MSG_CS);
				builder.setMessage(cs);
			}

			if (posVisible) {
				builder.setPositiveButton(posBtText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						notifyResult();
					}
				});
			}

			// Cancelability keeps the builder's default unless it is given explicitly.
			if (args.containsKey(BKEY_DLG_CANCELABLE)) {
				builder.setCancelable(args.getBoolean(BKEY_DLG_CANCELABLE));
			}

			boolean negVisible = args.containsKey(BKEY_BT_NEG_VISIBLE) ? args.getBoolean(BKEY_BT_NEG_VISIBLE) : true;
			String negBtText = args.getString(BKEY_BT_NEG_TEXT) != null ? args.getString(BKEY_BT_NEG_TEXT) : getString(android.R.string.cancel);

			if (negVisible) {
				builder.setNegativeButton(negBtText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Negative clicks only notify a listener; unlike notifyResult, there is no
						// onActivityResult fallback.
						Fragment f = getTargetFragment();
						if (f != null && f instanceof ResultListener) {
							((ResultListener) f).onNegative(action, resultData);
						} else {
							Activity a = getActivity();
							if (a instanceof ResultListener) {
								((ResultListener) a).onNegative(action, resultData);
							}
						}
					}
				});
			}

			// Runs after the positive and negative buttons are configured and before the neutral
			// one, with the same argument bundle.
			buildDialog(args, builder);

			// The neutral button exists only when its text key is present, and it reports just the
			// action, without result data.
			if (args.containsKey(BKEY_NEUTRAL_BT_TEXT)) {
				builder.setNeutralButton(args.getString(BKEY_NEUTRAL_BT_TEXT), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Fragment f = getTargetFragment();
						if (f != null && f instanceof ResultListener) {
							((ResultListener) f).onNeutral(action);
						} else {
							Activity a = getActivity();
							if (a instanceof ResultListener) {
								((ResultListener) a).onNeutral(action);
							}
						}
					}
				});
			}
		}

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the host activity hears about dismissal, never the target fragment; this also fires
		// after any button click closes the dialog.
		super.onDismiss(dialog);

		Activity a = getActivity();
		if (a instanceof ResultListener) {
          ((ResultListener) a).onDismiss(action);
        }
	}

	public static final class Companion {
		private Companion() {
        }
	}
}
