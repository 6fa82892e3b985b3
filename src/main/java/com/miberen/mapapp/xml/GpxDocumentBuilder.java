/*
 * Produces the opening text of a GPX document as one string: the XML declaration, the gpx root
 * start tag with version, namespace, creator and schema location attributes, and the document
 * name. Callers write this text first, then their own track or route elements. Neither method
 * emits the end tag of gpx, so callers must close the root element themselves.
 */
package com.miberen.mapapp.xml;

/**
 * Builder for GPX elements.
 */
public final class GpxDocumentBuilder {

    /**
     * Goes into the creator attribute of the root element; a null value passes the constructor but
     * makes both build methods throw NullPointerException.
     */
    private final String creator;

    public GpxDocumentBuilder(String creator) {
        this.creator = creator;
    }

    public GpxDocumentBuilder() {
        // Uses a fixed creator string when the caller gives none.
        this("EXAMPLECORP");
    }

    /**
     * Builds the xml declaration, the opening GPX 1.0 root element and the name element.
     */
    public String buildGpx10(String name) {
        if (creator == null)
            throw new NullPointerException("creator");
        StringBuilder sb = new StringBuilder();
        // header
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>").append("\n");
        sb.append(
                XmlWriter.INSTANCE.openTagWithAttributes("gpx",
                        new String[]{"version", "xmlns", "creator", "xmlns:xsi",
                                "xsi:schemaLocation"}, new String[]{
                                "1.0",
                                "http://www.topografix.com/GPX/1/0",
                                creator,
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd"}));
        // The name passes through escapeXml before it is wrapped in the name element; the other
        // texts in these methods are written as given.
        sb.append(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(name)));
        return sb.toString();
    }

    /**
     * Builds the xml declaration, the opening GPX 1.1 root element and the metadata
     * block holding the name and a link.
     */
    public String buildGpx11(String name) {
        if (creator == null)
            throw new NullPointerException("creator");
        StringBuilder sb = new StringBuilder();
        // header
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>").append("\n");
        sb.append(
                XmlWriter.INSTANCE.openTagWithAttributes("gpx",
                        new String[]{"version", "xmlns", "creator", "xmlns:xsi",
                                "xsi:schemaLocation"}, new String[]{
                                "1.1",
                                "http://www.topografix.com/GPX/1/1",
                                creator,
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd"}));
        // In version 1.1 the name sits inside a metadata block rather than directly under the
        // root. The link element is opened with its href, given a text child and closed before
        // metadata closes.
        sb.append(XmlWriter.INSTANCE.openTagLine("metadata"));
        sb.append(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(name)));
        sb.append(XmlWriter.INSTANCE.elementWithAttribute("link", "href", "http://www.examplecorp.example"));
        sb.append(XmlWriter.INSTANCE.element("text", "EXAMPLECORP"));
        sb.append(XmlWriter.INSTANCE.closeTag("link"));
        sb.append(XmlWriter.INSTANCE.closeTag("metadata"));
        return sb.toString();
    }
}
