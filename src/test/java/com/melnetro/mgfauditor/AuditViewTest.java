/*
 * Tests AuditView under Robolectric against the stub server. Each test opens it with the Intent
 * that AuditorMode starts when an audit's button is tapped, then checks the fields shown and where
 * Start, Edit Audit and Delete Audit lead. Start's target depends on which files exist in the
 * audit folder, so one test writes progress.txt, comments.txt and attachments-images.txt in turn
 * and starts again after each. setUp switches the default time zone through Host.usePhoneZone and
 * keeps the old one, which tearDown restores after stopping the server.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.TimeZone;

import stubserver.AuditServer;

/** AuditView: one scheduled audit from the cached schedule, and starting, editing or cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class AuditViewTest {
	private AuditServer objServer;
	/**
	 * The zone in force before the test, put back in tearDown so later tests are not affected.
	 */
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

	/** The Intent AuditorMode starts when the audit's button is tapped. */
	private static Intent tapInAuditorMode(String sAuditCode) {
		// Builds the schedule screen and waits for its progress box. It then finds views whose
		// text contains the audit code and taps the first one. If the schedule does not list the
		// code it returns null, which the delete test relies on.
		AuditorMode aSchedule = Robolectric.buildActivity(AuditorMode.class,
				new Intent(RuntimeEnvironment.getApplication(), AuditorMode.class)).setup().get();
		ArrayList<View> alFound = new ArrayList<>();

		assertTrue(Host.waitForProgressBox());
		aSchedule.getWindow().getDecorView().findViewsWithText(alFound, sAuditCode, View.FIND_VIEWS_WITH_TEXT);
		if (alFound.isEmpty()) {
			return null;
		}
		alFound.get(0).performClick();
		return shadowOf(aSchedule).getNextStartedActivity();
	}

	private static AuditView open(Intent inAudit) {
		AuditView aAudit = Robolectric.buildActivity(AuditView.class, inAudit).setup().get();

		// The wait lets the screen finish loading so its fields are filled before any assertion.
		assertTrue(Host.waitForProgressBox());
		return aAudit;
	}

	private static String text(Activity aActivity, int iId) {
		return ((TextView) aActivity.findViewById(iId)).getText().toString();
	}

	private static Intent startAudit(Intent inAudit) {
		AuditView aAudit = open(inAudit);

		// Start closes AuditView, so the next started activity is where the audit goes from here.
		aAudit.findViewById(R.id.tvStart).performClick();
		assertTrue(aAudit.isFinishing());
		return shadowOf(aAudit).getNextStartedActivity();
	}

	/** Taps Delete Audit and answers Yes. */
	private static void cancelAudit(AuditView aAudit) {
		ArrayList<View> alFound = new ArrayList<>();
		aAudit.getWindow().getDecorView().findViewsWithText(alFound, "Delete Audit", View.FIND_VIEWS_WITH_TEXT);
		alFound.get(0).performClick();

		// Delete Audit asks for confirmation first, and Yes sends the request, which then runs
		// behind a progress box.
		AlertDialog dlgConfirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure, You want to Delete this Audit Code?",
				((TextView) dlgConfirm.findViewById(android.R.id.message)).getText().toString());
		dlgConfirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> true);
		assertTrue(Host.waitForProgressBox());
	}

	@Test
	public void showsTheAuditFromTheCachedSchedule() {
		AuditView aAudit = open(tapInAuditorMode("A26-1001"));

		assertEquals("A26-1001", text(aAudit, R.id.tvAuditCode));
		assertEquals("INLINE", text(aAudit, R.id.tvAuditStage));
		assertEquals("PO-45001", text(aAudit, R.id.tvPo));
		assertEquals("Northline", text(aAudit, R.id.tvBrand));
		assertEquals("Crescent Knitwear", text(aAudit, R.id.tvVendor));
		assertEquals("NL-TS-1001", text(aAudit, R.id.tvStyle));
		assertEquals("SS27", text(aAudit, R.id.tvSeason));
		// The expected date is today in GMT+05:00 plus 20 days, so the check holds whatever day
		// the test runs.
		assertEquals(LocalDate.now(ZoneId.of("GMT+05:00")).plusDays(20).toString(), text(aAudit, R.id.tvEtdRequired));
		assertEquals("2400", text(aAudit, R.id.tvOrderQty));
		assertEquals("80", text(aAudit, R.id.tvSampleSize));
		assertEquals("S, M, L", text(aAudit, R.id.tvSizes));
		assertEquals("Navy Blue, White", text(aAudit, R.id.tvColors));
		assertEquals("START", text(aAudit, R.id.tvStart));
		assertEquals(View.VISIBLE, aAudit.findViewById(R.id.llOptions).getVisibility());
	}

	@Test
	public void startAuditOpensTheNextStepNotYetDone() throws Exception {
		Intent inAudit = tapInAuditorMode("A26-1001");

		Intent inNext = startAudit(inAudit);
		assertEquals(AuditProgress.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-1001", inNext.getStringExtra("AuditCode"));
		assertEquals("14", inNext.getStringExtra("ReportId"));
		assertEquals("Inline", inNext.getStringExtra("AuditStage"));
		assertEquals("#fb8c00", inNext.getStringExtra("Color"));
		assertEquals(80, inNext.getIntExtra("SampleSize", 0));
		assertEquals(0, inNext.getIntExtra("Checked", -1));
		assertEquals(5, inNext.getIntExtra("DefectsAllowed", 0));
		assertEquals(2.5f, inNext.getFloatExtra("Aql", 0), 0.001);
		// Starting also stores A26-1001Started = Y in the MgfInfo preferences.
		assertEquals("Y", RuntimeEnvironment.getApplication().getSharedPreferences("MgfInfo", 0).getString("A26-1001Started", ""));

		// all 80 samples checked
		Host.writeAuditFile("A26-1001", "progress.txt", "{\"SampleChecked\":80,\"AuditResult\":\"P\",\"Dr\":0.0}");
		// With 80 of 80 samples checked, Start skips AuditProgress and opens AuditComments.
		assertEquals(AuditComments.class.getName(), startAudit(inAudit).getComponent().getClassName());

		Host.writeAuditFile("A26-1001", "comments.txt", "{\"AuditCode\":\"A26-1001\"}");
		// Once comments.txt exists, the next step is AuditAttachments.
		assertEquals(AuditAttachments.class.getName(), startAudit(inAudit).getComponent().getClassName());

		Host.writeAuditFile("A26-1001", "attachments-images.txt", "{\"Done\":\"Y\"}");
		// Once attachments-images.txt holds Done Y, Start opens ActionPlan, carrying Checked and
		// AuditResult from progress.txt.
		inNext = startAudit(inAudit);
		assertEquals(ActionPlan.class.getName(), inNext.getComponent().getClassName());
		assertEquals(80, inNext.getIntExtra("Checked", 0));
		assertEquals("P", inNext.getStringExtra("AuditResult"));
	}

	@Test
	public void aStartedAuditResumesWithoutEditOrDelete() throws Exception {
		Intent inAudit = tapInAuditorMode("A26-1001");

		Host.writeAuditFile("A26-1001", "progress.txt", "{\"SampleChecked\":12,\"AuditResult\":\"P\",\"Dr\":1.5}");
		AuditView aAudit = open(inAudit);

		// A progress.txt with 12 samples checked turns Start into RESUME and hides the Edit and
		// Delete options.
		assertEquals("RESUME", text(aAudit, R.id.tvStart));
		assertEquals(View.GONE, aAudit.findViewById(R.id.llOptions).getVisibility());
		aAudit.findViewById(R.id.tvStart).performClick();
		assertEquals(12, shadowOf(aAudit).getNextStartedActivity().getIntExtra("Checked", 0));
	}

	@Test
	public void editAuditOpensEditAudit() {
		AuditView aAudit = open(tapInAuditorMode("A26-1001"));

		ArrayList<View> alFound = new ArrayList<>();
		aAudit.getWindow().getDecorView().findViewsWithText(alFound, "Edit Audit", View.FIND_VIEWS_WITH_TEXT);
		alFound.get(0).performClick();

		Intent inNext = shadowOf(aAudit).getNextStartedActivity();
		assertEquals(EditAudit.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-1001", inNext.getStringExtra("AuditCode"));
	}

	@Test
	public void cancelAuditDeletesItAndTheScheduleNoLongerHasIt() throws Exception {
		AuditView aAudit = open(tapInAuditorMode("A26-1002"));

		cancelAudit(aAudit);

		assertEquals("The Audit A26-1002 has been Deleted successfully.", ShadowToast.getTextOfLatestToast());
		assertTrue(aAudit.isFinishing());
		// The server keeps the row but marks it deleted Y, and the cached schedule no longer lists
		// the audit.
		assertEquals("Y", Host.row(objServer, "audits", "A26-1002").getString("deleted"));
		assertNull(tapInAuditorMode("A26-1002"));
	}

	@Test
	public void cancelRefusedByTheServerShowsItsMessage() throws Exception {
		AuditView aAudit = open(tapInAuditorMode("A26-1002"));

		// meanwhile the audit has been started
		Host.row(objServer, "audits", "A26-1002").put("sample_checked", "5");
		cancelAudit(aAudit);

		// The server refuses once sample_checked is 5. The screen stays open with its message, and
		// the row keeps deleted N.
		assertEquals("The Audit has already been started, it cannot be deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(aAudit.isFinishing());
		assertEquals("N", Host.row(objServer, "audits", "A26-1002").getString("deleted"));
	}

	@Test
	public void offlineTheDetailsShowWithoutEditOrDelete() {
		Intent inAudit = tapInAuditorMode("A26-1001");

		// The Intent is taken while still online, and only opening AuditView happens offline.
		Host.goOffline();
		AuditView aAudit = open(inAudit);

		assertEquals("Crescent Knitwear", text(aAudit, R.id.tvVendor));
		assertEquals(View.GONE, aAudit.findViewById(R.id.llOptions).getVisibility());
		// Offline, the fields still show from the cache, and the actions row stays visible while
		// Edit and Delete are hidden.
		assertEquals(View.VISIBLE, aAudit.findViewById(R.id.llActions).getVisibility());
	}
}
