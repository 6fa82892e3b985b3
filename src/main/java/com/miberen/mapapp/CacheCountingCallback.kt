package com.miberen.mapapp

import com.miberen.mapapp.util.Consumer
import java.io.File

/** Counts the resulting files and bytes for the local cache. */
internal class CacheCountingCallback(private val cacheInfo: ManageLayersListFragmentActivity.CacheInfo) : Consumer<File> {

    /**
     * Each visited file adds one to the count and its length in bytes to the total.
     */
    override fun accept(t: File) {
        cacheInfo.fileCount += 1
        cacheInfo.byteCount += t.length().toInt()
    }

    override fun isCancelled(): Boolean {
        return false
    }
}
