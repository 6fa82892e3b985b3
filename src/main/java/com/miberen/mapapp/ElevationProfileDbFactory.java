package com.miberen.mapapp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import android.content.Context;

/**
 * Function from Context to a new ElevationProfileDb, handed to SingletonHolder by
 * ElevationProfileDbCompanion.
 */
final class ElevationProfileDbFactory extends FunctionReference implements Function1<Context, ElevationProfileDb> {

    public static final ElevationProfileDbFactory INSTANCE = new ElevationProfileDbFactory();

    ElevationProfileDbFactory() {
        super(1);
    }

    @Override
    public final KClass getOwner() {
        return Reflection.getOrCreateKotlinClass(ElevationProfileDb.class);
    }

    @Override
    public final ElevationProfileDb invoke(Context p1) {
        Intrinsics.checkParameterIsNotNull(p1, "p1");
        // Uses the marker constructor because the one-argument constructor is private.
        return new ElevationProfileDb(p1, (DefaultConstructorMarker) null);
    }

    @Override
    public final String getName() {
        // Name and JVM signature describe the referenced constructor for Kotlin reflection.
        return "<init>";
    }

    @Override
    public final String getSignature() {
        return "<init>(Landroid/content/Context;)V";
    }
}
