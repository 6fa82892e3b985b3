/*
 * Shows a dialog whose body is a WebView, filled from the arguments bundle with either inline HTML
 * or a URL. buildDialog attaches the WebView to the builder it is given. When a flag in the
 * arguments asks for it, it also installs a WebViewClient that hands link clicks to the host
 * activity.
 */
package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class AlertWebViewDialogFragment : ActionDialogFragment() {

    /**
     * Activities that want to handle link clicks implement this interface and set
     * <code>ALERT_DIALOG_RED_LINK_CLICK</code> to <code>true</code>.
     */
    interface WebViewClickListener {
        /**
         * The user clicked on a link.
         */
        fun onUrlClicked(urlString: String)
    }

    override fun buildDialog(args: Bundle, builder: AlertDialog.Builder) {
        val view = WebView(activity)
        builder.setView(view)

        // The intercepting client is installed only when the flag is present and true. Otherwise
        // the WebView keeps its default URL handling.
        if (args.containsKey(ALERT_DIALOG_RED_LINK_CLICK) && (args.getBoolean(
                ALERT_DIALOG_RED_LINK_CLICK
            ) == true)
        ) {
            val customWebViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    urlString: String
                ): Boolean {
                    // The activity is looked up at click time. If it does not implement
                    // WebViewClickListener, returning false lets the WebView load the URL itself.
                    val activity = activity
                    if (activity is WebViewClickListener) {
                        activity.onUrlClicked(urlString)
                        return true
                    }
                    return false
                }
            }
            view.webViewClient = customWebViewClient
        }

        // HTML takes precedence, so when both keys are set only the HTML is shown. When neither is
        // set, the WebView stays empty.
        if (args.containsKey(EXTRA_KEY_MSG_HTML)) {
            view.loadData(args.getString(EXTRA_KEY_MSG_HTML), "text/html", "utf-8")
        } else if (args.containsKey(EXTRA_KEY_MSG_HREF)) {
            view.loadUrl(args.getString(EXTRA_KEY_MSG_HREF))
        }
    }

    companion object {
        const val ALERT_DIALOG_RED_LINK_CLICK = "red_link_click"
        const val EXTRA_KEY_MSG_HTML = "msg_html"
        const val EXTRA_KEY_MSG_HREF = "msg_href"
    }
}
