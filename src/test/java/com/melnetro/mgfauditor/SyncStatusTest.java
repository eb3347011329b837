/*
 * Opens SyncStatus the way AuditorMode's sync icon does and checks its text, first with no audit
 * files and then after writing files and MgfInfo settings for two audits. setUp changes the
 * default time zone through Host.usePhoneZone, and tearDown restores the zone it returned, so
 * later tests see the host zone again.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import stubserver.AuditServer;

/** SyncStatus, opened by AuditorMode's sync icon: what each audit folder still has to send. */
@RunWith(RobolectricTestRunner.class)
public class SyncStatusTest {
	private AuditServer objServer;
	private TimeZone tzHost;

	@Before
	public void setUp() throws Exception {
		tzHost = Host.usePhoneZone();
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
	}

	@After
	public void tearDown() {
		objServer.stop();
		TimeZone.setDefault(tzHost);
	}

	@Test
	public void theSyncIconShowsWhatEachAuditStillHasToSend() throws Exception {
		AuditorMode aSchedule = Robolectric.buildActivity(AuditorMode.class,
				new Intent(RuntimeEnvironment.getApplication(), AuditorMode.class)).setup().get();
		assertTrue(Host.waitForProgressBox());

		// The click only queues the activity intent; the test builds SyncStatus from it, and
		// builds it again later to read the files written in between.
		aSchedule.findViewById(R.id.ivSyncStatus).performClick();
		Intent inSyncStatus = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(SyncStatus.class.getName(), inSyncStatus.getComponent().getClassName());

		SyncStatus aStatus = Robolectric.buildActivity(SyncStatus.class, inSyncStatus).setup().get();
		assertTrue(Host.waitForProgressBox());
		assertEquals(View.VISIBLE, aStatus.findViewById(R.id.tvMessage).getVisibility());
		assertTrue(Host.screenText(aStatus).contains("Nothing is waiting to sync."));

		// A26-1001 is finished offline: one defect sent, one not, two packing pictures and the comments wait
		Host.writeAuditFile("A26-1001", "progress.txt", "{\"SampleChecked\":80,\"AuditResult\":\"P\"}");
		// Only the defect not yet Synced is counted, so the screen shows Defects: 1.
		Host.writeAuditFile("A26-1001", "defect-1-0.txt", "{\"AuditCode\":\"A26-1001\",\"Synced\":\"Y\",\"Updated\":\"N\"}");
		Host.writeAuditFile("A26-1001", "defect-2-0.txt", "{\"AuditCode\":\"A26-1001\",\"Synced\":\"N\",\"Updated\":\"N\"}");
		// Each PicturesPacking entry counts, which gives Attachment pictures: 2.
		Host.writeAuditFile("A26-1001", "attachments-images.txt", "{\"AuditCode\":\"A26-1001\",\"PicturesPacking\":"
				+ "[{\"Picture\":\"/p1.jpg\",\"Type\":\"PACK\"},{\"Picture\":\"/p2.jpg\",\"Type\":\"PACK\"}],\"Done\":\"Done\"}");
		Host.writeAuditFile("A26-1001", "comments.txt", "{\"AuditCode\":\"A26-1001\"}");
		// A26-1002's comments were taken by the server already
		Host.writeAuditFile("A26-1002", "comments.txt", "{\"AuditCode\":\"A26-1002\"}");
		// A26-1002Comments set to Y marks those comments as sent, so A26-1002 has nothing left and
		// is not listed; A26-1001's failure count and message appear as its last two lines.
		RuntimeEnvironment.getApplication().getSharedPreferences("MgfInfo", 0).edit().putString("A26-1002Comments", "Y")
				.putInt("A26-1001Failure", 2).putString("A26-1001Message", "Invalid Audit Code").commit();

		aStatus = Robolectric.buildActivity(SyncStatus.class, inSyncStatus).setup().get();
		assertTrue(Host.waitForProgressBox());
		String sScreen = Host.screenText(aStatus);

		// With something waiting, the empty-state message is hidden.
		assertEquals(View.GONE, aStatus.findViewById(R.id.tvMessage).getVisibility());
		assertTrue(sScreen, sScreen.contains("A26-1001\nAudit progress\nDefects: 1\nAttachment pictures: 2\nComments\n"
				+ "Failed attempts: 2\nLast error: Invalid Audit Code\n"));
		assertFalse(sScreen, sScreen.contains("A26-1002"));
	}
}
