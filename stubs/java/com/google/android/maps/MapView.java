/*
 * Stand-in for the Google Maps API v1 (a device library that no registry serves): only the members
 * this app calls. A real Web Mercator projection at the maps API's scale: at zoom 1 the equator is
 * 256 px long and each level doubles it (the world is 256 * 2^(zoom - 1) px). The map imagery is
 * not rebuilt: a plain background, then the overlays drawn in order.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    public static final int MIN_ZOOM = 1;
    public static final int MAX_ZOOM = 21;
    /** The world's width in pixels at zoom 1. */
    private static final int WORLD_AT_ZOOM_1 = 256;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null)
                out = new Point();
            double[] p = worldPixels(in);
            double[] c = worldPixels(center);
            out.x = (int) Math.round(p[0] - c[0] + getWidth() / 2.0);
            out.y = (int) Math.round(p[1] - c[1] + getHeight() / 2.0);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Pixel position of the point on the whole world map at the current zoom. */
    private double[] worldPixels(GeoPoint gp) {
        double size = WORLD_AT_ZOOM_1 * Math.pow(2, zoom - 1);
        double lat = Math.toRadians(gp.getLatitudeE6() / 1E6);
        double x = (gp.getLongitudeE6() / 1E6 + 180) / 360 * size;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
        return new double[]{x, y};
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void preLoad() {
    }

    /** Map or satellite imagery: neither is rebuilt, both show the plain background. */
    public void setSatellite(boolean on) {
    }

    void setCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    int setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        postInvalidate();
        return zoom;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xee, 0xea, 0xe0));
        long when = System.currentTimeMillis();
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true, when);
            overlay.draw(canvas, this, false, when);
        }
    }
}
