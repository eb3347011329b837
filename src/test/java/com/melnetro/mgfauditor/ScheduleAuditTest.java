/*
 * Drives the audit scheduling form under Robolectric against a local audit server. Each test fills
 * the form step by step: spinners, the brand and vendor pickers, the PO field, the colour and size
 * dialogs, and the date and time pickers. It then taps Schedule and checks three things: the
 * toast, whether the screen finishes, and what the server's audits array holds. Setup starts the
 * server, counts the seeded audits, grants permissions, logs in and builds the form. Every helper
 * shares that form and the main looper, so each UI step is followed by settle or a wait before the
 * next assertion.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SearchView;
import android.widget.Spinner;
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

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubserver.AuditServer;

/** Scheduling a new audit: the header's scheduleAudit, the SearchableList picker, schedule-audit.php. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAuditTest {
	/**
	 * A new server is started in each setUp. Its getData object is read and edited directly, and
	 * the form sees those edits, as the PO suffix test shows.
	 */
	private AuditServer objServer;
	private ScheduleAudit aSchedule;
	/**
	 * Count of audits before any test step. Tests that must send nothing compare the server's
	 * count against it at the end.
	 */
	private int iSeedAudits;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		// Read before login and before the form exists, so nothing the test does can have added an
		// audit yet.
		iSeedAudits = objServer.getData().getJSONArray("audits").length();
		Host.grantPermissions();
		Host.login("imran", "audit123");

		// what HeaderFooter.scheduleAudit starts
		aSchedule = Robolectric.buildActivity(ScheduleAudit.class,
				new Intent(RuntimeEnvironment.getApplication(), ScheduleAudit.class)).setup().get();
		// Runs the form's posted startup work, so the spinners hold their entries before a test
		// reads them.
		settle();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, as JUnit calls @After methods either way, so no server
		// outlives its test.
		objServer.stop();
	}

	/**
	 * The complete path: every field set through its own control, one Schedule tap, then a check
	 * of each value the server stored for the new audit.
	 */
	@Test
	public void schedulesAnAuditFromTheFormAndTheServerHoldsIt() throws Exception {
		assertEquals("MGF Garment Audit", selected(R.id.spnrReportType));
		// The stage spinner starts on its prompt entry at index 0, while the report type comes
		// preselected.
		assertEquals("[Select Stage, Pre-Production, Inline, Pre-Final, Final]", items(R.id.spnrAuditStage).toString());
		select(R.id.spnrAuditStage, "Inline");

		// the brand picker: the report allows every brand
		SearchableList aBrands = openPicker(R.id.btnBrand);
		assertEquals("Select Brand", ((TextView) aBrands.findViewById(R.id.tvHeading)).getText().toString());
		assertEquals("[Kidsville, Northline, Urban Thread]", rows(aBrands).toString());
		((SearchView) aBrands.findViewById(R.id.svFilter)).setQuery("NORTH", false);
		// The filtered count is polled rather than read once, because the list may update after
		// setQuery returns.
		assertTrue(Host.waitFor(() -> rows(aBrands).size() == 1));
		pick(R.id.btnBrand, aBrands, "Northline");
		// The button keeps the chosen brand's id in its content description. The server later
		// stores that same 21 as brand_id.
		assertEquals("21", aSchedule.findViewById(R.id.btnBrand).getContentDescription().toString());

		// the vendors of Northline; the pick loads the vendor's POs (vendor-pos.php)
		SearchableList aVendors = openPicker(R.id.btnVendor);
		assertEquals("[Crescent Knitwear, Savar Apparels Ltd]", rows(aVendors).toString());
		pick(R.id.btnVendor, aVendors, "Crescent Knitwear");
		MultiAutoCompleteTextView mactvPos = aSchedule.findViewById(R.id.mactvPos);
		// The PO list arrives after a request started by the vendor pick, so the autocomplete
		// adapter is polled until it holds the vendor's two POs.
		assertTrue(Host.waitFor(() -> mactvPos.getAdapter().getCount() == 2));
		assertEquals("PO-45001", mactvPos.getAdapter().getItem(0));
		assertEquals("PO-45003", mactvPos.getAdapter().getItem(1));

		// a typed PO ends with a comma: its styles, colours and sizes (po-styles.php)
		typePos("PO-45001,");
		assertEquals("[Select Style #, NL-PL-2040, NL-TS-1001]", items(R.id.spnrStyle).toString());
		select(R.id.spnrStyle, "NL-TS-1001");
		chooseInDialog(R.id.btnColors, "Navy Blue");
		assertEquals("Navy Blue", text(R.id.btnColors));
		// Confirming the sizes dialog without ticking any entry leaves all four sizes on the
		// button, joined as L,M,S,XL.
		clickDialogButton(R.id.btnSizes, AlertDialog.BUTTON_POSITIVE);
		assertEquals("L,M,S,XL", text(R.id.btnSizes));

		// Tomorrow is taken in GMT+05:00, not the default zone, because near midnight the two can
		// name different days.
		String sTomorrow = LocalDate.now(ZoneId.of("GMT+05:00")).plusDays(1).toString();
		setDate(sTomorrow);
		setTime(R.id.btnStartTime, "StartTime", 9, 0);
		select(R.id.spnrSampleSize, "32");
		// The end time is filled in by the sample size pick: 32 samples from a 09:00 start give
		// 10:04, which is 64 minutes or two per sample here.
		assertEquals("10:04", text(R.id.btnEndTime));
		select(R.id.spnrInspectionLevel, "Level II");
		select(R.id.spnrAql, "2.5");

		aSchedule.findViewById(R.id.btnSchedule).performClick();
		// The schedule request is asynchronous, so finishing is polled. On success the form starts
		// AuditorMode and closes itself.
		assertTrue(Host.waitFor(() -> aSchedule.isFinishing()));
		assertEquals(AuditorMode.class.getName(), shadowOf(aSchedule).getNextStartedActivity().getComponent().getClassName());

		// the stand-in holds it for imran's schedule of that day
		JSONObject jAudit = lastAudit();
		// The code has the shape A, two digits, a dash and four digits. The toast below must quote
		// the same code.
		assertTrue(jAudit.getString("audit_code").matches("A\\d\\d-\\d{4}"));
		assertEquals("Audit Scheduled Successfully (" + jAudit.getString("audit_code") + ")", ShadowToast.getTextOfLatestToast());
		// Ids, not labels, reach the server. Multi-value fields are comma-joined, and the size ids
		// come in the order 93,92,91,94, not sorted. The allowed defect count, 2, is stored with
		// the rest.
		assertEquals("14|I|21|11|71|81|NAVY|93,92,91,94|32|2|2.5|2", fields(jAudit, "report_id", "stage_code", "brand_id",
				"vendor_id", "po_ids", "style_id", "color_codes", "size_ids", "sample_size", "inspection_level", "aql", "defects_allowed"));
		// A new audit starts with completed N and sample_checked 0. Its start and end times are
		// stored as HH:mm.
		assertEquals(sTomorrow + "|09:00|10:04|e18fdc9fa7cc2b5f4e497d21a48ea3b7|N|0", fields(jAudit, "audit_date", "start_time",
				"end_time", "auditor_token", "completed", "sample_checked"));
		// Only non-emptiness is checked, because the id comes from the test device.
		assertTrue(jAudit.getString("device_id").length() > 0);
	}

	/**
	 * Schedule is tapped after each field is filled in turn. Each tap must show the message for
	 * the first field still missing, which gives the order of the form's checks. The count at the
	 * end shows that no request was sent.
	 */
	@Test
	public void eachMissingFieldHasItsOwnMessageAndNothingIsSent() throws Exception {
		// Moving the preselected report type back to its prompt makes the very first check fail.
		select(R.id.spnrReportType, "Select Report Type");
		assertScheduleSays("Please select a Report Type");
		select(R.id.spnrReportType, "MGF Garment Audit");
		assertScheduleSays("Please select an Audit Stage");
		select(R.id.spnrAuditStage, "Final");
		assertScheduleSays("Please select Brand");
		pick(R.id.btnBrand, openPicker(R.id.btnBrand), "Northline");
		assertScheduleSays("Please select a Vendor");
		pick(R.id.btnVendor, openPicker(R.id.btnVendor), "Crescent Knitwear");
		// The vendor's POs must have loaded before the PO message is checked, so a late reply
		// cannot change the form mid-check.
		assertTrue(Host.waitFor(() -> ((MultiAutoCompleteTextView) aSchedule.findViewById(R.id.mactvPos)).getAdapter().getCount() == 2));
		assertScheduleSays("Please enter/select the PO(s)");
		// a PO the vendor does not have: po-styles.php offers nothing and says so
		((MultiAutoCompleteTextView) aSchedule.findViewById(R.id.mactvPos)).setText("PO-99999,");
		// Idling 100 ms lets the delayed handling of the PO text run, so the lookup for the
		// unknown PO is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(Host.waitFor(() -> "No PO found for this Brand and Vendor".equals(ShadowToast.getTextOfLatestToast())));
		// Only the prompt is left in the style spinner, so the PO check still fails.
		assertEquals("[Select Style #]", items(R.id.spnrStyle).toString());
		assertScheduleSays("Please enter/select the PO(s)");
		typePos("PO-45003,");
		// one style: picked on the user's behalf
		assertEquals("NL-TS-1001", selected(R.id.spnrStyle));
		// Putting the style back on its prompt shows that the check reads the selection, not what
		// was loaded.
		select(R.id.spnrStyle, "Select Style #");
		assertScheduleSays("Please select Style #");
		select(R.id.spnrStyle, "NL-TS-1001");
		assertScheduleSays("Please select the Color(s)");
		chooseInDialog(R.id.btnColors, "White");
		assertScheduleSays("Please select the Size(s)");
		chooseInDialog(R.id.btnSizes, "M");
		assertScheduleSays("Please select Sample Size");
		// Custom Sample Size counts as a chosen size, so the next check moves on to the inspection
		// level.
		select(R.id.spnrSampleSize, "Custom Sample Size");
		assertScheduleSays("Please select Inspection Level");
		select(R.id.spnrInspectionLevel, "Level I");
		assertScheduleSays("Please select AQL");
		select(R.id.spnrAql, "4.0");
		setTime(R.id.btnStartTime, "StartTime", 15, 0);
		// An end time of 14:30, earlier than the 15:00 start, trips the last check even though
		// every field is filled.
		setTime(R.id.btnEndTime, "EndTime", 14, 30);
		assertScheduleSays("Please select a valid End Time");

		// None of the failed taps sent anything: the server still holds only the seeded audits.
		assertEquals(iSeedAudits, objServer.getData().getJSONArray("audits").length());
	}

	/**
	 * Every client check passes with yesterday's date, so the request goes out. The server refuses
	 * it, and its own message must be toasted.
	 */
	@Test
	public void theServersRefusalIsShownAndTheFormStays() throws Exception {
		fillForm("PO-45001,");
		setDate(LocalDate.now(ZoneId.of("GMT+05:00")).minusDays(1).toString());

		aSchedule.findViewById(R.id.btnSchedule).performClick();
		// The button is enabled again once the reply has been handled, which is what this wait
		// detects.
		assertTrue(Host.waitFor(() -> aSchedule.findViewById(R.id.btnSchedule).isEnabled()));

		assertEquals("The Audit Date cannot be in the past", ShadowToast.getTextOfLatestToast());
		// On refusal the form stays open, and no audit is added.
		assertTrue(aSchedule.isFinishing() == false);
		assertEquals(iSeedAudits, objServer.getData().getJSONArray("audits").length());
	}

	/**
	 * KPO-45001 ends with the name of PO-45001. po_ids comes out as 79 alone only if the typed
	 * name is matched whole, not by suffix.
	 */
	@Test
	public void aPoWhoseNameEndsInAnotherPosNameIsScheduledAlone() throws Exception {
		// Adds a third PO for vendor 11 and brand 21, with two style ids. It is added before
		// fillForm, so the vendor's PO load includes it.
		objServer.getData().getJSONArray("pos").put(new JSONObject().put("id", "79").put("po_no", "KPO-45001").put("vendor_id", "11")
				.put("brand_id", "21").put("style_ids", "81,82"));
		fillForm("KPO-45001,");
		setDate(LocalDate.now(ZoneId.of("GMT+05:00")).plusDays(1).toString());

		aSchedule.findViewById(R.id.btnSchedule).performClick();
		assertTrue(Host.waitFor(() -> aSchedule.isFinishing()));
		assertEquals("79", lastAudit().getString("po_ids"));
	}

	@Test
	public void offlineTheVendorsPosAreNotLoadedAndNothingIsSent() throws Exception {
		ConnectivityManager cmNetwork = (ConnectivityManager) aSchedule.getSystemService(Context.CONNECTIVITY_SERVICE);
		pick(R.id.btnBrand, openPicker(R.id.btnBrand), "Northline");
		// The network is dropped after the brand pick, so only the vendor's PO load meets the
		// missing connection.
		shadowOf(cmNetwork).setActiveNetworkInfo(null);

		pick(R.id.btnVendor, openPicker(R.id.btnVendor), "Savar Apparels Ltd");
		assertTrue(Host.waitFor(() -> "No Internet Connection Found!".equals(ShadowToast.getTextOfLatestToast())));
		// No POs were loaded into the autocomplete field.
		assertEquals(0, ((MultiAutoCompleteTextView) aSchedule.findViewById(R.id.mactvPos)).getAdapter().getCount());

		// Toasts are cleared first. Offline, the Schedule tap shows no toast at all, leaves the
		// button enabled and adds nothing on the server, even with most fields empty.
		ShadowToast.reset();
		aSchedule.findViewById(R.id.btnSchedule).performClick();
		settle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(aSchedule.findViewById(R.id.btnSchedule).isEnabled());
		assertEquals(iSeedAudits, objServer.getData().getJSONArray("audits").length());
	}

	/** A complete form for tomorrow: Northline, Crescent Knitwear, the PO(s) sPos, NL-PL-2040 Black, size S. */
	private void fillForm(String sPos) throws Exception {
		select(R.id.spnrAuditStage, "Pre-Final");
		pick(R.id.btnBrand, openPicker(R.id.btnBrand), "Northline");
		pick(R.id.btnVendor, openPicker(R.id.btnVendor), "Crescent Knitwear");
		// Greater than one rather than equal to two, so the extra PO added by the suffix test
		// still lets this wait pass.
		assertTrue(Host.waitFor(() -> ((MultiAutoCompleteTextView) aSchedule.findViewById(R.id.mactvPos)).getAdapter().getCount() > 1));
		typePos(sPos);
		select(R.id.spnrStyle, "NL-PL-2040");
		chooseInDialog(R.id.btnColors, "Black");
		chooseInDialog(R.id.btnSizes, "S");
		// The start time is set before the sample size, the order in which the first test saw the
		// end time filled in.
		setTime(R.id.btnStartTime, "StartTime", 11, 0);
		select(R.id.spnrSampleSize, "50");
		select(R.id.spnrInspectionLevel, "Level II");
		select(R.id.spnrAql, "1.5");
	}

	private void assertScheduleSays(String sMessage) throws Exception {
		// Toasts are reset first, so a message left from an earlier tap cannot satisfy the check.
		ShadowToast.reset();
		aSchedule.findViewById(R.id.btnSchedule).performClick();
		settle();
		assertEquals(sMessage, ShadowToast.getTextOfLatestToast());
		// An enabled button shows that the form is not left waiting on a request after a failed
		// check.
		assertTrue(aSchedule.findViewById(R.id.btnSchedule).isEnabled());
	}

	/** Taps the brand or vendor button; returns the SearchableList it starts, with its rows loaded. */
	private SearchableList openPicker(int iButton) {
		aSchedule.findViewById(iButton).performClick();
		// Robolectric records the started intent but does not launch it. peek leaves the intent
		// queued, so pick can take it later.
		Intent inPicker = shadowOf(aSchedule).peekNextStartedActivityForResult().intent;
		// The picker is built here from the recorded intent, which carries whatever the form
		// passed to it.
		SearchableList aPicker = Robolectric.buildActivity(SearchableList.class, inPicker).setup().get();
		// The wait's result is not asserted. Callers check the rows themselves.
		Host.waitFor(() -> ((ListView) aPicker.findViewById(R.id.lvItems)).getAdapter().getCount() > 0);
		return aPicker;
	}

	/** Taps the row sRow in the picker and hands its result back to the form. */
	private void pick(int iButton, SearchableList aPicker, String sRow) {
		ListView lvItems = aPicker.findViewById(R.id.lvItems);
		// Rows are looked up by their label text. A missing label gives index -1.
		int iRow = rows(aPicker).indexOf(sRow);

		// The row view is built from the adapter, so the click works even if the list has not been
		// laid out.
		lvItems.performItemClick(lvItems.getAdapter().getView(iRow, null, lvItems), iRow, iRow);
		assertTrue(aPicker.isFinishing());
		// The picker returns the chosen row's text under the Value extra.
		assertEquals(sRow, shadowOf(aPicker).getResultIntent().getStringExtra("Value"));

		// Takes the intent that openPicker only peeked, removing it from the queue, and delivers
		// the picker's result by hand.
		Intent inPicker = shadowOf(aSchedule).getNextStartedActivityForResult().intent;
		shadowOf(aSchedule).receiveResult(inPicker, Activity.RESULT_OK, shadowOf(aPicker).getResultIntent());
		assertEquals(sRow, text(iButton));
		// Runs work posted by the result handler, such as the PO load that a vendor pick starts.
		settle();
	}

	/**
	 * Builds each row from the adapter rather than from laid-out children, so every entry counts,
	 * including rows not on screen.
	 */
	private static List<String> rows(SearchableList aPicker) {
		ListView lvItems = aPicker.findViewById(R.id.lvItems);
		ListAdapter laItems = lvItems.getAdapter();
		List<String> lRows = new ArrayList<>();

		for (int i = 0; i < laItems.getCount(); i++) {
			lRows.add(((TextView) laItems.getView(i, null, lvItems).findViewById(R.id.tvItem)).getText().toString());
		}
		return lRows;
	}

	/** Types the PO text as the user does, lets the form's 50 ms rewrite run and waits for po-styles.php. */
	private void typePos(String sPos) {
		((MultiAutoCompleteTextView) aSchedule.findViewById(R.id.mactvPos)).setText(sPos);
		// 100 ms covers the form's 50 ms delay on PO text with some margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// More than one entry means at least one style came back besides the prompt.
		assertTrue(Host.waitFor(() -> ((Spinner) aSchedule.findViewById(R.id.spnrStyle)).getAdapter().getCount() > 1));
		settle();
	}

	/** Opens the colours or sizes dialog and ticks one entry. */
	private void chooseInDialog(int iButton, String sEntry) {
		aSchedule.findViewById(iButton).performClick();
		// The latest alert dialog is the one the click just opened.
		AlertDialog adChoice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView lvChoice = adChoice.getListView();

		// Ticks each entry whose label equals sEntry. Entries not named keep whatever state they
		// had.
		for (int i = 0; i < lvChoice.getAdapter().getCount(); i++) {
			if (lvChoice.getAdapter().getItem(i).toString().equals(sEntry)) {
				shadowOf(adChoice).clickOnItem(i);
			}
		}
		adChoice.dismiss();
		settle();
	}

	/**
	 * Opens the button's dialog and presses one of its buttons, for example
	 * AlertDialog.BUTTON_POSITIVE, without ticking anything.
	 */
	private void clickDialogButton(int iButton, int iDialogButton) {
		aSchedule.findViewById(iButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(iDialogButton).performClick();
		settle();
	}

	/** Taps the date button and sets the date as the picker does. */
	private void setDate(String sDate) {
		aSchedule.findViewById(R.id.btnAuditDate).performClick();
		// The click shows the date fragment under the tag AuditDate. settle runs that fragment
		// transaction so the lookup below finds it.
		settle();
		// Months are passed 0-based, as the date listener expects, so a March date is sent as 2.
		LocalDate ldDate = LocalDate.parse(sDate);
		((ScheduleAudit.DatePickerFragment) aSchedule.getSupportFragmentManager().findFragmentByTag("AuditDate"))
				.onDateSet(null, ldDate.getYear(), ldDate.getMonthValue() - 1, ldDate.getDayOfMonth());
		assertEquals(sDate, text(R.id.btnAuditDate));
	}

	/**
	 * sTag is the fragment tag of that button's time picker, StartTime or EndTime. The button must
	 * then read HH:mm, for example 09:00 for hour 9 and minute 0.
	 */
	private void setTime(int iButton, String sTag, int iHour, int iMinute) {
		aSchedule.findViewById(iButton).performClick();
		settle();
		((ScheduleAudit.TimePickerFragment) aSchedule.getSupportFragmentManager().findFragmentByTag(sTag))
				.onTimeSet(null, iHour, iMinute);
		assertEquals(String.format("%02d:%02d", iHour, iMinute), text(iButton));
	}

	private void select(int iSpinner, String sItem) {
		Spinner spnrView = aSchedule.findViewById(iSpinner);
		// The selection listener only runs once the looper is idled, which is why settle follows.
		spnrView.setSelection(items(iSpinner).indexOf(sItem));
		settle();
		assertEquals(sItem, selected(iSpinner));
	}

	private List<String> items(int iSpinner) {
		Spinner spnrView = aSchedule.findViewById(iSpinner);
		List<String> lItems = new ArrayList<>();

		for (int i = 0; i < spnrView.getAdapter().getCount(); i++) {
			lItems.add(spnrView.getAdapter().getItem(i).toString());
		}
		return lItems;
	}

	private String selected(int iSpinner) {
		// Throws if the spinner has no selected item.
		return ((Spinner) aSchedule.findViewById(iSpinner)).getSelectedItem().toString();
	}

	private String text(int iView) {
		// Casts to Button, so this only suits views that are buttons.
		return ((Button) aSchedule.findViewById(iView)).getText().toString();
	}

	/** Runs what the main looper has due, including layout passes (spinner selections). */
	private static void settle() {
		// 20 ms runs what is due now. The 50 ms PO delay needs the longer idle in typePos.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private JSONObject lastAudit() throws Exception {
		JSONArray jsaAudits = objServer.getData().getJSONArray("audits");
		// Throws JSONException when the array is empty, since index -1 is out of range.
		return jsaAudits.getJSONObject(jsaAudits.length() - 1);
	}

	/**
	 * Joins the values with '|' so one assertEquals shows every mismatch. For example, completed
	 * and sample_checked give N|0. getString throws if a field is absent.
	 */
	private static String fields(JSONObject jRecord, String... sFields) throws Exception {
		StringBuilder sbFields = new StringBuilder();

		for (String sField : sFields) {
			sbFields.append(sbFields.length() > 0 ? "|" : "").append(jRecord.getString(sField));
		}
		return sbFields.toString();
	}
}
