/*
 * Base for coordinate formats: subclasses supply formatCoords, and the other methods take latitude
 * and longitude from a Location or Locatable and hand them to it. The variants taking a Context
 * add the format's name in parentheses after the separator. The default name is empty, so that
 * suffix only appears when a subclass overrides getName.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.Locatable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class CoordinateFormatter implements CoordinateFormat {
    @Override
    public String getName(Context ctx) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        return "";
    }

    @Override
    public String formatCoordsWithContext(Context ctx, double latitude, double longitude, String sep) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(sep, "sep");

        StringBuilder sb = new StringBuilder(formatCoords(latitude, longitude, sep));
        String name = getName(ctx);
        // The suffix is appended only when the name is not blank. For example, coords "1, 2",
        // separator ", " and name "UTM" give "1, 2, (UTM)".
        if (!StringsKt.isBlank((CharSequence) name)) {
            sb.append(sep).append("(").append(name).append(")");
        }
        String retval = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull((Object) retval, "sb.toString()");
        return retval;
    }

    @Override
    public String formatLocationWithContext(Context ctx, Location location, String sep) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(location, "location");
        Intrinsics.checkParameterIsNotNull(sep, "sep");

        // Goes through the context variant, so the name suffix is added here.
        return formatCoordsWithContext(ctx, location.getLatitude(), location.getLongitude(), sep);
    }

    @Override
    public String formatLocation(Location location, String sep) {
        Intrinsics.checkParameterIsNotNull(location, "location");
        Intrinsics.checkParameterIsNotNull(sep, "sep");

        // No context, so no name is looked up and the result is just formatCoords output.
        return formatCoords(location.getLatitude(), location.getLongitude(), sep);
    }

    @Override
    public String formatPoint(Locatable gp, String sep) {
        Intrinsics.checkParameterIsNotNull(gp, "gp");
        Intrinsics.checkParameterIsNotNull(sep, "sep");
        
        // Like formatLocation but for a Locatable; the name suffix is likewise left out.
        return formatCoords(gp.getLatitude(), gp.getLongitude(), sep);
    }
}
