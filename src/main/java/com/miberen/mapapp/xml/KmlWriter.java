/*
 * Exports waypoints to a KML file with a plain kml root and one Placemark per waypoint. export
 * writes the document frame and hands each waypoint to writePlacemark, which writes to the same
 * buffered writer. Each Placemark carries a name, a description, waypoint data from KmlUtils, a
 * TimeStamp and a Point. The context given to the constructor is the one used for waypoint data;
 * the one passed to export is not read. An IOException is rethrown unchecked after the writer
 * closes.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Write KML data files.
 */
public final class KmlWriter extends SingleItemWriter<WayPoint> {

    /**
     * Used only by writePlacemark, which passes it to KmlUtils.writeWayPointData.
     */
    private final Context ctx;

    public KmlWriter(Context ctx) {
		super();
		this.ctx = ctx;
	}

    private void writePlacemark(BufferedWriter out, WayPoint wPoint) throws IOException {
		/*
		 * A waypoint becomes a Placemark with name, description, its data,
		 * a TimeStamp and a Point with its coordinates.
		 */
    	Location loc = wPoint.getLocation();

    	String elDocTag = XmlWriter.INSTANCE.openTagLine("Placemark");
		out.write(elDocTag);

		String eleName = XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(wPoint.getName()));
		out.write(eleName);

		String eleDescr = XmlWriter.INSTANCE.element("description", XmlWriter.INSTANCE.escapeXml(wPoint.getDescription()));
		out.write(eleDescr);

        KmlUtils.INSTANCE.writeWayPointData(ctx, out, wPoint);

        String elTMTag = XmlWriter.INSTANCE.openTagLine("TimeStamp");
		out.write(elTMTag);
		
		// The timestamp is taken from the waypoint's Location time, whereas the GPX writer uses
		// WayPoint.getTime.
		String timeWhen = XmlWriter.INSTANCE.element("when", IsoDateFormat.formatIso(wPoint.getLocation().getTime()));
		out.write(timeWhen);

		String elTSTagEnd = XmlWriter.INSTANCE.closeTag("TimeStamp");

		out.write(elTSTagEnd);

		String elPointTag = XmlWriter.INSTANCE.openTagLine("Point");
		out.write(elPointTag);

		// Point coordinates are written longitude first, joined by commas as lon,lat,alt.
		String lon = GeoUtils.formatCoordinate(loc.getLongitude());
		String lat = GeoUtils.formatCoordinate(loc.getLatitude());
		String alt = GeoUtils.formatAltitude(loc.getAltitude());

		String eleCoords = XmlWriter.INSTANCE.element("coordinates", lon + "," + lat + "," + alt);
		out.write(eleCoords);

		String elPointTagEnd = XmlWriter.INSTANCE.closeTag("Point");
		out.write(elPointTagEnd);

		String elDocTagEnd = XmlWriter.INSTANCE.closeTag("Placemark");
		out.write(elDocTagEnd);
	}

    @Override
    public File export(Context ctx, File outFile, List<? extends WayPoint> waypoints) {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outFile))) {
        	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        	String kmlXmlns = XmlWriter.INSTANCE.elementWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2");
        	out.write(kmlXmlns);

        	String docTag = XmlWriter.INSTANCE.openTagLine("Document");
        	out.write(docTag);

        	// An empty list still gives a complete file with an empty Document.
        	for (WayPoint wPoint : waypoints) {
        		writePlacemark(out, wPoint);
        	}
        	
        	// For a String, Writer.append writes exactly what write would.
        	out.append(XmlWriter.INSTANCE.closeTag("Document"));
        	out.append(XmlWriter.INSTANCE.closeTag("kml"));

        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        return outFile;
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
