/*
 * Receives a broadcast and ignores it, because onReceive has an empty body.
 */
package com.melnetro.mgfauditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// ------------------------------------------------------------------------------------------------
// BOOTUP RECEIVER
//-------------------------------------------------------------------------------------------------
public class BootUpReceiver extends BroadcastReceiver 
{
	@Override public void onReceive(Context context, Intent intent) 
	{
	}
}
