// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

/**
 * A marker on the map, with the values of the options it was added with.
 */
public final class Marker {

    private final String sTitle, sSnippet;
    private final BitmapDescriptor bdIcon;
    private final LatLng llPosition;

    public Marker(MarkerOptions moOptions) {
        sTitle = moOptions.sTitle;
        sSnippet = moOptions.sSnippet;
        bdIcon = moOptions.bdIcon;
        llPosition = moOptions.llPosition;
    }

    public String getTitle() {
        return sTitle;
    }

    public String getSnippet() {
        return sSnippet;
    }

    /**
     * Nothing draws the map here, so no marker is tapped and no info window is ever open.
     */
    public void hideInfoWindow() {
    }

    public boolean isInfoWindowShown() {
        return false;
    }
}
