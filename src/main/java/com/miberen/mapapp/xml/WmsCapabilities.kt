package com.miberen.mapapp.xml

import com.miberen.mapapp.model.BBox

/**
 * Wrapper class for WMS features.
 *
 */
class WmsCapabilities {

    /**
     * This list is shared and mutable. Anything added here changes what getSupportedMapFormats
     * keeps for every instance.
     */
    companion object {
        /**
         * The image mimetypes supported by this lib.
         * The WMS-server might support other mimetypes.
         */
        val supportedImageFormats: ArrayList<String> = arrayListOf("image/png", "image/jpeg", "image/jpg")
    }


    /*
     * Human-readable servername (for getCapabilities)
     */
    var name: String? = null

    var version: String? = null

    /*
     * Capability part (main)
     */
    /**
     * An encapsulation of information related to the services provided.
     */
    var service: ServiceInfo? = null

    /**
     * Information helpful to a client application so it can reason about
     * how it should hand off the retrieved data for display.
     */
    var capability: Capability? = null

    /**
     * All the details in one String.
     *
     * @return The details.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        // The nullable var property is copied to a local so the compiler can smart-cast it after
        // the null check.
        var tmpSrvInfo: ServiceInfo? = service
        if (tmpSrvInfo != null) {
            sb.append("Service:\n").append("------------------------\n")
            sb.append(tmpSrvInfo.toString())
            sb.append("\n")
            sb.append("\n")
        }
        var tmpCapInfo: Capability? = capability
        if (tmpCapInfo != null) {
            sb.append("Capabilities:\n").append("------------------------\n")
            sb.append(tmpCapInfo.toString())
            sb.append("\n")
        }
        return sb.toString()
    }

    /**
     * Information describing the server and the service as a whole.
     */
    class ServiceInfo {
        /**
         * human-readable name
         */
        var name: String? = null

        /**
         * short title
         */
        var title: String? = null

        /**
         * brief narrative summary
         */
        var summary: String? = null

        /**
         * list of keywords or keyword phrases that help catalogue searching
         */
        var keywords: ArrayList<String>? = null

        /**
         * URL
         */
        var onlineResource: String? = null

        /**
         * fees imposed or "none"
         */
        var fees: String? = null

        /**
         * access constraints imposed or "none"
         */
        var accessConstraints: String? = null

        var contactMail: String? = null

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("Name:\t").append(name!!).append("\n")
            sb.append("Title:\t").append(title!!).append("\n")
            sb.append("Abstract:\t").append(summary!!).append("\n")
            if (keywords != null) {
                sb.append("Keywords:\t")
                // Each keyword is followed by a space, so the line ends with a trailing space.
                keywords?.forEach {
                    sb.append(it).append(" ")
                }
            }
            sb.append("\n")
            sb.append("OnlineResource:\t").append(onlineResource).append("\n")
            sb.append("Fees:\t").append(fees).append("\n")
            sb.append("ContactMail:\t").append(contactMail).append("\n")
            sb.append("AccessContstraints:\t").append(accessConstraints).append("\n")
            return sb.toString()
        }
    }

    /**
     * Tells the functions supported by this server and the formats supported
     * for each as well as listing the data capabilities of each layer served.
     * At least one layer must be listed.
     */
    class Capability {
        /**
         * The MIME Types of the graphical formats in which a map can be
         * requested from this server.
         */
        var mapFormats: ArrayList<String>? = null

        /**
         * The URLs (http:, https:, ftp:, file:) that should be used submit a
         * map request to this server when using the GET method.
         */
        var mapGetHref: String? = null

        /**
         * The URLs (http:, https:, ftp:, file:) that should be used submit a
         * map request to this server when using the POST method.
         */
        var mapPostHref: String? = null

        /**
         * The top-most layer (contains the children)
         */
        var layer: Layer? = null

        val preferredHref: String?
            get() {
                // GET is preferred. The POST href is used only when no GET href was parsed.
                return mapGetHref ?: mapPostHref
            }

        fun findImageFormat(imgFormat: String): String? {
            // The match is a case-insensitive substring check, so "png" matches "image/png;
            // mode=8bit". The first hit in the server's order wins. Returns null when there are no
            // formats or nothing matches.
            return mapFormats?.find {
                it.toLowerCase().contains(imgFormat.toLowerCase())
            }
        }

        /**
         * Retrieve the supported mimetypes list
         *
         * @return The list of all [.supportedImageFormats] or null.
         */
        fun getSupportedMapFormats(): ArrayList<String>? {
            val mapFormats = this.mapFormats
            if (mapFormats == null || mapFormats.size == 0) {
                return null
            }

            val list = ArrayList<String>()
            for (i in mapFormats) {
                // Unlike findImageFormat, this is an exact, case-sensitive match, so "image/PNG"
                // or "image/png; mode=8bit" is left out. Null or empty input gives null, but input
                // with no supported format gives an empty list.
                if (WmsCapabilities.supportedImageFormats.contains(i))
                    list.add(i)
            }

            return list
        }

        val crsList: ArrayList<String>?
            get() {
                // Only the top-most layer's CRS list is read. CRS entries on child layers are
                // never consulted here.
                val crsList = this.layer?.crsList
                if (crsList != null && crsList.size > 0) {
                    val _crsList = ArrayList<String>()
                    for (crs in crsList) {
                        // Matching is by substring, so "EPSG:4326" and
                        // "urn:ogc:def:crs:EPSG::3857" are both kept, while an entry like "CRS:84"
                        // is dropped. Order follows the server's list.
                        if (crs.contains("3857") || crs.contains("4326") || crs.contains("900913"))
                            _crsList.add(crs)
                    }
                    // When no entry matches, the result is null rather than an empty list, just as
                    // when the layer has no CRS list.
                    if (_crsList.size > 0) {
                        return _crsList
                    }
                }
                return null
            }

        /**
         * Nested Layer tree
         *
         * @return the named top-most layer and its named child layers
         */
        fun getLayerList(): ArrayList<Layer> {
            val list = ArrayList<Layer>()
            val layer = this.layer
            // A layer counts only if its name has at least one character above a space once
            // trimmed. Only the top layer and its direct children are checked, not deeper
            // descendants.
            if (layer != null && layer.name != null && layer.name?.trim { it <= ' ' }?.isNotEmpty() == true)
                list.add(layer)
            val layerList = layer?.childLayers
            if (layerList != null) {
                for (l in layerList) {
                    if (l.name != null && l.name?.trim { it <= ' ' }?.isNotEmpty() == true) {
                        list.add(l)
                    }
                }
            }
            return list
        }

        /**
         * Class for capability.layer
         *
         */
        class Layer : TypedValueStore() {

            /**
             * The name by which a client may reference this layer
             */
            var name: String? = null

            /**
             * human-readable title usually displayed by the client GUI
             */
            var title: String? = null

            /**
             * brief narrative summary of the data in this layer
             */
            var summary: String? = null

            /**
             * list of words or phrases
             */
            var keywords: ArrayList<String>? = null

            /*
             * CRS list
             */
            var crsList: ArrayList<String>? = null

            /**
             * Bounding Box
             */
            var boundingBox: BBox? = null

            /*
             * Nested Layer tree
             */
            var parentLayer: Layer? = null

            var childLayers: ArrayList<Layer>? = null

            override fun toString(): String {
                val sb = StringBuilder()
                title?.let {
                    sb.append(it)
                }
                name?.let {
                    // The result is "Title (name)" when both are set, or just one of them, or an
                    // empty string when neither is.
                    if (sb.isNotEmpty()) {
                        sb.append(" (").append(it).append(")")
                    } else {
                        sb.append(it)
                    }
                }
                return sb.toString()
            }
        }

        override fun toString(): String {
            val sb = StringBuilder()
            if (mapFormats != null) {
                sb.append("MapFormats:\t")
                mapFormats?.forEach {
                    sb.append(it).append("  ")
                }
            }
            sb.append("\n")
            sb.append("getMapGetHref:\t").append(mapGetHref).append("\n")
            sb.append("getMapPostHref:\t").append(mapPostHref).append("\n\n")
            val layer = this.layer
            if (layer != null) {
                sb.append("Layer:\n")
                sb.append(layer.toString())
            }
            return sb.toString()
        }
    }
}
