package com.miberen.mapapp.xml;

import android.content.Context;
import android.net.Uri;

import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses xml content.
 */
public abstract class SaxImporter {

    /**
     * Subclasses return the specific handler they need.
     */
    public abstract DefaultHandler createHandler(TrackBuilder dCol, ElementListener listener);

    public void parseUri(Context ctx, TrackBuilder dCol, Uri uri, ElementListener listener) throws IOException, SAXException {
        parseStream(dCol, ctx.getContentResolver().openInputStream(uri), listener);
    }

    public void parseStream(TrackBuilder dCol, InputStream is, ElementListener listener) throws IOException, SAXException {
        try {
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            // The GPX and TCX handlers match on localName, which needs namespace processing; the
            // KML handler matches on prefixed qNames ("gx:Track"), which the prefixes feature keeps.
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            javax.xml.parsers.SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(is, createHandler(dCol, listener));
        } catch (ParserConfigurationException e) {
            AppLog.logException(e);
        } finally {
            if (is != null)
                is.close();
        }
    }
}
