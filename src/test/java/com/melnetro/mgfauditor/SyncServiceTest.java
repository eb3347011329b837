/*
 * Drives SyncService under Robolectric with the looper paused. Each test lays out audit folders
 * and cached settings, starts the service from the intent that login queued, then polls until a
 * folder, a file or a preference changes, and checks the rows the AuditServer recorded. The
 * helpers offlineAudit, auditWithASample and inspectAnother build the files an audit leaves
 * behind, and waitLong repeats Host.waitFor. setUp starts a fresh server and clears App's static
 * service flag and request lists, and tearDown stops the server, so tests share no state through
 * them. The cases cover a full upload, refused uploads with the support dump, a restart on
 * reconnect, a connectivity check racing network changes, and a service that stopped itself.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubserver.AuditServer;

/** SyncService, started as the app starts it, sends an audit done offline to the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncServiceTest {
	/**
	 * Put as User in every file the helpers write; the support-dump test expects the same value
	 * back in the dump's user column.
	 */
	private static final String TOKEN = "e18fdc9fa7cc2b5f4e497d21a48ea3b7";

	private AuditServer objServer;
	private Application objApp;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, so rows from one test cannot satisfy another test's Host.row
		// lookups; tearDown stops it.
		objServer = Host.startServer();
		objApp = RuntimeEnvironment.getApplication();
		Host.grantPermissions();
		// These are static members of App, so they are reset here: each test starts with the
		// running flag false and both request lists empty, whatever an earlier test left in them.
		App.bServiceRunning = false;
		App.alRequests.clear();
		App.alRequestsDelay.clear();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/**
	 * Formats the current time moved by iSeconds, in the fixed GMT+05:00 zone, as yyyy-MM-dd
	 * HH:mm:ss; for example, now(-600) gives the time ten minutes ago. The 1000L makes the product
	 * a long, so a large offset cannot overflow int.
	 */
	private static String now(int iSeconds) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdfDate.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
		return sdfDate.format(new Date(System.currentTimeMillis() + iSeconds * 1000L));
	}

	/**
	 * Replaces the file's text, and try-with-resources closes the writer even when the write
	 * fails.
	 */
	private static void write(File fFile, String sText) throws Exception {
		try (FileWriter fwFile = new FileWriter(fFile)) {
			fwFile.write(sText);
		}
	}

	/** A picture as the camera leaves it in the audit folder. */
	private static File picture(File fDir, String sName) throws Exception {
		// A solid blue 40 by 30 bitmap compressed to JPEG at quality 90, so the file holds real
		// image bytes that the first test compares with what the server serves back.
		Bitmap bmPicture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmPicture.eraseColor(Color.BLUE);
		File fPicture = new File(fDir, sName);
		try (FileOutputStream fosPicture = new FileOutputStream(fPicture)) {
			bmPicture.compress(Bitmap.CompressFormat.JPEG, 90, fosPicture);
		}
		return fPicture;
	}

	/** The folder an offline audit leaves once its action plan is saved (progress, a defect with its picture, a sample, a packing picture, the CAP, comments). */
	private File offlineAudit(String sCode) throws Exception {
		File fDir = new File(Common.getAuditDir(objApp, sCode, true));
		// The audit started ten minutes ago and the defect was logged five minutes ago; AuditDate
		// below takes the first ten characters of the start time, which is its yyyy-MM-dd part.
		String sStart = now(-600), sDefectTime = now(-300);
		// The name the defect picture is sent under; the first test expects it as the defect's
		// picture_name and under the audit's files path on the server.
		String sPicture = sCode + "_101_61_1700000000.jpg";
		// It is saved under a different local name: the defect record points at it by absolute
		// path (Pic), and the picture record carries its content from Common.getFileData.
		File fPic = picture(fDir, "defect-1700000000.jpg");

		// One checked sample with one major defect and a fail result, with EndDateTime left empty;
		// the first test expects sample_checked 1 and audit_result F from this file.
		write(new File(fDir, "progress.txt"), new JSONObject().put("AuditDate", sStart.substring(0, 10)).put("Critical", 0)
				.put("Major", 1).put("Minor", 0).put("Defects", 1).put("Defective", 1).put("AuditResult", "F")
				.put("SampleChecked", 1).put("Dr", 1.25).put("SampleSize", 0).put("StartDateTime", sStart)
				.put("EndDateTime", "").put("ReportId", "14").put("User", TOKEN).toString());
		write(new File(fDir, "defect-1-1700000000.txt"), new JSONObject().put("AuditCode", sCode).put("ReportId", "14")
				.put("Nature", 1).put("SampleNo", 1).put("DefectType", "41").put("DefectCode", "501").put("DefectArea", "61")
				.put("DefectIndex", "1700000000").put("Picture", sPicture).put("Pic", fPic.getAbsolutePath())
				.put("DateTime", sDefectTime).put("DefectId", "0").put("Synced", "N").put("Updated", "N").put("Final", "Y")
				.put("DefectTypeLabel", "Fabric").put("DefectCodeLabel", "101 - Slub").put("DefectAreaLabel", "Front")
				.put("User", TOKEN).toString());
		write(new File(fDir, "picture-1-1700000000.txt"), new JSONObject().put("AuditCode", sCode).put("ReportId", "14")
				.put("Nature", "1").put("SampleNo", "1").put("DateTime", sDefectTime).put("DefectId", "0").put("Synced", "N")
				.put("Updated", "N").put("Final", "Y").put("Picture", sPicture)
				.put("PictureData", Common.getFileData(fPic.getAbsolutePath())).put("User", TOKEN).toString());
		// The defects list is empty; the unsent defect exists only as defect-1-1700000000.txt.
		write(new File(fDir, "defects.txt"), "[]");
		write(new File(fDir, "sample-1.txt"), new JSONArray().put(new JSONObject().put("AuditCode", sCode)
				.put("SampleNo", "1").put("SampleColor", "").put("DateTime", sDefectTime).put("User", TOKEN)).toString());
		// Named <code>_PACK_1.jpg: the first test expects this file name with kind P in the
		// server's files table, and the second test finds it in the images folder after the audit
		// folder is gone.
		File fPack = picture(fDir, sCode + "_PACK_1.jpg");
		write(new File(fDir, "attachments-images.txt"), new JSONObject().put("User", TOKEN).put("AuditCode", sCode)
				.put("DateTime", now(-60)).put("PicturesPacking", new JSONArray().put(new JSONObject()
				.put("Picture", fPack.getAbsolutePath()).put("Type", "PACK"))).put("PicturesLab", new JSONArray())
				.put("PicturesMisc", new JSONArray()).put("Done", "Done").toString());
		// The CAP is a JSON array stored as a string, and its Id equals the defect's DateTime; the
		// first test finds its text as cap in the server's defect row.
		write(new File(fDir, "action-plan.txt"), new JSONObject().put("AuditCode", sCode).put("Others", "Retrain line 3")
				.put("Cap", new JSONArray().put(new JSONObject().put("Id", sDefectTime).put("Cap", "Check fabric at cutting")).toString())
				.put("Done", "Y").put("User", TOKEN).toString());
		JSONObject jComments = new JSONObject().put("AuditCode", sCode).put("Latitude", "31.45").put("Longitude", "73.13")
				.put("AuditResult", "F").put("Comments", "Slub on front panels");
		// Every checklist key gets the answer Y in one loop instead of one put per key.
		for (String sKey : new String[] { "ShipQty", "ReInspection", "CartonNo", "MeasurementSampleQty", "MeasurementDefectQty",
				"GarmentTest", "ShadeBand", "QaFile", "FabricTest", "PpMeeting", "FittingTorque", "ColorCheck", "AccessoriesCheck",
				"MeasurementCheck", "Cutting", "Sewing", "Finishing", "Packing", "FinalAuditDate", "ApprovedSample", "ShippingMark",
				"PackingCheck", "CartonsInspected", "CartonsShipped" }) {
			jComments.put(sKey, "Y");
		}
		write(new File(fDir, "comments.txt"), jComments.put("DateTime", now(-30)).put("User", TOKEN).put("Done", "Y").toString());
		write(new File(fDir, "completed.txt"), new JSONObject().put("User", TOKEN).put("AuditCode", sCode)
				.put("Latitude", "31.45").put("Longitude", "73.13").toString());
		// An empty sync.txt marks the folder as finished; the last test shows that a folder
		// without it is not sent.
		write(new File(fDir, "sync.txt"), "");
		return fDir;
	}

	/** The service started the way the app starts it after login (Common.syncAudits). */
	private SyncService startSync() {
		// Logging in queues the SyncService start; only that side effect is used, not the returned
		// intent.
		Intent objIntent = Host.login("imran", "audit123");
		Intent objSync = shadowOf(objApp).getNextStartedService();

		assertEquals(SyncService.class.getName(), objSync.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the queued intent is built into
		// a service and given onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(SyncService.class, objSync).create().startCommand(0, 1).get();
	}

	/**
	 * Calls Host.waitFor at most iSeconds / 20 times and returns true at the first call that
	 * succeeds. For example, waitLong(480, ...) allows 24 calls and waitLong(20, ...) allows one;
	 * any value under 20 allows none and returns false at once.
	 */
	private static boolean waitLong(int iSeconds, java.util.function.BooleanSupplier bCondition) {
		for (int i = 0; i < iSeconds / 20; i++) {
			if (Host.waitFor(bCondition)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sendsAnOfflineAuditInOrderAndRemovesItsFolder() throws Exception {
		File fDir = offlineAudit("A26-1001");
		// Read before the service runs, because a successful sync deletes the whole folder and
		// these bytes are compared with what the server serves.
		byte[] bPicture = Files.readAllBytes(new File(fDir, "defect-1700000000.jpg").toPath());
		SyncService objService = startSync();
		NotificationManager objManager = (NotificationManager) objApp.getSystemService(Context.NOTIFICATION_SERVICE);

		// The service runs in the foreground, so this title shows while it syncs.
		assertEquals("QUONDA is syncing Audit Data", shadowOf(shadowOf(objService).getLastForegroundNotification()).getContentTitle().toString());
		// Removal of the folder marks the end of the upload; the full audit is given up to 24
		// waitFor calls.
		assertTrue(waitLong(480, () -> fDir.exists() == false));

		// Host.row looks up the server's row for the audit code in the named table.
		JSONObject jAudit = Host.row(objServer, "audits", "A26-1001"), jDefect = Host.row(objServer, "defects", "A26-1001");
		assertEquals("1", jAudit.getString("sample_checked"));
		assertEquals("Y", jAudit.getString("completed"));
		assertEquals("F", jAudit.getString("audit_result"));
		assertEquals("Retrain line 3", jAudit.getString("cap_others"));
		assertEquals("1", Host.row(objServer, "samples", "A26-1001").getString("sample_no"));
		assertEquals("A26-1001_101_61_1700000000.jpg", jDefect.getString("picture_name"));
		// the stand-in serves the picture the app sent
		assertArrayEquals(bPicture, Host.fetchBytes(objServer.getBaseUrl() + "quonda2/files/A26-1001/A26-1001_101_61_1700000000.jpg"));
		assertEquals("Check fabric at cutting", jDefect.getString("cap"));
		assertEquals("A26-1001_PACK_1.jpg", Host.row(objServer, "files", "A26-1001").getString("file_name"));
		assertEquals("P", Host.row(objServer, "files", "A26-1001").getString("kind"));

		// The synced notice is posted under id 19, and tapping it starts KpiMode with Action
		// Download and the audit's code.
		Notification objSynced = shadowOf(objManager).getNotification(19);
		assertEquals("A26-1001 Report Synced", shadowOf(objSynced).getContentTitle().toString());
		Intent objKpi = shadowOf(objSynced.contentIntent).getSavedIntent();
		assertEquals(KpiMode.class.getName(), objKpi.getComponent().getClassName());
		assertEquals("Download", objKpi.getStringExtra("Action"));
		assertEquals("A26-1001", objKpi.getStringExtra("AuditCode"));
	}

	@Test
	public void serverErrorKeepsTheFileAndRepeatedFailuresGoToSupport() throws Exception {
		// The server refuses this audit's sample; the test expects the Audit Deleted message that
		// names the sample endpoint.
		File fUnknown = new File(Common.getAuditDir(objApp, "A26-9999", true));
		File fSample = new File(fUnknown, "sample-1.txt");
		write(fSample, new JSONArray().put(new JSONObject().put("AuditCode", "A26-9999").put("SampleNo", "1")
				.put("SampleColor", "").put("DateTime", now(-60)).put("User", TOKEN)).toString());
		// sample-2.txt together with a minute-old sample-1.txt repeats what auditWithASample and
		// inspectAnother set up, so sample-1 is the one due for sending.
		write(new File(fUnknown, "sample-2.txt"), "[]");
		fSample.setLastModified(System.currentTimeMillis() - 60000);
		write(new File(fUnknown, "sync.txt"), "");
		// The date, sample size and report id are cached in MgfInfo under <code>_ keys, the same
		// way auditWithASample caches them.
		SharedPreferences spSettings = objApp.getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
		spSettings.edit().putString("A26-9999_AuditDate", "2026-01-01").putString("A26-9999_SampleSize", "80")
				.putString("A26-9999_ReportId", "14").commit();

		// An audit whose uploads the server refused five times, the last saying it was deleted.
		File fFailed = offlineAudit("A26-1002");
		// Five failures, DeleteAudit Y and a stored message: the test expects a support dump
		// carrying that message, FailureDone set, and the folder removed while the packing picture
		// stays in the images folder.
		spSettings.edit().putInt("A26-1002Failure", 5).putLong("A26-1002FailureTime", System.currentTimeMillis())
				.putString("A26-1002DeleteAudit", "Y").putString("A26-1002Message", "Audit Deleted : quonda2/audit-progress.php").commit();

		startSync();

		// Both conditions must hold: the refused sample raised its failure count from nothing to
		// 1, and the failed audit was handed over.
		assertTrue(waitLong(60, () -> spSettings.getInt("A26-9999Failure", 0) == 1
				&& spSettings.getString("A26-1002FailureDone", "").equals("Y")));
		// A refused upload leaves the sample file in place for a later pass.
		assertTrue(fSample.exists());
		assertEquals("Audit Deleted : quonda2/save-sample-inspection.php", spSettings.getString("A26-9999Message", ""));

		// The dump holds the user, the error and each file's text keyed by file name.
		JSONObject jDump = Host.row(objServer, "support_dumps", "A26-1002");
		assertEquals(TOKEN, jDump.getString("user"));
		assertEquals("Audit Deleted : quonda2/audit-progress.php", jDump.getString("error"));
		assertTrue(jDump.getJSONObject("files").getString("comments.txt").contains("Slub on front panels"));
		assertFalse(fFailed.exists());
		assertTrue(new File(Common.getImagesAuditDir(objApp, "A26-1002", false), "A26-1002_PACK_1.jpg").exists());
	}

	/** An audit folder with its details cached as a pass caches them, and one inspected sample (sample-1.txt, a minute old). */
	private File auditWithASample(String sCode) throws Exception {
		File fDir = new File(Common.getAuditDir(objApp, sCode, true));
		File fSample = new File(fDir, "sample-1.txt");
		write(fSample, new JSONArray().put(new JSONObject().put("AuditCode", sCode).put("SampleNo", "1")
				.put("SampleColor", "").put("DateTime", now(-60)).put("User", TOKEN)).toString());
		fSample.setLastModified(System.currentTimeMillis() - 60000);
		objApp.getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).edit().putString(sCode + "_AuditDate", "2026-01-01")
				.putString(sCode + "_SampleSize", "80").putString(sCode + "_ReportId", "14").commit();
		return fSample;
	}

	/** The next sample inspected: the one before it may now be sent. */
	private static void inspectAnother(File fSample) throws Exception {
		write(new File(fSample.getParentFile(), "sample-2.txt"), "[]");
	}

	@Test
	public void syncingStartsAgainWhenTheNetworkComesBack() throws Exception {
		File fSample = auditWithASample("A26-1003");
		// sync.txt makes this audit eligible, but with only sample-1 present nothing is due yet.
		write(new File(fSample.getParentFile(), "sync.txt"), "");
		startSync();

		// the network goes while the loop waits between passes
		Host.setOnline(false);
		assertTrue(waitLong(60, () -> App.bServiceRunning == false));

		inspectAnother(fSample);
		Host.setOnline(true);
		// The receiver is called directly with the connectivity broadcast and is expected to queue
		// a new SyncService start, which the next line runs with start id 2.
		new InternetReceiver().onReceive(objApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Robolectric.buildService(SyncService.class, shadowOf(objApp).getNextStartedService()).create().startCommand(0, 2);

		// sample-1 is sent and deleted only once the second sample exists and the network is back.
		assertTrue(waitLong(40, () -> fSample.exists() == false));
		assertEquals("1", Host.row(objServer, "samples", "A26-1003").getString("sample_no"));
	}

	/** The scan thread asks for the network as it goes and comes: the question itself must not throw. */
	@Test
	public void theNetworkGoingWhileTheScanAsksForItThrowsNothing() throws Exception {
		// Holds the first RuntimeException the scan thread hits, for the main thread to check
		// after join.
		java.util.concurrent.atomic.AtomicReference<RuntimeException> reThrown = new java.util.concurrent.atomic.AtomicReference<>();
		long lEnd = System.currentTimeMillis() + 2000;
		Thread tScan = new Thread(() -> {
			// Both loops stop after two seconds, and the scan thread also stops at its first
			// exception.
			while (System.currentTimeMillis() < lEnd && reThrown.get() == null) {
				try {
					Common.checkInternetConnection(objApp);
				} catch (RuntimeException reCheck) {
					reThrown.set(reCheck);
				}
			}
		});
		tScan.start();
		// Flips the network state as fast as the loop runs for the same two seconds, starting
		// offline, so the checks overlap the changes.
		for (boolean bOnline = false; System.currentTimeMillis() < lEnd; bOnline = !bOnline) {
			Host.setOnline(bOnline);
		}
		tScan.join();
		// A null value means no call to checkInternetConnection threw while the network was
		// flipping.
		assertEquals(null, reThrown.get());
	}

	@Test
	public void aServiceThatStoppedItselfSendsNothingMore() throws Exception {
		// an audit still being taken: its folder has no sync.txt
		File fSample = auditWithASample("A26-1004");
		// With no finished folder, the service is expected to stop itself and clear the running
		// flag.
		SyncService objService = startSync();

		assertTrue(waitLong(20, () -> shadowOf(objService).isStoppedBySelf() && App.bServiceRunning == false));
		// This makes sample-1 due only after the service has stopped, so nothing should send it
		// now.
		inspectAnother(fSample);

		// Two waitFor calls must pass without the sample being deleted, and the server must have
		// no sample row.
		assertFalse(waitLong(40, () -> fSample.exists() == false));
		assertEquals(null, Host.row(objServer, "samples", "A26-1004"));
	}
}
