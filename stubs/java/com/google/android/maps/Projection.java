/*
 * Stand-in for the Google Maps API v1 (a device library that no registry serves): only the members
 * this app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns map positions into screen pixels of a MapView. */
public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
