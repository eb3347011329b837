package com.melnetro.mgfauditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetReceiver extends BroadcastReceiver {
    public InternetReceiver() {

    }

    /**
     * Starts SyncService only when an active network exists and is both available and connected.
     * With no active network nothing happens.
     */
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo niActive = cManager.getActiveNetworkInfo();

        if (niActive != null) {
            if (niActive.isAvailable() && niActive.isConnected()) {
                context.startService(new Intent(context, SyncService.class));
            }
        }
    }
}
