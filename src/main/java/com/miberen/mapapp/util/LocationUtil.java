/*
 * Picks the freshest cached fix among the enabled location providers, ranked by age (now minus fix
 * time); returns null if none of them has a fix.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtil {

    /**
     * Returns the last known location from a list of providers. The location must have not older than the other
     * locations.
     */
    public static Location getBestLastKnownLocation(Context ctx) {
        final LocationManager lmgr = (LocationManager) ctx.getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        final List<String> providers = lmgr.getProviders(true);
        final long now = System.currentTimeMillis();

        long lastFixDiffTime = Long.MAX_VALUE;
        Location ret = null;
        for (String provider : providers) {
            Location loc = lmgr.getLastKnownLocation(provider);

            if (loc != null) {
                long locFixDiffTime = now - loc.getTime();

                // Strictly smaller age wins, so on a tie the provider listed first is kept, e.g.
                // gps at 30000 ms old loses to network at 5000 ms old.
                if (locFixDiffTime < lastFixDiffTime) {
                    ret = loc;
                    lastFixDiffTime = locFixDiffTime;
                }
            }
        }
        return ret;
    }

}
