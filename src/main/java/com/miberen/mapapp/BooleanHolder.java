/*
 * Holds one mutable boolean that code sharing the same instance can read and change.
 */
package com.miberen.mapapp;

class BooleanHolder {
    boolean value;

    BooleanHolder(boolean value) {
        this.value = value;
    }
}
