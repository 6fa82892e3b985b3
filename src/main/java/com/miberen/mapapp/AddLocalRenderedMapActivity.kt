package com.miberen.mapapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileBrowseActivity
import java.io.File

/**
 * Adds a map file that is rendered locally (OZI, raster/MBTiles, Mapsforge, Garmin) as a layer.
 * The file is picked first ([launchFilePicker]); the picked file is handed to this activity by
 * [handlePickResult], where the layer gets its name and zoom range.
 */
class AddLocalRenderedMapActivity : BaseActivity(R.layout.add_local_rendered_map) {

    private lateinit var mapFile: File
    private lateinit var etName: EditText
    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.add_map)

        val path = intent.getStringExtra(EXTRA_FILE)
        if (path == null) {
            finish()
            return
        }
        mapFile = File(path)

        findViewById<TextView>(R.id.tv_file).text = mapFile.absolutePath
        etName = findViewById(R.id.et_layer_name)
        etMinZoom = findViewById(R.id.et_min_zoom)
        etMaxZoom = findViewById(R.id.et_max_zoom)
        if (savedInstanceState == null) {
            etName.setText(mapFile.nameWithoutExtension)
            etMinZoom.setText(DEFAULT_MIN_ZOOM.toString())
            etMaxZoom.setText(DEFAULT_MAX_ZOOM.toString())
        }
        findViewById<Button>(R.id.bt_save).setOnClickListener { saveLayer() }
    }

    private fun parseZoom(et: EditText): Int {
        val value = et.text.toString().trim().toIntOrNull()
        if (value == null || value < 0 || value > 21) {
            et.error = getString(R.string.err_out_of_range)
            return -1
        }
        et.error = null
        return value
    }

    /**
     * MBTiles files are read by [MBTilesCache]; the other map formats need a renderer, which
     * [PlainRenderedTileSource] stands in for.
     */
    private fun createSource(): LocalRenderedTileSource {
        return if (mapFile.extension.equals("mbtiles", ignoreCase = true)) MBTilesCache() else PlainRenderedTileSource()
    }

    private fun saveLayer() {
        val label = etName.text.toString().trim()
        if (label.isEmpty()) {
            etName.error = getString(R.string.err_field_must_not_be_empty)
            return
        }
        val minZoom = parseZoom(etMinZoom)
        val maxZoom = parseZoom(etMaxZoom)
        if (minZoom == -1 || maxZoom == -1) {
            return
        }
        if (minZoom > maxZoom) {
            etMinZoom.error = getString(R.string.err_out_of_range)
            etMaxZoom.error = getString(R.string.err_out_of_range)
            return
        }

        try {
            val rootDir = AppUtils.getAppRootDir(this)
            val cacheName = "rendered_" + label.replace(Regex("[^A-Za-z0-9]"), "")
            val source = createSource()
            val log = MessageLog()
            source.configure(this, LocalRenderedTileSource.LocalRenderedInitConfig(application,
                    mapFile.absolutePath, label, rootDir, cacheName, null, null,
                    minZoom, maxZoom, null, null), log)
            if (log.hasErrors()) {
                DialogUtils.showErrorDialog(this, log.getReport())
                return
            }
            val bbox = source.computeBounds(this, mapFile, rootDir)

            val info = LayerManager.getInstance(this).addRenderedLayer(source, mapFile, label, true,
                    cacheName, ".png", bbox, minZoom, maxZoom, null, null)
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
        private const val EXTRA_FILE = "map.file"

        private const val DEFAULT_MIN_ZOOM = 0
        private const val DEFAULT_MAX_ZOOM = 18

        /** Request codes of the map types, as the callers use them. */
        private const val REQ_OZI_MAP = 1
        private const val REQ_RASTER_MAP = 2
        private const val REQ_MAPSFORGE_MAP = 3
        private const val REQ_GARMIN_MAP = 4

        private fun fileExtensions(requestCode: Int): String? {
            return when (requestCode) {
                REQ_OZI_MAP -> ".map"
                REQ_RASTER_MAP -> ".mbtiles,.tif,.tiff,.png,.jpg"
                REQ_MAPSFORGE_MAP -> ".map"
                REQ_GARMIN_MAP -> ".img"
                else -> null
            }
        }

        /**
         * Opens the file browser to pick a map file of the type given by [requestCode]. The result
         * goes to [activity], which hands it on to [handlePickResult]. With [checkPermission] the
         * storage permission is asked for first; the caller starts the picker again once it is
         * granted.
         */
        @JvmStatic
        @JvmOverloads
        fun launchFilePicker(activity: Activity, requestCode: Int, startDir: File? = null, checkPermission: Boolean = false) {
            if (checkPermission && ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
                return
            }

            val intent = Intent(activity, FileBrowseActivity::class.java)
            intent.action = "de.miberen.tilemapview.util.PICK_FILE"
            fileExtensions(requestCode)?.let { intent.putExtra("de.miberen.tilemapview.util.FILEEXT", it) }
            if (startDir != null) {
                intent.putExtra("start.dir", startDir.absolutePath)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Handles the result of [launchFilePicker]: a picked file opens this activity.
         *
         * @return `true` if the result was one of the map file requests.
         */
        @JvmStatic
        fun handlePickResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode < REQ_OZI_MAP || requestCode > REQ_GARMIN_MAP || resultCode != Activity.RESULT_OK) {
                return false
            }
            val path = data?.data?.path ?: return false
            val intent = Intent(activity, AddLocalRenderedMapActivity::class.java)
            intent.putExtra(EXTRA_FILE, path)
            activity.startActivity(intent)
            return true
        }
    }
}
