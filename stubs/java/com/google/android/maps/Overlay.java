/*
 * Stand-in for the Google Maps API v1 (a device library that no registry serves): only the members
 * this app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** A layer that MapView draws over the map, in the order of its overlay list. */
public abstract class Overlay {
    /** @return true to ask for another draw at once; the base layer never does. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        return false;
    }
}
