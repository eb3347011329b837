/*
 * Tests the search form against a local audit server. Each test opens the dashboard as the auditor
 * account, taps search and builds the Search screen from the started intent. It sets filters
 * through the brand picker and the choice and date dialogs, then builds the Dashboard that the
 * form's last button starts. Assertions cover the extras passed to that Dashboard, the audits it
 * lists, a date dialog rebuilt after the screen is recreated, and the toast for an audit code that
 * matches nothing.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import stubserver.AuditServer;

/** Search (the header's search button): the filter form, then the Dashboard it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Started fresh in each setUp and stopped in tearDown.
	 */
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

	private Search openSearch() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		aDashboard.findViewById(R.id.ivSearch).performClick();

		// Robolectric records started activities instead of running them, so each screen is built
		// from the intent the previous one started.
		return Robolectric.buildActivity(Search.class, shadowOf(aDashboard).getNextStartedActivity()).setup().get();
	}

	/** Clicks the form's Search button (its last view) and opens the Dashboard it starts. */
	private Dashboard search(Search aSearch) {
		// The Search button is found by position: the last child of the content's root layout.
		// Reordering that layout would change which view gets clicked.
		ViewGroup vgForm = (ViewGroup) ((ViewGroup) aSearch.findViewById(android.R.id.content)).getChildAt(0);

		vgForm.getChildAt(vgForm.getChildCount() - 1).performClick();

		return Robolectric.buildActivity(Dashboard.class, shadowOf(aSearch).getNextStartedActivity()).setup().get();
	}

	private static void checkItem(String sLabel) {
		AlertDialog adChoices = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter laItems = adChoices.getListView().getAdapter();

		// Ticks each entry whose label equals sLabel, then dismisses the dialog.
		for (int i = 0; i < laItems.getCount(); i++) {
			if (laItems.getItem(i).toString().equals(sLabel)) {
				shadowOf(adChoices).clickOnItem(i);
			}
		}
		adChoices.dismiss();
	}

	private static void pickDate(LocalDate ldDate) {
		DatePickerDialog dpdDate = (DatePickerDialog) ShadowDialog.getLatestDialog();

		// Months are 0-based here. The positive button then runs the dialog's date listener as a
		// user's tap would.
		dpdDate.updateDate(ldDate.getYear(), ldDate.getMonthValue() - 1, ldDate.getDayOfMonth());
		dpdDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the date listener posted before the caller reads the buttons.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theFiltersPickedReachTheDashboardAndOnlyMatchingAuditsAreListed() throws Exception {
		// beside the seed's failed A26-0990: the same brand and stage, passed
		Host.addAudit(objServer, "A26-0990", "A26-0980", "audit_result", "P", "audit_date", LocalDate.now(ZoneId.of("GMT+05:00")).minusDays(8).toString());
		Search aSearch = openSearch();
		LocalDate ldToday = LocalDate.now(ZoneId.of("GMT+05:00"));

		aSearch.findViewById(R.id.btnBrand).performClick();
		Intent inPicker = shadowOf(aSearch).getNextStartedActivity();
		Activity aPicker = Robolectric.buildActivity(SearchableList.class, inPicker).setup().get();
		ListView lvItems = aPicker.findViewById(R.id.lvItems);
		// The loop below reads laid-out children, so it waits until more than one row is laid out.
		Host.waitFor(() -> lvItems.getChildCount() > 1);
		for (int i = 0; i < lvItems.getChildCount(); i++) {
			if (((TextView) lvItems.getChildAt(i).findViewById(R.id.tvItem)).getText().toString().equals("Kidsville")) {
				lvItems.performItemClick(lvItems.getChildAt(i), i, i);
			}
		}
		// The picker's result code and intent are handed back by hand, since Robolectric does not
		// deliver them.
		shadowOf(aSearch).receiveResult(inPicker, shadowOf(aPicker).getResultCode(), shadowOf(aPicker).getResultIntent());

		aSearch.findViewById(R.id.btnAuditStage).performClick();
		checkItem("Final");
		aSearch.findViewById(R.id.btnAuditResult).performClick();
		checkItem("Accepted");
		aSearch.findViewById(R.id.btnFromDate).performClick();
		pickDate(ldToday.minusDays(30));
		aSearch.findViewById(R.id.btnToDate).performClick();
		pickDate(ldToday);

		assertEquals("Kidsville", ((Button) aSearch.findViewById(R.id.btnBrand)).getText().toString());
		assertEquals("Final", ((Button) aSearch.findViewById(R.id.btnAuditStage)).getText().toString());
		assertEquals("Accepted", ((Button) aSearch.findViewById(R.id.btnAuditResult)).getText().toString());
		assertEquals(ldToday.toString(), ((Button) aSearch.findViewById(R.id.btnToDate)).getText().toString());

		Dashboard aDashboard = search(aSearch);
		Intent inDashboard = aDashboard.getIntent();
		// Labels become codes in the extras: the brand becomes its id 23, Final becomes F and
		// Accepted becomes P. Dates stay ISO yyyy-MM-dd.
		assertEquals("23", inDashboard.getStringExtra("Brand"));
		assertEquals("F", inDashboard.getStringExtra("AuditStage"));
		assertEquals("P", inDashboard.getStringExtra("AuditResult"));
		assertEquals(ldToday.minusDays(30).toString(), inDashboard.getStringExtra("FromDate"));
		assertEquals(ldToday.toString(), inDashboard.getStringExtra("ToDate"));

		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);
		assertTrue(Host.waitFor(() -> lvAudits.getCount() > 0));
		// Only the added passed audit meets all the filters.
		assertEquals(1, lvAudits.getCount());
		assertEquals("A26-0980", lvAudits.getItemAtPosition(0).toString());
	}

	@Test
	public void theDateDialogOpenWhileTheScreenTurnsSetsItsOwnDate() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");
		aDashboard.findViewById(R.id.ivSearch).performClick();
		ActivityController<Search> acSearch = Robolectric.buildActivity(Search.class, shadowOf(aDashboard).getNextStartedActivity()).setup();
		LocalDate ldDay = LocalDate.now(ZoneId.of("GMT+05:00")).minusDays(3);

		acSearch.get().findViewById(R.id.btnToDate).performClick();
		// recreate destroys and rebuilds the activity as a rotation does, so the open date dialog
		// is lost.
		acSearch.recreate();
		// Robolectric keeps no managed dialog across a recreate; Android's restore calls onCreateDialog (DATE_DIALOG_ID)
		acSearch.get().onCreateDialog(11111).show();
		pickDate(ldDay);

		// The date lands on the To Date button, so the rebuilt dialog still knows which button
		// opened it.
		assertEquals(ldDay.toString(), ((Button) acSearch.get().findViewById(R.id.btnToDate)).getText().toString());
	}

	@Test
	public void anAuditCodeThatMatchesNothingIsSaid() {
		Search aSearch = openSearch();

		((EditText) aSearch.findViewById(R.id.etAuditCode)).setText("A26-9999");
		Dashboard aDashboard = search(aSearch);

		// The toast is polled because the Dashboard loads its audits after it is built.
		assertTrue(Host.waitFor(() -> "No Audit Report Found".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, ((ListView) aDashboard.findViewById(R.id.lvAudits)).getCount());
	}
}
