/*
 * Shows a web page in a WebView and catches navigation to any URL that ends with the configured
 * file extension. For such a link, confirmDownloadUrl remembers the URL and fetches its content
 * length on a background task. It then shows an ActionDialogFragment that targets this fragment.
 * Choosing the positive action brings control back to onPositive, which queues the file with the
 * system DownloadManager. When go-back is enabled, every finished page refreshes canGoBack and
 * rebuilds the options menu, so the back item's enabled state follows the WebView history.
 */
package com.miberen.mapapp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Simple [WebView]-Fragment that offers to download links ending with a given file extension.
 *
 *
 * Arguments:
 *
 * String: "url" The first URL to load
 * String: "dl.dir" The directory to store the downloaded file (optional)
 * String: "dl.name" The name of the downloaded file (optional)
 * String: "dl.fext" The file extension of the file being downloaded (optional)
 * Boolean: "show.go_back" Flag whether "go-back" should be shown in the action-bar
 * String: "mime_type" The mime type of the downloaded file (optional)
 *
 */
class DownloadWebFragment : Fragment(), ActionDialogFragment.ResultListener {

    private lateinit var webView: WebView
    /**
     * Written by confirmDownloadUrl before the dialog is shown, and read later by onPositive; it
     * holds the last intercepted link.
     */
    private var downloadUrl: String? = null
    private var pageUrl: String? = null
    private var downloadDir: File? = null
    private var downloadName: String? = null
    private var fileExt: String? = null
    private var mimeType: String? = null
    private var showGoBack = false
    /**
     * Refreshed in onPageFinished and applied in onPrepareOptionsMenu.
     */
    private var canGoBack = false

    /**
     * Does not look at reqCode, so any positive dialog result aimed at this fragment starts a
     * download of the last confirmed URL; if no URL was set, nothing happens.
     */
    override fun onPositive(reqCode: Int, data: Intent?) {
        downloadUrl?.let { url ->
            val ctx = activity!!
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(url)
            val req = DownloadManager.Request(uri)
            // On API 16 and later, metered networks are refused; older versions have no such call,
            // so the download is limited to Wi-Fi instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                req.setAllowedOverMetered(false)
            } else {
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            }
            req.setAllowedOverRoaming(false)
            if (mimeType != null) {
                req.setMimeType(mimeType)
            }
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            req.setVisibleInDownloadsUi(true)

            val targetDir = downloadDir ?: AppUtils.getAppRootDir(ctx)
            val targetName = downloadName ?: url.lastIndexOf("/").let { lastIdx ->
                if (lastIdx != -1) {
                    url.substring(lastIdx + 1)
                } else url
            }
            req.setDestinationUri(Uri.fromFile(File(targetDir, targetName)))
            req.setTitle(targetName)
            // The returned download id is not kept, so this fragment cannot track or cancel the
            // download afterwards.
            dm.enqueue(req)
        }
    }

    override fun onNegative(reqCode: Int, data: Intent?) {}

    override fun onNeutral(reqCode: Int) {}

    override fun onDismiss(reqCode: Int) {}

    /**
     * The URL is stored before the async work, so that it is already set when the dialog reports
     * back to onPositive.
     */
    private fun confirmDownloadUrl(url: String) {
        this@DownloadWebFragment.downloadUrl = url

        val ctx = activity!!
        object : ProgressAsyncTask<Void, Void, Long>(ctx) {

            override fun doInBackground(vararg params: Void): Long {
                try {
                    // Connects only to read the content length. Any exception is logged and turns
                    // into -1, so a failed lookup still leads to the dialog, just without a size.
                    val conn = URL(url).openConnection()
                    try {
                        conn.connect()
                        return conn.contentLength.toLong()
                    } finally {
                        (conn as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    AppLog.logException(e)
                }

                // -1 also matches what URLConnection reports when the length is unknown, so both
                // cases drop the size from the message.
                return -1
            }

            /**
             * Runs on the UI thread after the lookup. The message has the form "<download text>
             * 'a.map' (<formatted size>) ?", and the size part is left out when result is -1.
             */
            override fun onPostExecute(result: Long) {
                super.onPostExecute(result)

                val af = ActionDialogFragment()
                val args = Bundle()

                val sb = StringBuilder(getString(R.string.download))
                sb.append(" '")
                val dln = url.substring(url.lastIndexOf("/") + 1)
                sb.append(dln).append("'")
                if (result != -1L) {
                    sb.append(" (")
                    sb.append(FileUtils.formatFileSize(result))
                    sb.append(")")
                }
                sb.append(" ?")
                args.putString("msg", sb.toString())
                args.putString("bt.pos.txt", getString(R.string.download))
                af.arguments = args
                // Request code 123 routes the dialog result to this fragment's listener methods,
                // which ignore the code.
                af.setTargetFragment(this@DownloadWebFragment, 123)
                DialogUtils.showDialogFromFragment(this@DownloadWebFragment, af)
            }
        }.execute()
    }

    /**
     * Each field is overwritten only when its key is present, so a missing key keeps the default
     * (null, or false for showGoBack). An ARG_DL_DIR key that is present but holds null throws
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey(ARG_URL)) {
                pageUrl = args.getString(ARG_URL)
            }
            if (args.containsKey(ARG_DL_DIR)) {
                downloadDir = File(args.getString(ARG_DL_DIR)!!)
            }
            if (args.containsKey(ARG_DL_NAME)) {
                downloadName = args.getString(ARG_DL_NAME)
            }
            if (args.containsKey(ARG_DL_FEXT)) {
                fileExt = args.getString(ARG_DL_FEXT)
            }
            if (args.containsKey(ARG_SHOW_GO_BACK)) {
                showGoBack = args.getBoolean(ARG_SHOW_GO_BACK)
            }
            if (args.containsKey(ARG_MIME_TYPE)) {
                mimeType = args.getString(ARG_MIME_TYPE)
            }
        }
        // The options menu callbacks are only requested when go-back is wanted.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            menu.add(Menu.NONE, MENU_ID_GO_BACK, Menu.NONE, R.string.back)
                    .setIcon(R.drawable.jk_tb_reset_state)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        webView = inflater.inflate(R.layout.webview, container, false) as WebView
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    // invalidateOptionsMenu leads to onPrepareOptionsMenu, which copies this value
                    // onto the back item.
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            // Returning true keeps the WebView from loading the link itself. The suffix match is
            // case-sensitive, and with no extension set, every link loads normally.
            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                fileExt?.let {
                    if (urlString.endsWith(it)) {
                        confirmDownloadUrl(urlString)
                        return true
                    }
                }
                return false
            }
        }
        // With no URL argument, the WebView is returned empty.
        pageUrl?.let {
            webView.loadUrl(it)
        }
        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_GO_BACK -> {
                webView.goBack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            // findItem finds the item here because both this method and onCreateOptionsMenu add or
            // touch it only when showGoBack is set.
            menu.findItem(MENU_ID_GO_BACK).isEnabled = canGoBack
        }
    }

    /**
     * Argument keys for the fragment's Bundle, read in onCreate.
     */
    companion object {
        const val ARG_URL = "url"
        const val ARG_DL_DIR = "dl.dir"
        const val ARG_DL_NAME = "dl.name"
        const val ARG_DL_FEXT = "dl.fext"
        const val ARG_MIME_TYPE = "mime_type"
        const val ARG_SHOW_GO_BACK = "show.go_back"

        const val MENU_ID_GO_BACK = 1
    }
}
