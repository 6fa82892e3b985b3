/*
 * Track exporter whose parent class is always given a new KmlTrackWriter.
 */
package com.miberen.mapapp.xml;

public final class XmlTrackExporter extends KmlZipTrackWriter {

    public XmlTrackExporter() {
        super(new KmlTrackWriter());
    }
}
