// Plain stand-in for the Google Maps class of the same name (no real map is drawn),
// written from the calls the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change to the camera: given the current position, returns the new one.
 * Instances come from CameraUpdateFactory.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    public abstract CameraPosition apply(CameraPosition current);
}
