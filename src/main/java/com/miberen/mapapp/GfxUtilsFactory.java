/*
 * Zero-argument function object that makes a fresh LineGeometry on each invoke; its shared
 * INSTANCE is what TrackArrowOverlay hands to its lazy delegate.
 */
package com.miberen.mapapp;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.miberen.mapapp.util.LineGeometry;

final class GfxUtilsFactory extends Lambda<LineGeometry> implements Function0<LineGeometry> {
    GfxUtilsFactory() {
        super(0);
    }

    public final LineGeometry create() {
        return new LineGeometry();
    }

    @Override
    public final LineGeometry invoke() {
        return create();
    }

    public static final GfxUtilsFactory INSTANCE;

    static {
        INSTANCE=new GfxUtilsFactory();
    }
}
