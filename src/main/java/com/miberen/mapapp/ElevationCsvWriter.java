/*
 * Writes an elevation profile as a semicolon-separated UTF-8 file: a Distance;Altitude header and
 * then one line per point. It returns the file it created. Any failure, including write errors
 * that PrintWriter reports only through checkError, leaves the method as the original throwable
 * with no throws clause.
 */
package com.miberen.mapapp;

import android.support.annotation.NonNull;

import com.miberen.mapapp.model.ElevationProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class ElevationCsvWriter {

    /**
     * Write CSV file representing the profile.
     */
    public static final File writeElevationCsv(@NonNull ElevationProfile elevationDataSet, @NonNull File outDir, @NonNull String fName) {
        try {
            File outFile = new File(outDir, fName);
            // PrintWriter does not throw IOExceptions, so write errors are detected only through
            // checkError after closing.
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), Charset.forName("UTF-8")), 8192), false);
            final StringBuilder sb = new StringBuilder(100);
            // The header ends with "\n", while the rows use println, which writes the platform
            // line separator.
            sb.append("Distance").append(";").append("Altitude").append("\n");
            writer.write(sb.toString());

            try {
                ArrayList<ElevationProfile.ProfilePoint> points = elevationDataSet.getPoints();
                // A null points list gives a file that holds only the header.
                if (points != null) {
                    for (ElevationProfile.ProfilePoint e : points) {
                        sb.setLength(0);
                        sb.append(e.getDistance()).append(";").append(e.getAltitude());
                        writer.println(sb.toString());
                    }
                }
            } finally {
                // The finally block closes the file even if reading a point throws.
                writer.close();
            }
            writer.close();
            if (writer.checkError()) {
                throw new IOException("Failed to write " + outFile);
            }
            return outFile;
        } catch (Throwable t) {
            // Type inference binds T to RuntimeException, so checked throwables such as the
            // IOException above pass through undeclared. The outer throw is never reached because
            // the call itself throws.
            throw ElevationCsvWriter.<RuntimeException>rethrowUnchecked(t);
        }
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is rethrown unchanged with no
        // ClassCastException.
        throw (T) thrown;
    }

}
