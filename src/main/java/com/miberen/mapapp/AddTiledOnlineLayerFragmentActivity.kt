package com.miberen.mapapp

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

/**
 * Host for [AddTiledOnlineLayerFragment]. Once the fragment shows the preview of a tested layer,
 * a save action is offered in the action bar.
 */
class AddTiledOnlineLayerFragmentActivity : BaseActivity() {

    private var previewShown = false

    private val fragment: AddTiledOnlineLayerFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as AddTiledOnlineLayerFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.tile_server)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, AddTiledOnlineLayerFragment(), FRAGMENT_TAG).commit()
        } else {
            previewShown = savedInstanceState.getBoolean(KEY_PREVIEW_SHOWN)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_PREVIEW_SHOWN, previewShown)
    }

    /**
     * Called by the fragment after the test tile was loaded and the preview map is shown.
     */
    fun showPreview() {
        previewShown = true
        invalidateOptionsMenu()
    }

    /**
     * Hides the preview map of the fragment again, so the form can be changed and tested anew.
     */
    fun closePreview() {
        previewShown = false
        findViewById<View>(R.id.ll_mapview)?.visibility = View.GONE
        findViewById<View>(R.id.bt_test)?.isSelected = false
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
            if (fragment?.saveLayer() == true) {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val FRAGMENT_TAG = "add_tiled_layer"
        private const val KEY_PREVIEW_SHOWN = "preview.shown"

        /** The fragment uses the menu ids 2 and 3. */
        private const val MID_SAVE = 1
    }
}
