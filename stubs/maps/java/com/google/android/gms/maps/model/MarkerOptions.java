// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

/**
 * The title, snippet, icon and position of a marker to add.
 */
public final class MarkerOptions {

    String sTitle, sSnippet;
    BitmapDescriptor bdIcon;
    LatLng llPosition;

    public MarkerOptions title(String sTitle) {
        this.sTitle = sTitle;
        return this;
    }

    public MarkerOptions snippet(String sSnippet) {
        this.sSnippet = sSnippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor bdIcon) {
        this.bdIcon = bdIcon;
        return this;
    }

    public MarkerOptions position(LatLng llPosition) {
        this.llPosition = llPosition;
        return this;
    }
}
