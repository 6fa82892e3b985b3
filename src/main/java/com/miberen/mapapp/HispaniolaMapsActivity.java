/*
 * Map screen of this variant; it starts ads only when the pro unlock is absent and tracking is
 * inactive.
 */
package com.miberen.mapapp;

import android.widget.RelativeLayout;

import kotlin.jvm.internal.Intrinsics;

public final class HispaniolaMapsActivity extends TileMapActivity {

    public HispaniolaMapsActivity() {
    }

    @Override
    protected void onRootLayout(RelativeLayout main) {
        Intrinsics.checkParameterIsNotNull(main, "main");
        if (!this.isProUnlocked() && !this.isTrackingActive()) {
            this.initAds();
        }

    }
}
