/*
 * Reads a cachepack, which is a ZIP archive, takes the text of its layerinfo.json entry and copies
 * the JSON fields into a new LayerInfo. readLayerInfo opens the archive, reads the entry fully and
 * closes that reader, then parses the text and fills the holder. The archive is closed in a
 * finally block on every path. Any exception, including a missing required key, is logged and
 * turned into a null result.
 */
package com.miberen.mapapp;

import kotlin.io.TextStreamsKt;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * A cachepack is a ZIP-File. Its entry layerinfo.json holds dimensions and detail info
 * for the map.
 *
 */
public final class CachePackReader {

    /**
     * readLayerInfo is static, so callers do not need this instance.
     */
    public static final CachePackReader INSTANCE = new CachePackReader();

    /**
     * Reads the layerinfo.json JSON-Object inside the cachepack-file and parses it.
     *
     * @param cachePack The file
     * @return The @see #LayerInfo read and parsed. Could be null.
     */
    public static LayerInfo readLayerInfo(File cachePack) {
        // Declared outside the try so the finally block can close the archive even when a later
        // step throws.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(cachePack);
            // If the archive has no such entry, getEntry returns null, the stream request below
            // fails, and the catch turns that into a null result.
            ZipEntry entry = zipFile.getEntry("layerinfo.json");

            BufferedReader br = null;
            String content = null;
            try {
                br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                // Reads the whole entry into one string, decoding it with the platform default
                // charset of InputStreamReader.
                content = TextStreamsKt.readText(br);
            } finally {
                if (br != null) {
                    br.close();
                }
            }

            // Malformed text throws JSONException here, which ends in the null return.
            JSONObject jsonLI = new JSONObject(content);

            LayerInfo li = new LayerInfo();
            // getString and getInt throw when a key is absent, so name, bbox, minZoom, maxZoom,
            // fExt and sku are all required.
            li.setName(jsonLI.getString("name"));
            li.setBBox(BBox.fromString(jsonLI.getString("bbox")));
            li.setMinZoom(jsonLI.getInt("minZoom"));
            li.setMaxZoom(jsonLI.getInt("maxZoom"));
            li.setFileExtension(jsonLI.getString("fExt"));
            li.setSku(jsonLI.getString("sku"));
            // ts and lrFrmt are optional; a pack without "ts" gets tile size 256, and one without
            // "lrFrmt" gets 0.
            li.setTileSize((jsonLI.has("ts") ? jsonLI.getInt("ts") : 256));
            li.setLrFormat((jsonLI.has("lrFrmt") ? jsonLI.getInt("lrFrmt") : 0));

            return li;

        } catch (Exception e) {
            // The exception is not rethrown, so control falls through to return null.
            AppLog.logException(e);
        } finally {
            if (zipFile != null) {
                try {
                    // A failed close is only logged; it does not replace an already computed
                    // return value.
                    zipFile.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
        return null;
    }

    /**
     * Data holder for the info about a cachepack.
     *
     */
    public static final class LayerInfo {
        private String name;
        private BBox bbox;
        private int minZoom;
        private int maxZoom;
        private String fileExtension;
        /**
         * Same 256 default that readLayerInfo uses when "ts" is missing.
         */
        private int tileSize = 256;
        private String sku;

        private int lrFormat;

        @Override
        public String toString() {
            // tileSize and lrFormat are not part of this text.
            return "Label:\t" + name + "\nBBox:\t" + bbox + "\nMinZoom:\t" + minZoom + "\nMaxZoom:\t" + maxZoom + "\nFExt:\t" + fileExtension + "\nuks:\t" + sku +  "\n";
        }

        public void setMinZoom(int minZoom) {
            this.minZoom = minZoom;
        }

        public void setBBox(BBox bbox) {
            this.bbox = bbox;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMaxZoom(int maxZoom) {
            this.maxZoom = maxZoom;
        }

        public void setFileExtension(String fExt) {
            this.fileExtension = fExt;
        }

        public void setTileSize(int ts) {
            this.tileSize = ts;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }

        public void setLrFormat(int lrFormat) {
            this.lrFormat = lrFormat;
        }
    }

    /**
     * Private Ctor for singleton
     */
    private CachePackReader() {
    }
}
