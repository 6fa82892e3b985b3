package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Handles the download of tiles by the NetworkTileLoader
 */
class TileDownloadTask extends CancellableRunnable {

    private final NetworkTileLoader manager;
    final MapViewport listener;
    final Tile tile;
    private final String referer;

    /**
     * Reused for every read of this task, 8 KB per chunk.
     */
    private byte[] buffer = new byte[8192];
    private File targetFile;

    /**
     * The default constr.
     *
     * @param manager  the instance of the NetworkTileLoader
     * @param tile     the Tile to download
     * @param listener the MapViewport that handles the results.
     */
    TileDownloadTask(NetworkTileLoader manager, Tile tile, MapViewport listener) {
        super();
        this.manager = manager;
        // The package name is sent as the Referer header; a null name sends no header.
        this.referer = manager.packageName;
        this.tile = tile;
        this.listener = listener;
    }

    /**
     * Do the actual download into a temporary ".dwn" file that is renamed to the tile file once
     * data was written. If the task was cancelled, both files are removed.
     *
     * @param t the Tile to download.
     * @throws java.io.IOException
     */
    private final void download(Tile t) throws IOException {
        // Construct the URL.
        URL myUrl = new URL(t.getUrl());
        HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();

        if (referer != null) {
            // Send the referer with the download request.
            conn.setRequestProperty("Referer", referer);
        }

        // Connecting fails after 5 s, and a read that stalls for 10 s throws
        // SocketTimeoutException, which run() reports as a failed tile.
        conn.setConnectTimeout(5000); // milliseconds
        conn.setReadTimeout(10000); // milliseconds

        if (conn instanceof HttpsURLConnection) {
            applySslContext((HttpsURLConnection) conn);
        }

        targetFile = manager.getTileFile(t);
        // Data is written to "<tile>.dwn" first and renamed only after the read loop ends, so an
        // interrupted read never leaves a partial file under the tile name.
        File outputDwn = new File(targetFile.getParentFile(), (targetFile.getName() + ".dwn"));

        FileOutputStream fos = null;
        InputStream is = null;
        boolean dataWasWritten = false;
        try {
            fos = new FileOutputStream(outputDwn);
            is = conn.getInputStream();

            //download the file
            int lenRead;
            // The cancel flag is checked before each read. An empty response writes nothing and
            // renames nothing.
            while (!cancelled && ((lenRead = is.read(buffer)) > 0)) {
                fos.write(buffer, 0, lenRead);
                dataWasWritten = true;
            }
            if (dataWasWritten) {
                outputDwn.renameTo(targetFile);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (is != null) {
                is.close();
            }

            // A cancelled task removes both the renamed tile and the temp file.
            if (cancelled) {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                if (outputDwn.exists()) {
                    outputDwn.delete();
                }
            }
        }
    }

    private SSLContext sslContext;

    // Uses a TLS context with the platform's default certificate validation.
    private void applySslContext(HttpsURLConnection conn) {
        try {
            // The context is built once per task and reused for later HTTPS connections of the
            // same task. If setup fails, the connection keeps its default socket factory.
            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, null, new SecureRandom());
            }
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void run() {
        // removePending runs on every path, including the early returns for cancelled tasks.
        try { try {
            download(tile);
            if (!cancelled)
                manager.notifyTile(listener, 3, tile);
            return;
        } catch (SocketTimeoutException e) {
            AppLog.logException(e);
            if (cancelled)
                return;


            // A timeout reports failure without deleting the tile file, unlike the other
            // exceptions below.
            manager.notifyTile(listener, 4, tile);
            return;
        } catch (Exception e) {
            AppLog.logException(e);
        }


        // targetFile is null if the exception came before getTileFile.
        if (targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
        if (cancelled)
            return;


        manager.notifyTile(listener, 4, tile);
    } finally {
            manager.removePending(tile);
        }

    }
}
