/*
 * Starts SyncService on each broadcast it receives while Common.checkInternetConnection reports a
 * connection; otherwise it does nothing.
 */
package com.melnetro.mgfauditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetReceiver extends BroadcastReceiver {
    public InternetReceiver() {

    }

    public void onReceive(Context context, Intent intent) {
        if (Common.checkInternetConnection(context)) {
            context.startService(new Intent(context, SyncService.class));
        }
    }
}
