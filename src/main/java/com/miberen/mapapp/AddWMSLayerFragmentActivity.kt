/*
 * Loads a WMS server's capabilities in the background, lists its layers and saves the chosen one
 * as a tile layer. A load starts from the Load button or from onUrlClicked. showCapabilities then
 * replaces capabilities, capabilitiesUrl and layers together and rebuilds the list. A row click
 * fills the name and enables Save, and saveLayer derives projection, format, zoom range and bounds
 * for the checked row and registers the source with LayerManager.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.dialog.AlertWebViewDialogFragment
import com.miberen.mapapp.dialog.WMSServerSelectionDialogFragment
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.WmsUtils
import com.miberen.mapapp.xml.CapabilitiesParser
import com.miberen.mapapp.xml.WmsCapabilities

/**
 * Adds a WMS layer: the capabilities of a server (typed in or picked from the
 * [WMSServerSelectionDialogFragment]) are loaded with [CapabilitiesParser], one of its layers is
 * chosen and stored in the layer database.
 */
class AddWMSLayerFragmentActivity : BaseActivity(R.layout.add_wms_layer), AlertWebViewDialogFragment.WebViewClickListener {

    private lateinit var etUrl: EditText
    private lateinit var etLayerName: EditText
    private lateinit var tvInfo: TextView
    private lateinit var listView: ListView
    private lateinit var progress: View
    private lateinit var btSave: Button

    /**
     * Set only by showCapabilities, always together; capabilitiesUrl is the request URL built by
     * WmsUtils.buildUrl, not the raw input. saveLayer returns without effect while capabilities is
     * null.
     */
    private var capabilities: WmsCapabilities? = null
    private var capabilitiesUrl: String? = null
    /**
     * Row i of the list shows layers[i], so a list position is used directly as an index into it.
     */
    private var layers: ArrayList<WmsCapabilities.Capability.Layer> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.add_wms_layer)

        etUrl = findViewById(R.id.et_url)
        etLayerName = findViewById(R.id.et_layer_name)
        tvInfo = findViewById(R.id.tv_info)
        listView = findViewById(R.id.listview)
        progress = findViewById(R.id.progress)
        btSave = findViewById(R.id.bt_save)

        // Single choice keeps the clicked row checked, which is how saveLayer learns the chosen
        // layer through checkedItemPosition.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Picking a row is the only place that enables Save; the name field starts as the layer's
        // title, or its name when it has none.
        listView.setOnItemClickListener { _, _, position, _ ->
            val layer = layers[position]
            etLayerName.setText(layer.title ?: layer.name)
            btSave.isEnabled = true
        }

        findViewById<Button>(R.id.bt_servers).setOnClickListener {
            DialogUtils.showDialogIfAlive(this, WMSServerSelectionDialogFragment(), TAG_SERVERS)
        }
        findViewById<Button>(R.id.bt_load).setOnClickListener {
            val url = etUrl.text.toString().trim()
            if (url.isEmpty()) {
                etUrl.error = getString(R.string.err_field_must_not_be_empty)
            } else {
                loadCapabilities(url)
            }
        }
        btSave.isEnabled = false
        btSave.setOnClickListener { saveLayer() }
    }

    /**
     * A server was picked in the server selection dialog: its capabilities URL is loaded.
     */
    override fun onUrlClicked(urlString: String) {
        (supportFragmentManager.findFragmentByTag(TAG_SERVERS) as DialogFragment?)?.dismiss()
        etUrl.setText(urlString)
        loadCapabilities(urlString)
    }

    private fun loadCapabilities(url: String) {
        val capsUrl = WmsUtils.buildUrl(url)
        progress.visibility = View.VISIBLE
        // Save is turned off for the load; capabilities and layers keep the previous result until
        // showCapabilities replaces them.
        btSave.isEnabled = false
        tvInfo.text = ""
        object : AsyncTask<Void, Void, WmsCapabilities?>() {
            private var error: Exception? = null

            override fun doInBackground(vararg params: Void?): WmsCapabilities? {
                return try {
                    CapabilitiesParser().getCapabilities(capsUrl)
                } catch (e: Exception) {
                    AppLog.logException(e)
                    error = e
                    null
                }
            }

            override fun onPostExecute(result: WmsCapabilities?) {
                if (isFinishing) return
                progress.visibility = View.GONE
                showCapabilities(capsUrl, result, error)
            }
        }.execute()
    }

    private fun showCapabilities(capsUrl: String, caps: WmsCapabilities?, error: Exception?) {
        capabilities = caps
        capabilitiesUrl = capsUrl
        // No capability or no root layer gives an empty list, so no rows are shown and the info
        // line reports it.
        layers = if (caps?.capability?.layer != null) caps.capability!!.getLayerList() else ArrayList()

        val labels = layers.map { it.title ?: it.name ?: "" }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, labels)
        // Clears a row checked in the previous list, so saveLayer cannot pick a position that
        // belonged to other layers.
        listView.clearChoices()

        when {
            // A failure shows the exception message, or the requested URL when there is none.
            caps == null -> tvInfo.text = "${getString(R.string.error_occurred)}\n${error?.localizedMessage ?: capsUrl}"
            layers.isEmpty() -> tvInfo.text = getString(R.string.wms_no_layers)
            else -> tvInfo.text = caps.service?.title ?: caps.service?.name ?: capsUrl
        }
    }

    private fun saveLayer() {
        val caps = capabilities ?: return
        val capability = caps.capability ?: return
        val position = listView.checkedItemPosition
        if (position == ListView.INVALID_POSITION || position >= layers.size) return
        val layer = layers[position]

        val label = etLayerName.text.toString().trim()
        if (label.isEmpty()) {
            etLayerName.error = getString(R.string.err_field_must_not_be_empty)
            return
        }

        val crsList = layer.crsList ?: capability.crsList
        // The first entry WmsUtils.parseSrid accepts is used: entries parsing to [-1, 25832] give
        // 25832; no list, or only -1 results, gives 4326.
        val srid = crsList?.map { WmsUtils.parseSrid(it) }?.firstOrNull { it != -1 } ?: 4326
        val format = capability.getSupportedMapFormats()?.firstOrNull()
        val imgExt = (if (format != null) WmsUtils.getImageExtension(format) else null) ?: ".png"
        // Tile size 256 and MAX_ZOOM bound the computed range; without a result the layer spans
        // zoom 0 to MAX_ZOOM.
        val scaleRange = WmsUtils().getScaleRange(layer, 256, MAX_ZOOM)
        val minZoom = scaleRange?.get(0) ?: 0
        val maxZoom = scaleRange?.get(1) ?: MAX_ZOOM
        // Taken from the layer or else its parent, and may stay null.
        val bbox = layer.boundingBox ?: layer.parentLayer?.boundingBox
        // The layer keeps the GetMap request without its BBOX and size, which each tile appends.
        val config = WmsUrlBuilder.WmsConfig(capability.preferredHref ?: etUrl.text.toString().trim(),
                srid, layer.name!!.trim(), format ?: "image/png")
        config.wmsVersion = caps.version ?: "1.1.1"
        val baseUrl = WmsUrlBuilder(config).urlTemplate
        // Only ASCII letters and digits of the label are kept: the label "Ortho 2!" gives
        // "wms_Ortho2".
        val cacheName = "wms_" + label.replace(Regex("[^A-Za-z0-9]"), "")

        try {
            val source = WmsTileSource()
            source.configure(this, WmsTileSource.WmsInitConfig(
                    caps.version ?: "1.1.1",
                    srid,
                    baseUrl,
                    layer.name!!.trim(),
                    bbox,
                    label,
                    cacheName,
                    imgExt,
                    minZoom,
                    maxZoom,
                    false), null)

            // capabilitiesUrl is non-null here, since showCapabilities set it along with
            // capabilities. A null info leaves the activity open without a message.
            val info = LayerManager.getInstance(this).addWmsLayer(this, source, capabilitiesUrl!!)
            if (info != null) {
                val msg = TextFormatter.formatAppString(this, R.string.layer_0_added_switch_to_it, info.label)
                TileMapActivity.withTmpResult(TileMapActivity.LayerAddedOrUpdatedInfo(info.id,
                        getString(R.string.new_layer), msg, bbox))
                Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show()
                finish()
            }
        } catch (e: Exception) {
            AppLog.logException(e)
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val TAG_SERVERS = "wms_servers"
        private const val MAX_ZOOM = 18
    }
}
