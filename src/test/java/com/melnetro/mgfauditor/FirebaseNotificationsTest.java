/*
 * Exercises FirebaseNotifications without a messaging connection. A RemoteMessage is built from a
 * Bundle and passed to onMessageReceived, and the posted notification is read back through the
 * NotificationManager shadow. A token is passed to onNewToken, and a later login must carry it to
 * the AuditServer's user record.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AuditServer;

/** A push from the messaging host, and a new token. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationsTest {
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void pushShowsNotificationThatOpensAuditorMode() {
		Bundle objBundle = new Bundle();
		objBundle.putString("gcm.n.e", "1");
		// The gcm.n.title and gcm.n.body keys are where RemoteMessage keeps a notification's title
		// and body; the keys without that prefix are data entries.
		objBundle.putString("gcm.n.title", "Audit A26-1001 re-scheduled");
		objBundle.putString("gcm.n.body", "The audit is now due tomorrow at 10:00");
		objBundle.putString("Action", "Schedule");
		objBundle.putString("AuditCode", "A26-1001");
		objBundle.putString("DateTime", "2026-01-01 10:00:00");

		Robolectric.buildService(FirebaseNotifications.class).create().get().onMessageReceived(new RemoteMessage(objBundle));

		NotificationManager objManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service must post under id 1; for any other id this is null and the asserts below
		// fail.
		Notification objPush = shadowOf(objManager).getNotification(1);
		assertEquals("Audit A26-1001 re-scheduled", shadowOf(objPush).getContentTitle().toString());
		assertEquals("The audit is now due tomorrow at 10:00", shadowOf(objPush).getContentText().toString());
		// Tapping the notification must open AuditorMode.
		Intent objOpen = shadowOf(objPush.contentIntent).getSavedIntent();
		assertEquals(AuditorMode.class.getName(), objOpen.getComponent().getClassName());
	}

	@Test
	public void newTokenIsSentAtNextLogin() throws Exception {
		// The token arrives before anyone has logged in. It can only reach the server with the
		// next login.
		Robolectric.buildService(FirebaseNotifications.class).create().get().onNewToken("fcm-token-7731");

		Host.login("imran", "audit123");

		// The token is expected under device.RegistrationId of the first users record.
		assertEquals("fcm-token-7731", objServer.getData().getJSONArray("users").getJSONObject(0)
				.getJSONObject("device").getString("RegistrationId"));
	}
}
