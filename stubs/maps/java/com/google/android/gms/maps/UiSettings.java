// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

/**
 * Keeps the map's control settings.
 */
public final class UiSettings {

    private boolean bZoomControls, bCompass, bRotateGestures, bMyLocationButton;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean bEnabled) {
        bZoomControls = bEnabled;
    }

    public void setCompassEnabled(boolean bEnabled) {
        bCompass = bEnabled;
    }

    public void setRotateGesturesEnabled(boolean bEnabled) {
        bRotateGestures = bEnabled;
    }

    public void setMyLocationButtonEnabled(boolean bEnabled) {
        bMyLocationButton = bEnabled;
    }
}
