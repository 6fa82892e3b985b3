/*
 * Builds an alert dialog offering the Pro version, with an optional custom message from the
 * arguments. Its positive button does one of two things. It either asks the FeatureManager from
 * MapAppSpecifics to start an in-app purchase, or it opens the content URI in another app.
 * Afterwards it tells the host activity, if it implements ProRequestListener. Dismissal is
 * forwarded to the activity when it implements DialogInterface.OnDismissListener.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miberen.mapapp.util.AppLog;

/**
 * Shows a dialog that leads to the "Pro" version of the map app.
 */
public class ProVersionDialog extends DialogFragment {

    /**
     * Read from the "piap" argument. True sends the button to the in-app purchase flow; false
     * opens the content URI.
     */
    private boolean inAppPurchase = false;

    /**
     * Open the given {@link Uri}.
     *
     * @param uri the uri to open.
     */
    private void openUri(Uri uri) {
        // Any failure, such as no activity handling the URI, is logged and swallowed so the dialog
        // click never crashes.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        String msg = null;

        // With no arguments, the default message and the URI path are used.
        if (args != null) {
            if (args.containsKey("piap"))
                this.inAppPurchase = args.getBoolean("piap");
            if (args.containsKey("msg"))
                msg = args.getString("msg");
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.dlg_pro_version_feature_title);
        if (msg != null)
            adb.setMessage(msg);
        else
            adb.setMessage(R.string.dlg_feature_not_available_in_free_version_msg);
        adb.setPositiveButton(R.string.bt_go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MapAppSpecifics specifics = MapAppSpecificsHolder.getInstance(getActivity());
                if (inAppPurchase) {
                    FeatureManager fm = specifics.getZoomInfo(getActivity());
                    // args cannot be null here, because inAppPurchase only becomes true when args
                    // was present. "err" takes precedence over "no", and a plain purchase request
                    // is the fallback.
                    if (args.containsKey("err")) {
                        String err = args.getString("err");
                        fm.requestPurchaseWithError(getActivity(), err);
                    } else if (args.containsKey("no")) {
                        fm.requestPurchaseForFeature(getActivity(), args.getInt("no"));
                    } else {
                        fm.requestPurchase(getActivity());
                    }
                } else {
                    Uri uri = specifics.getContentUri();
                    openUri(uri);
                }

                // Notified after either path, whether or not the purchase or URI launch succeeded.
                if (getActivity() instanceof ProRequestListener)
                    ((ProRequestListener) getActivity()).onProRequested();
            }
        });

        return adb.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity act = getActivity();
        // Lets the host activity react to dismissal without registering a listener on the dialog
        // itself.
        if (act instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) act).onDismiss(dialog);
    }

    interface ProRequestListener {
        void onProRequested();
    }
}
