// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

public final class LatLng {

    private final double dLatitude, dLongitude;

    public LatLng(double dLatitude, double dLongitude) {
        this.dLatitude = dLatitude;
        this.dLongitude = dLongitude;
    }
}
