/*
 * Writes one or more track sets to a file as a GPX 1.0 document, each set that has points becoming
 * one trk element with a single trkseg. The header and document name come from GpxDocumentBuilder
 * and the points from TrackMath. Each point is written with lat and lon attributes, followed by
 * ele, an optional time and speed.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Writes track data in GPX 1.0 format.
 */
public final class GpxTrackExporter extends SingleItemWriter<TrackSet> {

    private final GpxDocumentBuilder documentBuilder;
    private final boolean includeMetadata;
    private final int formatVersion;

    public GpxTrackExporter(String creator, boolean includeMetadata, int formatVersion) {
        this.includeMetadata = includeMetadata;
        this.formatVersion = formatVersion;
        // A null creator selects the builder's default creator.
        this.documentBuilder = creator != null ? new GpxDocumentBuilder(creator) : new GpxDocumentBuilder();

    }

    public GpxTrackExporter(String creator) {
        this(creator, false, 0);
    }

    public GpxTrackExporter() {
        this(null, false, 0);
    }

    @Override
    public File export(Context ctx, File outFile, List<? extends TrackSet> data) {
        if (data.isEmpty())
            throw new IllegalArgumentException("Track must not be null!");

        final int size = data.size();
        String trkName = "Track";
        // For a single set the document name is its owner's name, or "Track" when it has no owner.
        // Otherwise the name is the count, for example "3 Tracks" for 3 sets, which still includes
        // sets skipped below.
        if (size == 1) {
            TrackSet track = data.get(0);
            if (track.getOwner() != null)
                trkName = track.getOwner().name;
        } else
            trkName = size + " Tracks";

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile))) {
            bw.write(documentBuilder.buildGpx10(trkName));

            for (int i = 0; i < size; i++) {
                TrackSet track = data.get(i);
                // A set for which TrackMath returns null or no points produces no trk element.
                ArrayList<GeoFix> trackpoints = TrackMath.INSTANCE.getTrackPoints(track);
                if (trackpoints == null || trackpoints.size() < 1)
                    continue;

                bw.write(XmlWriter.INSTANCE.openTagLine("trk"));
                NamedPlace trackInfo = track.getOwner();

                // Name and description are trimmed, and each is written only when it is non-null.
                if (trackInfo != null) {
                    if (trackInfo.name != null) {
                        bw.write(XmlWriter.INSTANCE.element("name", trackInfo.name.trim()));
                    }
                    if (trackInfo.getDescription() != null) {
                        bw.write(XmlWriter.INSTANCE.element("desc", trackInfo.getDescription().trim()));
                    }
                }

                bw.write(XmlWriter.INSTANCE.openTagLine("trkseg"));
                // Every point gets ele and speed elements whatever their values. Time is written
                // only when it is above 0, so a point with a zero timestamp has no time element.
                for (GeoFix point : trackpoints) {
                    String[] attributeNames = new String[]{"lat", "lon"};
                    String[] attributeValues = new String[]{GeoUtils.formatCoordinate(point.latitude),
                            GeoUtils.formatCoordinate(point.longitude)};
                    // <trkpt lat="" lon="" >
                    bw.write(XmlWriter.INSTANCE.openTagWithAttributes("trkpt", attributeNames, attributeValues));
                    // <ele>
                    bw.write(XmlWriter.INSTANCE.element("ele", GeoUtils.formatAltitude(point.altitude)));
                    // <time>
                    if (point.time > 0)
                        bw.write(XmlWriter.INSTANCE.element("time", IsoDateFormat.formatIso(point.time)));
                    // <speed>
                    bw.write(XmlWriter.INSTANCE.element("speed", GeoUtils.formatSpeed(point.speed)));
                    // </trkpt>
                    bw.write(XmlWriter.INSTANCE.closeTag("trkpt"));
                }
                bw.write(XmlWriter.INSTANCE.closeTag("trkseg"));
                bw.write(XmlWriter.INSTANCE.closeTag("trk"));
            }

            bw.write(XmlWriter.INSTANCE.closeTag("gpx"));
        } catch (IOException e) {
            // passed on unchecked, the overridden method declares no exceptions
            throw sneakyThrow(e);
        }

        return outFile;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
