// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int iResourceId) {
        return new BitmapDescriptor(iResourceId);
    }
}
