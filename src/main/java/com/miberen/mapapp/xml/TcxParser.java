/*
 * Imports TCX activities through SAX. TcxHandler sets flags for the element it is inside, buffers
 * text for Id, Time, coordinates, altitude and Name, and acts on each closing tag. Each Trackpoint
 * with a Position becomes a point in the TrackBuilder, each Lap end closes a segment, and each
 * Activity end closes a track with its Id, sport and two quality flags. The constructor flags are
 * passed to every handler that newHandler creates.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.IsoDateFormat;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for import of TCX files.
 */
public final class TcxParser extends SaxImporter {

    /**
     * When false, Time text is neither buffered nor parsed, points get a null time, and missing
     * times do not clear includeTrackpoints.
     */
    private final boolean parseTimes;
    private final boolean parseExtras;

    public TcxParser() {
        this(false, false);
    }

    public TcxParser(boolean parseTimes, boolean parseExtras) {
        this.parseTimes = parseTimes;
        this.parseExtras = parseExtras;
    }

    public TcxHandler newHandler(TrackBuilder collector, ElementListener l) {
        return new TcxHandler(collector, l, parseTimes, parseExtras);
    }

    @Override
    public DefaultHandler createHandler(TrackBuilder dCol, ElementListener l) {
        return newHandler(dCol, l);
    }

    public static final class TcxHandler extends DefaultHandler {
        private boolean inActivities;
        private boolean inActivity;
        private boolean inTrack;
        private boolean inTrackpoint;
        private boolean inTime;
        private boolean inAltitude;
        private boolean inLongitude;
        private boolean inLatitude;
        private boolean inPosition;
        private boolean inId;
        private boolean inName;
        private boolean inLap;
        /**
         * activityId and sport are not reset between activities, so an Activity lacking an Id or a
         * Sport attribute keeps the previous activity's value.
         */
        private String activityId;
        private String sport;
        private double latitude;
        private double longitude;
        private double altitude;
        private boolean hasAltitude;
        private boolean hasPosition;
        private StringBuilder textBuffer;
        private Date time;
        /**
         * Both flags start true and are only ever set to false. Once one point clears them, every
         * later endTrack in the same document receives false as well.
         */
        private boolean includeTrackpoints = true;
        private boolean allValid = true;
        private final TrackBuilder collector;
        private final ElementListener listener;
        private final boolean parseTimes;
        private final boolean parseExtras;

        public TcxHandler(TrackBuilder collector, ElementListener listener, boolean parseTimes, boolean parseExtras) {
            super();
            this.collector = collector;
            this.listener = listener;
            this.parseTimes = parseTimes;
            this.parseExtras = parseExtras;
        }

        private void resetBuffer() {
            textBuffer = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is gathered only inside the six text-bearing elements. Chunks of one text node
            // pile up in the buffer that was reset when that element started.
            if (inTime || inLatitude || inLongitude || inAltitude || inName || inId) {
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            switch (localName) {
                case "LatitudeDegrees":
                    // Latitude and longitude are not cleared per point; a Trackpoint without
                    // Position is not added.
                    latitude = Double.parseDouble(textBuffer.toString());
                    inLatitude = false;
                    break;
                case "LongitudeDegrees":
                    // Unlike altitude, a coordinate that does not parse is not caught here. The
                    // NumberFormatException leaves the handler and ends the parse.
                    longitude = Double.parseDouble(textBuffer.toString());
                    inLongitude = false;
                    break;
                case "AltitudeMeters":
                    // Bad altitude text is logged and clears allValid, and hasAltitude stays false
                    // for this point.
                    try {
                        altitude = Double.parseDouble(textBuffer.toString());
                        hasAltitude = true;
                    } catch (NumberFormatException e) {
                        AppLog.logException(e);
                        allValid = false;
                    }

                    inAltitude = false;
                    break;
                case "Time":
                    if (parseTimes) {
                        try {
                            // A timestamp that fails to parse is logged, clears includeTrackpoints
                            // and leaves time unset for this point.
                            time = IsoDateFormat.parseIso(textBuffer.toString());
                        } catch (ParseException e) {
                            AppLog.logException(e);
                            includeTrackpoints = false;
                        }

                    }
                    inTime = false;
                    break;
                case "Trackpoint":
                    // Every Trackpoint with a Position is added, even without time or altitude;
                    // those gaps only change the flags passed to endTrack.
                    if (hasPosition) collector.addPoint(latitude, longitude, hasAltitude, altitude, time, false, 0.0, false, 0.0);
                    // With parseTimes on, one point without a usable time is enough to clear
                    // includeTrackpoints.
                    if (parseTimes && time == null) {
                        includeTrackpoints = false;
                    }
                    // Clearing time here stops the next point from inheriting this point's
                    // timestamp in the null check above.
                    time = null;

                    if (!hasAltitude) allValid = false;
                    // Altitude presence is reset per point, while latitude and longitude are left
                    // as they are.
                    hasAltitude = false;
                    inTrackpoint = false;
                    break;
                case "Track":
                    inTrack = false;
                    break;
                case "Lap":
                    // Every Lap end reports one finished segment. For example, an Activity with
                    // two laps holding 3 and 2 positioned points gives two trackSegmentParsed
                    // calls and then one endTrack.
                    collector.trackSegmentParsed(null);
                    if (listener != null) listener.onElement(ElementListener.ElementType.Tracksegment);
                    inLap = false;
                    break;
                case "Name":
                    inName = false;
                    break;
                case "Position":
                    // Set on the closing Position tag, whether or not latitude and longitude
                    // appeared inside it.
                    hasPosition = true;
                    inPosition = false;
                    break;
                case "Id":
                    activityId = textBuffer.toString();
                    inId = false;
                    break;
                case "Activity":
                    // includeTrackpoints and allValid go to endTrack as the track's time and
                    // altitude quality flags.
                    collector.endTrack(activityId, sport, includeTrackpoints, allValid, false, false);
                    if (listener != null) listener.onElement(ElementListener.ElementType.Track);
                    inActivity = false;
                    break;
                case "Activities":
                    inActivities = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            switch (localName) {
                case "Activities":
                    inActivities = true;
                    break;
                case "Activity": {
                    String sportValue = attributes.getValue("Sport");
                    // The sport changes only when the attribute is present.
                    if (sportValue != null) this.sport = sportValue;
                    inActivity = true;
                    break;
                }
                case "Id":
                    resetBuffer();
                    inId = true;
                    break;
                case "Track":
                    inTrack = true;
                    break;
                case "Lap":
                    inLap = true;
                    break;
                case "Trackpoint":
                    // Cleared at every Trackpoint start so that a point only counts its own
                    // Position element.
                    hasPosition = false;
                    inTrackpoint = true;
                    break;
                case "Time":
                    // The Time buffer is reset only when times will be parsed.
                    if (parseTimes) {
                        resetBuffer();
                    }
                    inTime = true;
                    break;
                case "Position":
                    inPosition = true;
                    break;
                case "LatitudeDegrees":
                    resetBuffer();
                    inLatitude = true;
                    break;
                case "LongitudeDegrees":
                    resetBuffer();
                    inLongitude = true;
                    break;
                case "AltitudeMeters":
                    resetBuffer();
                    inAltitude = true;
                    break;
                case "Name":
                    resetBuffer();
                    inName = true;
                    break;
                default:
                    break;
            }
        }
    }
}
