/*
 * Downloads a WMS capabilities document over HTTP and streams it through a SAX handler that fills
 * a WmsCapabilities object with service metadata, GetMap formats and endpoints, and a layer tree
 * with CRS lists, keywords, scale hints and bounding boxes. getCapabilities delegates to
 * parseCapabilities, which builds a namespace-aware parser, detects the character encoding, opens
 * the connection and parses from the decoded stream. The handler keeps state across callbacks.
 * startElement sets context flags and decides whether text should be collected. characters appends
 * that text into a buffer. endElement reads the trimmed text and stores it according to the flags
 * that are still set. Handler state is never reset, so each parse creates a fresh handler.
 */
package com.miberen.mapapp.xml

import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

/**
 * SAX parser for OGC WMS Capabilities descriptions.
 */
class CapabilitiesParser {

    /**
     * SAX handler that collects the parsed description into a [WmsCapabilities] object.
     */
    private class CapabilitiesHandler : DefaultHandler() {

        /**
         * The result built up during parsing. service and capability stay null until their Service
         * and Capability elements start, and later branches dereference them with !!, so text for
         * them must come after those start tags.
         */
        val capabilities = WmsCapabilities()

        /**
         * A new buffer is created at the end of each startElement that enables collection, so it
         * only holds the current element's text (or the last collected element's text afterwards).
         */
        private var textBuffer: StringBuilder? = null

        // set while the character content of the current element is collected
        private var textPending = false

        /**
         * Context flags are set in startElement and cleared in endElement. Of these, inService,
         * inGetMap, inGet, inPost, inStyle and inBoundingBox are the ones consulted to decide
         * where a value is stored.
         */
        private var inService = false
        private var inName = false
        private var inTitle = false
        private var inAbstract = false
        private var inKeywordList = false
        private var inKeyword = false
        private var inGet = false
        private var inPost = false
        private var inOnlineResource = false
        private var inContactEmail = false
        private var inFees = false
        private var inAccessConstraints = false

        private var inCapability = false
        private var inRequest = false
        private var inGetMap = false
        private var inFormat = false

        /**
         * Number of currently open Layer elements. Zero means outside any layer, and every
         * layer-specific branch requires it to be above zero.
         */
        private var layerDepth = 0
        private var rootLayer: WmsCapabilities.Capability.Layer? = null
        private var currentLayer: WmsCapabilities.Capability.Layer? = null

        private var inStyle = false

        private var inCRS = false
        private var inScaleHint = false
        private var inBoundingBox = false
        private var inServiceException = false

        /**
         * The latest EX_GeographicBoundingBox edge values. They default to 0.0 and are not cleared
         * between boxes, so a missing edge element keeps 0.0 or the previous box's value.
         */
        private var northBound = 0.0
        private var southBound = 0.0
        private var eastBound = 0.0
        private var westBound = 0.0

        private val readText: String?
            get() {
                val text = textBuffer?.toString()
                // Removes all characters up to and including space (control characters and
                // whitespace) from both ends. It yields null only before any buffer has been
                // created.
                return text?.trim { it <= ' ' }
            }

        /**
         * Returning empty content for every external entity keeps the parser from fetching
         * referenced DTDs.
         */
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            // external DTDs and entities are not loaded, they resolve to empty content
            return InputSource(StringReader(""))
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (textPending) {
                // textPending is only true after startElement has created the buffer, so the !!
                // holds. Text arriving in several chunks is appended in order.
                textBuffer!!.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, localName: String, name: String) {
            // Matching on localName relies on the parser being namespace-aware. Without that,
            // localName can be empty and no branch would match.
            when (localName) {
                "Service" -> inService = false
                "Capability" -> inCapability = false
                "Request" -> inRequest = false
                "GetMap" -> inGetMap = false
                "Get" -> inGet = false
                "Post" -> inPost = false
                "Name" -> {
                    // Inside Service the name belongs to the service. Otherwise it belongs to the
                    // current layer, except inside a Style, whose Name must not overwrite the
                    // layer's.
                    if (inService) {
                        capabilities.service!!.name = readText
                    } else if (layerDepth > 0 && !inStyle) {
                        currentLayer!!.name = readText
                    }
                    inName = false
                }
                "Title" -> {
                    if (inService) {
                        capabilities.service!!.title = readText
                    } else if (layerDepth > 0 && !inStyle) {
                        currentLayer!!.title = readText
                    }
                    inTitle = false
                }
                "CRS", "SRS" -> {
                    if (layerDepth > 0) {
                        val crs = readText
                        if (crs != null) {
                            // crsList was created on the CRS/SRS start tag when layerDepth > 0, so
                            // the !! holds here.
                            currentLayer!!.crsList!!.add(crs)
                        }
                    }

                    inCRS = false
                }
                "Abstract" -> {
                    if (inService) {
                        capabilities.service!!.summary = readText
                    } else if (layerDepth > 0 && !inStyle) {
                        currentLayer!!.summary = readText
                    }
                    inAbstract = false
                }
                "Layer" -> layerDepth--
                "Format" -> {
                    if (inGetMap && readText != null) {
                        // Formats are kept only inside GetMap, which created mapFormats. Formats
                        // of other requests are ignored.
                        capabilities.capability!!.mapFormats!!.add(readText!!)
                    }

                    inFormat = false
                }
                "KeywordList" -> inKeywordList = false
                "Keyword" -> {
                    if (inService) {
                        // Keyword lists are only created by a KeywordList start tag. A Keyword
                        // outside one, or an empty Keyword that leaves readText null, throws
                        // NullPointerException.
                        capabilities.service!!.keywords!!.add(readText!!)
                    } else if (layerDepth > 0) {
                        currentLayer!!.keywords!!.add(readText!!)
                    }
                    inKeyword = false
                }
                "ContactElectronicMailAddress" -> {
                    if (inService) {
                        capabilities.service!!.contactMail = readText
                    }
                    inContactEmail = false
                }
                "Fees" -> {
                    if (inService) {
                        capabilities.service!!.fees = readText
                    }
                    inFees = false
                }
                "ServiceException" -> {
                    inServiceException = false
                    capabilities.version = readText
                }
                "AccessConstraints" -> {
                    if (inService) {
                        capabilities.service!!.accessConstraints = readText
                    }
                    inAccessConstraints = false
                }
                "OnlineResource" -> inOnlineResource = false
                "MinScaleDenominator" -> currentLayer!!.setHint("MinScaleDenominator", readText!!)
                "MaxScaleDenominator" -> currentLayer!!.setHint("MaxScaleDenominator", readText!!)
                "westBoundLongitude" -> if (inBoundingBox) {
                    // A non-numeric edge value throws NumberFormatException, which is not caught
                    // anywhere in this class and aborts the parse.
                    westBound = java.lang.Double.parseDouble(readText!!)
                }
                "eastBoundLongitude" -> if (inBoundingBox) {
                    eastBound = java.lang.Double.parseDouble(readText!!)
                }
                "southBoundLatitude" -> if (inBoundingBox) {
                    southBound = java.lang.Double.parseDouble(readText!!)
                }
                "northBoundLatitude" -> if (inBoundingBox) {
                    northBound = java.lang.Double.parseDouble(readText!!)
                }
                "EX_GeographicBoundingBox" -> {
                    // BBox takes north, east, south, west. For example, west -10, east 20, south
                    // 35 and north 60 give BBox(60.0, 20.0, 35.0, -10.0).
                    currentLayer!!.boundingBox = BBox(northBound, eastBound, southBound, westBound)
                    inBoundingBox = false
                }
                "Style" -> inStyle = false
                "WMTException" -> {
                    capabilities.version = readText
                    inScaleHint = false
                }
            }

            // Collection stops at every end tag, including a nested child's. Any text after a
            // child element closes is not gathered into the parent's buffer.
            textPending = false
        }


        override fun startElement(uri: String, localName: String, name: String, atts: Attributes) {
            when (localName) {
                "WMT_MS_Capabilities", "WMS_Capabilities" -> capabilities.version = atts.getValue("version")
                "Service" -> {
                    capabilities.service = WmsCapabilities.ServiceInfo()
                    inService = true
                }
                "Capability" -> {
                    capabilities.capability = WmsCapabilities.Capability()
                    inCapability = true
                }
                "Request" -> inRequest = true
                "GetMap" -> {
                    // Each GetMap element starts a new format list, replacing any earlier one.
                    capabilities.capability!!.mapFormats = ArrayList()
                    inGetMap = true
                }
                "Name" -> {
                    textPending = true
                    inName = true
                }
                "Title" -> {
                    textPending = true
                    inTitle = true
                }
                "CRS", "SRS" -> {
                    // The list is created lazily on the first CRS/SRS of a layer, so a layer with
                    // no CRS entries keeps a null crsList.
                    if (layerDepth > 0 && currentLayer!!.crsList == null) {
                        currentLayer!!.crsList = ArrayList()
                    }
                    textPending = true
                    inCRS = true
                }
                "Abstract" -> {
                    textPending = true
                    inAbstract = true
                }
                "KeywordList" -> {
                    // A fresh list replaces the previous one on every KeywordList. Service and
                    // layer lists are set independently.
                    if (inService) {
                        capabilities.service!!.keywords = ArrayList()
                    }
                    if (layerDepth > 0) {
                        currentLayer!!.keywords = ArrayList()
                    }
                    inKeywordList = true
                }
                "Keyword" -> {
                    textPending = true
                    inKeyword = true
                }
                "Format" -> {
                    textPending = true
                    inFormat = true
                }
                "Get" -> inGet = true
                "Post" -> inPost = true
                "ContactElectronicMailAddress" -> {
                    textPending = true
                    inContactEmail = true
                }
                "Fees" -> {
                    textPending = true
                    inFees = true
                }
                "ServiceException" -> inServiceException = true
                "AccessConstraints" -> {
                    textPending = true
                    inAccessConstraints = true
                }
                "ScaleHint" -> {
                    if (layerDepth > 0) {
                        val min = atts.getValue("min")
                        val max = atts.getValue("max")
                        if (min != null && max != null) {
                            try {
                                // The min and max values are parsed one after the other. If
                                // min="1000" and max="abc", ScaleHintMin becomes 1000.0, the
                                // exception is logged, and neither ScaleHintMax nor the ScaleHint
                                // flag is set.
                                currentLayer!!.setHint("ScaleHintMin", java.lang.Double.parseDouble(min.trim { it <= ' ' }))
                                currentLayer!!.setHint("ScaleHintMax", java.lang.Double.parseDouble(max.trim { it <= ' ' }))
                                currentLayer!!.setHint("ScaleHint", true)
                            } catch (e: NumberFormatException) {
                                AppLog.logException(e)
                            }

                        }
                    }
                    inScaleHint = true
                }
                "WMTException" -> inScaleHint = true
                "OnlineResource" -> {
                    // The href is routed by context. Inside Service it is the service resource.
                    // Inside GetMap it goes to the GET or POST endpoint depending on which of
                    // those elements is open. Elsewhere it is ignored.
                    val http = atts.getValue("xlink:href")
                    if (inService) {
                        capabilities.service!!.onlineResource = http
                    } else if (inGetMap) {
                        if (inGet) {
                            capabilities.capability!!.mapGetHref = http
                        } else if (inPost) {
                            capabilities.capability!!.mapPostHref = http
                        }
                    }
                    inOnlineResource = true
                }
                "LatLonBoundingBox" -> if (layerDepth > 0) {
                    // Arguments follow BBox's north, east, south, west order. For example, minx
                    // 5.8, miny 47.2, maxx 15.0, maxy 55.1 give BBox(55.1, 15.0, 47.2, 5.8). A
                    // missing or non-numeric attribute throws and ends the parse.
                    currentLayer!!.boundingBox = BBox(atts.getValue("maxy").toDouble(), atts.getValue("maxx").toDouble(), atts.getValue("miny").toDouble(), atts.getValue("minx").toDouble())
                }
                "Layer" -> {
                    // The first Layer becomes the root stored on the capability. Every later
                    // Layer, at any depth, is added to the root's childLayers with the root as its
                    // parent, so the result has exactly two levels.
                    if (layerDepth == 0) {
                        currentLayer = WmsCapabilities.Capability.Layer()
                        rootLayer = currentLayer
                        capabilities.capability!!.layer = currentLayer
                    } else {
                        // create new one and link it and parent
                        val parent = capabilities.capability!!.layer
                        if (parent!!.childLayers == null) {
                            parent.childLayers = ArrayList()
                        }

                        currentLayer = WmsCapabilities.Capability.Layer()
                        currentLayer!!.parentLayer = rootLayer
                        capabilities.capability!!.layer!!.childLayers!!.add(currentLayer!!)
                    }

                    // Incremented after creation so the new layer's own child elements see a depth
                    // above zero.
                    layerDepth++
                }
                "Style" -> inStyle = true
                "westBoundLongitude", "eastBoundLongitude", "southBoundLatitude", "northBoundLatitude" -> textPending = true
                "EX_GeographicBoundingBox" -> inBoundingBox = true
                "MinScaleDenominator" -> textPending = true
                "MaxScaleDenominator" -> textPending = true
            }

            // Collection for this element starts from an empty buffer.
            if (textPending) {
                textBuffer = StringBuilder()
            }
        }

        companion object {
            /**
             * Filled once when the class loads with four bounding-box edge names and the two
             * exception element names.
             */
            private val bboxElementNames = ArrayList<String>()

            init {
                bboxElementNames.add("westBoundLongitude")
                bboxElementNames.add("eastBoundLongitude")
                bboxElementNames.add("northBoundLatitude")
                bboxElementNames.add("southBoundLatitude")
                bboxElementNames.add("ServiceException")
                bboxElementNames.add("WMTException")
            }
        }
    }

    /**
     * Parse the givenn 'Capabilities' description and returns it as a structured
     * object of type [WmsCapabilities].
     *
     * @param baseUrl The URL for the 'Capabilities' request
     */
    @Throws(IOException::class, SAXException::class)
    private fun parseCapabilities(baseUrl: String): WmsCapabilities? {
        try {
            val spf = SAXParserFactory.newInstance()
            // Namespace awareness gives startElement and endElement the local names the handler
            // switches on.
            spf.isNamespaceAware = true
            val sp = spf.newSAXParser()

            val handler = CapabilitiesHandler()

            // The encoding is determined before the main connection is opened, then used to decode
            // its byte stream.
            val enc = XmlWriter.INSTANCE.detectEncodingFromUrl(URL(baseUrl))

            val url = URL(baseUrl)
            val con = url.openConnection() as HttpURLConnection
            try {
                // use closes the stream, and the finally block then disconnects, even when parsing
                // throws.
                con.inputStream.use { isr ->
                    val isrReader = InputStreamReader(isr, enc)
                    sp.parse(InputSource(isrReader), handler)
                }
            } finally {
                con.disconnect()
            }

            // Whatever the handler collected is returned. Absent sections stay null rather than
            // causing an error.
            return handler.capabilities
        } catch (e: ParserConfigurationException) {
            AppLog.logException(e)
            // Only a parser setup failure yields null. I/O, SAX and number-format errors propagate
            // to the caller.
            return null
        }
    }

    /**
     * Get the 'Capabilities' description.
     *
     * @param baseUrl The URL for the 'Capabilities' request
     */
    @Throws(IOException::class, SAXException::class)
    fun getCapabilities(baseUrl: String): WmsCapabilities? {
        // Each call performs a new network request and a full parse, and nothing is cached.
        return parseCapabilities(baseUrl)
    }
}
