/*
 * Shows the bundled help. On creation, a background task unpacks a zip asset into a "help" folder
 * under the app root directory. Back on the main thread it reads index.csv into an expandable list
 * in a right-side drawer and loads help.html into a WebView, jumping to the "helpAnchorId" extra
 * if one was given. Index clicks reload the page with "#" plus the entry's href and close the
 * drawer. The options menu adds a font-size action provider, an index toggle and two ways to hand
 * out help.pdf. The font-size offset is restored in onCreate and written back in onPause, both
 * under the same preference key.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.support.v4.widget.DrawerLayout
import android.view.ActionProvider
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ExpandableListView.OnChildClickListener
import android.widget.ExpandableListView.OnGroupClickListener
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.PrefsUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class HelpActivity :
    Activity(),
    OnChildClickListener,
    OnGroupClickListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var webview: WebView
    private lateinit var listIndex: ExpandableListView
    /**
     * Stays null until loadIndex finishes parsing; the click listeners are registered in that same
     * step, so the handlers can rely on it being set.
     */
    private var indexAdapter: ExpandableListAdapter? = null

    /**
     * Set in onPostExecute to the directory the archive was unpacked into; it is null before the
     * background task ends.
     */
    private var helpDir: File? = null

    /**
     * Read from the WebView settings in onCreate and used as the 100% base for every font-size
     * change.
     */
    private var defaultFontSize: Int = 0
    /**
     * Number of font-size steps away from the default. The buttons keep it between -2 and 2, but a
     * stored preference value is used without checking it.
     */
    private var fontSizeOffset: Int = 0
    /**
     * A quarter of the default size, so each offset step changes the size by 25%. For example, a
     * default of 16 gives a scale of 4, and an offset of 2 gives 16 + 8 = 24.
     */
    private var fontScale: Float = 0f
    private var fontMenuItem: MenuItem? = null

    private var htmlFile: File? = null
    /**
     * file: URL of help.html. All navigation appends "#" and an anchor to it.
     */
    private var baseUrl: String? = null

    /**
     * Open help archive either for the language of the default locale or the default archive.
     */
    private fun openHelpArchive(): InputStream {
        // The language code picks the archive name; for example "de" gives "help_de.zip". The
        // asset listing is checked first so a missing language falls back to help/help.zip. A
        // failure to list is logged and also falls back. If opening the fallback throws, the
        // exception reaches the caller.
        val lang = Locale.getDefault().language
        val fName = "help_$lang.zip"

        val ctx = applicationContext
        val assetMgr = ctx.assets
        try {
            val l = assetMgr.list("help")
            if (l.contains(fName)) {
                return assetMgr.open("help/$fName")
            }
        } catch (e: IOException) {
            AppLog.logException(e)
        }
        return assetMgr.open("help/help.zip")
    }

    /**
     * @param idxFile Open, parse and load the index file.
     */
    private fun loadIndex(idxFile: File) {
        // Each line is parsed as "name;href;level". A level-0 line starts a new group and every
        // other level is appended to the latest group. A non-zero line before any level-0 line
        // makes group!! throw. Any exception is logged and leaves the list without an adapter.
        try {
            val groups = ArrayList<IndexGroup>()
            var group: IndexGroup? = null
            BufferedReader(FileReader(idxFile)).use {
                it.readLines().forEach {
                    val item = IndexItem(it)

                    if (item.level == 0) {
                        group = IndexGroup(item.name, item.href)
                        groups.add(group!!)
                    } else {
                        group!!.children = group!!.children ?: ArrayList()
                        group!!.children!!.add(item)
                    }
                }
            }
            // The adapter and listeners are attached only after the whole file parsed, so a
            // partial index is never shown.
            indexAdapter = ExpandableListAdapter(layoutInflater, groups)
            listIndex.setAdapter(indexAdapter)
            listIndex.setOnChildClickListener(this)
            listIndex.setOnGroupClickListener(this)

            val groupCount = groups.size
            // Expands every group with animation, so all entries are visible as soon as the drawer
            // opens.
            for (i in 0..groupCount - 1) {
                listIndex.expandGroup(i, true)
            }

        } catch (e: Exception) {
            AppLog.logException(e)
        }
    }

    /**
     * Take the pdf-file of the help and hand it to the print dialog activity or print it with the print service.
     */
    private fun openHelpPdf(showViewer: Boolean) {
        // help.pdf is expected among the files unpacked from the archive. If it is absent, only a
        // toast naming the file is shown.
        val pdf = File(helpDir, "help.pdf")
        if (pdf.exists() == false) {
            Toast.makeText(this, TextFormatter.formatAppString(this, R.string.O_does_not_exist, pdf.name), Toast.LENGTH_SHORT).show()
            return
        }

        // Menu item 5 passes true and opens PrintDialogActivity; item 4 passes false and uses the
        // system print framework.
        if (showViewer) openPdfInViewer(pdf)
        else printHelpPdf(pdf)
    }

    private fun openPdfInViewer(pdfFile: File) {
        // The activity receives a file URI with the PDF MIME type and the app name under the
        // "title" extra.
        val uri = Uri.fromFile(pdfFile)
        val i = Intent(this, PrintDialogActivity::class.java)
        i.setDataAndType(uri, "application/pdf")
        i.putExtra("title", this@HelpActivity.getString(R.string.app_name))
        startActivity(i)
    }

    /**
     * PrintManager needs API 19; the matching menu item 4 is only added on KITKAT and later.
     */
    @SuppressLint("NewApi")
    private fun printHelpPdf(pdf: File) {
        val printMgr = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = object : PrintDocumentAdapter() {

            override fun onLayout(
                oldAttributes: PrintAttributes,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle
            ) {

                // A cancelled layout must be reported through the callback rather than just
                // returning, or the print framework keeps waiting.
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }

                // The page count is fixed at 6, whatever the PDF holds. The layout is flagged as
                // changed on every call.
                callback.onLayoutFinished(PrintDocumentInfo.Builder(getString(R.string.Help))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(6)
                        .build(), true)
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback
            ) {
                try {
                    // Copies the whole file whatever page ranges were requested, which is why
                    // ALL_PAGES is reported back. A failure is passed to the framework with the
                    // exception message.
                    FileUtils.copyFileChannel(FileInputStream(pdf), FileOutputStream(destination.fileDescriptor))
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    AppLog.logException(e)
                    callback.onWriteFailed(e.message)
                }
            }
        }
        // Starts the print dialog at monochrome and ISO A4.
        val builder = PrintAttributes.Builder()
        builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)

        printMgr.print(getString(R.string.Help), adapter, builder.build())
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // The child's href becomes the URL fragment; returning true marks the click handled.
        val item = indexAdapter!!.getChild(groupPosition, childPosition) as IndexItem
        webview.loadUrl(StringBuilder(baseUrl).append("#").append(item.href).toString())
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.help)

        webview = findViewById(R.id.webview) as WebView
        webview.settings.setBuiltInZoomControls(false)
        // The client only sets the WebView visible once a page has finished loading; any hidden
        // starting state comes from the layout.
        webview.setWebViewClient(PageVisibilityClient())
        defaultFontSize = webview.settings.defaultFontSize
        fontScale = defaultFontSize.toFloat() / 4f
        val prefs = getPreferences(Context.MODE_PRIVATE)
        // The key matches the one written in onPause, so the chosen size survives restarts.
        fontSizeOffset = prefs.getInt("ft.sz_n", 0)

        drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        // Scrim colour is black at alpha 0x33, about 20% opacity.
        drawerLayout.setScrimColor(Color.parseColor("#33000000"))
        listIndex = findViewById(R.id.index_list) as ExpandableListView

        // Throws if the theme provides no action bar.
        val ab = actionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setDisplayShowHomeEnabled(true)

        val intent = intent
        val extras = intent.extras
        // Optional anchor to open the help at; without it the page opens at its top.
        val anchorFilter = extras?.getString("helpAnchorId")

        // Unpacking runs off the main thread; onPostExecute then touches views on the main thread.
        // The archive is extracted again on every launch, overwriting existing files.
        object : AsyncTask<Void, Void, File>() {
            override fun doInBackground(vararg params: Void?): File {
                val helpRootDir = File(AppUtils.getAppRootDir(applicationContext), "help")

                if (helpRootDir.exists() == false) {
                    helpRootDir.mkdir()
                }

                /**
                 * Unpack the archive to app-defined root dir.
                 */
                try {
                    // Any IOException while reading the archive ends extraction and is logged.
                    // Files written so far stay in place and the directory is still returned.
                    ZipInputStream(openHelpArchive()).use {
                        var zipEntry: ZipEntry?
                        while (true) {
                            // nextEntry returns null at the end of the archive, which ends the
                            // loop. Directories are created with mkdir, one level only. Parent
                            // directory entries must therefore come before their files, or
                            // FileOutputStream fails and that file is logged and skipped.
                            zipEntry = it.nextEntry ?: break
                            val tmpFile = File(helpRootDir, zipEntry!!.name)
                            if (zipEntry!!.isDirectory) {
                                tmpFile.mkdir()
                            } else {
                                try {
                                    // ZipInputStream reports end of stream at the end of the
                                    // current entry, so copyTo writes just this entry. Only the
                                    // file stream is closed here; the zip stream stays open for
                                    // the next entry.
                                    FileOutputStream(tmpFile).use { fos -> it.copyTo(fos) }
                                } catch (e: Exception) {
                                    AppLog.logException(e)
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    AppLog.logException(e)
                }
                return helpRootDir
            }

            override fun onPostExecute(result: File) {
                try {
                    helpDir = result
                    // loadIndex catches its own errors, so a bad index still lets the page load
                    // below.
                    val iFile = File(helpDir, "index.csv")
                    loadIndex(iFile)

                    htmlFile = File(helpDir, "help.html")
                    // For example, a baseUrl ending in "help/help.html" with the anchor "maps"
                    // becomes ".../help.html#maps".
                    baseUrl = htmlFile!!.toURI().toURL().toString()
                    val urlBldr = StringBuilder(baseUrl)
                    if (anchorFilter != null) {
                        urlBldr.append("#").append(anchorFilter)
                    }
                    val url = urlBldr.toString()
                    webview.loadUrl(url)
                } catch (e: Exception) {
                    AppLog.logException(e)
                }
            }
        }.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Item ids 2 (fonts), 1 (index), 4 (print) and 5 (PDF viewer) are the ids
        // onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 2, Menu.NONE, "Fonts").setActionProvider(FontSizeActionProvider(this))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, 1, Menu.NONE, R.string.index)
            .setIcon(R.drawable.ic_format_list_numbered_white_24dp)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // The print item is offered only where PrintManager exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.print)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        menu.add(Menu.NONE, 5, Menu.NONE, R.string.google_cloud_print)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Returning true consumes the click, so tapping a group navigates to its anchor instead of
        // toggling its expansion.
        val group = indexAdapter!!.getGroup(groupPosition) as IndexGroup
        webview.loadUrl(StringBuilder(baseUrl).append("#").append(group.href).toString())
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first closes an open index drawer; only a second press leaves, using a fade
        // transition.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i = item.getItemId();
        when (i) {
            // Toggles the index drawer: closes it if open, otherwise opens it.
            1 -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }
            3 -> {
                fontMenuItem!!.expandActionView()
                return true
            }
            4 -> {
                // Sends the PDF to the system print service.
                openHelpPdf(false)
                return true
            }
            5 -> {
                // Hands the PDF to PrintDialogActivity.
                openHelpPdf(true)
                return true
            }
            6 -> {
                if (htmlFile != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val uri = Uri.fromFile(htmlFile)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setDataAndType(uri, "text/html")
                    startActivity(intent)
                }
                return true
            }
            // Up behaves like Back, closing the drawer first, but finishes without the fade
            // animation.
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                finish()
                return true
            }
        }
        // Unknown ids return false so other handlers may process them.
        return false
    }

    override fun onPause() {
        super.onPause()

        // Stores the current offset under the key onCreate reads.
        val prefs = getPreferences(Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putInt("ft.sz_n", fontSizeOffset)
        PrefsUtils.saveEditor(edit)
    }

    class PageVisibilityClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.setVisibility(View.VISIBLE)
        }
    }

    /**
     * children stays null until the first non-zero-level line after this group; the adapter treats
     * null as no children.
     */
    class IndexGroup(val title: String, val href: String) {
        var children: ArrayList<IndexItem>? = null
    }

    class IndexItem(idxEntry: String) {
        val name: String
        val href: String
        val level: Int

        init {
            // Trailing empty fields are dropped, so "a;b;" yields two fields and split[2] throws.
            // For example, "Maps;maps;1" gives name "Maps", href "maps" and level 1. A non-numeric
            // level throws NumberFormatException.
            val split = idxEntry.split(";".toRegex()).dropLastWhile { it.isEmpty() }
            name = split[0]
            href = split[1]
            level = split[2].toInt()
        }

        override fun toString(): String {
            return "%s (%s)".format(name, href)
        }
    }

    /**
     * Positions index straight into the parsed list, which is not changed after loading. Because
     * of that, position-based ids can be declared stable.
     */
    private class ExpandableListAdapter(private val inflater: LayoutInflater, private val itemGroups: ArrayList<IndexGroup>) : BaseExpandableListAdapter() {

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return itemGroups[groupPosition].children!![childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildTypeCount(): Int {
            return 1
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag and only rebinds the
         * text.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val child = itemGroups[groupPosition].children!![childPosition]

            val vh: ViewHolder?
            val rowView: View
            if (convertView == null) {
                val tv = inflater.inflate(R.layout.help_index_item_level_2, parent, false) as TextView

                vh = ViewHolder(tv)
                tv.tag = vh
                rowView = tv
            } else {
                rowView = convertView
                vh = convertView.tag as ViewHolder
            }
            vh.tv.text = child.name
            return rowView
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // A group with no children reports 0 instead of failing on the null list.
            val children = itemGroups[groupPosition].children ?: return 0
            return children!!.size
        }

        override fun getGroup(groupPosition: Int): Any {
            return itemGroups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return itemGroups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Rows are reused the same way as child rows; the group title is shown.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

            val vh: ViewHolder?
            val rowView: View
            if (convertView == null) {
                val tv = inflater.inflate(R.layout.help_index_item, null) as TextView

                vh = ViewHolder(tv)
                tv.tag = vh
                rowView = tv
            } else {
                rowView = convertView
                vh = convertView.tag as ViewHolder
            }

            val group = getGroup(groupPosition) as IndexGroup
            vh.tv.text = group.title

            return rowView
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        private class ViewHolder(val tv: TextView)
    }

    /**
     * An inner class so it can read and change the activity's font offset and WebView.
     */
    private inner class FontSizeActionProvider(context: Context) : ActionProvider(context) {

        /**
         * The percent pattern multiplies by 100; for example 1.25 is shown as "125%".
         */
        private val formatter = DecimalFormat("###%")

        private lateinit var tv: TextView
        private lateinit var decBt: ImageButton
        private lateinit var incBt: ImageButton

        /**
         * The decrease button stays enabled while the offset is -1 or more, so the lowest value
         * reachable is -2. Likewise increase stops at 2.
         */
        private fun updateButtons() {
            decBt.isEnabled = fontSizeOffset >= -1
            incBt.isEnabled = fontSizeOffset <= 1
        }

        /**
         * The result is truncated to Int. For example, default 16, scale 4 and offset -1 give 12.
         * 12/16 = 0.75 shows "75%".
         */
        private fun applyFontSize(offset: Int) {
            val fontSize = (defaultFontSize + offset * fontScale).toInt()
            val settings = webview.settings
            settings.defaultFontSize = (fontSize)
            val f = fontSize.toFloat() / defaultFontSize
            tv.text = formatter.format(f)
            updateButtons()
        }

        override fun onCreateActionView(): View {
            // Inflates with the platform Theme so the action view is styled independently of the
            // activity theme.
            val inflater = this@HelpActivity.layoutInflater.cloneInContext(ContextThemeWrapper(this@HelpActivity, android.R.style.Theme))
            val root = inflater.inflate(R.layout.actionprovider_fontsize, null)
            tv = root.findViewById(R.id.tv_font_size) as TextView
            decBt = root.findViewById(R.id.bt_font_dec) as ImageButton
            decBt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The guard mirrors updateButtons, keeping the offset at -2 or above even if a
                    // click arrives while the button is enabled.
                    if (fontSizeOffset < -1) return
                    fontSizeOffset--
                    applyFontSize(fontSizeOffset)
                }
            })
            incBt = root.findViewById(R.id.bt_font_inc) as ImageButton
            incBt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same bound on the upper side, keeping the offset at 2 or below.
                    if (fontSizeOffset > 1) return
                    fontSizeOffset++
                    applyFontSize(fontSizeOffset)
                }
            })
            // Applies the restored offset as soon as the menu is built, so the WebView and label
            // match the saved size.
            applyFontSize(fontSizeOffset)
            return root
        }

    }

}
