// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * A marker on the map, with the values of the options it was added with. Its info window, when
 * shown, is the view of the map's view tagged with it.
 */
public final class Marker {

    private final String sTitle, sSnippet;
    private final BitmapDescriptor bdIcon;
    private final LatLng llPosition;
    private final ViewGroup vgMap;

    public Marker(MarkerOptions moOptions, ViewGroup vgMap) {
        this.vgMap = vgMap;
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

    public void hideInfoWindow() {
        View vWindow = vgMap.findViewWithTag(this);

        if (vWindow != null)
            vgMap.removeView(vWindow);
    }

    public boolean isInfoWindowShown() {
        return vgMap.findViewWithTag(this) != null;
    }
}
