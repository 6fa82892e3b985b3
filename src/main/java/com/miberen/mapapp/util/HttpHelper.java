/*
 * HTTP helpers built on HttpURLConnection. The text fetch calls chain down to
 * fetchTextWithTimeouts, which reads the whole response line by line into one string. downloadFile
 * streams the response body into a file and returns the connection. Both paths close their streams
 * in finally blocks and let IOExceptions reach the caller.
 */
package com.miberen.mapapp.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Some basic Helper method for HTTP-Worker methods.
 */
public class HttpHelper {

    /**
     * Fetches the response from url and transforms the content into UTF8-encoded text.
     */
    public static final String fetchText(String sUrl) throws IOException {
        // "utf8" is passed to InputStreamReader as a charset name.
        return fetchTextEncoded(sUrl, "utf8");
    }

    public static final String fetchTextEncoded(String sUrl, String encoding) throws IOException {
        // 5000 ms for connecting and 5000 ms for each read.
        return fetchTextWithTimeouts(sUrl, encoding, 5000, 5000); // 5 seconds allowed.
    }

    public static final String fetchTextWithTimeouts(String sUrl, String encoding, int timeoutConnection, int timeoutRead) throws IOException {
        URL url = new URL(sUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(timeoutConnection);
        c.setReadTimeout(timeoutRead);

        BufferedReader is = null;
        try {
            StringBuilder sb = new StringBuilder();
            is = new BufferedReader(new InputStreamReader(c.getInputStream(), encoding));
            String l;

            // readLine drops line terminators and nothing is put back, so "a\nb" comes back as
            // "ab".
            while ((l = is.readLine()) != null) {
                sb.append(l);
            }

            return sb.toString();
        } finally {
            // Closing the reader also closes the connection's input stream; is stays null if
            // getInputStream threw.
            if (is != null)
                is.close();
        }
    }

    /**
     * Download a file from url.
     */
    public static final HttpURLConnection downloadFile(String sUrl, File dstFile) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;

        // Copies in 8 KB chunks.
        byte[] buf = new byte[8192];
        int read;

        try {
            URL url = new URL(sUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            in = new BufferedInputStream(con.getInputStream());
            out = new FileOutputStream(dstFile);

            // read returns -1 at the end of the stream, which ends the copy.
            while ((read = in.read(buf)) > 0)
                out.write(buf, 0, read);

            // The connection is returned after the body is written; it is not disconnected here.
            return con;
        } finally {
            // Output is flushed and closed first, then the input stream.
            if (out != null) {
                out.flush();
                out.close();
            }

            if (in != null)
                in.close();
        }
    }

}
