// A plain stand-in for Google Maps on a host without Play services.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A fragment whose view is the map's (a view per marker, and the info window shown) and that hands
 * its GoogleMap to each callback once it is attached.
 */
public class MapFragment extends Fragment {

    private GoogleMap gmMap;
    private FrameLayout flMap;
    private ArrayList<OnMapReadyCallback> alWaiting = new ArrayList<OnMapReadyCallback>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        for (OnMapReadyCallback omrcCallback : alWaiting)
            omrcCallback.onMapReady(getMap());

        alWaiting.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getMap();

        return flMap;
    }

    /**
     * Calls back at once when the fragment is attached, as a fragment from a layout is by the
     * time setContentView returns; otherwise on attach.
     */
    public void getMapAsync(OnMapReadyCallback omrcCallback) {
        if (isAdded())
            omrcCallback.onMapReady(getMap());
        else
            alWaiting.add(omrcCallback);
    }

    private GoogleMap getMap() {
        if (gmMap == null) {
            flMap = new FrameLayout(getActivity());
            gmMap = new GoogleMap(flMap);
        }

        return gmMap;
    }
}
