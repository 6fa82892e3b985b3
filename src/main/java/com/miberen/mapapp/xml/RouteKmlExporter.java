/*
 * Exports routes as KMZ. KmlRouteWriter first writes them to a doc.kml placed beside outFile, then
 * KmlUtils.writeKmz packs that KML into outFile, which is returned.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.Route;

import java.io.File;
import java.util.List;

/**
 * Export a Route object as KMZ file.
 */
public final class RouteKmlExporter extends SingleItemWriter<Route> {

    private final KmlRouteWriter routeWriter = new KmlRouteWriter();

    /**
     * @see com.miberen.mapapp.xml.SingleItemWriter#export
     */
    @Override
    public File export(Context ctx, File outFile, List<? extends Route> routes) {
        File kmlFile = new File(outFile.getParentFile(),"doc.kml");
        routeWriter.export(ctx, kmlFile, routes);
        KmlUtils.INSTANCE.writeKmz(kmlFile, outFile, true);
        return outFile;
    }
}
