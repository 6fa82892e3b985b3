/*
 * Shows a map legend page full screen in a WebView. The listed asset names, either the three
 * defaults or the local_asset_path intent extra, are copied from the app assets into a legend
 * folder under the cache dir on a background task. The first name in the list is the page that
 * gets loaded, and the others are copied next to it in the same directory. Once copying finishes,
 * the page is loaded by file URL, and LegendWebViewClient makes the WebView visible when loading
 * ends.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Simple activity to show a simple 'legend' for map legends in an HTML webview.
 *
 */
public final class MapLegendWebviewActivity extends Activity {

    public final static class Companion {
        private Companion() {
        }
    }

    /**
     * Returns the copied file for index 0, or null when any copy or the folder access throws; in
     * that case nothing is loaded.
     */
    private final class CopyAssetsTask extends AsyncTask<File, Void, File> {
        protected File doInBackground(File... params) {
            try {
                File cacheDir = getCacheDir();

                File targetDir = new File(cacheDir, "legend");
                if (!targetDir.exists()) {
                    targetDir.mkdir();
                }

                AssetManager assets = getAssets();
                File legendFile = null;
                for (int j = 0, cnt = assetFiles.length; j < cnt; j++) {
                    File targetFile = new File(targetDir, assetFiles[j]);
                    FileUtils.writeStreamToFile(assets.open(assetFiles[j]), targetFile);
                    // Only index 0 is kept as the page to load.
                    if (j == 0) {
                        legendFile = targetFile;
                    }
                }

                return legendFile;
            } catch (Exception e) {
                AppLog.logException(e);
            }

            return null;
        }

        protected void onPostExecute(File legendFile) {
            // A cancelled task leaves the WebView untouched.
            if (isCancelled()) {
                return;
            }

            if (legendFile != null) {
                try {
                    URL fileUrl = legendFile.toURI().toURL();
                    webview.loadUrl(fileUrl.toString());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    public final static Companion companion = new Companion();

    private String[] assetFiles = {"legend.html", "topo50-legend.png", "bg_gray_seamless.png"};
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.help_content);

        if (getIntent() != null) {
            if (getIntent().hasExtra("local_asset_path")) {
                // The extra replaces the whole default list, so its first entry must be the page
                // to show.
                assetFiles = getIntent().getStringArrayExtra("local_asset_path");
            }
        }
        webview = (WebView) findViewById(R.id.webview);
        WebSettings set = webview.getSettings();
        set.setBuiltInZoomControls(true);
        webview.setWebViewClient(new LegendWebViewClient());

        new CopyAssetsTask().execute();
    }
}
