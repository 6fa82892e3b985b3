/*
 * Reads a KMZ archive by stepping through its zip entries until it finds a non-directory entry
 * whose name ends in "kml". It then hands the same stream, now positioned at that entry, to the
 * inherited SAX parse, using the KML handler from createHandler. parseUri only opens the content
 * stream and delegates to parseStream.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for KMZ files.
 */
public final class KmzParser extends SaxImporter {

    public KmzParser() {}

    public KmlHandlerFactory.KmlSaxHandler newHandler(TrackBuilder dCol, ElementListener l) {
        return new KmlHandlerFactory.KmlSaxHandler(dCol, l);
    }

    @Override
    public void parseUri(Context ctx, TrackBuilder dCol, Uri uri, ElementListener l) throws IOException, SAXException {
        parseStream(dCol, ctx.getContentResolver().openInputStream(uri), l);
    }

    @Override
    public void parseStream(TrackBuilder dCol, InputStream is, ElementListener l) throws IOException, SAXException {
        ZipInputStream entryStream = new ZipInputStream(is);
        ZipEntry zipEntry;
        // getNextEntry moves the ZipInputStream to the start of each entry's data, so breaking out
        // leaves every later read inside the KML entry. For example, with entries "images/" and
        // "doc.kml", the directory is skipped and the loop stops at doc.kml.
        while ((zipEntry = entryStream.getNextEntry()) != null) {
            if (zipEntry.isDirectory()) continue;
            String zipEntryName = zipEntry.getName();
            if (zipEntryName.endsWith("kml")) {
                break;
            }
        }
        // no KML entry found in the archive
        if (zipEntry == null) {
            entryStream.close();
            return;
        }
        super.parseStream(dCol, entryStream, l);
    }

    @Override
    public DefaultHandler createHandler(TrackBuilder dCol, ElementListener l) {
        return newHandler(dCol, l);
    }
}
