/*
 * A banner that cannot be dismissed: its action calls openMapSpecsUri, and once ready it passes
 * its height to setSelectedPage and resets the activity's banner.
 */
package com.miberen.mapapp

import android.view.View

class BannerHandler(private val activity: TileMapActivity) : BannerHolder.BannerListener() {

    override fun isDismissable(): Boolean = false

    override fun onAction() {
        AppUtils.openMapSpecsUri(activity)
    }

    override fun onBannerReady(banner: View) {
        onBannerClosed(banner)
    }

    fun onBannerClosed(banner: View) {
        activity.setSelectedPage(banner.height)
        TileMapActivity.resetBanner(activity)
    }

}
