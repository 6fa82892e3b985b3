/*
 * Adapts the ElevationProfileDb constructor to a Function1, so the holder behind
 * ElevationProfileDb.Companion can build the database from a Context.
 */
package com.miberen.mapapp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

final class ElevationProfileDbFactory implements Function1<Context, ElevationProfileDb> {

    public static final ElevationProfileDbFactory INSTANCE = new ElevationProfileDbFactory();

    ElevationProfileDbFactory() {
    }

    @Override
    public final ElevationProfileDb invoke(Context p1) {
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        return new ElevationProfileDb(p1, (DefaultConstructorMarker) null);
    }
}
