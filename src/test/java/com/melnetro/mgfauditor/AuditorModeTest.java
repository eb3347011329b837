/*
 * Robolectric tests that drive the auditor's schedule screen against a stub audit server started
 * afresh for each test, with one auditor logged in. Each test opens the activity through open(),
 * which waits for the schedule load, and then checks the labels, the two-hour grids of audit
 * buttons, the activities it starts, its toasts and its long-press menus. setUp must run in order:
 * phone zone, then server, then permissions, then login. tearDown stops the server and puts the
 * host's default zone back. Every expected date is an offset from dToday.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import stubserver.AuditServer;

/** AuditorMode: the auditor's day in two-hour blocks, past and planned days, and what its audits open. */
@RunWith(RobolectricTestRunner.class)
public class AuditorModeTest {
	/**
	 * Locale.ENGLISH keeps the weekday and month abbreviations fixed whatever the host locale is.
	 * The day number has no padding.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH);
	/**
	 * Computed at a fixed GMT+05:00 offset, so the expected dates do not follow the machine's own
	 * zone. JUnit builds a new instance for each test, so each test reads its own "today".
	 */
	private final LocalDate dToday = LocalDate.now(ZoneId.of("GMT+05:00"));
	private AuditServer objServer;
	/**
	 * The zone that tearDown restores as the JVM default.
	 */
	private TimeZone tzHost;

	@Before
	public void setUp() throws Exception {
		// The later steps rely on this order: the zone first, then the server, then the
		// permissions, and the login last.
		tzHost = Host.usePhoneZone();
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
	}

	@After
	public void tearDown() {
		// Stops the server and restores the zone, so the next test starts again from fresh data
		// and the host's default zone.
		objServer.stop();
		TimeZone.setDefault(tzHost);
	}

	/** Opens AuditorMode as the footer's icon does (no extras) and waits for the schedule. */
	private AuditorMode open() {
		// The intent carries no extras, so the activity falls back to its default day. setup()
		// takes it through create, start and resume.
		AuditorMode aSchedule = Robolectric.buildActivity(AuditorMode.class,
				new Intent(RuntimeEnvironment.getApplication(), AuditorMode.class)).setup().get();

		// A false result here would mean the schedule request never finished.
		assertTrue(Host.waitForProgressBox());
		return aSchedule;
	}

	private static String text(Activity aActivity, int iId) {
		return ((TextView) aActivity.findViewById(iId)).getText().toString();
	}

	/**
	 * findViewsWithText matches any view whose text contains the code, ignoring case, and only the
	 * first match is used. A match that is not a Button throws ClassCastException. No match gives
	 * null, which tests use to show an audit is absent.
	 */
	private static Button auditButton(Activity aActivity, String sAuditCode) {
		ArrayList<View> alFound = new ArrayList<>();

		aActivity.getWindow().getDecorView().findViewsWithText(alFound, sAuditCode, View.FIND_VIEWS_WITH_TEXT);
		return alFound.isEmpty() ? null : (Button) alFound.get(0);
	}

	private static void clickText(Activity aActivity, String sText) {
		ArrayList<View> alFound = new ArrayList<>();

		aActivity.getWindow().getDecorView().findViewsWithText(alFound, sText, View.FIND_VIEWS_WITH_TEXT);
		// With no match, get(0) throws and so fails the test.
		alFound.get(0).performClick();
	}

	/** Taps day cell tvDay<n> and waits for that day's schedule. */
	private static void tapDay(Activity aActivity, int iId) {
		aActivity.findViewById(iId).performClick();
		assertTrue(Host.waitForProgressBox());
	}

	/** Long-presses the audit button and returns the context menu's items. */
	private static ArrayList<String> longPress(Activity aActivity, String sAuditCode) {
		// The menu is read from the latest alert dialog, so it must be the one this long press
		// opened. This is why the tests dismiss a menu before pressing again.
		auditButton(aActivity, sAuditCode).performLongClick();
		Host.waitFor(() -> true);

		AlertDialog dlgMenu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter laItems = dlgMenu.getListView().getAdapter();
		ArrayList<String> alItems = new ArrayList<>();

		// The items keep their order, so tests compare the list's toString, such as "[Email
		// Report, Download Report]".
		for (int i = 0; i < laItems.getCount(); i++) {
			alItems.add(laItems.getItem(i).toString());
		}
		return alItems;
	}

	private static void chooseItem(String sItem) {
		AlertDialog dlgMenu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter laItems = dlgMenu.getListView().getAdapter();

		// Every item with matching text is clicked. If nothing matches, nothing is clicked and no
		// error is raised.
		for (int i = 0; i < laItems.getCount(); i++) {
			if (laItems.getItem(i).toString().equals(sItem)) {
				shadowOf(dlgMenu).clickOnItem(i);
			}
		}
		Host.waitFor(() -> true);
	}

	@Test
	public void todayShowsItsCountsThePastDaysAndTheAuditsInTheirBlocks() throws Exception {
		AuditorMode aSchedule = open();

		assertEquals(DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", Locale.ENGLISH).format(dToday), text(aSchedule, R.id.tvToday));
		// Planned 2 counts A26-1001 and A26-1002. Nothing is done yet, so Pending equals Planned.
		assertEquals("2", text(aSchedule, R.id.tvPlanned));
		assertEquals("0", text(aSchedule, R.id.tvCompleted));
		assertEquals("2", text(aSchedule, R.id.tvPending));

		// past days, yesterday first: A26-0995 (Pre-Final) and A26-0998 (Final)
		assertEquals(DAY.format(dToday.minusDays(1)), text(aSchedule, R.id.tvDay1));
		// One "count stage" line per stage, each ending in a newline. The content description
		// holds the ISO date that a tap on the stats sends to Dashboard.
		assertEquals("1 Pre-Final\n1 Final\n", text(aSchedule, R.id.tvStats1));
		assertEquals(dToday.minusDays(1).toString(), aSchedule.findViewById(R.id.tvStats1).getContentDescription());
		assertEquals(DAY.format(dToday.minusDays(5)), text(aSchedule, R.id.tvDay5));
		// Only tvDay1 to tvDay5 show days, from yesterday back to five days ago. The sixth cell is
		// the toggle for the planned days.
		assertEquals(">", text(aSchedule, R.id.tvDay6));

		// 10:00 and 14:00 starts
		assertEquals("A26-1001", ((Button) ((GridLayout) aSchedule.findViewById(R.id.gl10am)).getChildAt(0)).getText());
		assertEquals("A26-1002", ((Button) ((GridLayout) aSchedule.findViewById(R.id.gl02pm)).getChildAt(0)).getText());
		assertEquals(0, ((GridLayout) aSchedule.findViewById(R.id.gl08am)).getChildCount());

		// The schedule is cached as UTF-8 JSON in the app directory. The offline tests read the
		// schedule from this cache.
		String sCache = new String(Files.readAllBytes(new File(Common.getAppDir(aSchedule), "auditor-schedule.txt").toPath()), "UTF-8");
		assertTrue(sCache.contains("\"AuditCode\":\"A26-1002\""));
	}

	@Test
	public void toggleShowsThePlannedDaysAndTappingOneLoadsThatDay() {
		AuditorMode aSchedule = open();

		// The toggle flips to "<" and relabels the cells as coming days, with tvDay1 as tomorrow.
		aSchedule.findViewById(R.id.tvDay6).performClick();
		assertEquals("<", text(aSchedule, R.id.tvDay6));
		assertEquals(DAY.format(dToday.plusDays(1)), text(aSchedule, R.id.tvDay1));
		assertEquals("1 Inline\n", text(aSchedule, R.id.tvStats1));

		tapDay(aSchedule, R.id.tvDay1);
		// A26-1003 starts at 09:30; the planned strip stays, as the day shown is one of it
		assertEquals("A26-1003", ((Button) ((GridLayout) aSchedule.findViewById(R.id.gl08am)).getChildAt(0)).getText());
		assertNull(auditButton(aSchedule, "A26-1001"));
		assertEquals("<", text(aSchedule, R.id.tvDay6));
		assertEquals(DAY.format(dToday.plusDays(1)), text(aSchedule, R.id.tvDay1));

		// Toggling back brings back the past days, with yesterday first.
		aSchedule.findViewById(R.id.tvDay6).performClick();
		assertEquals(DAY.format(dToday.minusDays(1)), text(aSchedule, R.id.tvDay1));
	}

	@Test
	public void dayStatsOpenDashboardForThatDay() {
		AuditorMode aSchedule = open();

		// The range is the single day stored in the cell: FromDate equals ToDate. The auditor is
		// the logged-in user.
		aSchedule.findViewById(R.id.tvStats1).performClick();

		Intent inNext = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), inNext.getComponent().getClassName());
		assertEquals(dToday.minusDays(1).toString(), inNext.getStringExtra("FromDate"));
		assertEquals(dToday.minusDays(1).toString(), inNext.getStringExtra("ToDate"));
		assertEquals(App.sUser, inNext.getStringExtra("AuditorId"));
	}

	@Test
	public void switchModeOpensManagerModeForAManagerOnly() {
		AuditorMode aSchedule = open();

		// The first login is not a manager, so nothing is started and the screen stays open.
		clickText(aSchedule, "Manager Mode");
		assertNull(shadowOf(aSchedule).getNextStartedActivity());
		assertFalse(aSchedule.isFinishing());

		// Logging in again as a manager needs a freshly opened activity. Switching to Manager Mode
		// then also finishes this one.
		Host.login("sadia", "manage123");
		aSchedule = open();
		clickText(aSchedule, "Manager Mode");

		assertEquals(ManagerMode.class.getName(), shadowOf(aSchedule).getNextStartedActivity().getComponent().getClassName());
		assertTrue(aSchedule.isFinishing());
	}

	@Test
	public void anAuditNotDoneOpensAuditViewADoneOneKpiMode() {
		AuditorMode aSchedule = open();

		// An audit that is not done opens AuditView with its code, the day shown and its style id.
		auditButton(aSchedule, "A26-1001").performClick();
		Intent inNext = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(AuditView.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-1001", inNext.getStringExtra("AuditCode"));
		assertEquals(dToday.toString(), inNext.getStringExtra("AuditDate"));
		assertEquals("81", inNext.getStringExtra("StyleId"));

		// Yesterday's A26-0995 is done, so it opens KpiMode instead.
		tapDay(aSchedule, R.id.tvDay1);
		auditButton(aSchedule, "A26-0995").performClick();
		inNext = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(KpiMode.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-0995", inNext.getStringExtra("AuditCode"));
	}

	@Test
	public void anAuditLockedToAnotherPhoneOrAwaitingSyncDoesNotOpen() throws Exception {
		// A26-1001 was scheduled on another phone; A26-1002 is finished here and waits for its sync
		Host.row(objServer, "audits", "A26-1001").put("device_id", "another-phone-id");
		// The "MgfInfo" preferences map an audit code to a status. Here "C" marks the audit as
		// completed on this phone.
		RuntimeEnvironment.getApplication().getSharedPreferences("MgfInfo", 0).edit().putString("A26-1002", "C").commit();
		AuditorMode aSchedule = open();

		auditButton(aSchedule, "A26-1001").performClick();
		assertEquals("Sorry, You cannot conduct selected Audit on this Phone. Please use same phone which is used for Scheduling.",
				ShadowToast.getTextOfLatestToast());
		auditButton(aSchedule, "A26-1002").performClick();
		assertEquals("Audit completed, wait for report sync.", ShadowToast.getTextOfLatestToast());
		// Both refusals show only a toast and start no activity.
		assertNull(shadowOf(aSchedule).getNextStartedActivity());
	}

	@Test
	public void longPressOnADoneAuditOffersItsReportActionsAndPublishes() throws Exception {
		AuditorMode aSchedule = open();
		tapDay(aSchedule, R.id.tvDay1);

		// A26-0995 is published already
		assertEquals("[Email Report, Download Report]", longPress(aSchedule, "A26-0995").toString());
		// Without this dismiss, the next long press could read this same dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// An unpublished done report offers the edit and publish actions as well as email and
		// download.
		assertEquals("[Edit Report, Add Defect, Delete Defects/Images, Publish Report, Email Report, Download Report]", longPress(aSchedule, "A26-0998").toString());
		chooseItem("Publish Report");
		assertTrue(Host.waitForProgressBox());

		assertEquals("The Audit Report A26-0998 has been Published successfully.", ShadowToast.getTextOfLatestToast());
		// Publishing updates the server's row. After that, the menu shrinks to the published set.
		assertEquals("Y", Host.row(objServer, "audits", "A26-0998").getString("published"));
		assertEquals("[Email Report, Download Report]", longPress(aSchedule, "A26-0998").toString());
	}

	@Test
	public void reportMenuItemsOpenEditEmailAndTheDownload() {
		AuditorMode aSchedule = open();
		tapDay(aSchedule, R.id.tvDay1);

		longPress(aSchedule, "A26-0998");
		chooseItem("Edit Report");
		Intent inNext = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(AuditComments.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-0998", inNext.getStringExtra("AuditCode"));
		// Edit Report passes the report's id, stage, date, colour and result, with Edit set to
		// "Y".
		assertEquals("14", inNext.getStringExtra("ReportId"));
		assertEquals("Final", inNext.getStringExtra("AuditStage"));
		assertEquals(dToday.minusDays(1).toString(), inNext.getStringExtra("AuditDate"));
		assertEquals("#43a047", inNext.getStringExtra("Color"));
		assertEquals("F", inNext.getStringExtra("AuditResult"));
		assertEquals("Y", inNext.getStringExtra("Edit"));

		longPress(aSchedule, "A26-0998");
		chooseItem("Email Report");
		inNext = shadowOf(aSchedule).getNextStartedActivity();
		assertEquals(EmailReport.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-0998", inNext.getStringExtra("AuditCode"));

		longPress(aSchedule, "A26-0998");
		chooseItem("Download Report");
		DownloadManager dmReports = (DownloadManager) aSchedule.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download is queued through DownloadManager. lDownloadId is the activity's id for
		// that request, and its URL is built from the server base, the user and the audit code.
		assertEquals(objServer.getBaseUrl() + "quonda2/qa-report.php?User=" + App.sUser + "&AuditCode=A26-0998",
				shadowOf(shadowOf(dmReports).getRequest(aSchedule.lDownloadId)).getUri().toString());
	}

	@Test
	public void offlineTheCachedScheduleIsShownWhateverDayIsTapped() {
		AuditorMode aSchedule = open();

		Host.goOffline();
		// Offline, switching to tomorrow still shows today's cached audits: A26-1001 at 10:00 and
		// not A26-1003 in the 08:00 block.
		aSchedule.findViewById(R.id.tvDay6).performClick();
		tapDay(aSchedule, R.id.tvDay1);

		assertEquals("A26-1001", ((Button) ((GridLayout) aSchedule.findViewById(R.id.gl10am)).getChildAt(0)).getText());
		assertEquals(0, ((GridLayout) aSchedule.findViewById(R.id.gl08am)).getChildCount());
	}

	@Test
	public void offlineWithoutACachedScheduleSaysSo() {
		// Going offline before the first load leaves no cache to fall back on, so the screen shows
		// a toast and empty grids.
		Host.goOffline();
		AuditorMode aSchedule = open();

		assertEquals("No Audit Schedule Found!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((GridLayout) aSchedule.findViewById(R.id.gl10am)).getChildCount());
	}

	@Test
	public void aServerErrorIsShown() throws Exception {
		// the auditor's account is removed on the server
		objServer.getData().getJSONArray("users").remove(0);
		open();

		assertEquals("Invalid User", ShadowToast.getTextOfLatestToast());
	}
}
