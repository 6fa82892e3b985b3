/*
 * Writes routes to a file as a GPX 1.1 document, with one rte element per route and one rtept
 * holding only lat and lon for each point. The header comes from GpxDocumentBuilder, which names
 * the document after the output file, and the root is closed after the last route.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.util.GeoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Writes route data in GPX format (version 1.1).
 */
public final class GpxRouteExporter extends SingleItemWriter<Route> {

    private final String[] latLonAttributes = new String[]{"lat", "lon"};

    private final GpxDocumentBuilder xmlBuilder;

    public GpxRouteExporter(String creator) {
        super();
        this.xmlBuilder = new GpxDocumentBuilder(creator);
    }

    @Override
    public File export(Context ctx, File outFile, List<? extends Route> items) {
        try (FileWriter fwo = new FileWriter(outFile)) {
            fwo.write(xmlBuilder.buildGpx11(outFile.getName()));

            for (Route route : items) {
                fwo.write(XmlWriter.INSTANCE.openTagLine("rte"));
                // Via points take precedence when present. Example: a route with 3 via points and
                // 200 points writes 3 rtept elements; with an empty via list it writes all 200.
                List<AGeoPoint> points = route.viaPoints != null && !route.viaPoints.isEmpty() ? route.viaPoints : route.points;
                for (AGeoPoint routePoint : points) {
                    String[] vals = new String[]{GeoUtils.formatCoordinate(routePoint.getLatitude()), GeoUtils.formatCoordinate(routePoint.getLongitude())};
                    fwo.write(XmlWriter.INSTANCE.openTagWithAttributes("rtept", latLonAttributes, vals));
                    fwo.write(XmlWriter.INSTANCE.closeTag("rtept"));
                }
                fwo.write(XmlWriter.INSTANCE.closeTag("rte"));
            }

            fwo.write(XmlWriter.INSTANCE.closeTag("gpx"));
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
