/*
 * Draws city names on the map for the area currently in view. Each drawOnMap call first checks
 * whether the view has moved enough to need new data. If it has, a background thread queries the
 * cities table for rows inside the visible box and swaps a fresh list into the cities field.
 * Drawing then renders whatever list is current, so labels can lag one load behind the view.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.Overlay;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * Layer that loads the cities inside the visible area from the cities database
 * in a background thread and draws their labels on the map.
 * It does a simple rectangle (bounding-box) query, limited to 50 results.
 */
public final class CityLabelLayer extends Overlay {

    /**
     * The visible area is written by mapView.zoomToBox and then read by the loader thread through
     * its corner points.
     */
    private final BBox bounds;
    private double lastLongitude;
    private double lastLatitude;
    private int lastZoom;
    /**
     * Written as a whole new list by the loader thread and read once per draw, so no list is
     * edited while it is drawn.
     */
    private volatile ArrayList<CityLabel> cities;
    private final Paint textPaint;
    private Thread loaderThread;
    /**
     * Reused for every label's screen position instead of allocating a point per label.
     */
    private final PointF screenPoint;

    private final SQLiteDatabase database;

    public CityLabelLayer(Context ctx) {
        super();
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        screenPoint = new PointF();
        cities = new ArrayList<>();
        // No real zoom level matches -1, so the first drawOnMap call always triggers a load.
        lastZoom = -1;
        this.bounds = new BBox();
        database = CitiesDatabase.Companion.getInstance(ctx.getApplicationContext()).getDatabase();
    }

    private void updateFromMapView(MapView mapView) {
        final double newLat = mapView.getLatitude();
        final double newLon = mapView.getLongitude();
        final int newZoom = mapView.getZoomLevel();
        // Reloads only on a zoom change or a latitude or longitude move of more than 0.2 degrees.
        if (lastZoom != newZoom || Math.abs(newLat - lastLatitude) > 0.2 || Math.abs(newLon - lastLongitude) > 0.2) {
            // The same bounds object goes to zoomToBox before loadCities reads its north-west and
            // south-east corners.
            mapView.zoomToBox(bounds);
            loadCities(bounds);
            // The last position and zoom are saved only after a reload, so many small moves can
            // add up past 0.2 degrees and then trigger one.
            lastLatitude = newLat;
            lastLongitude = newLon;
            lastZoom = newZoom;
        }
    }

    private void loadCities(final BBox box) {
        // Before starting a new query, an unfinished earlier loader is interrupted and joined, so
        // the caller waits until it ends.
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
        }

        loaderThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<CityLabel> citiesList = new ArrayList<CityLabel>();
                String[] cols = {"label", "lat", "lon"};

                AGeoPoint nw = new AGeoPoint();
                box.toNorthWest(nw);

                AGeoPoint se = new AGeoPoint();
                box.toSouthEast(se);

                String[] selection = new String[]{String.valueOf(nw.getLatitude()), String.valueOf(se.getLatitude()), String.valueOf(nw.getLongitude()), String.valueOf(se.getLongitude())};
                // The north-west corner gives the upper latitude and the lower longitude, and the
                // south-east corner gives the other two, so the four conditions form a box.
                Cursor c = database.query("cities", cols, "lat <=? AND lat >=? AND lon >=? AND lon <=?", selection, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int max = 50;
                    int i = 0;
                    try {
                        do {
                            String label = c.getString(c.getColumnIndex("label"));
                            double lat = c.getDouble(c.getColumnIndex("lat"));
                            double lon = c.getDouble(c.getColumnIndex("lon"));
                            CityLabel cl = new CityLabel(label, lat, lon);
                            citiesList.add(cl);
                        } while (c.moveToNext() && ++i < max);
                    } finally {
                        c.close();
                    }
                } else if (c != null) {
                    c.close();
                }

                synchronized (cities) {
                    cities = citiesList;
                }
            }
        });
        loaderThread.start();
    }

    @Override
    public void drawOnMap(Canvas c, MapView mapView, Matrix matrix) {
        updateFromMapView(mapView);

        // The field is read once into a local, so the size and the loop use the same list even if
        // the loader swaps it in the middle of a draw.
        final ArrayList<CityLabel> shown = cities;
        if (shown == null)
            return;

        final int last = shown.size();
        if (last == 0)
            return;

        // The number of loaded cities is drawn near the top-left corner.
        c.drawText("#" + last, 10, 10, textPaint);

        for (int i = 0; i < last; i++) {
            CityLabel cl = shown.get(i);
            mapView.toPixel(cl.getLatitude(), cl.getLongitude(), screenPoint, true);
            c.drawText(cl.getLabel(), screenPoint.x, screenPoint.y, textPaint);
        }
    }

    private static final class CityLabel {
        private String label;
        private double latitude;
        private double longitude;

        public CityLabel(String label, double latitude, double longitude) {
            this.label = label;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getLabel() {
            return label;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

}
