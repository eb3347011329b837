// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Keeps what the screen puts on the map: the markers, the camera, the settings, the info window
 * adapter and listener. Nothing is drawn.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int iMapType = MAP_TYPE_NORMAL;
    private UiSettings usSettings = new UiSettings();
    private OnInfoWindowClickListener oiwclListener;
    private InfoWindowAdapter iwaAdapter;
    private boolean bMyLocation;
    private LatLng llCamera;
    private float fZoom;
    private ArrayList<Marker> alMarkers = new ArrayList<Marker>();

    GoogleMap() {
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    public void setMapType(int iType) {
        iMapType = iType;
    }

    public UiSettings getUiSettings() {
        return usSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener oiwclListener) {
        this.oiwclListener = oiwclListener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter iwaAdapter) {
        this.iwaAdapter = iwaAdapter;
    }

    public void setMyLocationEnabled(boolean bEnabled) {
        bMyLocation = bEnabled;
    }

    public void clear() {
        alMarkers.clear();
    }

    public void moveCamera(CameraUpdate cuUpdate) {
        if (cuUpdate.llTarget != null)
            llCamera = cuUpdate.llTarget;

        fZoom = cuUpdate.fZoom;
    }

    /**
     * Moves the camera at once; there is no animation to wait for.
     */
    public void animateCamera(CameraUpdate cuUpdate, int iDurationMs, CancelableCallback ccCallback) {
        moveCamera(cuUpdate);

        if (ccCallback != null)
            ccCallback.onFinish();
    }

    public Marker addMarker(MarkerOptions moOptions) {
        Marker mMarker = new Marker(moOptions);
        alMarkers.add(mMarker);

        return mMarker;
    }
}
