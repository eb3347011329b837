/*
 * Drives the AuditProgress screen under Robolectric against a local AuditServer, then reads the
 * JSON files the screen leaves in the audit folder. Each test builds the Intent a caller would
 * send, starts the activity and waits for its loading dialog to close. It then acts through
 * helpers: approve taps Approved and waits for the sample counter to move on, and logDefect walks
 * the camera, DefectDetails and result hand-back in the lifecycle order a device would give.
 * Before each test, setUp starts the server, calls Host's permission, FileProvider-cache and login
 * steps, and tearDown stops that server afterwards.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.AuditServer;

/** AuditProgress: an audit taken sample by sample, defects with their pictures, the finish. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditProgressTest {
	/**
	 * The stub server for the current test; the location test reads its data to see what the
	 * screen posted.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		// The server is started before the login so every test begins with its own server and a
		// logged-in imran.
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.clearFileProviderCache();
		Host.login("imran", "audit123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** The extras AuditView's startAudit puts for an audit in progress (Checked and Dr from progress.txt when resuming). */
	private static Intent auditIntent(String sAuditCode, String sStage, String sColor, int iSampleSize, int iDefectsAllowed,
			int iChecked, float fDr) {
		// A new audit passes Checked 0 and Dr 0. A resumed one passes the SampleChecked and Dr
		// values read back from progress.txt, as leavingAndComingBackResumesAtTheSameSample does.
		// A SampleSize of 0 is what the A26-1005 tests use for an audit with a custom sample size
		// that ends with Finish.
		Intent inAudit = new Intent(RuntimeEnvironment.getApplication(), AuditProgress.class);

		inAudit.putExtra("Nature", "0");
		inAudit.putExtra("Aql", 2.5f);
		inAudit.putExtra("Dr", fDr);
		inAudit.putExtra("AuditCode", sAuditCode);
		inAudit.putExtra("ReportId", "14");
		inAudit.putExtra("AuditStage", sStage);
		inAudit.putExtra("AuditDate", "2026-12-17");
		inAudit.putExtra("AuditResult", "");
		inAudit.putExtra("Color", sColor);
		inAudit.putExtra("SampleSize", iSampleSize);
		inAudit.putExtra("Checked", iChecked);
		inAudit.putExtra("DefectsAllowed", iDefectsAllowed);

		return inAudit;
	}

	private static ActivityController<AuditProgress> startAudit(Intent inAudit) {
		// setup() runs create, start and resume. The wait then holds the test until the latest
		// dialog the screen opened while loading is no longer showing, so assertions see the
		// loaded sample counters.
		ActivityController<AuditProgress> acAudit = Robolectric.buildActivity(AuditProgress.class, inAudit).setup();

		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() == false);

		return acAudit;
	}

	private static File auditFile(String sAuditCode, String sName) {
		// Builds the path inside the same folder Common.getAuditDir gives for that audit code,
		// which is where the screen writes progress.txt, sample-1.txt, defects.txt and the
		// pictures.
		return new File(Common.getAuditDir(RuntimeEnvironment.getApplication(), sAuditCode, true), sName);
	}

	private static String read(File fFile) throws Exception {
		// Reads the whole file as UTF-8 text so the tests can parse it with JSONObject or
		// JSONArray.
		return new String(Files.readAllBytes(fFile.toPath()), "UTF-8");
	}

	private static String text(Activity aScreen, int iView) {
		return ((TextView) aScreen.findViewById(iView)).getText().toString();
	}

	/** Taps Approved and waits until the screen shows the next sample. */
	private static void approve(AuditProgress aAudit, String sNext) {
		aAudit.findViewById(R.id.btnApproved).performClick();
		// The wait also covers Approved being enabled again, so the next tap cannot land while the
		// screen is still handling this one.
		assertTrue(Host.waitFor(() -> text(aAudit, R.id.tvCurrentSample).equals(sNext)
				&& aAudit.findViewById(R.id.btnApproved).isEnabled()));
	}

	/**
	 * Taps a defect button, takes the picture, fills DefectDetails (opened by AuditProgress) and
	 * saves it, then hands its result back as the host does.
	 */
	private static void logDefect(ActivityController<AuditProgress> acAudit, int iButton, String sType, String sCode,
			String sArea, String sNext) throws Exception {
		AuditProgress aAudit = acAudit.get();

		// The defect button opens the camera first; Host.takePicture answers it, and only after
		// that does AuditProgress start DefectDetails for a result.
		aAudit.findViewById(iButton).performClick();
		Host.takePicture(acAudit);

		ShadowActivity.IntentForResult ifrDefect = shadowOf(aAudit).getNextStartedActivityForResult();
		assertEquals(DefectDetails.class.getName(), ifrDefect.intent.getComponent().getClassName());
		// The audit screen is paused and stopped as if DefectDetails now covered it.
		acAudit.pause().stop();

		// DefectDetails is built from the exact Intent AuditProgress started, so it receives the
		// same sample and defect extras.
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class, ifrDefect.intent).setup();
		Host.pick(acDefect, R.id.btnDefectType, sType);
		Host.pick(acDefect, R.id.btnDefectCode, sCode);
		Host.pick(acDefect, R.id.btnDefectArea, sArea);
		acDefect.get().findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> acDefect.get().isFinishing()));
		acDefect.pause().stop().destroy();
		assertEquals("Defect Saved Successfully", ShadowToast.getTextOfLatestToast());

		// restart, receiveResult, then resume mirrors a returning activity: the result arrives
		// before onResume, and the screen moves to the next sample from it.
		acAudit.restart();
		shadowOf(aAudit).receiveResult(ifrDefect.intent, shadowOf(acDefect.get()).getResultCode(),
				shadowOf(acDefect.get()).getResultIntent());
		acAudit.resume();
		// Besides the next sample number and Approved being enabled, the wait requires that no
		// dialog is still showing from saving the defect.
		assertTrue(Host.waitFor(() -> text(aAudit, R.id.tvCurrentSample).equals(sNext)
				&& aAudit.findViewById(R.id.btnApproved).isEnabled()
				&& ShadowDialog.getLatestDialog().isShowing() == false));
	}

	@Test
	public void samplesAreApprovedOrLogADefectWithItsPicture() throws Exception {
		// A26-1001 at the Inline stage: 80 samples, 5 defects allowed, nothing checked yet.
		ActivityController<AuditProgress> acAudit = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5, 0, 0));
		AuditProgress aAudit = acAudit.get();

		assertEquals("1", text(aAudit, R.id.tvCurrentSample));
		assertEquals("80", text(aAudit, R.id.tvSampleSize));
		assertEquals("APPROVED", text(aAudit, R.id.btnApproved));

		// Sample 1 is approved (screen moves to 2), sample 2 gets a minor defect (moves to 3), and
		// sample 3 gets a critical one (moves to 4).
		approve(aAudit, "2");
		logDefect(acAudit, R.id.btnMinor, "Workmanship", "202 - Open Seam", "Sleeve", "3");
		logDefect(acAudit, R.id.btnCritical, "Fabric", "101 - Slub", "Front", "4");

		// the counters and the defect rate (1 defective sample of 80)
		JSONObject joProgress = new JSONObject(read(auditFile("A26-1001", "progress.txt")));
		assertEquals(2, joProgress.getInt("Defects"));
		assertEquals(1, joProgress.getInt("Critical"));
		assertEquals(0, joProgress.getInt("Major"));
		assertEquals(1, joProgress.getInt("Minor"));
		assertEquals(1, joProgress.getInt("Defective"));
		assertEquals(3, joProgress.getInt("SampleChecked"));
		// The two defects are within the 5 allowed, yet the result is F, which follows from the
		// one critical defect.
		assertEquals("F", joProgress.getString("AuditResult"));
		assertEquals("1.25", text(aAudit, R.id.tvCurrentDr));
		assertEquals("4.0%", text(aAudit, R.id.tvCompleted));

		// one record a sample checked, and one defect file a defect with its picture
		JSONArray jaSamples = new JSONArray(read(auditFile("A26-1001", "sample-1.txt")));
		// Every checked sample gets a record, the approved one included, numbered 1 to 3 in the
		// order checked.
		assertEquals(3, jaSamples.length());
		for (int i = 0; i < 3; i++) {
			assertEquals(String.valueOf(i + 1), jaSamples.getJSONObject(i).getString("SampleNo"));
		}

		JSONArray jaDefects = new JSONArray(read(auditFile("A26-1001", "defects.txt")));
		assertEquals(2, jaDefects.length());
		// Defects are kept in the order logged: first the minor on sample 2 with Nature 0. The
		// code and area are stored as their ids, 504 and 63, not as the labels "202 - Open Seam"
		// and "Sleeve".
		assertEquals(2, jaDefects.getJSONObject(0).getInt("SampleNo"));
		assertEquals(0, jaDefects.getJSONObject(0).getInt("Nature"));
		assertEquals("504", jaDefects.getJSONObject(0).getString("DefectCode"));
		assertEquals("63", jaDefects.getJSONObject(0).getString("DefectArea"));
		assertEquals(3, jaDefects.getJSONObject(1).getInt("SampleNo"));
		// The critical defect on sample 3 is stored with Nature 2.
		assertEquals(2, jaDefects.getJSONObject(1).getInt("Nature"));
		// Pic holds a file name relative to the audit folder, and that picture must not be empty.
		assertTrue(auditFile("A26-1001", jaDefects.getJSONObject(1).getString("Pic")).length() > 0);
	}

	@Test
	public void leavingAndComingBackResumesAtTheSameSample() throws Exception {
		// Two approvals leave the screen at sample 3, and then the activity is destroyed as when
		// the user leaves it.
		ActivityController<AuditProgress> acAudit = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5, 0, 0));

		approve(acAudit.get(), "2");
		approve(acAudit.get(), "3");
		acAudit.pause().stop().destroy();

		// AuditView takes Checked and Dr from progress.txt when the audit folder exists
		JSONObject joProgress = new JSONObject(read(auditFile("A26-1001", "progress.txt")));
		// Kept so the test can check that resuming does not restamp the start time.
		String sStarted = joProgress.getString("StartDateTime");
		ActivityController<AuditProgress> acResumed = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5,
				joProgress.getInt("SampleChecked"), (float) joProgress.getDouble("Dr")));

		// With SampleChecked 2 passed as Checked, the resumed screen shows sample 3.
		assertEquals("3", text(acResumed.get(), R.id.tvCurrentSample));
		approve(acResumed.get(), "4");

		joProgress = new JSONObject(read(auditFile("A26-1001", "progress.txt")));
		assertEquals(3, joProgress.getInt("SampleChecked"));
		assertEquals(sStarted, joProgress.getString("StartDateTime"));
		// The sample file holds 3 records, so the resumed screen added to the existing file rather
		// than starting a new one.
		assertEquals(3, new JSONArray(read(auditFile("A26-1001", "sample-1.txt"))).length());
	}

	@Test
	public void finishAsksForConfirmationThenOpensAuditComments() throws Exception {
		// A26-1005 has a custom sample size: the auditor ends it with Finish
		ActivityController<AuditProgress> acAudit = startAudit(auditIntent("A26-1005", "Pre-Production", "#1e88e5", 0, 0, 0, 0));
		AuditProgress aAudit = acAudit.get();

		approve(aAudit, "2");
		// With a sample size of 0, the Finish row is shown once a sample has been approved.
		assertTrue(aAudit.findViewById(R.id.trFinish).isShown());

		aAudit.findViewById(R.id.btnFinish).performClick();
		AlertDialog adConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure, You want to Finish the Audit?",
				((TextView) adConfirm.findViewById(android.R.id.message)).getText().toString());
		// No closes the dialog. Idling the main looper for 2 seconds then shows that nothing is
		// started later either.
		adConfirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(aAudit).getNextStartedActivity());

		aAudit.findViewById(R.id.btnFinish).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() == false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Intent inComments = shadowOf(aAudit).getNextStartedActivity();
		assertEquals(AuditComments.class.getName(), inComments.getComponent().getClassName());
		assertEquals("A26-1005", inComments.getStringExtra("AuditCode"));
		// Checked is the 2 approved samples, and with no defects the result passed on is P.
		assertEquals(2, inComments.getIntExtra("Checked", -1));
		assertEquals("P", inComments.getStringExtra("AuditResult"));
		assertTrue(aAudit.isFinishing());

		JSONObject joProgress = new JSONObject(read(auditFile("A26-1005", "progress.txt")));
		// Finishing records WorkmanshipCompleted as Y next to the final sample count.
		assertEquals("Y", joProgress.getString("WorkmanshipCompleted"));
		assertEquals(2, joProgress.getInt("SampleChecked"));
		assertEquals(2, new JSONArray(read(auditFile("A26-1005", "sample-1.txt"))).length());
	}

	@Test
	public void finishWaitsForABusyBackgroundQueueAndKeepsTheCompletion() throws Exception {
		AuditProgress aAudit = startAudit(auditIntent("A26-1005", "Pre-Production", "#1e88e5", 0, 0, 0, 0)).get();
		CountDownLatch cdlLocation = new CountDownLatch(1), cdlQueue = new CountDownLatch(1);

		approve(aAudit, "2");
		// a slow location post holds the app's one background queue
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { cdlLocation.await(); } catch (InterruptedException e) { } });
		aAudit.findViewById(R.id.btnFinish).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The executor is serial, so this countdown runs only after every task Finish queued ahead
		// of it. When cdlQueue is released, Finish's background work is done.
		AsyncTask.SERIAL_EXECUTOR.execute(cdlQueue::countDown);
		// Idling for 2 seconds while the queue is still blocked shows Finish does not give up or
		// skip its save while it waits; only then is the blocking task released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		cdlLocation.countDown();
		assertTrue(cdlQueue.await(20, TimeUnit.SECONDS));
		// Idling again lets the main-thread step that follows the background work start
		// AuditComments.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(AuditComments.class.getName(), shadowOf(aAudit).getNextStartedActivity().getComponent().getClassName());
		JSONObject joProgress = new JSONObject(read(auditFile("A26-1005", "progress.txt")));
		assertEquals("Y", joProgress.optString("WorkmanshipCompleted"));
		assertEquals(2, joProgress.getInt("SampleChecked"));
	}

	@Test
	public void anAuditWithEverySampleCheckedKeepsItsCountWhenOpenedAgain() throws Exception {
		// The audit is opened with Checked equal to its sample size of 2, meaning every sample is
		// already done. Its saved count must stay 2 rather than be reset or raised.
		startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 2, 5, 2, 0));

		JSONObject joProgress = new JSONObject(read(auditFile("A26-1001", "progress.txt")));
		assertEquals(2, joProgress.getInt("SampleChecked"));
		assertEquals(2, joProgress.getInt("SampleSize"));
	}

	@Test
	public void aCancelledPictureIsRemovedAndTheSampleStays() throws Exception {
		ActivityController<AuditProgress> acAudit = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5, 0, 0));
		AuditProgress aAudit = acAudit.get();

		aAudit.findViewById(R.id.btnMajor).performClick();
		// A Major tap goes straight to the camera. The EXTRA_OUTPUT Uri's last path segment names
		// the picture file inside the audit folder.
		Intent inCamera = shadowOf(aAudit).getNextStartedActivityForResult().intent;
		Uri uriPicture = inCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File fPicture = auditFile("A26-1001", uriPicture.getLastPathSegment());

		// the camera was left without a picture: an empty file stays behind
		Files.write(fPicture.toPath(), new byte[0]);
		// The camera answers RESULT_CANCELED with no data.
		Host.returnResult(acAudit, inCamera, Activity.RESULT_CANCELED, null);
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() == false);

		assertFalse(fPicture.exists());
		ShadowActivity.IntentForResult ifrNext = shadowOf(aAudit).getNextStartedActivityForResult();
		// The next started-for-result may be null, so the check only requires that DefectDetails
		// was not opened.
		assertFalse(ifrNext != null && ifrNext.intent.getComponent().getClassName().equals(DefectDetails.class.getName()));
		// The screen stays on sample 1 with Major still usable, so the sample can be retried.
		assertTrue(aAudit.findViewById(R.id.btnMajor).isEnabled());
		assertEquals("1", text(aAudit, R.id.tvCurrentSample));
	}

	@Test
	public void leavingTheScreenStopsItsLocationUpdatesAndComingBackStartsThem() throws Exception {
		LocationManager lmPhone = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned on so the screen has a provider to register its listener with.
		shadowOf(lmPhone).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<AuditProgress> acAudit = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5, 0, 0));

		acAudit.pause().stop();
		// Stopping the screen must unregister locListner, and restarting and resuming it must
		// register the same listener again.
		assertFalse(shadowOf(lmPhone).getLocationUpdateListeners().contains(acAudit.get().locListner));
		acAudit.restart().resume();
		assertTrue(shadowOf(lmPhone).getLocationUpdateListeners().contains(acAudit.get().locListner));
	}

	@Test
	public void aLocationIsPostedWhenOnlineThenUpdatesStop() throws Exception {
		LocationManager lmPhone = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ConnectivityManager cmPhone = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Location locFactory = new Location(LocationManager.GPS_PROVIDER);

		shadowOf(lmPhone).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AuditProgress aAudit = startAudit(auditIntent("A26-1001", "Inline", "#fb8c00", 80, 5, 0, 0)).get();
		locFactory.setLatitude(31.4504);
		locFactory.setLongitude(73.135);
		locFactory.setTime(System.currentTimeMillis());
		locFactory.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		// offline: nothing is sent, and the updates go on
		int iSeedLocations = objServer.getData().getJSONArray("locations").length();
		// Kept so the same network can be restored later.
		NetworkInfo niWifi = cmPhone.getActiveNetworkInfo();
		shadowOf(cmPhone).setActiveNetworkInfo(null);
		shadowOf(lmPhone).simulateLocation(locFactory);
		long lEnd = System.currentTimeMillis() + 1000;
		// Nothing observable should happen here, so the test simply lets a wall-clock second pass
		// before checking that no location arrived.
		Host.waitFor(() -> System.currentTimeMillis() > lEnd);
		assertEquals(iSeedLocations, objServer.getData().getJSONArray("locations").length());
		assertTrue(shadowOf(lmPhone).getLocationUpdateListeners().contains(aAudit.locListner));

		// 31 minutes and about a kilometre later, online
		shadowOf(cmPhone).setActiveNetworkInfo(niWifi);
		Location locLater = new Location(locFactory);
		locLater.setLatitude(31.4604);
		// 1860000 ms is 31 minutes, and 1860000000000 ns is the same span for the elapsed-realtime
		// clock. Moving the latitude by 0.01 degrees is about 1.1 km.
		locLater.setTime(locFactory.getTime() + 1860000);
		locLater.setElapsedRealtimeNanos(locFactory.getElapsedRealtimeNanos() + 1860000000000L);
		// The main looper is advanced 31 minutes so any time-based wait in the screen has passed
		// before the new fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		shadowOf(lmPhone).simulateLocation(locLater);
		// Once the online fix is posted, the screen removes its listener.
		assertTrue(Host.waitFor(() -> shadowOf(lmPhone).getLocationUpdateListeners().contains(aAudit.locListner) == false));

		// AuditProgress sends no DeviceId (the login screen's own location has one)
		JSONArray jaLocations = objServer.getData().getJSONArray("locations");
		JSONObject joLocation = null;
		// Exactly one entry may have an empty device_id: assertNull fails if a second one turns
		// up.
		for (int i = 0; i < jaLocations.length(); i++) {
			if (jaLocations.getJSONObject(i).getString("device_id").isEmpty()) {
				assertNull(joLocation);
				joLocation = jaLocations.getJSONObject(i);
			}
		}
		// The posted fix is the later one: the latitude is 31.4604, and the longitude is unchanged
		// from the first fix.
		assertEquals("31.4604", joLocation.getString("lat"));
		assertEquals("73.135", joLocation.getString("lng"));
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", joLocation.getString("user"));
	}
}
