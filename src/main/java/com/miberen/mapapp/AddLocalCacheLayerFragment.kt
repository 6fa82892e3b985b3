/*
 * Lets the user pick a folder of cached map tiles, checks that it holds a zoom/x/y.ext layout, and
 * then previews the folder or registers it as a local layer. The Browse button opens a folder
 * picker through the host activity. scanFolder runs TileFolderScanTask off the UI thread. The task
 * finds the zoom range, the image extension and one sample tile. Its onPostExecute stores the
 * result in layerInfo, fills the form and enables the Test button. showPreview and saveLayer both
 * build a DiskCacheTileSource from layerInfo and the typed name, so they require a finished scan
 * first.
 */
package com.miberen.mapapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.util.Consumer
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.FileUtils
import java.io.File
import java.io.FilenameFilter
import java.util.Comparator
import java.util.regex.Pattern

class AddLocalCacheLayerFragment : Fragment() {

    private lateinit var etPath: EditText
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var btBrowse: Button
    private lateinit var btTest: Button
    private lateinit var mapViewRoot: View
    /**
     * Created on the first preview and reused by later previews.
     */
    private var mapPreviewFragment: TileMapPreviewFragment? = null

    /**
     * Result of the most recent scan, which may be invalid. showPreview and saveLayer assert that
     * it is non-null.
     */
    private var layerInfo: CacheLayerInfo? = null

    private val tileMath = TileMath()
    /**
     * Set by the walk consumer on the background thread and read later in the same doInBackground
     * call.
     */
    private var firstFoundTileFile: File? = null

    /**
     * params[0] is the tile cache root folder. The returned info always carries that folder, even
     * when valid is false.
     */
    inner class TileFolderScanTask(ctx: FragmentActivity) : ProgressAsyncTask<File, Void, CacheLayerInfo>(ctx, false, true) {
        override fun doInBackground(vararg params: File): CacheLayerInfo? {
            val baseFolder = params[0]

            val res = CacheLayerInfo(baseFolder)

            // Only names of one or two digits count as zoom folders: "0" to "99" qualify, while
            // "123" and "tiles" are skipped.
            val zoomLevelAccept = Pattern.compile("[0-9]{1,2}")
            val list = baseFolder.list(PatternFileFilter(zoomLevelAccept))

            // File.list returns null if the folder is not a directory or cannot be read, and both
            // null and an empty list mark the layer invalid.
            res.valid = list != null && list.isNotEmpty()
            if (!res.valid) return res

            // Folders "3", "12" and "7" give min 3 and max 12.
            var max = Integer.MIN_VALUE
            var min = Integer.MAX_VALUE

            for (n in list!!) {
                val num = Integer.parseInt(n)
                min = Math.min(num, min)
                max = Math.max(num, max)
            }

            res.minZoom = Math.max(0, min)
            // Clamps the zoom range to 0..21, so a folder named "25" still yields maxZoom 21.
            res.maxZoom = Math.min(21, max)

            // stops the walk as soon as a file with a known image extension is found
            val tileFileConsumer: Consumer.FileConsumerBase = object : Consumer.FileConsumerBase() {
                private var canceled = false
                override fun isCancelled(): Boolean = canceled

                override fun accept(child: File) {
                    var ext: String? = FileUtils.getFileExtension(child)
                    if (null != ext && ext.isNotEmpty()) {
                        ext = ext.trim { it <= ' ' }
                        // For an extension such as "png_", the trailing underscore is stored as
                        // nameSuffix and removed before the extension is checked.
                        if (ext.endsWith("_")) {
                            res.nameSuffix = "_"
                            ext = ext.substring(0, ext.length - 1)
                        }
                        // The check is case-sensitive against the lower-case list, so "PNG" does
                        // not match.
                        if (imageExtensions.contains(ext)) {
                            res.extension = ".$ext"
                            firstFoundTileFile = child
                            canceled = true
                        }
                    }
                }
            }

            var firstTestFolder: File? = null
            // Numeric order makes "2" scan before "10", so the sample tile comes from the lowest
            // zoom folder that contains an image.
            list.sortWith(NumericNameComparator())

            for (n in list) {
                val testX = File(baseFolder, n)
                FileUtils.walkFiles(testX, tileFileConsumer)
                // The consumer reports its stop flag through isCancelled, so the first matching
                // image file ends both the walk and this loop.
                if (tileFileConsumer.isCancelled) {
                    firstTestFolder = testX
                    break
                }
            }

            // Zoom folders exist but none holds a recognised image, so the layer is rejected.
            if (null == firstTestFolder) {
                res.valid = false
                return res
            }

            firstFoundTileFile?.run {
                val path = absolutePath.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // At least three segments are needed to read zoom, x and y. With fewer segments,
                // lat, lon and zoom keep their default of 0.
                if (path.size > 2) {
                    val last = path.size - 1

                    // the name of the last part of the path is the row/y with extension
                    val rowStr = path[last]
                    // the folder before is the column/x
                    val colStr = path[last - 1]

                    val x = java.lang.Long.parseLong(colStr)
                    // The y value is the text before the extension: "1234.png_" with extension
                    // ".png" gives "1234".
                    val y = java.lang.Long.parseLong(rowStr.substring(0, rowStr.indexOf(res.extension!!)))

                    // the following folder is the zoom-level
                    val zoomStr = path[last - 2]
                    res.zoom = Integer.parseInt(zoomStr)
                    // Tile indices are converted using a tile size of 256. showPreview later uses
                    // the resulting lon, lat and zoom as the preview's start position.
                    res.lon = tileMath.tileXToLon(x, res.zoom, 256)
                    res.lat = tileMath.tileYToLat(y, res.zoom, 256)
                }
            }

            return res
        }

        override fun onPostExecute(result: CacheLayerInfo?) {
            super.onPostExecute(result)
            layerInfo = result
            // Disabling the button first means a failed rescan also leaves preview turned off.
            btTest.isEnabled = false
            if (null != result && result.valid) {
                etPath.setText(result.cacheFolder.absolutePath)
                etName.setText(result.cacheFolder.name)
                etMinZoom.setText(result.minZoom.toString())
                etMaxZoom.setText(result.maxZoom.toString())

                btTest.isEnabled = true
            }
        }
    }

    private class NumericNameComparator : Comparator<String> {
        /**
         * Compares as integers when both strings parse, so "9" sorts before "10". If either string
         * fails to parse, plain string order is used.
         */
        override fun compare(lhs: String, rhs: String): Int {
            val left: Int
            val right: Int
            try {
                left = lhs.toInt()
                right = rhs.toInt()
            } catch (e: NumberFormatException) {
                return lhs.compareTo(rhs)
            }
            return left - right
        }
    }

    /**
     * Scan output. valid stays false until the scan finds both zoom folders and an image tile.
     */
    class CacheLayerInfo(val cacheFolder: File) {
        var valid: Boolean = false
        var minZoom: Int = 0
        var maxZoom: Int = 0
        var extension: String? = null
        var nameSuffix: String? = null

        var lon: Double = 0.toDouble()
        var lat: Double = 0.toDouble()
        var zoom: Int = 0
    }


    private class PatternFileFilter(private val pattern: Pattern) : FilenameFilter {
        override fun accept(dir: File, filename: String): Boolean {
            // matches() requires the whole file name to fit the pattern, not just a part of it.
            return pattern.matcher(filename).matches()
        }
    }

    private fun showPreview() {
        val tileSrc = DiskCacheTileSource()
        val li = layerInfo!!
        // The config takes an empty first argument, the trimmed layer name, the folder path, the
        // extension found by the scan, the zoom range and a tile size of 256.
        val config = TileProvider.ProviderConfig(
            "",
            etName.text.toString().trim { it <= ' ' },
            li.cacheFolder.absolutePath, li.extension,
            li.minZoom, li.maxZoom, 256, true, false
        )

        tileSrc.configure(context, config, null)

        // The preview fragment is added to mapViewRoot only once. Later calls only re-apply the
        // configuration.
        if (mapPreviewFragment == null) {
            mapPreviewFragment = TileMapPreviewFragment().also {
                val args = Bundle()
                args.putBoolean("move", true)
                args.putString("label", getString(R.string.preview))
                it.arguments = args
            }

            fragmentManager!!.beginTransaction().add(mapViewRoot.id, mapPreviewFragment!!).commit()
        }

        // Centres the preview on the sample tile's position and zoom from the scan.
        mapPreviewFragment!!.applyInitConfig(
            activity!!,
            TileMapPreviewFragment.InitConfig(tileSrc, li.lat, li.lon, li.zoom, true, true, true)
        )

        mapViewRoot.visibility = View.VISIBLE
        (activity as AddLocalCacheLayerFragmentActivity).onPreviewShown()
    }

    /**
     * Uses the same config as the preview. When addLocalLayer returns null, no message is shown
     * and the screen stays open.
     */
    fun saveLayer() {
        val tileSrc = DiskCacheTileSource()
        val li = layerInfo!!
        val config = TileProvider.ProviderConfig(
            "",
            etName.text.toString().trim { it <= ' ' },
            li.cacheFolder.absolutePath, li.extension,
            li.minZoom, li.maxZoom, 256, true, false
        )

        tileSrc.configure(context, config, null)
        val layerMgr = LayerManager.get(activity!!)
        if (layerMgr.addLocalLayer(context!!, tileSrc, li.cacheFolder) != null) {
            Toast.makeText(activity, R.string.op_finished_successfully, Toast.LENGTH_SHORT).show()
            activity!!.finish()
        }
    }

    fun scanFolder(folder: Uri) {
        // The Uri's path component is used directly as a filesystem path.
        val folderFile = File(folder.path)
        val scanTask = TileFolderScanTask(activity!!)
        scanTask.execute(folderFile)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.ns_add_local_cache_layer, container, false)

        etPath = v.findViewById(R.id.et_path)
        etName = v.findViewById(R.id.et_layer_name)
        etMinZoom = v.findViewById(R.id.et_min_zoom)
        etMaxZoom = v.findViewById(R.id.et_max_zoom)

        btBrowse = v.findViewById(R.id.bt_browse)
        btBrowse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, FileBrowseActivity::class.java)
                intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.hint_long_press_entry_to_select))
                intent.action = "de.miberen.tilemapview.util.PICK_FOLDER"
                // The picker is started from the activity, so its result, with request code 1, is
                // delivered to the activity rather than to this fragment.
                activity!!.startActivityForResult(intent, 1)
            }

        })

        btTest = v.findViewById(R.id.bt_test)
        btTest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showPreview()
            }
        })
        // Stays disabled until a scan succeeds.
        btTest.isEnabled = false

        mapViewRoot = v.findViewById(R.id.ll_mapview)

        return v
    }

    companion object {
        /**
         * Extensions are listed in lower case without a dot, and a dot is prepended when one is
         * stored.
         */
        private val imageExtensions = arrayOf("png", "jpg", "jpeg", "gif")
    }
}
