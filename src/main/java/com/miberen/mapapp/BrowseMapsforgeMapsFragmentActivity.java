/*
 * Fetches the Mapsforge map index and, from its first result, opens a download page that saves
 * .map files into the app's mapsforge folder. onCreate starts the request with this activity as
 * both JSON and error callback. handleJson then adds a DownloadWebFragment over the content area,
 * while onError shows a toast.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.miberen.mapapp.util.AppLog;

/**
 * Loads the index of Mapsforge maps and shows a download page whose downloads go to the
 * mapsforge directory of the app.
 *
 */
public final class BrowseMapsforgeMapsFragmentActivity extends BaseActivity implements ErrorCallback, JsonCallback {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    public BrowseMapsforgeMapsFragmentActivity() {
        super();
    }

    @Override
    public void onError(ErrorCallback.ErrorType errorCode, String errorMsg) {
        // Uses the generic error text when no message arrives.
        Toast.makeText(this, errorMsg != null ? errorMsg : this.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleJson(JSONObject json) {
        // The answer may arrive after the activity began finishing; it is then dropped.
        if (this.isFinishing()) {
            return;
        }

        // Only the first element of the result array is used. An empty array makes getJSONObject
        // throw a JSONException, which is logged and nothing is shown; a first element without
        // tsUrl is skipped silently.
        if (json != null && json.has("result")) {
            try {
                JSONObject firstChild = json.getJSONArray("result").getJSONObject(0);
                if (firstChild != null && firstChild.has("tsUrl")) {
                    DownloadWebFragment f = new DownloadWebFragment();
                    Bundle args = new Bundle();
                    args.putString("url", firstChild.getString("tsUrl"));
                    Companion companion = Companion;
                    Context appCtx = this.getApplicationContext();
                    Intrinsics.checkExpressionValueIsNotNull(appCtx, "applicationContext");
                    args.putString("dl.dir", companion.getMapsforgeDir(appCtx).getAbsolutePath());
                    args.putString("dl.fext", ".map");
                    args.putString("mime_type", "application/map");
                    args.putBoolean("show.go_back", true);
                    f.setArguments(args);
                    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                    // commitAllowingStateLoss lets the transaction run even if the answer arrives
                    // after the activity saved its state.
                    ft.add(android.R.id.content, f).commitAllowingStateLoss();
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the index request unless the download page was restored; the answer arrives in
        // handleJson or onError.
        if (!(this.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof DownloadWebFragment)) {
            String url = MapWebService.buildLdUrl("mf_idx");
            MapWebService.executeAsync(this, url, this, this);
        }
    }

    public static File getMapsforgeDir(Context ctx) {
        return Companion.getMapsforgeDir(ctx);
    }

    public static final class Companion {
        /**
         * Returns the mapsforge folder under the app root, creating it with mkdir when absent.
         * mkdir creates one level only, so the app root must already exist.
         */
        public final File getMapsforgeDir(Context ctx) {
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            File base = AppUtils.getAppRootDir(ctx);
            File mapsforgeDir = new File(base, "mapsforge");
            if (!mapsforgeDir.exists()) {
                mapsforgeDir.mkdir();
            }

            return mapsforgeDir;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
