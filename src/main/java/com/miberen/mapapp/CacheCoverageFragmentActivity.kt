/*
 * Hosts a CacheCoverageFragment over the whole content view and passes zoom changes from the tile
 * map preview on to it. On first creation it copies the "_id" and optional "type" extras into the
 * fragment's arguments and adds it under the tag "frg". After recreation it looks up that existing
 * fragment by tag instead of adding a second one.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.Window

/**
 * Host for [CacheCoverageFragment]
 *
 */
class CacheCoverageFragmentActivity : BaseActivity(), TileMapPreviewFragment.ZoomListener {

    private var coverageFragment: CacheCoverageFragment? = null

    /**
     * Zoom events that arrive before onCreate has set coverageFragment are dropped.
     */
    override fun onZoomChanged(zoom: Int) {
        if (coverageFragment != null) {
            coverageFragment!!.onZoomChanged(zoom)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY)
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            val f = CacheCoverageFragment()
            val args = Bundle()
            // A missing "_id" extra is stored as -1.
            args.putLong("_id", intent.getLongExtra("_id", -1))
            if (intent.hasExtra("type")) {
                args.putString("type",
                        intent.getStringExtra("type"))
            }
            f.setArguments(args)
            coverageFragment = f

            supportFragmentManager.beginTransaction().add(android.R.id.content, f, "frg").commit()
        } else {
            coverageFragment = supportFragmentManager.findFragmentByTag("frg") as CacheCoverageFragment
        }
    }

}
