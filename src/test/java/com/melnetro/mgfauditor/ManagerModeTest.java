/*
 * Drives ManagerMode under Robolectric against a stub AuditServer with a manager logged in, and
 * checks the day's counts, the time-slot blocks, the two filter spinners, the detail panel, the
 * offline cached board and the switch back to AuditorMode. Every test reaches the board through
 * open(), which builds AuditorMode, clicks its "Manager Mode" text and builds ManagerMode from the
 * very Intent that click started. setUp and tearDown share two pieces of state: the server, and
 * the JVM default time zone. The zone is replaced before the server starts and put back after it
 * stops, and the spinner property is set for each test and cleared after it.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import stubserver.AuditServer;

/** ManagerMode: the manager's board of today's audits of all auditors, its filters and details. */
@RunWith(RobolectricTestRunner.class)
public class ManagerModeTest {
	/**
	 * A fresh stub server for each test, stopped in tearDown.
	 */
	private AuditServer objServer;
	/**
	 * The default zone that was in force before usePhoneZone replaced it; tearDown restores it so
	 * later test classes don't run in the phone's zone.
	 */
	private TimeZone tzHost;

	@Before
	public void setUp() throws Exception {
		// Saved first, before the server starts, so tearDown always has a zone to restore.
		tzHost = Host.usePhoneZone();
		// a chosen item is reported by the spinner's next layout, as on the phone, not at once
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		objServer = Host.startServer();
		Host.grantPermissions();
		// The board's contents depend on this account being a manager.
		Host.login("sadia", "manage123");
	}

	@After
	public void tearDown() {
		// Cleanup runs in this order: stop the server, restore the zone, then clear the property
		// so later tests don't inherit the delayed spinner selection.
		objServer.stop();
		TimeZone.setDefault(tzHost);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens ManagerMode with the Intent AuditorMode's switchMode starts, and waits for the board. */
	private ManagerMode open() {
		// AuditorMode is built with an explicit Intent, and its first load must end before the
		// click, or the switch button may not be ready.
		AuditorMode aSchedule = Robolectric.buildActivity(AuditorMode.class,
				new Intent(RuntimeEnvironment.getApplication(), AuditorMode.class)).setup().get();
		Host.waitForProgressBox();
		// This is the same click a user makes, so the Intent ManagerMode receives is the one
		// switchMode builds.
		clickText(aSchedule, "Manager Mode");

		// getNextStartedActivity hands back the Intent the click started, and it becomes the
		// board's launch Intent.
		ManagerMode aBoard = Robolectric.buildActivity(ManagerMode.class, shadowOf(aSchedule).getNextStartedActivity()).setup().get();
		// The board is read only after this returns true, meaning its load has finished.
		assertTrue(Host.waitForProgressBox());
		return aBoard;
	}

	/**
	 * Collects every view under the decor view whose text contains sText and clicks the first one;
	 * when nothing matches, get(0) throws and the test fails.
	 */
	private static void clickText(Activity aActivity, String sText) {
		ArrayList<View> alFound = new ArrayList<>();

		aActivity.getWindow().getDecorView().findViewsWithText(alFound, sText, View.FIND_VIEWS_WITH_TEXT);
		alFound.get(0).performClick();
	}

	/**
	 * Casts the view to TextView, so an id of any other kind of view fails with
	 * ClassCastException.
	 */
	private static String text(Activity aActivity, int iId) {
		return ((TextView) aActivity.findViewById(iId)).getText().toString();
	}

	/** The audit codes of the board's buttons in one block. */
	private static String block(Activity aActivity, int iId) {
		// Joins the content descriptions with single spaces and trims the result, so an empty
		// block gives "" and two buttons give, for example, "A26-1001 A26-1002".
		GridLayout glBlock = aActivity.findViewById(iId);
		StringBuilder sbCodes = new StringBuilder();

		for (int i = 0; i < glBlock.getChildCount(); i++) {
			sbCodes.append(glBlock.getChildAt(i).getContentDescription()).append(' ');
		}
		return sbCodes.toString().trim();
	}

	/** Chooses the spinner's item whose label is sLabel. */
	private static void choose(Activity aActivity, int iId, String sLabel) {
		// Labels are trimmed before comparing, so padded adapter items still match; if several
		// match, the last index is the one left selected.
		Spinner spnrList = aActivity.findViewById(iId);
		SpinnerAdapter saItems = spnrList.getAdapter();

		for (int i = 0; i < saItems.getCount(); i++) {
			if (saItems.getItem(i).toString().trim().equals(sLabel)) {
				spnrList.setSelection(i);
			}
		}
		// The condition is already true, so this returns after whatever waitFor runs before its
		// first check; with the real-selection property, the choice reaches the listener only
		// through that later layout.
		Host.waitFor(() -> true);
	}

	/**
	 * Planned 3 equals completed 0 plus pending 3, and each audit appears only in the block of its
	 * own time slot.
	 */
	@Test
	public void theBoardShowsTodaysAuditsOfEveryAuditorInTheirBlocks() {
		ManagerMode aBoard = open();

		assertEquals("3", text(aBoard, R.id.tvPlanned));
		assertEquals("0", text(aBoard, R.id.tvCompleted));
		assertEquals("3", text(aBoard, R.id.tvPending));
		assertEquals("A26-1001", block(aBoard, R.id.gl10am));
		assertEquals("A26-1002", block(aBoard, R.id.gl02pm));
		assertEquals("A26-1004", block(aBoard, R.id.gl04pm));
		// The button shows the single letter I; the audit code is held in its content description,
		// which block() reads.
		assertEquals("I", ((Button) ((GridLayout) aBoard.findViewById(R.id.gl10am)).getChildAt(0)).getText());
		// A26-1004 has samples checked and blinks
		assertTrue(((GridLayout) aBoard.findViewById(R.id.gl04pm)).getChildAt(0).getAnimation() != null);

		// Both spinner sizes come from the same reply that fills the board.
		assertEquals(4, ((Spinner) aBoard.findViewById(R.id.spnrAuditor)).getAdapter().getCount());
		assertEquals("Imran Qureshi", ((Spinner) aBoard.findViewById(R.id.spnrAuditor)).getAdapter().getItem(1).toString());
		assertEquals(5, ((Spinner) aBoard.findViewById(R.id.spnrVendor)).getAdapter().getCount());
		// Loading the board writes its reply to this cache file, and the offline test depends on
		// that file.
		assertTrue(new File(Common.getAppDir(aBoard), "manager-schedule.txt").exists());
	}

	@Test
	public void choosingAnAuditorAndAVendorFiltersTheBoard() {
		// Filters stack: the auditor choice narrows the board to 2 audits, and the vendor choice
		// then narrows it to 1 while the auditor stays selected.
		ManagerMode aBoard = open();

		choose(aBoard, R.id.spnrAuditor, "Imran Qureshi");
		// Each choice makes a new server request, so the test waits for the progress box again
		// before reading the board.
		assertTrue(Host.waitForProgressBox());
		assertEquals("2", text(aBoard, R.id.tvPlanned));
		assertEquals("A26-1001", block(aBoard, R.id.gl10am));
		assertEquals("", block(aBoard, R.id.gl04pm));

		choose(aBoard, R.id.spnrVendor, "Savar Apparels Ltd");
		assertTrue(Host.waitForProgressBox());
		assertEquals("1", text(aBoard, R.id.tvPlanned));
		assertEquals("", block(aBoard, R.id.gl10am));
		assertEquals("A26-1002", block(aBoard, R.id.gl02pm));
		assertEquals("Imran Qureshi", ((Spinner) aBoard.findViewById(R.id.spnrAuditor)).getSelectedItem().toString());
	}

	@Test
	public void tappingAnAuditShowsItsDetailsAndBackHidesThem() {
		// Tapping the first button of the 4 pm block fills the detail panel with that audit's
		// fields.
		ManagerMode aBoard = open();

		((GridLayout) aBoard.findViewById(R.id.gl04pm)).getChildAt(0).performClick();

		assertEquals(View.VISIBLE, aBoard.findViewById(R.id.llDetails).getVisibility());
		assertEquals("A26-1004", text(aBoard, R.id.tvAuditCode));
		// The auditor line carries a CRLF break before the group name.
		assertEquals("Rahim Uddin\r\n(Group: Dhaka QA)", text(aBoard, R.id.tvAuditor));
		assertEquals("Karnaphuli Garments", text(aBoard, R.id.tvVendor));
		assertEquals("Kidsville", text(aBoard, R.id.tvBrand));
		assertEquals("PO-60300", text(aBoard, R.id.tvPo));
		assertEquals("KV-HD-0450", text(aBoard, R.id.tvStyle));
		assertEquals("MGF Garment Audit", text(aBoard, R.id.tvReportType));
		assertEquals("Pre-Production", text(aBoard, R.id.tvAuditStage));
		assertEquals("16:00 - 17:30", text(aBoard, R.id.tvAuditTime));
		assertEquals("20", text(aBoard, R.id.tvSampleSize));

		// Back only hides the panel while it is open; the activity must not finish.
		aBoard.onBackPressed();
		assertEquals(View.GONE, aBoard.findViewById(R.id.llDetails).getVisibility());
		assertTrue(aBoard.isFinishing() == false);
	}

	@Test
	public void offlineTheCachedBoardIsShownAndTheFiltersStay() {
		// Loads the board once while online so the cache file exists before the app goes offline.
		open();

		Host.goOffline();
		// A fresh ManagerMode, built while offline, is filled from the cache.
		ManagerMode aBoard = Robolectric.buildActivity(ManagerMode.class,
				new Intent(RuntimeEnvironment.getApplication(), ManagerMode.class)).setup().get();
		assertTrue(Host.waitForProgressBox());
		assertEquals("A26-1004", block(aBoard, R.id.gl04pm));

		// Offline, a filter choice gives a toast, the spinner falls back to position 0 and the
		// board keeps the cached audits.
		choose(aBoard, R.id.spnrAuditor, "Imran Qureshi");
		assertEquals("You are in Offline Mode!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Spinner) aBoard.findViewById(R.id.spnrAuditor)).getSelectedItemPosition());
		assertEquals("A26-1004", block(aBoard, R.id.gl04pm));
	}

	@Test
	public void switchModeGoesToAuditorMode() {
		ManagerMode aBoard = open();

		// Switching starts AuditorMode and finishes ManagerMode, so the two modes are not stacked.
		clickText(aBoard, "Auditor Mode");

		assertEquals(AuditorMode.class.getName(), shadowOf(aBoard).getNextStartedActivity().getComponent().getClassName());
		assertTrue(aBoard.isFinishing());
	}
}
