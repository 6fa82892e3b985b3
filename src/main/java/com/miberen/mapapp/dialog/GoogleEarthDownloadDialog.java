/*
 * Builds a message dialog saying that the app named in the market URI is not installed. A download
 * button is added only when the store package com.android.vending is installed. That button opens
 * the market details page through an ACTION_VIEW intent, and any failure is logged instead of
 * thrown. The cancel button uses a shared stateless listener that cancels the dialog.
 */
package com.miberen.mapapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.miberen.mapapp.AppUtils;
import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

/**
 * Show info that Google Earth is not present on the device.
 * Provide link to the Google Earth Market location if the Play Store is present.
 *
 */
public final class GoogleEarthDownloadDialog extends DialogFragment {

    /* checks whether the Play Store app is installed */
    private final boolean isPlayStoreInstalled(Context ctx) {
        // A null context is rejected with NullPointerException before the package lookup.
        if (ctx == null) throw new NullPointerException();
        return AppUtils.INSTANCE.isPackageInstalled(ctx, "com.android.vending");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ge_not_installed);
        if (isPlayStoreInstalled(getActivity())) {
            builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Uri uri = Uri.parse("market://details?id=com.google.earth");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(myIntent);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, CancelClickListener.INSTANCE);

        return builder.create();
    }

    /**
     * Holds no state, so one shared INSTANCE serves every dialog.
     */
    static final class CancelClickListener implements DialogInterface.OnClickListener {
        public static final CancelClickListener INSTANCE = new CancelClickListener();
        @Override
        public final void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

}
