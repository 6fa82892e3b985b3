/*
 * Displays an HTML page bundled in the app's assets inside a WebView. onCreateView inflates the
 * layout and keeps the WebView. If the arguments carry an "asset.html" name, it starts a
 * background task that copies that asset into the activity's cache directory, together with an
 * optional stylesheet asset named by "asset.css". When the task finishes on the UI thread, it
 * loads the cached page by file URL, so a relative stylesheet reference resolves to the copy
 * beside it. A copy failure is reported as a short toast.
 */
package com.miberen.mapapp;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AssetHtmlFragment extends Fragment {

    /**
     * Static holder with no members, created once when the class is loaded.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Assigned in onCreateView before the load task starts; showPage still checks it for null
     * before loading.
     */
    private WebView webView;

    private final void loadAssetPage(final String assetName, String cssFileOrNull) {
        // Raw AsyncTask: the bridge methods below cast the untyped parameters and result to Void[]
        // and File.
        new AsyncTask() {
            private Exception error;

            // Runs on the worker thread. Returns the cached page file, or null with the exception
            // stored in error if any copy throws IOException.
            protected File loadFiles(Void... params) {
                Intrinsics.checkParameterIsNotNull(params, "params");
                FragmentActivity act = AssetHtmlFragment.this.getActivity();
                Intrinsics.checkExpressionValueIsNotNull(act, "act!!");
                File cacheDir = act.getCacheDir();
                // The copy keeps the asset's name, so the page and its stylesheet end up side by
                // side in the cache directory.
                File toFile = new File(cacheDir, assetName);
                try {
                    AssetManager assets = act.getAssets();
                    InputStream assetStream = assets.open(assetName);
                    FileUtils.writeStreamToFile(assetStream, toFile);
                    // The stylesheet is optional. An IOException while copying it still makes this
                    // method return null, so the already copied page is not shown.
                    if (cssFileOrNull != null) {
                        assetStream = assets.open(cssFileOrNull);
                        if (assetStream != null) {
                            FileUtils.writeStreamToFile(assetStream, new File(cacheDir, cssFileOrNull));
                        }
                    }

                    return toFile;
                } catch (IOException e) {
                    // Kept so showPage can report it on the UI thread, where a toast is allowed.
                    this.error = e;
                    AppLog.logException(e);
                }
                return null;
            }

            // Runs on the UI thread. The page loads only when the view exists and the returned
            // file is non-null and present on disk. The error toast is shown independently of that
            // check.
            protected void showPage(File fileOrNull) {
                if (AssetHtmlFragment.this.webView != null && fileOrNull != null && fileOrNull.exists()) {
                    try {
                        WebView view = AssetHtmlFragment.this.webView;
                        if (view == null) {
                            Intrinsics.throwNpe();
                        }
                        view.loadUrl(fileOrNull.toURL().toString());
                    } catch (MalformedURLException e) {
                        AppLog.logException(e);
                    }
                }

                if (this.error != null) {
                    Toast.makeText(AssetHtmlFragment.this.getActivity(), this.error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public Object doInBackground(Object[] params) {
                return this.loadFiles((Void[]) params);
            }

            @Override
            public void onPostExecute(Object fileOrNull) {
                this.showPage((File) fileOrNull);
            }
        }.execute(new Void[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.webview, container, false);
        this.webView = (WebView) v.findViewById(R.id.webview);
        Bundle args = this.getArguments();
        // Arguments are required; without them this throws a NullPointerException.
        if (args == null) {
            Intrinsics.throwNpe();
        }
        // Without this key nothing is loaded and the WebView stays blank.
        if (args.containsKey("asset.html")) {
            String assetName = args.getString("asset.html");
            String assetCss = args.getString("asset.css");
            this.loadAssetPage(assetName, assetCss);
        }

        return v;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
