// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng llTarget, float fZoom) {
        return new CameraUpdate(llTarget, fZoom);
    }

    public static CameraUpdate zoomTo(float fZoom) {
        return new CameraUpdate(null, fZoom);
    }
}
