package com.miberen.mapapp.util

import com.miberen.mapapp.TileMath
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.xml.WmsCapabilities.Capability
import java.util.Locale
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Helper class for WMS layers.
 */
class WmsUtils {

    companion object WmsHelper {
        /**
         * Spherical Mercator half circumference in meters, so longitude 180 maps to 20037508.34.
         */
        private const val EARTH_HALF_CIRCUMFERENCE = 20037508.342789244

        private val tileMath = TileMath()

        private const val SERVICE_WMS = "SERVICE=WMS"
        private const val REQUEST_CAPABILITIES = "REQUEST=GetCapabilities"

        private const val MIME_TEXT_PLAIN = "text/plain"
        private const val MIME_JSON = "application/json"

        /**
         * Creates a comma separated list of layer names from the given array list.
         *
         * @param subLayers The list of WMS layers to create the list string for.
         */
        fun joinLayerNames(subLayers: ArrayList<Capability.Layer>): String {
            val sb = StringBuilder()

            subLayers.forEachIndexed { index, layer ->
                sb.append(layer.name!!.trim { it <= ' ' })
                // No trailing comma, e.g. layers "a" and "b" give "a,b".
                if (index < subLayers.size - 1) sb.append(",")
            }

            return sb.toString()
        }

        /**
         * Used to get the image extension for a given WMS MIME-type.
         *
         * @param mimeType The MIME type to get the matching image extension for (e.g. image/png, image/jpeg).
         * @return The file extension like .png or .jpg, or null if the type is not known.
         */
        fun getImageExtension(mimeType: String?): String? {
            if (mimeType == null) {
                // Null throws IllegalArgumentException; only an unknown type returns null.
                throw IllegalArgumentException()
            }
            val imgFormat = mimeType.trim { it <= ' ' }.lowercase(Locale.getDefault())

            // Substring matching, so "image/png8" also maps to ".png".
            if (imgFormat.contains("png")) {
                return ".png"
            } else if (imgFormat.contains("jpg") || imgFormat.contains("jpeg")) {
                return ".jpg"
            }
            return null
        }

        /**
         * Create Url string for WMS service endpoint.
         *
         * @param baseUrl The base service URL
         * @param wmsVersion The version WMS service version
         */
        fun buildUrl(baseUrl: String, wmsVersion: String? = null): String {
            // The lowercased copy is used only for the checks; the caller's baseUrl is appended
            // unchanged.
            val baseUrlLower = baseUrl.lowercase(Locale.getDefault()).trim { it <= ' ' }

            val sb = StringBuilder()
            if (!baseUrlLower.startsWith("http://") && !baseUrlLower.startsWith("https://")) {
                sb.append("http://")
            }
            sb.append(baseUrl)

            if (!baseUrlLower.contains(SERVICE_WMS.lowercase(Locale.getDefault()))) {
                appendSeparator(sb)
                sb.append(SERVICE_WMS)
            }
            if (!baseUrlLower.contains(REQUEST_CAPABILITIES.lowercase(Locale.getDefault()))) {
                appendSeparator(sb)
                sb.append(REQUEST_CAPABILITIES)
            }
            // The given wmsVersion is ignored when the base already has a version parameter;
            // without one, 1.1.1 is used.
            if (!baseUrlLower.contains("version=")) {
                appendSeparator(sb)
                sb.append("VERSION=")
                sb.append(wmsVersion ?: "1.1.1")
            }

            return sb.toString()
        }

        /**
         * Adds "?" before the first parameter and "&" after that, and nothing when the string
         * already ends with either.
         */
        private fun appendSeparator(sb: StringBuilder) {
            val sbStr = sb.toString()
            if (!sbStr.endsWith("?") && !sbStr.endsWith("&")) {
                sb.append(if (sbStr.contains("?") || sbStr.contains("&")) "&" else "?")
            }
        }

        /**
         * Returns -1 for unknown names; null throws IllegalArgumentException.
         */
        fun parseSrid(srsName: String?): Int {
            if (srsName == null) {
                throw IllegalArgumentException()
            }
            val srsName = srsName.trim { it <= ' ' }.lowercase(Locale.getDefault())

            return if (srsName.contains("3857")) {
                3857
            } else if (srsName.contains("4326")) {
                4326
            } else if (srsName.contains("900913")) {
                900913
            } else {
                -1
            }
        }
    }

    fun bboxToString(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): String {
        return "${GeoUtils.formatValue(minLon)},${GeoUtils.formatValue(minLat)},${GeoUtils.formatValue(maxLon)},${GeoUtils.formatValue(maxLat)}"
    }

    /**
     * Create BBOX parameter for the given values.
     * The coordinates are extracted from the given tile upper-left and lower-right corner
     * and should have the order minLon,minLat, maxLon, maxLat.
     *
     * @param x The tile index on the X axis.
     * @param y The tile index on the y axis.
     * @param zoom the current zoom level.
     */
    fun buildTileBbox(x: Int, y: Int, zoom: Int): String {
        // Fixed at 256 px regardless of the map's tile size.
        val tileSized = 256

        // The top edge of row y gives maxLat and row y + 1 gives minLat, so rows count southwards.
        val maxLat = tileMath.tileYToLat(y.toLong(), zoom, tileSized)
        val minLon = tileMath.tileXToLon(x.toLong(), zoom, tileSized)
        val minLat = tileMath.tileYToLat(y.toLong() + 1, zoom, tileSized)
        val maxLon = tileMath.tileXToLon(x.toLong() + 1, zoom, tileSized)

        return bboxToString(minLon, minLat, maxLon, maxLat)
    }

    /**
     * @param bbox The bbox to create the string of.
     * @return The created string representation of the given bbox.
     */
    fun bboxParam(bbox: BBox): String {
        return bboxToString(bbox.minLon, bbox.minLat, bbox.maxLon, bbox.maxLat)
    }

    /**
     * Convert LatLon in WGS84 coordinates to Mercator coordinates in meter for EPSG:3857.
     *
     * @param out The array to fill, a new one is created if null.
     * @return The array containing the north-south value at index 0 and the east-west value at index 1.
     */
    fun toMercator(latitude: Double, longitude: Double, out: DoubleArray?): DoubleArray {
        // A given array is filled in place and needs at least two elements; northing goes to index
        // 0, easting to index 1.
        val x = out ?: DoubleArray(2)

        x[1] = longitude * EARTH_HALF_CIRCUMFERENCE / 180.0
        // Latitude 0 gives tan(pi/4) = 1, so the log is 0; latitudes near ±90 grow without bound.
        var y = Math.log(tan((90 + latitude) * Math.PI / 360.0)) / (Math.PI / 180.0)
        y = y * EARTH_HALF_CIRCUMFERENCE / 180.0
        x[0] = y

        return x
    }

    /**
     * Get the minimum and maximum zoom levels for a WMS layer by inspecting the layer data.
     *
     * @param layer the WMS layer to check zoom levels for.
     * @param tileSize the tile size used for the map (map service dependent)
     * @param maxZoom The max zoom to check against the ground resolution.
     * @return The scale range as minimum zoom level as first item and maximum zoom level as second item or null if
     * no scale parameter or bounding box was given for the layer.
     */
    fun getScaleRange(layer: Capability.Layer, tileSize: Int, maxZoom: Int): IntArray? {
        val layerParent = layer.parentLayer
        val layerBbox: BBox?
        val passedParent: Capability.Layer?

        val layerHasScale = layer.hasParam("ScaleHint")
        // Scale hints come from the layer, else from its parent; null when neither has them or
        // neither has a bounding box.
        if (layerHasScale || layerParent?.hasParam("ScaleHint") == true) {
            val curLayerBbox = layer.boundingBox
            if (curLayerBbox == null && layerParent?.boundingBox == null) {
                return null
            }
            layerBbox = curLayerBbox
            passedParent = layerParent
        } else {
            return null
        }

        var scaleHintMinDenominator = layer.getDouble("ScaleHintMin")
        var scaleHintMaxDenominator = layer.getDouble("ScaleHintMax")
        // Without its own hint, both min and max come from the parent.
        if (!layerHasScale) {
            scaleHintMinDenominator = passedParent!!.getDouble("ScaleHintMin")
            scaleHintMaxDenominator = passedParent.getDouble("ScaleHintMax")
        }
        // scale denominator to resolution
        val scaleHintMinResolution = scaleHintMinDenominator / sqrt(2.0)
        val scaleHintMaxResolution = scaleHintMaxDenominator / sqrt(2.0)

        val bbox = layerBbox ?: passedParent?.boundingBox
        val center = AGeoPoint()
        // The center latitude is used because ground resolution depends on latitude.
        bbox!!.getCenter(center)
        val latitude = center.latitude

        var minZoom = 0
        // Stays at the passed value when no level is finer than the min hint.
        var maxZoom = maxZoom
        // A negative maxZoom skips both loops and yields [0, maxZoom].
        if (maxZoom >= 0) {
            for (z in 0..maxZoom) {
                // first zoom level finer than the max resolution hint, else 0
                val res = tileMath.groundResolution(latitude, z, tileSize)
                // If no level is finer than the max hint, minZoom stays 0.
                if (res < scaleHintMaxResolution) {
                    minZoom = z
                    break
                }
            }
        }
        if (maxZoom >= 0) {
            for (z in 0..maxZoom) {
                // first zoom level finer than the min resolution hint, else the given max zoom
                val res = tileMath.groundResolution(latitude, z, tileSize)
                if (res < scaleHintMinResolution) {
                    maxZoom = z
                    break
                }
            }
        }
        return intArrayOf(minZoom, maxZoom)
    }

}
