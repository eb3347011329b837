// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new centre (or null to keep the current one) and a zoom level.
 */
public final class CameraUpdate {

    final LatLng llTarget;
    final float fZoom;

    CameraUpdate(LatLng llTarget, float fZoom) {
        this.llTarget = llTarget;
        this.fZoom = fZoom;
    }
}
