/*
 * Exports the map view at index 0 through the print task base, then opens the print dialog
 * activity on the resulting file.
 */
package com.miberen.mapapp.export;

import android.content.Intent;
import android.net.Uri;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.PrintDialogActivity;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileMapActivity;

import java.io.File;

/**
 * Uses an exported PNG to show a print dialog.
 * 
 * 
 */
public final class OpenPrintDialogTask extends MapPrintTask {

	public OpenPrintDialogTask(TileMapActivity mapActivity) {
		super(mapActivity, (MapView) mapActivity.getMapView(0), false);
	}

	@Override
	protected void finishExport(File result) {
		super.finishExport(result);
		// A null result launches nothing. Otherwise the file goes in as a file URI typed as PNG,
		// with the app name as the title extra.
		if (result != null) {
			Uri path = Uri.fromFile(result);
			Intent pdIntent = new Intent(getActivity2(), PrintDialogActivity.class);
			pdIntent.setDataAndType(path, "image/png");
			pdIntent.putExtra("title", getActivity2().getString(R.string.app_name));
			getActivity2().startActivity(pdIntent);
		}
	}

	@Override
	public void onPostExecute(File result) {
		finishExport(result);
	}
}
