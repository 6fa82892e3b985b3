/*
 * Writes a single TrackSet to a KML file in one of two layouts chosen by mode. export checks that
 * exactly one track with at least one point is given and takes the name from the owner, or "Track"
 * when there is none. It then gathers the points through TrackMath. Modes 2 and 4 go to
 * writeTrackKml, which writes a timed gx:Track inside gx:MultiTrack; any other mode goes to
 * writeLineKml, which writes a single LineString. IOExceptions leave export unchecked through
 * sneakyThrow.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.GeoFix;
import com.miberen.mapapp.model.TrackSet;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateFormat;
import com.miberen.mapapp.util.TrackMath;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Export a TrackSet object to KML.
 */
public final class TrackKmlExporter extends SingleItemWriter<TrackSet> {

    /**
     * The way to be used to export the track: 2 and 4 write a gx:Track (4 as tour),
     * every other value writes a LineString.
     */
    private final int mode;

    public TrackKmlExporter() {
        // The default mode of 1 selects the LineString layout.
        this(1);
    }

    /**
     * @param mode The way to be used to export the track.
     */
    public TrackKmlExporter(int mode) {
        this.mode = mode;
    }

    /**
     * Writes a track with a single segment.
     */
    private void writeTrackKml(String trackName, ArrayList<GeoFix> trackpoints, File outFile) throws IOException {
        // Mode 4 passes true to lineStyle and gives the Placemark the id "tour"; otherwise the
        // output matches mode 2.
        boolean useTour = mode == 4;
        // try-with-resources closes the writer, which flushes its buffer, also when a write fails.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(outFile))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            w.write("\n");
            // The gx: elements written below need their prefix declared, so the root takes its
            // namespace declarations from KmlUtils.
            w.write(XmlWriter.INSTANCE.openTagWithAttributes("kml", KmlUtils.INSTANCE.getNamespaces(), KmlUtils.INSTANCE.getNamespaceUris()));

            w.write(XmlWriter.INSTANCE.openTagLine("Document"));
            w.write(XmlWriter.INSTANCE.element("open", "1"));
            w.write(XmlWriter.INSTANCE.element("visibility", "1"));

            // write the global KML style
            w.write(
                    KmlUtils.INSTANCE.lineStyle(
                            "track",
                            0xCC0000FF,
                            5.0F,
                            useTour
                    )
            );
            // write the track Placemark start tag
            w.write(useTour ? XmlWriter.INSTANCE.elementWithAttribute(
                    "Placemark",
                    "id",
                    "tour"
            ) : XmlWriter.INSTANCE.openTagLine("Placemark"));

            // add the name (in our simple case only 1 segment)
            w.write(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(trackName)));

            // global style
            w.write(XmlWriter.INSTANCE.element("styleUrl", "#track"));

            w.write(XmlWriter.INSTANCE.openTag("gx:MultiTrack"));
            w.write(XmlWriter.INSTANCE.element("altitudeMode", "clampToGround"));
            w.write(XmlWriter.INSTANCE.element("gx:interpolate", "1"));
            w.write(XmlWriter.INSTANCE.openTag("gx:Track"));

            // Each point writes a when element and then a gx:coord holding longitude, latitude and
            // altitude in that order, separated by spaces.
            for (GeoFix tp : trackpoints) {
                w.write(XmlWriter.INSTANCE.element("when", IsoDateFormat.formatIso(tp.time)));
                String lon = GeoUtils.formatCoordinate(tp.getLongitude());
                StringBuilder sb = new StringBuilder(lon)
                        .append(" ").append(GeoUtils.formatCoordinate(tp.getLatitude()))
                        .append(" ").append(GeoUtils.formatAltitude(tp.altitude));

                w.write(XmlWriter.INSTANCE.element("gx:coord", sb.toString()));
            }

            w.write(XmlWriter.INSTANCE.closeTag("gx:Track"));

            w.write(XmlWriter.INSTANCE.closeTag("gx:MultiTrack"));

            // write the global Placemark closing tag
            w.write(XmlWriter.INSTANCE.closeTag("Placemark"));
            w.write(XmlWriter.INSTANCE.closeTag("Document"));
            w.write(XmlWriter.INSTANCE.closeTag("kml"));
        }
    }

    private void writeLineKml(ArrayList<GeoFix> trackpoints, File outFile) throws IOException {
        try (BufferedWriter w = new BufferedWriter(new FileWriter(outFile))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            w.write("\n");
            // This layout uses only plain KML elements, so a single default namespace on the root
            // is enough.
            w.write(XmlWriter.INSTANCE.elementWithAttribute("kml", "xmlns", "http://earth.google.com/kml/2.2"));

            w.write(XmlWriter.INSTANCE.openTagLine("Document"));

            // add 'name' for the Document
            w.write(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(outFile.getName())));

            // write style for the track (all default values)
            w.write(KmlUtils.INSTANCE.lineStyle());

            w.write(KmlUtils.INSTANCE.greenCircleStyle("sh_grn-circle"));
            w.write(KmlUtils.INSTANCE.redCircleStyle("sh_red-circle"));

            w.write(XmlWriter.INSTANCE.openTagLine("Placemark"));
            w.write(XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(outFile.getName())));
            w.write(XmlWriter.INSTANCE.element("styleUrl", "#track"));
            w.write(XmlWriter.INSTANCE.openTagLine("MultiGeometry"));

            w.write(XmlWriter.INSTANCE.openTagLine("LineString"));
            w.write(XmlWriter.INSTANCE.openTag("coordinates"));

            // write all track points
            for (GeoFix tPoint : trackpoints) {
                w.write(GeoUtils.formatCoordinate(tPoint.getLongitude()));
                w.write(",");
                w.write(GeoUtils.formatCoordinate(tPoint.getLatitude()));
                w.write(",");
                w.write(GeoUtils.formatAltitude(tPoint.getAltitude()));
                w.write(" ");
            }

            w.write(XmlWriter.INSTANCE.closeTag("coordinates"));
            w.write(XmlWriter.INSTANCE.closeTag("LineString"));

            w.write(XmlWriter.INSTANCE.closeTag("MultiGeometry"));
            w.write(XmlWriter.INSTANCE.closeTag("Placemark"));
            w.write(XmlWriter.INSTANCE.closeTag("Document"));
            w.write(XmlWriter.INSTANCE.closeTag("kml"));
        }
    }

    /**
     * @see com.miberen.mapapp.xml.SingleItemWriter#export
     */
    @Override
    public File export(Context ctx, File outFile, List<? extends TrackSet> items) {

        // An empty list and a list with more than one track are both rejected before anything is
        // written.
        if (items.isEmpty()) throw new IllegalArgumentException("Track must not be null!");
        if (items.size() > 1) throw new IllegalArgumentException("Only one track is supported!");

        TrackSet track = items.get(0);

        String trackName;
        // A track without an owner is named "Track".
        if (track.getOwner() != null) {
            trackName = track.getOwner().name;
        } else {
            trackName = "Track";
        }
        ArrayList<GeoFix> trackPoints = TrackMath.INSTANCE.getTrackPoints(track);
        // A null or empty point list is rejected before the output file is opened, so no file is
        // created.
        if (trackPoints == null || trackPoints.size() < 1) throw new IllegalArgumentException("Track contains less than 1 trackpoint");

        try {
            // Modes 2 and 4 share writeTrackKml; every other value, including the default 1, uses
            // writeLineKml.
            switch (mode) {
                case 2:
                case 4:
                    writeTrackKml(trackName, trackPoints, outFile);
                    break;
                default:
                    writeLineKml(trackPoints, outFile);
                    break;
            }
        } catch (IOException e) {
            // sneakyThrow always throws, so this throw is never reached and only satisfies the
            // compiler. The IOException reaches the caller unwrapped.
            throw sneakyThrow(e);
        }

        return outFile;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown, while
        // callers infer T as an unchecked type and need not declare it.
        throw (T) thrown;
    }
}
