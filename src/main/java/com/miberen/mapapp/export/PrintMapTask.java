package com.miberen.mapapp.export;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.print.PrintHelper;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.R;

/**
 * Creates the map's bitmap and uses the Android API for printing bitmaps.
 *
 */
public final class PrintMapTask extends ProgressAsyncTask<Void, Void, Boolean> {

    private final MapView mapView;

    public PrintMapTask(FragmentActivity ctx, MapView mapView) {
        super(ctx, R.string.print, false, true);
        this.mapView = mapView;
    }

    @Override
    protected Boolean doInBackground(Void... param) {

        // The bitmap has the map view's current size, so a view with zero width or height
        // makes createBitmap throw. The print framework draws it later, so it stays unrecycled.
        Bitmap bm = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.setBackgroundBitmap(bm);

        PrintHelper ph = new PrintHelper(getActivity2());
        ph.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        ph.printBitmap(getActivity2().getString(R.string.app_name), bm);

        return true;
    }
}
