/*
 * Downloads one tile's URL into the tile's file under rootDir, as a Runnable meant for an
 * executor. run opens the connection with 5 s timeouts and lets downloadToFile stream the body to
 * disk. It then reports through DownloadCallback: onTileDownloaded with the byte count and
 * existingSize, or onTileFailed. The cancelled flag silences every callback and makes
 * downloadToFile delete the file it wrote. Any download that throws removes the file and is
 * reported as failed unless cancelled.
 */
package com.miberen.mapapp

import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection

/**
 * Downloads a tile from a URL and stores to a file.
 *
 */
open class TileDownloadJob(val tile: Tile, protected val rootDir: File,
                           protected val callback: DownloadCallback) : Runnable {

    /**
     * Never set to true in this class; being protected, subclasses can set it, and every callback
     * and file-keep decision here checks it.
     */
    protected var cancelled = false
    /**
     * Holds what FileUtils.createDirectories returned for this tile, passed on unchanged as the
     * existing argument of onTileDownloaded.
     */
    protected var existingSize = 0

    interface DownloadCallback {
        fun onTileDownloaded(tile: Tile, downloadedSize: Int, existing: Int)
        fun onTileFailed(tile: Tile)
    }

    @Throws(IOException::class)
    private fun downloadToFile(t: Tile, conn: URLConnection): Int {

        existingSize = FileUtils.createDirectories(rootDir, t.relativePath, true)
        val file = t.resolveFile(rootDir)
        var os: FileOutputStream? = null
        var inputStream: BufferedInputStream? = null

        var dataWritten = 0L
        var completed = false
        try {
            // If resolveFile returns null, this throws; run's general catch then reports the tile
            // as failed.
            os = FileOutputStream(file!!)
            inputStream = BufferedInputStream(conn.getInputStream(), 16384)
            // For HttpURLConnection, an error status such as 404 makes getInputStream throw, so
            // completed stays false and the finally block deletes the file.
            dataWritten = inputStream.copyTo(os)
            completed = true
        } finally {
            os?.close()
            inputStream?.close()
            // Placed in finally so that a cancelled or failed download also removes its file when
            // the copy throws.
            if (cancelled || !completed) {
                file?.delete()
            }
        }

        // Bytes are counted as Long and cut to Int for the callback.
        return dataWritten.toInt()
    }

    override fun run() {
        try {
            val conn = URL(tile.url).openConnection() as HttpURLConnection
            conn.readTimeout = 5000
            conn.connectTimeout = 5000
            val downloadedSize: Int

            // Reset so that a value left from an earlier run of this job is not reported if
            // createDirectories throws.
            existingSize = 0
            downloadedSize = downloadToFile(tile, conn)
            if (!cancelled) {
                // The status is checked only after the body has been copied, so an empty body or a
                // non-200 response that still has a body deletes the finished file and fails the
                // tile.
                if (downloadedSize <= 0 || conn.responseCode != HttpURLConnection.HTTP_OK) {
                    tile.resolveFile(rootDir)?.delete()
                    callback.onTileFailed(tile)
                } else {
                    callback.onTileDownloaded(tile, downloadedSize, existingSize)
                    return
                }
            }
        } catch (e: SocketTimeoutException) {
            // A timeout is handled the same way as any other exception below; a cancelled job ends
            // without any callback.
            if (!cancelled) {
                callback.onTileFailed(tile)
            }
            AppLog.logException(e)
        } catch (e: Exception) {
            if (!cancelled) {
                callback.onTileFailed(tile)
            }
            AppLog.logException(e)
        }
    }
}
