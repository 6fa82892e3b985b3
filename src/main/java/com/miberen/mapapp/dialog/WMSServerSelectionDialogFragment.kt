/*
 * Fetches a JSON index of WMS servers on a background task and fills a single-choice list with the
 * entries that have a non-blank title. Tapping an entry switches the ViewSwitcher to a detail page
 * showing its title, abstract, CRS and formats, plus its bounding box on an embedded map preview
 * when one is present. onCreateView wires up the views, adds the child map fragment and starts the
 * loader, whose onPostExecute either installs the adapter or shows an error Snackbar. The tapped
 * entry is kept in serverInfo, and the add button reads its gcUrl to pass to the hosting activity,
 * so that button relies on an item having been picked first.
 */
package com.miberen.mapapp.dialog

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher

import com.miberen.mapapp.LayerManager
import com.miberen.mapapp.R
import com.miberen.mapapp.CM
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.HttpHelper

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the WMS index from a web URL and shows it as a list. The details of the selected server are shown,
 * the add button passes its URL to the activity.
 */
class WMSServerSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    private lateinit var listView: ListView
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView
    private lateinit var map: TileMapPreviewFragment

    /**
     * Null until the first tap in onItemClick, then replaced on every later tap.
     */
    private var serverInfo: WMSServerInfo? = null // the last selected server

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this runs first, before inflation.
        val wdw = dialog.window!!
        wdw.requestFeature(Window.FEATURE_NO_TITLE)

        val result = inflater.inflate(R.layout.dlg_wms_server_selection, container, false)
        listView = result.findViewById(R.id.listview)

        viewSwitcher = result.findViewById(R.id.viewswitcher)
        // The back arrow on the detail page returns to child 0, the list.
        result.findViewById<ImageView>(R.id.iv_config_back).setOnClickListener {
            viewSwitcher.displayedChild = 0
        }

        tvTitle = result.findViewById(R.id.tv_title)
        tvAbstract = result.findViewById(R.id.tv_abstract)
        tvCRS = result.findViewById(R.id.tv_crs)
        tvFormats = result.findViewById(R.id.tv_formats)

        result.findViewById<FloatingActionButton>(R.id.bt_add).setOnClickListener {
            // The hosting activity must implement WebViewClickListener, otherwise this cast throws
            // ClassCastException.
            val l = activity as AlertWebViewDialogFragment.WebViewClickListener
            l.onUrlClicked(serverInfo!!.gcUrl!!)
        }

        // add the map
        map = TileMapPreviewFragment()
        val layerMgr = LayerManager.create(activity!!)
        val tileCacheInfo =
                layerMgr.findTileCacheInfo(activity!!, -1L, true, null)!!
        val initConfig = TileMapPreviewFragment.InitConfig(
                tileCacheInfo, 0.0, 0.0, 0, false, false, false)
        initConfig.setZoomControlsVisible(false)
        map.applyInitConfig(activity!!, initConfig)
        // The map is added as a child fragment so its lifecycle follows this dialog's.
        childFragmentManager.beginTransaction().add(R.id.framelayout_map, map).commit()

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        // A new loader starts each time the view is created; its result reaches the list later, on
        // the main thread.
        WMSServerLoader().execute()

        return result
    }

    /**
     * Null fields show as empty text. When the entry has no bbox, the map keeps whatever it showed
     * before.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = listView.getItemAtPosition(position) as WMSServerInfo
        serverInfo = item
        tvTitle.text = item.title
        tvAbstract.text = item.abstract
        tvCRS.text = item.crs
        tvFormats.text = item.formats
        if (item.bbox != null) {
            val bbox = BBox.fromString(item.bbox!!)
            map.showBBox(bbox)
        }
        viewSwitcher.displayedChild = 1
    }

    private inner class WMSServerLoader : AsyncTask<Void, Void, ArrayList<WMSServerInfo>?>() {

        /**
         * Unlike JSONObject.optString, which returns an empty string for a missing key, this
         * returns null, so absent fields stay null in WMSServerInfo.
         */
        fun optString(obj: JSONObject, key: String): String? {
            return if (obj.has(key)) obj.getString(key) else null
        }

        override fun doInBackground(vararg params: Void?): ArrayList<WMSServerInfo>? {
            try {
                // If fetchText yields null, the let block is skipped and the method falls through
                // to return null, which becomes the error Snackbar.
                HttpHelper.fetchText("https://maps.example/wmsindex/index_active_only.json")?.let { index ->
                    val result = ArrayList<WMSServerInfo>()
                    JSONObject(index).apply {
                        getJSONArray("wmsindex").also { wmsArray ->
                            for (i in 0 until wmsArray.length()) {
                                // Null array slots are skipped. Every other entry is expected to
                                // be an object holding a "server" object.
                                if (!wmsArray.isNull(i)) {
                                    (wmsArray[i] as JSONObject).also { wmsObj ->
                                        (wmsObj["server"] as JSONObject).also { serverObj ->
                                            val wmsi = WMSServerInfo()
                                            wmsi.gcUrl = optString(serverObj, "gcurl")
                                            wmsi.region = optString(serverObj, "region")
                                            wmsi.area = optString(serverObj, "area")
                                            wmsi.title = optString(serverObj, "title")
                                            wmsi.abstract = optString(serverObj, "abstract")
                                            wmsi.crs = optString(serverObj, "crs")
                                            wmsi.bbox = optString(serverObj, "bbox")
                                            wmsi.formats = optString(serverObj, "formats")
                                            val t = wmsi.title
                                            // Entries are kept only if the title has a character
                                            // above space after trimming. For example, "  " is
                                            // dropped, while " WMS " is kept and stored untrimmed.
                                            if (t != null && t.trim { it <= ' ' }.isNotEmpty()) {
                                                result.add(wmsi)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return result
                }
            } catch (e: IOException) {
                // Network and parse failures are both only logged and end in the null return
                // below.
                AppLog.logException(e)
            } catch (e: JSONException) {
                AppLog.logException(e)
            }
            return null
        }

        override fun onPostExecute(result: ArrayList<WMSServerInfo>?) {
            if (result != null) {
                // The fragment may have been detached by the time the task finishes; in that case
                // the result is silently dropped.
                val act = activity ?: return
                val adapter = WMSServerListAdapter(
                        act, act.layoutInflater, result
                )
                listView.adapter = adapter
            } else {
                // The ViewSwitcher is used only as the anchor view the Snackbar needs.
                Snackbar.make(viewSwitcher, R.string.error_occurred, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private class WMSServerListAdapter(
            context: Context,
            private val inflater: LayoutInflater,
            servers: ArrayList<WMSServerInfo>
    ) :
            ArrayAdapter<WMSServerInfo>(context, R.layout.listitem_wms_server, servers) {

        /**
         * Stored in the row's tag so that recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            lateinit var tvAreaAndRegion: TextView
            lateinit var tvTitle: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val result: View
            val holder: ViewHolder
            if (convertView == null) {
                result = inflater.inflate(R.layout.listitem_wms_server, parent, false)
                holder = ViewHolder()
                holder.tvAreaAndRegion = result.findViewById(R.id.tv_region_and_area)
                holder.tvTitle = result.findViewById(R.id.tv_title)
                result.tag = holder
            } else {
                result = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position)!!

            // The row text is what CM.lookup returns for the region, followed by ", " and the area
            // when the area is non-null. For example, a lookup of "X" and an area of "Y" gives "X,
            // Y".
            val strBld = StringBuilder(CM.lookup(item.region))
            item.area?.let { strBld.append(", ").append(it) }
            holder.tvAreaAndRegion.text = strBld.toString()

            holder.tvTitle.text = item.title

            return result
        }

    }

    private class WMSServerInfo {
        var region: String? = null
        var area: String? = null
        var gcUrl: String? = null
        var title: String? = null
        var abstract: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null

        /**
         * Returns an empty string when there is no title. Entries built by the loader always have
         * one, because it filters out the rest.
         */
        override fun toString() = title ?: ""
    }
}
