package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

/**
 * Host for [AddLocalCacheLayerFragment]. It receives the folder picked in the file browser and
 * offers saving the layer once its preview is shown.
 */
class AddLocalCacheLayerFragmentActivity : BaseActivity() {

    private var previewShown = false

    private val fragment: AddLocalCacheLayerFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as AddLocalCacheLayerFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.add_local_map)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, AddLocalCacheLayerFragment(), FRAGMENT_TAG).commit()
        } else {
            previewShown = savedInstanceState.getBoolean(KEY_PREVIEW_SHOWN)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_PREVIEW_SHOWN, previewShown)
    }

    /**
     * The fragment starts the folder picker through this activity with request code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICK_FOLDER && resultCode == Activity.RESULT_OK) {
            val folder = data?.data
            if (folder != null) {
                fragment?.scanFolder(folder)
            }
        }
    }

    /**
     * Called by the fragment when the preview of the scanned folder is shown.
     */
    fun onPreviewShown() {
        previewShown = true
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MID_SAVE, Menu.NONE, R.string.save)
                .setIcon(R.drawable.jk_tb_save_state)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MID_SAVE)?.isVisible = previewShown
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MID_SAVE) {
            // The fragment closes this activity after the layer was added.
            fragment?.saveLayer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val FRAGMENT_TAG = "add_local_cache_layer"
        private const val KEY_PREVIEW_SHOWN = "preview.shown"
        private const val REQ_PICK_FOLDER = 1
        private const val MID_SAVE = 1
    }
}
