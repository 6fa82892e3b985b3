/*
 * Abstract callback that acts on a given file, with an Android context available.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

abstract class FileHandler {
    abstract void handle(Context ctx, File file);
}
