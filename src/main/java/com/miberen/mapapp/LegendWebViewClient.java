/*
 * Shows the WebView once a page finishes loading, after first running the base class's handling.
 */
package com.miberen.mapapp;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LegendWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
    }
}
