// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Keeps what the screen puts on the map: the markers, the camera, the settings, the info window
 * adapter and listener. Nothing is drawn; the map's view holds a view per marker (its title as
 * content description), which a tap on shows the marker's info window as the map does, and the
 * window shown (tagged with its marker), which a tap on goes to the info window click listener.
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
    private final FrameLayout flMap;

    GoogleMap(FrameLayout flMap) {
        this.flMap = flMap;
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
        flMap.removeAllViews();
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
        final Marker mMarker = new Marker(moOptions, flMap);
        alMarkers.add(mMarker);

        View vMarker = new View(flMap.getContext());
        vMarker.setContentDescription(mMarker.getTitle());
        vMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(mMarker);
            }
        });
        flMap.addView(vMarker);

        return mMarker;
    }

    /**
     * A marker tapped: the open window closes, and the adapter's window, or its contents in a
     * frame, or else the title and snippet, are shown.
     */
    private void showInfoWindow(final Marker mMarker) {
        for (int i = flMap.getChildCount() - 1; i >= 0; i--) {
            if (flMap.getChildAt(i).getTag() instanceof Marker)
                flMap.removeViewAt(i);
        }

        View vContents = (iwaAdapter == null) ? null : iwaAdapter.getInfoWindow(mMarker);
        if (vContents == null && iwaAdapter != null)
            vContents = iwaAdapter.getInfoContents(mMarker);

        if (vContents == null) {
            TextView tvDefault = new TextView(flMap.getContext());
            tvDefault.setText(mMarker.getTitle() + "\n" + mMarker.getSnippet());
            vContents = tvDefault;
        }

        FrameLayout flWindow = new FrameLayout(flMap.getContext());
        flWindow.setTag(mMarker);
        flWindow.addView(vContents);
        flWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oiwclListener != null)
                    oiwclListener.onInfoWindowClick(mMarker);
            }
        });
        flMap.addView(flWindow);
    }
}
