// Plain stand-in for the Google Maps class of the same name (no real map is drawn),
// written from the calls the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final double TILE_SIZE = 256.0;
    private static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return new CameraPosition(bounds.getCenter(), zoomToFit(bounds, width, height, padding));
            }
        };
    }

    /**
     * Web Mercator zoom at which the bounds just fit into the given view size less the padding
     * on each side, with 256 px tiles (the whole world is 256 * 2^zoom px wide at a zoom).
     */
    private static float zoomToFit(LatLngBounds bounds, int width, int height, int padding) {
        double availableWidth = width - 2.0 * padding;
        double availableHeight = height - 2.0 * padding;
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double xFraction = lngSpan / 360.0;
        double yFraction = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);

        double zoomX = log2(availableWidth / (TILE_SIZE * xFraction));
        double zoomY = log2(availableHeight / (TILE_SIZE * yFraction));
        double zoom = Math.min(zoomX, zoomY);
        return (float) Math.min(zoom, MAX_ZOOM);
    }

    /** Mercator y of a latitude as a fraction of the world's height (0 at the equator). */
    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4.0 + radians / 2.0)) / (2.0 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
