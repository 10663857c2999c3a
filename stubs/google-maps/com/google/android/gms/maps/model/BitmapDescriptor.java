// Plain stand-in for the Google Maps class of the same name (no real map is drawn),
// written from the calls the app makes.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Google Maps gives no access to a descriptor's bitmap.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
