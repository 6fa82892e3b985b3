/*
 * Builds a plain-text report by reflecting over two constant classes and shows it in a
 * TextViewDialog under the "msg" argument. It first lists each boolean field of ProviderConstants
 * with its static value, then the market name of the default provider. It then takes each
 * FeatureManager field whose name starts with "FEATURE_", reads it as a static int and describes
 * it with the FeatureManager obtained for the activity.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.miberen.mapapp.dialog.TextViewDialog;
import com.miberen.mapapp.util.AppLog;

import java.lang.reflect.Field;

public final class DebugInfoDialog {

    public static final DebugInfoDialog INSTANCE = new DebugInfoDialog();

    private DebugInfoDialog() {
    }

    /**
     * Show some technical information to the user.
     */
    public final void showDebugInfo(@NonNull AppCompatActivity activity) {
        TextViewDialog tvd = new TextViewDialog();
        Bundle args = new Bundle();

        StringBuilder sb = new StringBuilder();

        //write out the boolean ReleaseConstants
        sb.append("ReleaseConstants:\n");
        // Passing null as the receiver reads the value of a static field.
        Field[] lcFields = ProviderConstants.class.getDeclaredFields();
        for (int i = 0; i < lcFields.length; i++) {
            Field lcf = lcFields[i];
            try {
                Class fc = lcf.getType();
                // The type name "boolean" matches only the primitive type, so Boolean wrapper
                // fields are skipped.
                if ("boolean".equals(fc.getName())) {
                    sb.append(lcf.getName()).append(":\t").append(lcf.getBoolean(null)).append("\n");
                }
            } catch (IllegalAccessException e) {
                AppLog.logException(e);
            }
        }
        sb.append("Target Market: ");
        ProviderTypes.Provider p = ProviderConstants.defaultProvider;
        // A null provider, or one other than AMAZON and GOOGLE, leaves nothing after "Target
        // Market: ".
        if (p != null) {
            switch (p) {
                case AMAZON:
                    sb.append("AMAZON");
                    break;
                case GOOGLE:
                    sb.append("Google");
                    break;
                default:
                    break;
            }
        }
        sb.append("\n\n");

        //write out the FEATURE_ constants of the feature manager
        sb.append("FeatureManager:\n");
        FeatureManager fm = MapAppSpecificsHolder.getInstance(activity).getZoomInfo(activity);
        Field[] fmFields = FeatureManager.class.getDeclaredFields();
        for (int i = 0; i < fmFields.length; i++) {
            Field fmf = fmFields[i];
            try {
                fmf.getType();
                String name = fmf.getName();
                if (name.startsWith("FEATURE_")) {
                    sb.append(name).append(": ");
                    sb.append(fm.describeFeature(activity, fmf.getInt(null)));
                    sb.append("\n");
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        sb.append("\n");
        args.putString("msg",sb.toString());


        tvd.setArguments(args);
        DialogUtils.INSTANCE.showDialogIfAlive(activity, tvd);
    }
}
