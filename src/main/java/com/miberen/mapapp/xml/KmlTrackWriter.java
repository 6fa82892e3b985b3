/*
 * Exports track sets to a KML file that uses the gx extension track format. After the XML
 * declaration it writes the kml root with namespaces from KmlUtils, document flags, styles and a
 * Schema that declares accuracy and speed arrays. Each track set then becomes a Placemark whose
 * gx:Track holds parallel lists of when, gx:coord and value elements. The points come once from
 * TrackMath.getTrackPoints and are iterated four times, so every list has one entry per point in
 * the same order. Output is buffered, and an IOException is rethrown unchecked once the writer has
 * closed.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateFormat;
import com.miberen.mapapp.util.TrackMath;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Write KML data files.
 */
public final class KmlTrackWriter extends SingleItemWriter<TrackSet> {

    /**
     * Locale.US makes the decimal separator a dot whatever the device locale. The pattern drops
     * trailing zeros, so 3.14 prints as "3.1" and 5.0 as "5".
     */
    private final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
    private final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    @Override
    public File export(Context ctx, File outFile, List<? extends TrackSet> tracks) {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outFile))) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.write("\n");

            // Namespace prefixes and URIs are passed as parallel arrays, paired by position, as
            // the GPX writer does with lat and lon.
            String kmlStartTag = XmlWriter.INSTANCE.openTagWithAttributes("kml", KmlUtils.INSTANCE.getNamespaces(), KmlUtils.INSTANCE.getNamespaceUris());
            out.write(kmlStartTag);

            String docStartTag = XmlWriter.INSTANCE.openTagLine("Document");
            out.write(docStartTag);

            out.write(XmlWriter.INSTANCE.element("open", "1"));
			out.write(XmlWriter.INSTANCE.element("visibility", "1"));

            out.write(KmlUtils.INSTANCE.lineStyle());

            out.write(KmlUtils.INSTANCE.lineStyle());

            out.write(KmlUtils.INSTANCE.greenCircleStyle("sh_grn-circle"));
            out.write(KmlUtils.INSTANCE.redCircleStyle("sh_red-circle"));

            // The id "schema" is what SchemaData below refers to as "#schema". The field names
            // accuracy and speed match the names of the two SimpleArrayData blocks.
            out.write(XmlWriter.INSTANCE.elementWithAttribute("Schema", "id", "schema"));
            out.write(KmlUtils.INSTANCE.simpleArrayField("accuracy", "float", "Accuracy"));
            out.write(KmlUtils.INSTANCE.simpleArrayField("speed", "float", "Speed"));
            out.write(XmlWriter.INSTANCE.closeTag("Schema"));

            /*
             * Each track becomes a Placemark holding a gx:MultiTrack with one
             * gx:Track: the times (when), the coordinates (gx:coord) and, as
             * ExtendedData, the accuracy and speed values of the track points.
             */

            for (TrackSet track : tracks) {
                NamedPlace owner = track.getOwner();
                ArrayList<GeoFix> trackPoints = TrackMath.INSTANCE.getTrackPoints(track);

                String elDocTag = XmlWriter.INSTANCE.openTagLine("Placemark");
                out.write(elDocTag);

                // Name and description are written only when not blank, so an unnamed track yields
                // a Placemark without a name element.
                if (!XmlWriter.INSTANCE.isBlank(owner.name)) {
                    out.write(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(owner.name)));
                }
                if (!XmlWriter.INSTANCE.isBlank(owner.getDescription())) {
                    out.write(XmlWriter.INSTANCE.element("description", XmlWriter.INSTANCE.escapeXml(owner.getDescription())));
                }

                KmlUtils.INSTANCE.writeTrackData(ctx, out, owner);

                out.write(XmlWriter.INSTANCE.element("styleUrl", "#track"));

				// clampToGround is set on both gx:MultiTrack and gx:Track, so KML viewers draw the
				// line on the terrain rather than at the recorded altitudes.
				out.write(XmlWriter.INSTANCE.openTag("gx:MultiTrack"));
				
				out.write(XmlWriter.INSTANCE.element("altitudeMode", "clampToGround"));
				out.write(XmlWriter.INSTANCE.element("gx:interpolate", "1"));
				
				out.write(XmlWriter.INSTANCE.openTag("gx:Track"));
				out.write(XmlWriter.INSTANCE.element("altitudeMode", "clampToGround"));
				
				// gx:Track matches the nth when with the nth gx:coord. Both loops therefore run
				// over the same list in the same order, and all when elements come before the
				// coordinates.
				for (GeoFix tp : trackPoints) out.write(XmlWriter.INSTANCE.element("when", IsoDateFormat.formatIso(tp.time)));

				for (GeoFix tp : trackPoints) {
					// Unlike Point or LineString coordinates, gx:coord separates longitude,
					// latitude and altitude with spaces, not commas.
					String s = GeoUtils.formatCoordinate(tp.getLongitude()) + " "
							+ GeoUtils.formatCoordinate(tp.getLatitude()) + " "
							+ GeoUtils.formatAltitude(tp.altitude);
					out.write(XmlWriter.INSTANCE.element("gx:coord", s));
				}

                out.write(XmlWriter.INSTANCE.openTag("ExtendedData"));
				out.write(XmlWriter.INSTANCE.elementWithAttribute("SchemaData", "schemaUrl", "#schema"));
				
				out.write(XmlWriter.INSTANCE.elementWithAttribute("gx:SimpleArrayData", "name", "accuracy"));
				// Accuracy keeps at most one decimal and speed at most two. Each value list has
				// exactly one entry per track point, like the when and gx:coord lists.
				for (GeoFix tp : trackPoints) out.write(XmlWriter.INSTANCE.element("gx:value", oneDecimalFormat.format(tp.accuracy)));
				out.write(XmlWriter.INSTANCE.closeTag("gx:SimpleArrayData"));
				
				out.write(XmlWriter.INSTANCE.elementWithAttribute("gx:SimpleArrayData", "name", "speed"));
				for (GeoFix tp : trackPoints) out.write(XmlWriter.INSTANCE.element("gx:value", twoDecimalFormat.format(tp.speed)));
				out.write(XmlWriter.INSTANCE.closeTag("gx:SimpleArrayData"));

				out.write(XmlWriter.INSTANCE.closeTag("SchemaData"));
				out.write(XmlWriter.INSTANCE.closeTag("ExtendedData"));

				out.write(XmlWriter.INSTANCE.closeTag("gx:Track"));
				out.write(XmlWriter.INSTANCE.closeTag("gx:MultiTrack"));
				out.write(XmlWriter.INSTANCE.closeTag("Placemark"));
            }

            out.write(XmlWriter.INSTANCE.closeTag("Document"));
            out.write(XmlWriter.INSTANCE.closeTag("kml"));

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
