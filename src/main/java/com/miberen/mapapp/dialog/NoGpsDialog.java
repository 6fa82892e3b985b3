/*
 * Builds a warning dialog with an open-settings button and a cancel button. Title and message come
 * from the "title" and "msg" arguments, or from the no-GPS string resources when no arguments are
 * set at all. The positive button's listener keeps the builder and the fragment. It starts the
 * location settings screen through the fragment's activity and shows a toast on failure.
 */
package com.miberen.mapapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

/**
 * Call this if no gps could be detected.
 *
 */
public final class NoGpsDialog extends DialogFragment {

	public static final Companion Companion = new Companion();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialog(savedInstanceState);
	}

	public AlertDialog buildDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        // With an arguments bundle the default texts are skipped entirely, so a bundle lacking
        // "title" or "msg" leaves that part empty.
        if(args != null){
            if(args.containsKey("title")){
                builder.setTitle(args.getString("title"));
            }

            if(args.containsKey("msg")){
                builder.setMessage(args.getString("msg"));
            }
        }else{
            builder.setTitle(R.string.dlg_wrn_nogps_title);
            builder.setMessage(R.string.dlg_wrn_nogps_msg);
        }

		builder.setPositiveButton(R.string.open_settings, new OpenSettingsClickListener(builder, this));
		builder.setNegativeButton(android.R.string.cancel, DismissClickListener.INSTANCE);

		return builder.create();
	}

	/**
	 * Companion.
	 */
	public static final class Companion {
		private Companion() {
		}
	}

	/**
	 * Click listener
	 */
	static final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
        /**
         * Kept only to supply the builder's context for the error toast.
         */
        final AlertDialog.Builder builder;
        final NoGpsDialog fragment;

        OpenSettingsClickListener(AlertDialog.Builder builder, NoGpsDialog fragment) {
            this.builder = builder;
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
			try {
				fragment.getActivity().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			} catch (Exception e) {
				// A failure, such as no activity handling the settings action or a fragment that
				// is no longer attached, is shown as a toast with the exception message and
				// logged.
				Toast.makeText(builder.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				AppLog.logException(e);
			}
		}
	}

	/**
	 * Click listener.
	 */
	static final class DismissClickListener implements DialogInterface.OnClickListener {
		public static final DismissClickListener INSTANCE = new DismissClickListener();
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	}

}
