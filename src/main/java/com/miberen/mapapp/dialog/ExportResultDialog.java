/*
 * Reports a finished export by showing the file path and, when the name has an extension, a
 * formatted message that names that extension. Buttons depend on what the device can do with the
 * URI: Share copies the file into the shared directory on a background thread and then hands a
 * share URI to ShareHelper, while Open views the file directly. A Close button is added only when
 * fewer than two of those buttons were set. The URI must be in the arguments under BKEY_FILE_URI,
 * because onCreate reads it and onCreateDialog uses it.
 */
package com.miberen.mapapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miberen.mapapp.FileSharing;
import com.miberen.mapapp.R;
import com.miberen.mapapp.ShareHelper;
import com.miberen.mapapp.TextFormatter;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;

public final class ExportResultDialog extends DialogFragment {

	public static final Companion companion = new Companion();

	private static final String BKEY_FILE_URI = "furi";

	public static final class Companion {
		private Companion() {
        }
	}

	private Uri uri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Read once in onCreate so that onCreateDialog and the click handlers all use the same
		// URI.
		uri = args.getParcelable(BKEY_FILE_URI);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_export_result, null);

		String extension = FileUtils.getExtensionFromName(uri.getPath());

		if (extension != null) {
			TextView tvMsg = (TextView) root.findViewById(R.id.tv_msg);
			String msg = TextFormatter.formatAppString(getContext(), R.string.exported_to_0, new Object[]{extension});
			tvMsg.setText(msg);
		}

		TextView tvPath = (TextView) root.findViewById(R.id.tv_path);
		tvPath.setText(uri.getPath());

		builder.setView(root);

		// Kept final so the click handlers and the background task can capture it.
		final Context ctx = getContext();

		int btnCnt = 0;

		if (ShareHelper.INSTANCE.canShareUri(ctx, uri)) {
			builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					new AsyncTask<Void, Void, File>() {

						@Override
						protected File doInBackground(Void... voids) {
							File f = new File(uri.getPath());
							File sharedDir = FileSharing.INSTANCE.getSharedDir(ctx);
							// Files already in the shared directory are shared as they are, and
							// others are copied there first. If the copy throws, the error is
							// logged and the original file is returned instead.
							if (!sharedDir.equals(f.getParentFile())) {
								try {
									return FileUtils.copyFileToDir(f, sharedDir);
								} catch (IOException e) {
									AppLog.logException(e);
								}
							} else {
								return f;
							}

							return f;
						}

						@Override
						protected void onPostExecute(File f) {
							// Runs on the main thread; a null file skips sharing.
							if (f != null && ctx != null) {
								ShareHelper.INSTANCE.shareUri(ctx, FileSharing.INSTANCE.getShareUri(ctx, f), ctx.getString(R.string.share));
							}
						}
					}.execute();
				}
			});
			btnCnt++;
		}

		if (ShareHelper.INSTANCE.canViewFile(ctx, uri)) {
			builder.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					ShareHelper.INSTANCE.viewFile(ctx, uri);
				}
			});
			btnCnt++;
		}

		// For example, Share only gives btnCnt 1, so Close is added; Share and Open give 2, so no
		// Close is added.
		if (btnCnt < 2) {
			builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getDialog().dismiss();
				}
			});
		}

		return builder.create();
	}
}
