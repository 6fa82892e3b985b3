/*
 * Builds XML fragments as strings and reads a document's declared encoding. The static helpers
 * each return one piece of markup (opening tag, element, closing tag), so a caller concatenates
 * them in document order and must close every tag it opens; apart from escapeXml none of them
 * escapes names or values. detectEncoding and detectEncodingFromUrl read only the first line of
 * the input and are reached through the singleton INSTANCE.
 */
package com.miberen.mapapp.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Little helper class to write XML files in a straight foreward manner.
 */
public final class XmlWriter {

    private final static int BUFFER_SIZE = 1024;

    public static final XmlWriter INSTANCE = new XmlWriter();

    private XmlWriter() {
    }

    public final String detectEncoding(InputStream is)
            throws IOException {
        // Returned when the first line has no XML declaration, no encoding= or no double-quoted
        // value after it.
        String result = "UTF-8";

        // Matches the first double-quoted run of letters, digits, spaces, periods, underscores
        // and hyphens. A single-quoted encoding is not matched.
        Pattern enc_pattern = Pattern.compile("\"([A-Za-z0-9 ._-]+)\"");
        Matcher m;
        int iPos = -1;
        String line;

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);

            // The stream is decoded with the platform default charset only to locate the
            // declaration; nothing past this first line is examined.
            line = in.readLine();
            if (line != null && line.indexOf("<?xml") != -1) {
                if ((iPos = line.indexOf("encoding=")) != -1) {

                    // find starts at the encoding= position, so for <?xml version="1.0"
                    // encoding="ISO-8859-1"?> the version value is skipped and ISO-8859-1 is
                    // returned.
                    if ((m = enc_pattern.matcher(line)).find(iPos)) {
                        result = m.group(1);
                    }
                }
            }
        } finally {
            if (in != null) {
                // Closing the reader also closes the passed stream, so callers must reopen the
                // source to parse its content.
                in.close();
            }
        }

        return result;
    }

    public static String openTag(String tagName) {
        // No trailing newline, unlike openTagLine, so content can follow on the same line.
        return new StringBuilder("<").append(tagName).append(">").toString();
    }

    public static String floatElement(String tagName, float value) {
        // Uses Float.toString formatting, e.g. 1.5f gives <ele>1.5</ele> followed by a newline.
        return element(tagName, Float.toString(value));
    }

    public static String element(String tagName, String value) {
        // Null or blank values yield an empty string so optional elements vanish; the value is
        // trimmed but not escaped, so callers pass already escaped text.
        if (value == null) {
            return "";
        } else if (!isBlank(value)) {
            return new StringBuilder("<").append(tagName).append(">").append(value.trim())
                    .append("</").append(tagName).append(">\n").toString();
        }
        return "";
    }

    public static String elementWithAttribute(String tagName, String attrName, String attrVal) {
        // Produces only the opening tag with one attribute and a trailing newline; close it with
        // closeTag. The value goes between the quotes unescaped.
        return new StringBuilder("<")
                .append(tagName)
                .append(" ")
                .append(attrName)
                .append("=\"")
                .append(attrVal)
                .append("\">\n")
                .toString();
    }

    public static String openTagWithAttributes(String tagName, String[] attrName, String[] attrVal) {

        return buildElement(tagName, attrName, attrVal, false);
    }

    public static String emptyTagWithAttributes(String tagName, String[] attrName, String[] attrVal) {
        return buildElement(tagName, attrName, attrVal, true);
    }

    private static String buildElement(String tagName,
                                String[] attrName,
                                String[] attrVal,
                                boolean empty) {
        // Names and values are paired by index, so unequal lengths are rejected before any output
        // is built.
        if (attrName.length != attrVal.length) {
            throw new IllegalArgumentException("attribute names and values must have the same length.");
        }
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(tagName);
        // For trkpt with names lat, lon and values 1, 2 this builds <trkpt lat="1" lon="2">, or
        // <trkpt lat="1" lon="2" /> when empty, each followed by a newline.
        for (int i = 0, len = attrName.length; i < len; i++) {
            sb.append(" ").append(attrName[i]).append("=\"").append(attrVal[i]).append("\"");
        }
        if (empty) {
            sb.append(" /");
        }
        sb.append(">\n");
        return sb.toString();
    }

    public static String closeTag(String tagName) {
        return new StringBuilder("</")
                .append(tagName)
                .append(">\n")
                .toString();
    }

    public final String detectEncodingFromUrl(URL url)
            throws IOException {
        // The opened stream is closed again by detectEncoding.
        return detectEncoding(url.openStream());
    }

    public static String openTagLine(String tagName) {
        return new StringBuilder("<")
                .append(tagName)
                .append(">\n")
                .toString();
    }

    /**
     * '&' must be replaced first, otherwise the ampersands in "&lt;" and "&gt;" would be escaped
     * again. Quotes are left unchanged.
     */
    public static String escapeXml(String input) {
        // Null becomes an empty string rather than an exception.
        if (input == null) {
            return "";
        }
        String result;

        // The indexOf checks skip replace calls for absent characters. Example: a<b & c becomes
        // a<b &amp; c, then a&lt;b &amp; c.
        if (input.indexOf('&') != -1) {
            result = input.replace("&", "&amp;");
        } else {
            result = input;
        }
        if (result.indexOf('<') != -1) {
            result = result.replace("<", "&lt;");
        }
        if (result.indexOf('>') != -1) {
            result = result.replace(">", "&gt;");
        }
        return result;
    }

    public static boolean isBlank(String value) {
        boolean result = true;

        if (value != null) {
            int length = value.length();
            Character ch;
            int i = 0;
            while (i < length) {
                ch = value.charAt(i);
                // Every char at or below the space code, including tabs, newlines and other
                // control chars, counts as blank; so a tab, space and newline string is blank, and
                // null is blank too.
                if (ch > ' ') {
                    result = false;
                    break;
                }
                i++;
            }
        }
        return result;
    }

}
