/*
 * Collects the settings of an online tile layer in a form, tests them by downloading one tile,
 * shows a map preview and stores the layer. onCreateView binds the views, and runTileTest checks
 * the fields, builds a CustomTileCacheInfo into tileCacheInfo and starts a background task. That
 * task fetches the URL from buildTestUrl and reports the result either through a dialog or through
 * the preview fragment. Presets are fetched by loadLayerPresets, picked in a list dialog and
 * copied into the form by onSingleItemSelected. Dialog answers come back through the listener
 * callbacks, keyed by the request codes 2, 23, 24 and 25. saveLayer only works once a test has set
 * tileCacheInfo.
 */
package com.miberen.mapapp

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.ActionDialogFragment
import com.miberen.mapapp.dialog.AlertWebViewDialogFragment
import com.miberen.mapapp.dialog.ListItemSelectDialogFragment
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.util.JsonUtils
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException

/**
 * Fragment to add (online) tiled layers to the app.
 *
 * Asks for the required parameters of the tile server and also allows to specify an (optional) bbox on the map.
 * It is also capable to pre-fill the values by querying the RESTful API.
 *
 */
class AddTiledOnlineLayerFragment : Fragment(), ActionDialogFragment.ResultListener,
        ListItemSelectDialogFragment.SingleItemSelectDialogFragmentCallback, SpecifyBBoxOnMapDialogFragment.SpecifyBBoxCallback {

    /**
     * Scrolled to the bottom after a successful test so that the preview below the form comes into
     * view.
     */
    private lateinit var scrollView: ScrollView
    private lateinit var baseUrlEditText: EditText
    private lateinit var layerNameEditText: EditText
    private lateinit var urlSuffixEditText: EditText
    private lateinit var localCacheEditText: EditText
    private lateinit var minZoomEditText: EditText
    private lateinit var maxZoomEditText: EditText
    private lateinit var urlSchemeSpinner: Spinner
    private lateinit var imgExtSpinner: Spinner
    private lateinit var cacheCheckBox: CheckBox
    private lateinit var testButton: FloatingActionButton
    private lateinit var bboxTextView: TextView
    private lateinit var setBBoxButton: Button

    /**
     * Container whose id hosts the preview fragment. It is hidden when a preset is picked and
     * shown again after a test that found a bitmap.
     */
    private lateinit var mapViewRoot: View

    /**
     * Stays null until the first successful preset download, and onSuggestionsClicked uses that
     * null to decide whether to fetch. Its order matches the labels in the picker, so the picked
     * index maps straight back to an entry.
     */
    private var layerPresets: ArrayList<OnlineLayerInfo>? = null
    /**
     * The preset picked last. It decides whether turning caching on raises a warning, and it
     * supplies the terms-of-use link that onPositive opens.
     */
    private var selectedLayer: OnlineLayerInfo? = null
    /**
     * Replaced by each runTileTest pass that gets past the base URL, name and zoom checks. The
     * background task, the options menu and saveLayer all read it.
     */
    private var tileCacheInfo: CustomTileCacheInfo? = null
    /**
     * Null means no box was chosen. A box changes which tile the test fetches, and it is also
     * passed into the tile config and to saveLayer.
     */
    private var bbox: BBox? = null

    /**
     * Set to true whenever a test result arrives and back to false only when the preview is shown.
     * It controls whether the Save anyway item is visible and whether the test button is selected.
     */
    private var testDone = false

    /**
     * Created on the first test that finds a bitmap and reused by every later test.
     */
    private var previewFragment: TileMapPreviewFragment? = null

    private val tileMath = MercatorProjection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // Item ids 2 and 3 are the ones matched in onPrepareOptionsMenu and onOptionsItemSelected.
        // Neither item is shown as an action, so both stay in the overflow menu.
        menu!!.add(0, 2, 0, R.string.suggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 0, R.string.save_anyway).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Save anyway is visible only while a config exists and the last test ended without
        // opening the preview, for example after an error dialog or a not-a-bitmap dialog.
        val miSave = menu!!.findItem(3)
        miSave?.isVisible = tileCacheInfo != null && testDone
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            2 -> {
                onSuggestionsClicked(); true
            }
            3 -> {
                // The activity closes only when the layer was stored. On failure the user stays in
                // the form, and saveLayer has already shown any exception message.
                if (saveLayer()) {
                    activity!!.finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutRes = R.layout.add_tiled_layer
        val root = inflater.inflate(layoutRes, container, false)

        scrollView = root.findViewById(R.id.scrollview)
        baseUrlEditText = root.findViewById(R.id.et_base_url)
        urlSuffixEditText = root.findViewById(R.id.et_url_suffix)
        layerNameEditText = root.findViewById(R.id.et_layer_name)
        localCacheEditText = root.findViewById(R.id.et_local_cache)
        // Every edit of the layer name overwrites the cache folder name, so a cache name typed by
        // hand is lost as soon as the name changes. For example, "My_Layer 2" becomes "MyLayer2".
        layerNameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                localCacheEditText.setText(normalizeName(s.toString().trim()))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                /* nothing */
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                /* nothing */
            }
        })

        minZoomEditText = root.findViewById(R.id.et_min_zoom)
        maxZoomEditText = root.findViewById(R.id.et_max_zoom)
        urlSchemeSpinner = root.findViewById(R.id.sp_tiling_scheme)
        imgExtSpinner = root.findViewById(R.id.sp_img_ext)
        cacheCheckBox = root.findViewById(R.id.cb_cache)
        // The box is checked before its listener is attached, so this initial state raises no
        // warning dialog.
        cacheCheckBox.isChecked = true
        cacheCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedLayer != null) {
                // The warning appears only when the picked preset forbids caching and the box is
                // being turned on. By then the box is already checked, and a positive answer
                // (request 23) only sets it checked again in onPositive.
                if (!selectedLayer!!.cachingAllowed && isChecked) {
                    val ad = ActionDialogFragment()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.dlg_layer_not_cacheable))
                    args.putString("bt.pos.txt", getString(R.string.continue_anyway))
                    ad.arguments = args
                    ad.setTargetFragment(this, 23)
                    DialogUtils.showDialogFromFragment(this, ad)
                }
            }

            // Runs for every change, including changes made when a preset is applied, so the cache
            // name field is editable only while caching is on.
            localCacheEditText.isEnabled = isChecked
        }
        testButton = root.findViewById(R.id.bt_test)
        testButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button is selected only after a test that opened the preview. In that state
                // a click closes the preview through the activity instead of testing again.
                if (testButton.isSelected) {
                    (activity as AddTiledOnlineLayerFragmentActivity).closePreview()
                } else {
                    runTileTest()
                }
            }
        })
        bboxTextView = root.findViewById(R.id.tv_bbox)
        setBBoxButton = root.findViewById(R.id.bt_bbox_set)
        setBBoxButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bboxDialog = SpecifyBBoxOnMapDialogFragment()
                // Setting the target fragment makes the chosen box come back through
                // onBBoxSelected.
                bboxDialog.setTargetFragment(this@AddTiledOnlineLayerFragment, 0)
                DialogUtils.showDialogIfAlive(activity, bboxDialog)
            }
        })
        mapViewRoot = root.findViewById(R.id.ll_mapview)
        return root
    }

    /**
     * Create a [CustomTileCacheInfo] object from given values.
     *
     * @param urlScheme the tiling scheme to use for this layer.
     * @param baseUrl The base url to use for this layer.
     * @param urlSuffix An optionl suffix for the url (for example a token).
     * @param layerName Name of the layer.
     * @param cacheName Name of the cache (i.e. sub folder in the caching dir).
     * @param useCache True if caching for this layer is allowed.
     * @param imgExt The image extension (i.e. img format, for example '.jpg').
     * @param minZoom The min. zoom.
     * @param maxZoom The max. zoom.
     */
    private fun createTileCacheInfo(urlScheme: Int, baseUrl: String, urlSuffix: String?, layerName: String,
                                    cacheName: String, useCache: Boolean, imgExt: String?, minZoom: Int,
                                    maxZoom: Int): CustomTileCacheInfo {
        // Scheme 2 maps to "bing" in tileSourceName and gets a minimum zoom of at least 1 here.
        // The form is updated to match, so an entered 0 is shown as 1 and 1 is used.
        var minZ: Int = minZoom
        if (urlScheme == 2 && minZ < 1) {
            minZoomEditText.setText(1.toString())
            minZ = 1
        }
        val tci = CustomTileCacheInfo()
        // Both non-null assertions hold as written: getUrlSchemeType only returns 0 to 4, which
        // all have names, and getImgExt never returns null.
        val conf = CustomTileCacheInfo.CustomTCInitConfig(
                tileSourceName(urlScheme)!!,
                baseUrl,
                urlSuffix,
                layerName,
                cacheName,
                imgExt!!, bbox, minZ,
                maxZoom,
                256,
                useCache,
                false
        )
        tci.configure(this.context!!, conf, null)
        return tci
    }

    /**
     * Build a sample URL for preview.
     *
     * If the user didn't specify a box, the url of the center tile at the lowest zoom is used.
     * If the user specifies a box, the url for the center of the bbox is build for a zoom which fits the size of the
     * screen.
     *
     * @param tci The [TileProvider] object to use.
     * @param minZoom The lowest zoom.
     * @param maxZoom The highest zoom.
     */
    private fun buildTestUrl(tci: TileProvider, minZoom: Int, maxZoom: Int): String {
        // With no box, the tile at the middle of the grid at the lowest zoom is used. For example,
        // 4 tiles per side gives floor(3 / 2) = 1, so tile (1, 1); 1 tile per side gives (0, 0).
        return if (bbox == null) {
            /* display the center tile */
            val tilesPerSide = TileMath.tilesPerSide(minZoom)
            val center = floor((tilesPerSide - 1).toDouble() / 2.toDouble()).toInt()

            tci.buildTileUrl(center, center, minZoom)
        } else {
            val wm = activity!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)

            // The shorter screen side is used for both dimensions, so the chosen zoom does not
            // depend on orientation. The result is never below minZoom.
            val size = min(metrics.heightPixels, metrics.widthPixels)
            val zoom = max(GeoUtils.zoomForBox(bbox!!, size, size, 1f, maxZoom, 256),
                    minZoom)

            val center = AGeoPoint()
            bbox!!.center(center)

            // The box centre is converted to tile indices at that zoom, and these pick the single
            // tile URL that is tested.
            val tileX = tileMath.lonToTileX(center.longitude, zoom, 256).toInt()
            val tileY = tileMath.latToTileYClamped(center.latitude, zoom, 256).toInt()

            val url = tci.buildTileUrl(tileX, tileY, zoom)
            AppLog.logAppMessage(url)
            url
        }
    }

    /**
     *  Try to parse the zoom value from the given [EditText]
     *
     *  @param minNumber Must not be bigger than [maxNumber].
     *  @param maxNumber The zoom value must not be bigger than this number.
     *  @return the zoom value or -1 if the field is empty or the value is invalid.
     */
    private fun parseZoom(et: EditText, minNumber: Int, maxNumber: Int): Int {
        // isBlank sets its own error message. A blank field and an invalid value both give -1,
        // which callers treat as "stop".
        if (isBlank(et)) {
            return -1
        }

        try {
            val value = et.text.toString().trim().toInt()
            // minNumber must be no larger than maxNumber, and the value must lie between them.
            if (maxNumber >= minNumber && value >= minNumber && value <= maxNumber) {
                et.error = null
                return value
            } else {
                // Example: with bounds 3 and 21, "2" lands here and returns -1, while "abc" raises
                // NumberFormatException below and shows that exception's message.
                et.error = getString(R.string.err_out_of_range)
            }
        } catch (e: NumberFormatException) {
            et.error = e.localizedMessage
        }

        return -1
    }

    private fun isBlank(et: EditText): Boolean {
        // Trimmed, so a field with only spaces counts as blank. The error is set or cleared on
        // every call, which also removes errors left over from earlier checks.
        val value = et.text.toString().trim()
        if (value.isEmpty()) {
            et.error = getString(R.string.err_field_must_not_be_empty)
            return true
        } else {
            et.error = null
        }

        return false
    }

    private fun showLayerPicker(src: ArrayList<OnlineLayerInfo>) {
        val layerPickerFragment = ListItemSelectDialogFragment()
        val args = Bundle()
        args.putInt("action", 2)

        // Stored before the labels are built so that the index returned to onSingleItemSelected
        // (request 2) points into this same list.
        layerPresets = src
        val labels = arrayOfNulls<String>(layerPresets!!.size)
        for (idx in 0 until layerPresets!!.size) {
            labels[idx] = layerPresets!![idx].name
        }
        args.putStringArray("slct.arr", labels)

        layerPickerFragment.arguments = args
        layerPickerFragment.setTargetFragment(this, 2)
        DialogUtils.showDialogFromFragment(this, layerPickerFragment)
    }

    private fun startsWithHttp(urlString: String): Boolean {
        val urlLC = urlString.toLowerCase()
        return urlLC.startsWith("http")
    }

    private fun getUrlSchemeType(): Int {
        // Spinner positions 0 to 4 map to the scheme values one to one, and any other position
        // falls back to 0.
        return when (urlSchemeSpinner.selectedItemPosition) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> 0
        }
    }

    private fun tileSourceName(urlScheme: Int): String? {
        // The same values that setUrlSchemeSelection and OnlineLayerInfo use. Any other number
        // gives null.
        return when (urlScheme) {
            0 -> "osm"
            1 -> "google"
            2 -> "bing"
            3 -> "zyx"
            4 -> "tms"
            else -> null
        }
    }

    /** The image file extension as specified in the UI. */
    private fun getImgExt(): String? {
        // Position 0, or any unknown position, gives an empty extension.
        return when (imgExtSpinner.selectedItemPosition) {
            1 -> ".jpg"
            2 -> ".png"
            else -> ""
        }
    }

    private fun normalizeName(name: String): String {
        // Only spaces and underscores are removed. Other characters, such as slashes or dots, stay
        // in the folder name.
        var value = name.replace(" ", "")
        value = value.replace("_", "")
        return value
    }

    private fun setImgExtSelection(imgExt: String?) {
        // Null or empty selects position 0, and ".jpg" selects 1. Any other value, for example
        // ".png" or ".jpeg", selects 2.
        if (imgExt.isNullOrEmpty()) {
            imgExtSpinner.setSelection(0)
        } else {
            imgExtSpinner.setSelection(if (".jpg" == imgExt) 1 else 2)
        }
    }

    private fun setUrlSchemeSelection(urlSchemeType: Int) {
        // Scheme types 0 to 2 select the matching position, and any other value leaves the spinner
        // unchanged.
        when (urlSchemeType) {
            0 -> urlSchemeSpinner.setSelection(0)
            1 -> urlSchemeSpinner.setSelection(1)
            2 -> urlSchemeSpinner.setSelection(2)
        }
    }

    /** Take the values, build the [CustomTileCacheInfo] object and test its tile url for the preview of it. */
    private fun runTileTest() {
        // Fields are checked in this order: base URL, layer name, min zoom (0 to 15), then max
        // zoom. The first failure stops the test with an error on that field.
        val baseUrl = baseUrlEditText.text.toString().trim()
        if (isBlank(baseUrlEditText)) {
            return
        }

        val layerName = layerNameEditText.text.toString().trim()
        if (isBlank(layerNameEditText)) {
            return
        }

        // May be blank here. It is checked only further down, when caching is on.
        val cacheName = localCacheEditText.text.toString().trim()

        val minZoom = parseZoom(minZoomEditText, 0, 15)
        if (minZoom == -1) {
            return
        }

        // The already parsed min zoom is passed as the lower bound, so max zoom is accepted only
        // from min zoom up to 21.
        val maxZoom = parseZoom(maxZoomEditText, minZoom, 21)
        if (maxZoom == -1) {
            return
        }

        val strSuffix = urlSuffixEditText.text.toString().trim()
        // An empty suffix is passed as null rather than as an empty string.
        val urlSuffix = if (strSuffix.isEmpty()) null else strSuffix
        val urlScheme = getUrlSchemeType()

        // The config is replaced before the cache folder check, so a test stopped by that check
        // still leaves the new config in tileCacheInfo.
        tileCacheInfo = createTileCacheInfo(
                urlScheme,
                baseUrl,
                urlSuffix,
                layerName,
                cacheName,
                cacheCheckBox.isChecked,
                getImgExt(),
                minZoom,
                maxZoom
        )


        if (cacheCheckBox.isChecked) {
            if (isBlank(localCacheEditText)) {
                return
            }

            // The folder is the app root plus the config's pathPrefix. If that folder already
            // exists, the test stops with its path shown as an error on the cache name field.
            val targetDir = File(AppUtils.getAppRootDir(activity!!), tileCacheInfo!!.pathPrefix)
            if (targetDir.exists()) {
                val msg = TextFormatter.formatAppString(activity, R.string.O_already_existing, targetDir.absolutePath)
                localCacheEditText.error = msg
                return
            } else {
                localCacheEditText.error = null
            }
        }

        when {
            minZoom > maxZoom -> {
                minZoomEditText.error = getString(R.string.err_out_of_range)
                maxZoomEditText.error = getString(R.string.err_out_of_range)
                return
            }
            else -> {
                // Clears zoom errors that remain from an earlier rejected range.
                minZoomEditText.error = null
                maxZoomEditText.error = null
            }
        }

        try {
            val task = object : ProgressAsyncTask<Void, Unit, UrlCheckResult>(activity!!) {
                override fun onPreExecute() {
                    super.onPreExecute()
                    // Writes the configured object's baseUrl back into the form before the request
                    // runs, so the field shows the URL that is actually tested.
                    baseUrlEditText.setText(tileCacheInfo!!.baseUrl)
                }

                override fun doInBackground(vararg params: Void?): UrlCheckResult? {
                    var connection: HttpURLConnection? = null
                    var checkedUrl: String? = null
                    return try {
                        // buildTestUrl runs on the background thread here, and it reads bbox and
                        // the activity's display metrics.
                        checkedUrl = buildTestUrl(tileCacheInfo!!, minZoom, maxZoom)
                        val url = URL(checkedUrl)
                        connection = url.openConnection() as HttpURLConnection

                        // Reading the response message sends the request. The body is then
                        // decoded, and bitmapFound is true only if the decode produced an image,
                        // which is recycled at once because it is only checked.
                        val responseMsg = connection.responseMessage
                        val bmp = BitmapFactory.decodeStream(connection.inputStream)
                        var bitmapFound = false
                        if (bmp != null) {
                            bitmapFound = true
                            bmp.recycle()
                        }

                        val statusCode = connection.responseCode
                        UrlCheckResult(checkedUrl, responseMsg, statusCode, bitmapFound)
                    } catch (e: Exception) {
                        // If the failure happens before the URL is built, checkedUrl is null and
                        // the exception message is stored in its place.
                        UrlCheckResult(checkedUrl ?: e.localizedMessage, e)
                    }
                    finally {
                        // Runs on both paths, so the connection is released whether the request
                        // succeeded or threw.
                        connection?.disconnect()
                    }
                }

                override fun onPostExecute(result: UrlCheckResult?) {
                    super.onPostExecute(result)
                    // Every result marks the test as done. Only the preview branch resets the
                    // flag, so after any error dialog Save anyway becomes visible.
                    testDone = true
                    if (result == null || result.exception != null) {
                        val d = ActionDialogFragment()
                        val args = Bundle()
                        args.putString("title", getString(R.string.error_occurred))
                        val msg = StringBuilder()
                        if (result!!.exception?.localizedMessage != null) {
                            msg.append(result.exception!!.localizedMessage).append("\n")
                        }
                        msg.append(result.checkedUrl)
                        args.putString("msg", msg.toString())
                        // A browser button is offered only for text that looks like an http URL.
                        // Its action and request code 25 send the URL through returnData to
                        // onPositive.
                        if (startsWithHttp(result.checkedUrl)) {
                            args.putString("bt.pos.txt", getString(R.string.open_in_browser))
                            args.putInt("action", 25)
                            val extras = Intent()
                            extras.putExtra("url", result.checkedUrl)
                            args.putParcelable("returnData", extras)
                            d.setTargetFragment(this@AddTiledOnlineLayerFragment, 25)
                        } else {
                            args.putBoolean("bt.pos.visible", false)
                        }
                        d.arguments = args
                        DialogUtils.showDialogIfAlive(activity, d)
                    } else {
                        result?.let {
                            try {
                                // Counted as failure: -1, or any code of 400 and above except 403.
                                // For example, 404 shows this dialog, while 403, 200 or 302 go on
                                // to the bitmap check.
                                if (it.responseCode == -1 || it.responseCode >= 400 && it.responseCode != 403) {
                                    val d = ActionDialogFragment()
                                    val args = Bundle()
                                    args.putString("title", getString(R.string.error_occurred))
                                    val msg = StringBuilder()
                                    msg.append("Status code: ").append(Integer.toString(it.responseCode))
                                    if (it.responseMessage != null) {
                                        msg.append("\n").append(it.responseMessage)
                                    }
                                    args.putString("msg", msg.toString())

                                    if (startsWithHttp(it.checkedUrl)) {
                                        args.putString("bt.pos.txt", getString(R.string.open_in_browser))
                                        args.putInt("action", 25)
                                        val extras = Intent()
                                        extras.putExtra("url", it.checkedUrl)
                                        args.putParcelable("returnData", extras)
                                        d.setTargetFragment(this@AddTiledOnlineLayerFragment, 25)
                                    } else {
                                        args.putBoolean("bt.pos.visible", false)
                                    }

                                    d.arguments = args
                                    DialogUtils.showDialogIfAlive(activity, d)

                                } else {
                                    if (it.bitmapFound) {
                                        // Added once into the mapViewRoot container with "move"
                                        // and a label. Later tests only apply a new config to the
                                        // same fragment.
                                        if (previewFragment == null) {
                                            previewFragment = TileMapPreviewFragment()
                                            val previewArgs = Bundle()
                                            previewArgs.putBoolean("move", true)
                                            previewArgs.putString("label", getString(R.string.preview))
                                            previewFragment!!.arguments = previewArgs
                                            fragmentManager!!.beginTransaction()
                                                    .add(mapViewRoot.id, previewFragment!!).commit()
                                        }
                                        // The preview zoom is at least 1, so a min zoom of 0 gives
                                        // 1 and a min zoom of 5 gives 5.
                                        val zoom = max(1, tileCacheInfo!!.minZoom)

                                        mapViewRoot.visibility = View.VISIBLE
                                        previewFragment!!.applyInitConfig(activity!!, TileMapPreviewFragment.InitConfig(tileCacheInfo!!, 0.0, 0.0, zoom, false, true, true))
                                        (activity as AddTiledOnlineLayerFragmentActivity).showPreview()

                                        // Posted so that the scroll runs after layout has taken in
                                        // the newly visible preview.
                                        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
                                        // Hides Save anyway and, through the line at the end of
                                        // this method, selects the test button so the next click
                                        // closes the preview.
                                        testDone = false
                                    } else {
                                        // Reached for a non-error status whose body did not decode
                                        // to an image. Unlike the other dialogs, this one always
                                        // offers the browser button for request 25.
                                        val d = ActionDialogFragment()
                                        val msg = StringBuilder(getString(R.string.not_a_bitmap))
                                                .append("\n").append(it.checkedUrl).toString()
                                        val args = Bundle()
                                        args.putString("title", getString(R.string.not_a_bitmap))
                                        args.putString("msg", msg)
                                        args.putString("bt.pos.txt", getString(R.string.open_in_browser))
                                        args.putInt("action", 25)
                                        val extras = Intent()
                                        extras.putExtra("url", it.checkedUrl)
                                        args.putParcelable("returnData", extras)
                                        d.arguments = args
                                        d.setTargetFragment(this@AddTiledOnlineLayerFragment, 25)
                                        DialogUtils.showDialogIfAlive(activity, d)
                                    }
                                }
                            } catch (e: Exception) {
                                AppLog.logException(e)
                            }
                        }
                    }

                    // Selected only when the preview branch reset testDone.
                    testButton.isSelected = !testDone
                }
            }
            task.execute()
        } catch (e: NumberFormatException) {
            maxZoomEditText.error = e.localizedMessage
        }
    }

    /** Query the layer presets from the [MapWebService] API and handle the result. */
    private fun loadLayerPresets() {
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active connected network, only a toast is shown and nothing is requested.
        if (cm.activeNetworkInfo != null && cm.activeNetworkInfo.isConnected) {
            val progress = ProgressDialog(activity)
            progress.setMessage(getString(R.string.op_in_progress))
            progress.setCancelable(true)
            progress.isIndeterminate = true
            progress.show()

            // The success callback expects a "result" array. name, baseUrl, cachingAllowed, imgExt
            // and urlScheme are required, while urlSuffix defaults to "", minz to 0 and
            // termsOfUseHref to null.
            MapWebService.executeAsync(activity, MapWebService.getElevationUrl(), { json ->
                progress.dismiss()
                try {
                    val items = ArrayList<OnlineLayerInfo>()
                    val jaResult = json.get("result") as JSONArray
                    for (idx in 0 until jaResult.length()) {
                        val joLayerInfo = jaResult.getJSONObject(idx)
                        val info = OnlineLayerInfo()
                        info.name = joLayerInfo.getString("name")
                        info.baseUrl = joLayerInfo.getString("baseUrl")
                        info.urlSuffix = if (joLayerInfo.has("urlSuffix")) joLayerInfo.getString("urlSuffix") else ""
                        info.cachingAllowed = joLayerInfo.getBoolean("cachingAllowed")
                        info.minZoom = if (joLayerInfo.has("minz")) joLayerInfo.getInt("minz") else 0
                        // The max zoom is taken from either "maxz" or "maxZoomLevel" through
                        // JsonUtils.getIntAny.
                        info.maxZoom = JsonUtils.getIntAny(joLayerInfo, "maxz", "maxZoomLevel")
                        info.imgExt = joLayerInfo.getString("imgExt")
                        info.termsOfUseHref = if (joLayerInfo.has("termsOfUseHref")) joLayerInfo.getString("termsOfUseHref") else null
                        info.setUrlScheme(joLayerInfo.getString("urlScheme"))
                        items.add(info)
                    }
                    showLayerPicker(items)
                } catch (e: JSONException) {
                    AppLog.logException(e)
                    Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }, { _, msg ->
                progress.dismiss()
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            })
        } else {
            Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Store the current cache info in the database so it can be used everywhere.
     *
     * @return 'true' if saving was ok.
     */
    fun saveLayer(): Boolean {
        // Without a tested config nothing is stored and false is returned, without any message.
        if (tileCacheInfo == null) {
            return false
        }

        try {
            val layerDb = LayerManager.getInstance(activity!!)

            // The caching flag is read from the checkbox at save time, and the current box is
            // passed along.
            val layerInfo = layerDb.addTileServerLayer(context!!, tileCacheInfo!!, cacheCheckBox.isChecked, bbox, false)
            if (layerInfo != null) {
                val msg = TextFormatter.formatAppString(context, R.string.layer_0_added_switch_to_it, layerInfo.label)
                // Hands the new layer id, a title, the message and the box to TileMapActivity
                // through withTmpResult. A null layerInfo falls through to return false without a
                // toast.
                TileMapActivity.withTmpResult(TileMapActivity.LayerAddedOrUpdatedInfo(layerInfo.id,
                        getString(R.string.new_layer),
                        msg, bbox))

                Toast.makeText(activity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
                return true
            }

        } catch (e: Exception) {
            AppLog.logException(e)
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    override fun onSingleItemSelected(callerId: Int, resultItem: Int, returnData: Intent?) {
        when (callerId) {
            2 -> {
                // resultItem is the position in the labels built by showLayerPicker, which follow
                // the order of layerPresets.
                selectedLayer = layerPresets!![resultItem]
                // Clears validation errors from earlier attempts, because the fields are about to
                // be overwritten.
                baseUrlEditText.error = null
                layerNameEditText.error = null
                minZoomEditText.error = null
                maxZoomEditText.error = null

                selectedLayer!!.also {
                    baseUrlEditText.setText(it.baseUrl)
                    urlSuffixEditText.setText(it.urlSuffix)
                    layerNameEditText.setText(it.name)
                    minZoomEditText.setText(it.minZoom.toString())
                    maxZoomEditText.setText(it.maxZoom.toString())
                    setUrlSchemeSelection(it.urlSchemeType)
                    setImgExtSelection(it.imgExt)
                    // Setting the box runs its listener. Since cachingAllowed decides the new
                    // state, the warning can only appear if the box goes from unchecked to checked
                    // while caching is allowed, and that case raises no dialog.
                    cacheCheckBox.isChecked = it.cachingAllowed
                    // The box is checked and the cache name is editable only if the preset allows
                    // caching.
                    localCacheEditText.isEnabled = it.cachingAllowed
                    // A new preset hides any old preview until it is tested again.
                    testButton.isEnabled = true
                    mapViewRoot.visibility = View.GONE
                    // Hides the soft keyboard that field focus may have opened.
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

                    if (it.termsOfUseHref != null) {
                        val frag = AlertWebViewDialogFragment()
                        val args = Bundle()
                        args.putString("title", it.name)
                        args.putString("bt.pos.txt", getString(R.string.open_in_browser))
                        args.putString("bt.neg.txt", getString(R.string.i_accept))
                        args.putString("msg_href", it.termsOfUseHref)
                        frag.setTargetFragment(this, 24)
                        frag.arguments = args
                        DialogUtils.showDialogFromFragment(this, frag)
                    }
                }
            }
        }
    }

    override fun onDismiss(callerId: Int) {
        /* nothing */
    }

    override fun onPositive(callerId: Int, returnData: Intent?) {
        // Request 23 is the caching warning, 24 the terms dialog, and 25 any error dialog that
        // carries a URL.
        when (callerId) {
            23 -> {
                cacheCheckBox.isChecked = true
            }
            24 -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(selectedLayer!!.termsOfUseHref)
                startActivity(i)
            }
            25 -> {
                try {
                    // The URL comes from the extras built in onPostExecute. Failures such as
                    // having no app that can view it end in a toast.
                    val url = returnData!!.getStringExtra("url")
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                } catch (e: Exception) {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onNegative(callerId: Int, returnData: Intent?) {
        /* nothing */
    }

    override fun onNeutral(callerId: Int) {
        /* nothing */
    }

    override fun onBBoxSelected(bbox: BBox) {
        // The box takes effect on the next test and on saving. It does not change an existing
        // tileCacheInfo until runTileTest builds a new one.
        this.bbox = bbox
        bboxTextView.text = this.bbox!!.toString()
    }

    /** Show the layer presets, loading them first if that was not done yet. */
    private fun onSuggestionsClicked() {
        // The first click downloads the presets. Later clicks reuse the stored list without a
        // network request.
        if (layerPresets == null) {
            loadLayerPresets()
        } else {
            showLayerPicker(layerPresets!!)
        }
    }

    /** Container for results from the [MapWebService] RESTful API */
    private class OnlineLayerInfo {
        /**
         * Presets are filled field by field in loadLayerPresets.
         */
        var name: String? = null

        var baseUrl: String? = null

        /** URL Suffix e.g. a token. */
        var urlSuffix: String? = null

        var imgExt: String? = null
        var minZoom: Int = 0
        var maxZoom: Int = 0

        /**
         * Changed only through setUrlScheme and 0 by default.
         */
        var urlSchemeType: Int = 0
            private set

        var cachingAllowed: Boolean = false

        var termsOfUseHref: String? = null

        /**
         * Matching ignores case and surrounding spaces, so " Bing " gives 2. Null or any name
         * other than google, bing or osm leaves the type as it was.
         */
        fun setUrlScheme(urlScheme: String?) {
            if (urlScheme == null) {
                return
            }

            val urlSchemeStrLC = urlScheme.trim().toLowerCase()
            when (urlSchemeStrLC) {
                "google" -> urlSchemeType = 1
                "bing" -> urlSchemeType = 2
                "osm" -> urlSchemeType = 0
            }
        }
    }

    private class UrlCheckResult {
        /**
         * Either the tested URL or, if it could not be built, the exception message.
         */
        val checkedUrl: String
        var responseMessage: String? = null
        var responseCode: Int = 0
        var bitmapFound: Boolean = false

        /**
         * Non-null only on the exception path, which onPostExecute checks before it looks at the
         * status code.
         */
        var exception: Exception? = null

        constructor(checkedUrl: String, responseMsg: String, responseCode: Int, bitmapFound: Boolean) {
            this.checkedUrl = checkedUrl
            this.responseMessage = responseMsg
            this.responseCode = responseCode
            this.bitmapFound = bitmapFound
        }

        /**
         * On this path responseCode stays 0 and bitmapFound stays false.
         */
        constructor(checkedUrl: String, e: Exception) {
            this.checkedUrl = checkedUrl
            this.exception = e
        }
    }

    companion object {
    }
}
