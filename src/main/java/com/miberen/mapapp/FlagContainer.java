/*
 * Wraps one mutable boolean flag in a final nested holder class with a getter and setter.
 */
package com.miberen.mapapp;

public interface FlagContainer {

    public final class FlagHolder {
        private boolean enabled;

        public final void setEnabled(boolean v) {
            enabled = v;
        }

        public final boolean getEnabled() {
            return enabled;
        }
    }
}
