package com.miberen.mapapp;

import a.d.a.Function0;
import a.d.b.Lambda;

import com.miberen.mapapp.util.LineGeometry;

/**
 * Function0 passed to LazyKt.lazy that creates a LineGeometry on first access. One shared INSTANCE
 * is used.
 */
final class GfxUtilsFactory extends Lambda implements Function0 {
    GfxUtilsFactory() {
        super(0);
    }

    public final LineGeometry create() {
        return new LineGeometry();
    }

    @Override
    public final Object invoke() {
        return create();
    }

    public static final GfxUtilsFactory INSTANCE;

    static {
        INSTANCE=new GfxUtilsFactory();
    }
}
