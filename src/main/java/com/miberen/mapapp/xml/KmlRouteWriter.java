/*
 * Exports routes to a KML file. It writes the XML declaration, a kml root with its namespace, a
 * Document named after the output file and shared line and circle styles. Each route then becomes
 * one Placemark. A Placemark holds the route name, summary data written by KmlUtils, the #track
 * style and a MultiGeometry with a single LineString. Output goes unbuffered to a FileWriter, and
 * an IOException is rethrown unchecked after the writer closes.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.util.GeoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * KML writer for routes.
 */
public final class KmlRouteWriter extends SingleItemWriter<Route> {

    @Override
    public File export(Context ctx, File outFile, List<? extends Route> routes) {
        try (FileWriter out = new FileWriter(outFile)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.write("\n");

            // The kml element is closed only after all routes have been written, at the end of the
            // try block.
            String kmlXmlns = XmlWriter.INSTANCE.elementWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2");
            out.write(kmlXmlns);
            String docTag = XmlWriter.INSTANCE.openTagLine("Document");
            out.write(docTag);

            String eleDocName = XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(outFile.getName()));
            out.write(eleDocName);


            out.write(KmlUtils.INSTANCE.lineStyle());

            // Both circle styles are declared once per document, before any Placemark.
            out.write(KmlUtils.INSTANCE.greenCircleStyle("sh_grn-circle"));
            out.write(KmlUtils.INSTANCE.redCircleStyle("sh_red-circle"));

            // Reused across iterations and reassigned for each route before its coordinates are
            // written.
            ArrayList<AGeoPoint> points;
            for (Route tRoute : routes) {
                /*
                 * Each route becomes a Placemark with a LineString of its via
                 * points, or of its points if it has no via points.
                 */

				String elDocTag = XmlWriter.INSTANCE.openTagLine("Placemark");
				out.write(elDocTag);

				String eleName = XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(tRoute.summary.name));
				out.write(eleName);

                KmlUtils.INSTANCE.writeRouteData(ctx, out, tRoute.summary);

				String eleStyle = XmlWriter.INSTANCE.element("styleUrl", "#track");
				out.write(eleStyle);

				String multiGeom = XmlWriter.INSTANCE.openTagLine("MultiGeometry");
				out.write(multiGeom);

				String lineString = XmlWriter.INSTANCE.openTagLine("LineString");
				out.write(lineString);


                out.write(XmlWriter.INSTANCE.openTag("coordinates"));
                // Via points are used when the list is non-null and non-empty. A route with a null
                // or empty via list falls back to its full point list.
                points = (tRoute.viaPoints != null && !tRoute.viaPoints.isEmpty()) ? tRoute.viaPoints : tRoute.points;
                // Each point is written as formatted longitude, comma, latitude, comma, altitude,
                // then a space. KML wants longitude first, and the tuples end up space-separated
                // with a trailing space after the last one.
                for (AGeoPoint tPoint : points) {
                    out.write(GeoUtils.formatCoordinate(tPoint.getLongitude()));
                    out.write(",");
                    out.write(GeoUtils.formatCoordinate(tPoint.getLatitude()));
                    out.write(",");

                    out.write(GeoUtils.formatAltitude(tPoint.getAltitude()));
                    out.write(" ");
                }

                // An empty point list still produces an empty but well-formed coordinates element.
                out.write(XmlWriter.INSTANCE.closeTag("coordinates"));

				String lineStringEnd = XmlWriter.INSTANCE.closeTag("LineString");
				out.write(lineStringEnd);

				String multiGeomEnd = XmlWriter.INSTANCE.closeTag("MultiGeometry");
				out.write(multiGeomEnd);

				String elDocTagEnd = XmlWriter.INSTANCE.closeTag("Placemark");
				out.write(elDocTagEnd);
			}

			// Closing order mirrors opening order, Document before kml, so the file stays
			// well-formed.
			String elDocTagEnd = XmlWriter.INSTANCE.closeTag("Document");
			out.write(elDocTagEnd);

			String elKMLTagEnd = XmlWriter.INSTANCE.closeTag("kml");
			out.write(elKMLTagEnd);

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
