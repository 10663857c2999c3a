// Plain stand-in for the Google Maps class of the same name (no real map is drawn),
// written from the calls the app makes.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude is greater than
 * northeast.longitude the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {

    /**
     * This stub has no equals or hashCode, so two bounds with the same corners are unequal here.
     * The Maps class compares the corners.
     */
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) {
            throw new NullPointerException("bounds corners must not be null");
        }
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        double longitude;
        if (west <= east) {
            longitude = (west + east) / 2.0;
        } else {
            longitude = (west + east + 360.0) / 2.0;
        }
        return new LatLng(latitude, longitude);
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude
                && point.latitude <= northeast.latitude
                && spansLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    private static boolean spansLongitude(double west, double east, double longitude) {
        if (west <= east) {
            return longitude >= west && longitude <= east;
        }
        return longitude >= west || longitude <= east;
    }

    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        /** Grows the bounds to take in the point, widening toward whichever side is nearer. */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!spansLongitude(west, east, longitude)) {
                double growWest = ((west - longitude) % 360.0 + 360.0) % 360.0;
                double growEast = ((longitude - east) % 360.0 + 360.0) % 360.0;
                if (growWest < growEast) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
