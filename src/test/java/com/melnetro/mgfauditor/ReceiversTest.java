/*
 * Checks the app's two system broadcast receivers. receives() asks the package manager whether the
 * receiver class is registered for the action within the app's own package. Each test then calls
 * onReceive directly. The expected outcomes: a network broadcast with an active network starts
 * SyncService, one with no active network starts nothing, and boot completion starts neither a
 * service nor an activity.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcasts the system sends: the network coming back, and the boot. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	/**
	 * Limiting the query to this package means only the app's own manifest entries count, and
	 * receivers match by fully qualified class name.
	 */
	private static boolean receives(Application objApp, String sAction, Class<?> cReceiver) {
		return objApp.getPackageManager().queryBroadcastReceivers(new Intent(sAction).setPackage(objApp.getPackageName()), 0)
				.stream().anyMatch(objInfo -> objInfo.activityInfo.name.equals(cReceiver.getName()));
	}

	@Test
	public void connectedNetworkStartsSync() {
		Application objApp = RuntimeEnvironment.getApplication();

		assertTrue(receives(objApp, ConnectivityManager.CONNECTIVITY_ACTION, InternetReceiver.class));
		// Robolectric's default connectivity state is left as it is, and the receiver must start
		// SyncService under it.
		new InternetReceiver().onReceive(objApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		assertEquals(SyncService.class.getName(), shadowOf(objApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void noNetworkStartsNothing() {
		Application objApp = RuntimeEnvironment.getApplication();
		ConnectivityManager objConnectivity = (ConnectivityManager) objApp.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network stands for offline, and the receiver must then start no service.
		shadowOf(objConnectivity).setActiveNetworkInfo(null);
		new InternetReceiver().onReceive(objApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		assertNull(shadowOf(objApp).getNextStartedService());
	}

	@Test
	public void bootDoesNothing() {
		Application objApp = RuntimeEnvironment.getApplication();

		assertTrue(receives(objApp, Intent.ACTION_BOOT_COMPLETED, BootUpReceiver.class));
		new BootUpReceiver().onReceive(objApp, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertNull(shadowOf(objApp).getNextStartedService());
		assertNull(shadowOf(objApp).getNextStartedActivity());
	}
}
