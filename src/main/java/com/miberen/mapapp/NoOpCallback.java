/*
 * Provides one shared Kotlin no-argument callback that does nothing and returns Unit.
 */
package com.miberen.mapapp;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class NoOpCallback implements Function0<Unit> {

    static final NoOpCallback instance = new NoOpCallback();

    private NoOpCallback() {
    }

    public void doNothing() {
    }

    @Override
    public Unit invoke() {
        doNothing();
        // A Function0<Unit> must hand back the Unit singleton as its result.
        return Unit.INSTANCE;
    }
}
