package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.WayPoint;

import java.io.File;
import java.util.List;

/**
 * Export a waypoint to a KMZ file.
 *
 * Internally we use a KmlWriter to export the WayPoint to an KML file and
 * than the KmlUtils to create a KMZ file from that KML file.
 */
public final class WayPointKmlExporter extends SingleItemWriter<WayPoint> {

    private final KmlWriter waypointWriter;

    /**
     * @param ctx The caller's context.
     */
    public WayPointKmlExporter(Context ctx) {
        super();
        waypointWriter = new KmlWriter(ctx);
    }

    @Override
    public File export(Context ctx, File outFile, List<? extends WayPoint> wpList) {
        // The intermediate KML is always named doc.kml and goes into the output file's directory
        // before being packed into the KMZ.
        File kmlFile = new File(outFile.getParentFile(),"doc.kml");
        waypointWriter.export(ctx, kmlFile, wpList);
        KmlUtils.INSTANCE.writeKmz(kmlFile, outFile, true);
        return outFile;
    }
}
