/*
 * Exports a list of waypoints to a GPX file. It writes the header text built by a
 * GpxDocumentBuilder, then one wpt element per waypoint, then a closing gpx tag. Every piece of
 * markup comes from the shared XmlWriter instance and goes straight to a FileWriter in document
 * order. An IOException is rethrown unchecked after try-with-resources has closed the writer, so
 * export declares no checked exception.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Write GPX data files.
 */
public final class GpxWriter extends SingleItemWriter<WayPoint> {

    /**
     * Built once per writer and reused by every export; it supplies everything that comes before
     * the first wpt.
     */
    private final GpxDocumentBuilder header;

    /**
     * @param creator creator handed to the document header.
     */
    public GpxWriter(String creator) {
        super();
        header = new GpxDocumentBuilder(creator);
    }

    @Override
    public File export(Context ctx, File outFile, List<? extends WayPoint> waypoints) {
        try (FileWriter out = new FileWriter(outFile)) {
            out.write(header.buildGpx11(outFile.getName()));


            // Shared by every wpt and paired by position with the formatted latitude and longitude
            // in values.
            String[] keys = {"lat", "lon"};

            for (WayPoint wPoint : waypoints) {
                Location loc = wPoint.getLocation();

                String[] values = {GeoUtils.formatCoordinate(loc.getLatitude()), GeoUtils.formatCoordinate(loc.getLongitude())};
                String elWpt = XmlWriter.INSTANCE.openTagWithAttributes("wpt", keys, values);
                out.write(elWpt);

                // GPX 1.1 orders a wpt's children ele, time, name, desc.
                if (wPoint.hasAltitude()) {
                    String eleAlt = XmlWriter.INSTANCE.element("ele", GeoUtils.formatAltitude(wPoint.getAltitude()));
                    out.write(eleAlt);
                }

                long time = wPoint.getTime();
                // A time of -1 means the waypoint has no time, so the time element is left out
                // entirely.
                if (time != -1) {
                    String eleTime = XmlWriter.INSTANCE.element("time", XmlWriter.INSTANCE.escapeXml(IsoDateFormat.formatIso(time)));
                    out.write(eleTime);
                }

                String eleName = XmlWriter.INSTANCE.element("name", XmlWriter.INSTANCE.escapeXml(wPoint.getName()));
                out.write(eleName);

                String descr = wPoint.getDescription();
                // The name element is always written, but desc is written only for a non-null
                // description.
                if (descr != null) {
                    String eleDescr = XmlWriter.INSTANCE.element("desc", XmlWriter.INSTANCE.escapeXml(descr));
                    out.write(eleDescr);
                }

                String elTagEnd = XmlWriter.INSTANCE.closeTag("wpt");
                out.write(elTagEnd);
                out.write("\n");
            }

            String elGpxEnd = XmlWriter.INSTANCE.closeTag("gpx");
            out.write(elGpxEnd);

        } catch (IOException e) {
            // At this call T is inferred as RuntimeException, so the compiler asks for no throws
            // clause, yet the IOException itself reaches the caller.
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
