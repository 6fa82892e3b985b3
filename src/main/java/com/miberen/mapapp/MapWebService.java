/*
 * Sends requests to a map web service over HTTPS and turns the replies into strings or JSON
 * callbacks. The URL builders format coordinates, waypoints and ld values into query strings. The
 * blocking httpGet and httpPost log failures and return null, while executeAsync runs a GET in the
 * background and reports through JsonCallback or ErrorCallback. Every request opens its connection
 * through openConnection2, which builds one shared SSLContext from a bundled keystore on first
 * use, then adds the class's hostname verifier and 5-second timeouts. applyAltitudes posts the
 * point coordinates and writes the returned altitudes back into the same points, matched by index.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Locatable;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoPathEncoder;
import com.miberen.mapapp.util.GeoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper and 'request service' for the map web API.
 *
 */
public class MapWebService {

    /**
     * Returns entry 9 of urlStrings as stored; the builders below each start from a different
     * fixed entry of the same lookup.
     */
    public static String getServiceUrl() {
        return urlStrings.getString(9);
    }

    /**
     * Runs both coordinates through GeoUtils.formatCoordinate first, so location requests use the
     * same number format as buildWayPointUrl.
     */
    static String formatLatLon(double lat, double lon) {
        return buildLatLonUrl(GeoUtils.formatCoordinate(lat), GeoUtils.formatCoordinate(lon));
    }

    /**
     * Do a generic HTTP GET.
     *
     * @param c   the context.
     * @param url the URL
     * @return the GET result.
     */
    static String httpGet(Context c, String url) {
        HttpURLConnection conn = null;
        BufferedReader in = null;

        String result = null;

        // Every failure is logged and swallowed, including the checked SSL setup exceptions from
        // openConnection2, so the caller gets null rather than an exception; each specific catch
        // acts the same as the final catch-all.
        try {
            conn = openConnection2(c, url);

            // The code itself is discarded; an error status surfaces when getInputStream throws,
            // which lands in a catch and leaves result null.
            conn.getResponseCode();

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            String tmp = null;
            // readLine strips line terminators and nothing is put back, so a multi-line body comes
            // back as one joined line.
            while ((tmp = in.readLine()) != null) {
                sb.append(tmp);
            }

            result = sb.toString();
        } catch (CertificateException e) {
            AppLog.logException(e);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logException(e);
        } catch (KeyStoreException e) {
            AppLog.logException(e);
        } catch (KeyManagementException e) {
            AppLog.logException(e);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // A failure to close the reader is only logged, so disconnect still runs and the
            // connection is released.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Do a generic HTTP POST.
     *
     * @param c   the context.
     * @param url the url.
     * @param req the POST content.
     * @return The result (string), or null if the response code is not 200.
     * @throws IOException if closing the streams fails.
     */
    static String httpPost(Context c, String url, String req) throws IOException {
        HttpURLConnection connection = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;

        String result = null;

        try {
            connection = openConnection2(c, url);

            // The body is written exactly as given, as UTF-8, so the caller must build the form
            // string; snapToPaths and requestAltitudes do this.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(req);
            // Flushing before getResponseCode makes sure the whole body is sent before the reply
            // is read.
            writer.flush();

            int responseCode = connection.getResponseCode();

            // Only status 200 reads the body; any other status returns null without an exception.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String tmp = null;
                while ((tmp = reader.readLine()) != null) {
                    sb.append(tmp);
                }
                result = sb.toString();
            }
        } catch (Exception e) {
            // Errors while connecting, writing or reading are logged and give null; only a failing
            // close in the finally block reaches the caller as the declared IOException.
            AppLog.logException(e);
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Request an interpolated path via POST.
     *
     * @return The interpolated path in JSON format.
     */
    static String snapToPaths(Context c, ArrayList<AGeoPoint> pois, double maxPointerDistance) {
        try {
            // Encodes the point list with GeoPathEncoder, URL-encodes the result as UTF-8 into the
            // gpoly form field, and posts it; any failure or non-200 reply gives null.
            return httpPost(c, "https://maps7.webgis.example:8443/webgis_web/json/InterpolatePath.action", "gpoly=" + URLEncoder.encode(geoPathEncoder.encode(pois), "UTF-8"));
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * The name is URL-encoded as UTF-8, so "A B" becomes name=A+B; the coordinates go through
     * formatCoordinate and are appended without encoding.
     */
    static String buildWayPointUrl(WayPoint wp) throws UnsupportedEncodingException {
        Location l = wp.getLocation();
        StringBuilder sb = new StringBuilder(urlStrings.getString(5));
        sb.append("?name=").append(URLEncoder.encode(wp.getName(), "utf-8")).append("&lat=")
                .append(GeoUtils.formatCoordinate(l.getLatitude())).append("&lon=")
                .append(GeoUtils.formatCoordinate(l.getLongitude()));
        return sb.toString();
    }

    /**
     * Appends lat and lon as given with no encoding, so the caller passes preformatted strings, as
     * formatLatLon does.
     */
    static String buildLatLonUrl(String lat, String lon) {
        StringBuilder sb = new StringBuilder(urlStrings.getString(0));
        sb.append("?lat=").append(lat).append("&lon=").append(lon);
        return sb.toString();
    }

    static String buildLdUrl(String... lds) {
        StringBuilder sb = new StringBuilder(urlStrings.getString(7));
        int i = 0;
        for (String ld : lds) {
            // The first value gets '?' and each later one '&', so buildLdUrl("a", "b") gives
            // base?ld=a&ld=b; with no arguments the base is returned unchanged.
            sb.append(i == 0 ? "?" : "&").append("ld=").append(ld);
            i++;
        }
        return sb.toString();
    }

    /**
     * Perform an async request via JSON to the given location.
     *
     * @param c  the context.
     * @param lat the latitude.
     * @param lon the longitude.
     * @param jh the result handler.
     * @param eh the error handler.
     */
    static void requestAtLocation(Context c, double lat, double lon,
                                  JsonCallback jh, ErrorCallback eh) {
        executeAsync(c, formatLatLon(lat, lon), jh, eh);
    }

    /**
     * Perform a async request for the given point.
     */
    static void requestPoint(Context c, Locatable p, JsonCallback jh, ErrorCallback eh) {
        requestAtLocation(c, p.getLatitude(), p.getLongitude(), jh, eh);
    }

    /**
     * Runs the GET off the main thread; handleJson and onError are called from onPostExecute on
     * the main thread.
     */
    static void executeAsync(final Context c, final String url, final JsonCallback jh, final ErrorCallback eh) {

        AsyncTask<Void, Void, String> executor = new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes writes from the
            // background step visible to the post step.
            private String errMsg;

            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection conn = null;
                BufferedReader in = null;
                String result = null;
                try {
                    // Unlike httpGet, no response code is read first; an error status makes
                    // getInputStream throw IOException, which is reported as a network error.
                    conn = openConnection2(c, url);
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String tmp = null;
                    while ((tmp = in.readLine()) != null) {
                        sb.append(tmp);
                    }
                    result = sb.toString();

                } catch (IOException e) {
                    // Plain I/O failures are not logged, unlike the SSL setup failures below; only
                    // the message reaches the error handler.
                    errMsg = "A network error occurred";
                } catch (CertificateException e) {
                    AppLog.logException(e);
                    errMsg = "A secure connection could not be established";
                } catch (NoSuchAlgorithmException e) {
                    AppLog.logException(e);
                    errMsg = "A secure connection could not be established";
                } catch (KeyStoreException e) {
                    AppLog.logException(e);
                    errMsg = "A secure connection could not be established";
                } catch (KeyManagementException e) {
                    AppLog.logException(e);
                    errMsg = "A secure connection could not be established";

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A body with an errorMessage key goes to eh, any other parsed object goes to jh,
                // and a body that is not valid JSON goes to eh with the parser's message; with
                // neither result nor errMsg, no callback fires.
                if (result != null) {
                    try {
                        JSONObject resultJO = new JSONObject(result);
                        if (resultJO.has("errorMessage")) {
                            eh.onError(ErrorCallback.ErrorType.OTHER, resultJO.getString("errorMessage"));
                        } else {
                            jh.handleJson(resultJO);
                        }
                    } catch (JSONException e) {
                        eh.onError(ErrorCallback.ErrorType.OTHER, e.getLocalizedMessage());
                    }
                } else if (errMsg != null) {
                    eh.onError(ErrorCallback.ErrorType.OTHER, errMsg);
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets several requests run at once, instead of queuing them one
        // after another as plain execute does.
        executor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls the REST service to assign altitudes values to the given locations.
     * <p/>
     * <b>Note:</b> This *DOES* modifiy the passed Locatable objects!
     *
     * @throws JSONException
     */
    static void applyAltitudes(Context c, ArrayList<? extends Locatable> points) throws JSONException {
        // Calls requestAltitudes synchronously, so the calling thread waits for the whole network
        // round trip.
        String result = requestAltitudes(c, points);
        // A null result, from a failure or a non-200 reply, is reported as a JSONException.
        if (result == null) throw new JSONException("no altitude result received");
        JSONObject jo = new JSONObject(result);
        JSONObject resultJo = jo.getJSONObject("result");
        if (resultJo == null) throw new IllegalStateException("result is null");

        JSONArray alts = resultJo.getJSONArray("alts");
        if (alts == null) throw new IllegalStateException("alts are null");

        // Altitudes are matched to points by index, so the counts must be equal; if they differ,
        // the method throws before any point is changed.
        if (points.size() != alts.length()) throw new IllegalStateException("alt size does not match point size!");

        for (int i = 0, li = points.size(); i < li; i++) {
            // A non-numeric entry throws JSONException partway through, and the points before it
            // keep their new altitudes.
            double alt = alts.getDouble(i);
            // The double from JSON is narrowed to float for setAltitude.
            points.get(i).setAltitude((float) alt);
        }
    }

    /**
     * Convert an ArrayList of {@link Locatable} to JSON and request altitudes from the server.
     */
    static String requestAltitudes(Context c, ArrayList<? extends Locatable> points) {
        try {
            // Each point becomes a [lat, lon] pair in list order, so two points are sent as
            // latLonCoords=[[lat1,lon1],[lat2,lon2]]; applyAltitudes depends on this order.
            String url = urlStrings.getString(3);
            StringBuilder sb = new StringBuilder();
            JSONArray latLonsArr = new JSONArray();
            for (Locatable p : points) {
                JSONArray ll = new JSONArray();
                ll.put(0, p.getLatitude());
                ll.put(1, p.getLongitude());
                latLonsArr.put(ll);
            }
            return httpPost(c, url, sb.append("latLonCoords=").append(latLonsArr.toString()).toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }

    /**
     * Creates a generic HttpsURLConnection.
     * <p/>
     * Server certificates are checked against the trust store bundled as raw resource,
     * host names with the {@link HostnameVerifier} of this class.
     *
     * @param c   Context
     * @param url URL string.
     * @return the HttpsURLConnection
     */
    private static HttpURLConnection openConnection2(Context c, String url) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {

		// The lock makes only one thread build the shared context; later calls skip the block and
		// reuse it.
		HttpsURLConnection conn = null;
		synchronized (MapWebService.class) {
		if(trustSslContext == null){
			// A BKS keystore is loaded from the raw resource with the password from entry 8, and
			// the trust managers made from it accept only server certificates that chain to its
			// entries.
			KeyStore keyStore = KeyStore.getInstance("BKS");
			InputStream in = c.getResources().openRawResource(R.raw.ks);
			try {
			    keyStore.load(in, urlStrings.getString(8).toCharArray());
			} finally {
			    // The stream is closed even when load fails; the exception then leaves
			    // trustSslContext null, so the next call tries again.
			    in.close();
			}
			
			String defaultTrustManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultTrustManagerAlgorithm);
			tmf.init(keyStore);
			
			trustSslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; null for the random source
			// selects the default.
			trustSslContext.init(null, tmf.getTrustManagers(), null);
		}		

		}
            /* create connection */
        conn = (HttpsURLConnection) new URL(url).openConnection();
		
		// The cast above works only for https URLs; a plain http URL throws ClassCastException,
		// which is unchecked.
		conn.setSSLSocketFactory(trustSslContext.getSocketFactory());
        conn.setHostnameVerifier(serviceHostnameVerifier);

        // Both timeouts are 5000 ms, and a timeout surfaces as an IOException to the callers
        // above.
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);

        return conn;
    }

    static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        if (activeNetwork == null) return false;
        return activeNetwork.isConnected();
    }

    /**
     * Returns false for null input, for a missing "result" key, or when the first element has
     * errorMessage; an empty array gives true. Only the first element is checked, and a "result"
     * that is not an array throws JSONException.
     */
    public static boolean isResultOk(JSONObject jsonObj) throws JSONException {
        if (jsonObj != null) {
            if (jsonObj.has("result")) {
                JSONArray resultsArr = jsonObj.getJSONArray("result");
                if (resultsArr != null && resultsArr.length() > 0) {
                    JSONObject result = resultsArr.getJSONObject(0);
                    if (result != null) {
                        if (result.has("errorMessage")) {

                            return false;
                        }
                    }
                }
            } else {
                return false;
            }

            return true;
        }
        return false;
    }

    static String getElevationUrl() {
        // Returns entry 6 of urlStrings.
        return urlStrings.getString(6);
    }

    /**
     * Shows each error as a long toast and logs it; the error type is ignored.
     */
    static class ToastErrorHandler implements ErrorCallback {

        private final Context appContext;

        public ToastErrorHandler(Context ctx) {
            // Keeps the application context, so the handler holds no shorter-lived context such as
            // an activity.
            appContext = ctx.getApplicationContext();
        }

        @Override
        public void onError(ErrorType type, String errMsg) {
            Toast.makeText(appContext, errMsg, Toast.LENGTH_LONG).show();
            AppLog.logDebug(errMsg);
        }

    }

    private static final String DEBUG_HOST_SUFFIX = "gis.example";
	/**
	 * A {@link HostnameVerifier} that checks if the remote-host ends with "DEBUG_HOST_SUFFIX"
	 * and matches the presented certificate.
	 *
	 */
	private static class ServiceHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Both tests must pass: the host name must end with the suffix (a plain string test)
            // and also pass the platform's default verifier for the session.
            return hostname.endsWith(DEBUG_HOST_SUFFIX)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    };

    /**
     * SSL context for a host that uses a self signed certificiate.
     */
    private static SSLContext trustSslContext;

    /**
     * Converter for lat/lon paths.
     */
    private static final GeoPathEncoder geoPathEncoder = new GeoPathEncoder();

    /**
     * Accessed only by fixed index from the URL builders, the keystore password lookup and the
     * accessors above.
     */
    private static final StringLookup urlStrings = new StringLookup();

    /**
     * One shared, stateless instance is attached to every connection in openConnection2.
     */
    private static final ServiceHostnameVerifier serviceHostnameVerifier = new ServiceHostnameVerifier();

}
