// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

/**
 * A marker icon, named by its drawable resource.
 */
public final class BitmapDescriptor {

    private final int iResourceId;

    BitmapDescriptor(int iResourceId) {
        this.iResourceId = iResourceId;
    }
}
