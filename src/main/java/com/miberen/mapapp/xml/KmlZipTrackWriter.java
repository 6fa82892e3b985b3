package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.TrackSet;

import java.io.File;
import java.util.List;

/**
 * Write the data into the KML document first and then compress it into a KMZ file.
 *
 */
public abstract class KmlZipTrackWriter extends SingleItemWriter<TrackSet> {

    private final SingleItemWriter<TrackSet> delegateWriter;

    public KmlZipTrackWriter(SingleItemWriter<TrackSet> kmlTrackWriter) {
        this.delegateWriter = kmlTrackWriter;
    }

    @Override
    public File export(Context ctx, File outFile, List<? extends TrackSet> tracks) {
        // The KML is written to doc.kml in the output file's directory and then packed into
        // outFile.
        File tmpKml = new File(outFile.getParentFile(), "doc.kml");
        delegateWriter.export(ctx, tmpKml, tracks);

        KmlUtils.INSTANCE.writeKmz(tmpKml, outFile, true);
        return outFile;
    }

}
