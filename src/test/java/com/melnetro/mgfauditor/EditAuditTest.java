/*
 * Exercises EditAudit, the re-scheduling form, against a local AuditServer with imran logged in.
 * open builds the screen with an AuditCode extra, waits for the style spinner to fill, then
 * advances the main looper 4 s so delayed steps run. form reads fourteen fields, in a fixed order,
 * into one pipe-joined string, so each test compares a whole schedule in one assert. select and
 * settle change a spinner, or open a dialog, and run the looper briefly so listeners update
 * dependent fields.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import stubserver.AuditServer;

/** Re-scheduling an audit: AuditView's editAudit opens EditAudit with the AuditCode. */
@RunWith(RobolectricTestRunner.class)
public class EditAuditTest {
	/**
	 * Computed in GMT+05:00, the zone Host.usePhoneZone sets for the app's dates, so the expected
	 * date does not depend on the test machine's zone.
	 */
	private static final String TODAY = LocalDate.now(ZoneId.of("GMT+05:00")).toString();

	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void theStoredScheduleFillsTheFormAndChangesAreSaved() throws Exception {
		EditAudit aEdit = open("A26-1001");
		// The expected values follow form's field order, ending with date, start time and end
		// time.
		assertEquals("MGF Garment Audit|Inline|Northline|Crescent Knitwear|PO-45001,|NL-TS-1001|Navy Blue,White|L,M,S|80|Level II|2.5|"
				+ TODAY + "|10:00|12:00", form(aEdit));

		// the brand picker offers the report's brands, the audit's one marked
		aEdit.findViewById(R.id.btnBrand).performClick();
		// The brand button starts SearchableList for a result; the list is built from that intent
		// to inspect its rows.
		SearchableList aBrands = Robolectric.buildActivity(SearchableList.class,
				shadowOf(aEdit).getNextStartedActivityForResult().intent).setup().get();
		ListView lvBrands = aBrands.findViewById(R.id.lvItems);
		// The list fills from the server in the background, so its rows are awaited.
		assertTrue(Host.waitFor(() -> lvBrands.getAdapter().getCount() > 0));
		StringBuilder sbBrands = new StringBuilder();
		for (int i = 0; i < lvBrands.getAdapter().getCount(); i++) {
			View vRow = lvBrands.getAdapter().getView(i, null, lvBrands);
			// A "*" follows a row whose ivSelected mark is visible, so "Northline*" means the
			// audit's own brand is marked.
			sbBrands.append(((TextView) vRow.findViewById(R.id.tvItem)).getText())
					.append(vRow.findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE ? "*" : "").append(" ");
		}
		assertEquals("Kidsville Northline* Urban Thread ", sbBrands.toString());
		// Finishing without a pick leaves the audit's brand as it was.
		aBrands.finish();

		// Position 4 in the stage spinner is "Final", and position 11 in the sample-size spinner
		// is 125, as the saved form shows later.
		select(aEdit, R.id.spnrAuditStage, 4);
		select(aEdit, R.id.spnrSampleSize, 11);
		// Raising the sample size to 125 moves the end time from 12:00 to 14:10; the start time
		// stays 10:00.
		assertEquals("14:10", ((Button) aEdit.findViewById(R.id.btnEndTime)).getText().toString());
		String sTomorrow = LocalDate.now(ZoneId.of("GMT+05:00")).plusDays(1).toString();
		aEdit.findViewById(R.id.btnAuditDate).performClick();
		// Lets the dialog fragment's transaction commit so findFragmentByTag can find "AuditDate".
		settle();
		((EditAudit.DatePickerFragment) aEdit.getSupportFragmentManager().findFragmentByTag("AuditDate"))
				.onDateSet(null, Integer.parseInt(sTomorrow.substring(0, 4)), Integer.parseInt(sTomorrow.substring(5, 7)) - 1,
						Integer.parseInt(sTomorrow.substring(8)));

		aEdit.findViewById(R.id.btnSchedule).performClick();
		// Saving goes over the network, so the screen finishes only after the server answers.
		assertTrue(Host.waitFor(() -> aEdit.isFinishing()));
		assertEquals("Audit Re-Scheduled Successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(AuditorMode.class.getName(), shadowOf(aEdit).getNextStartedActivity().getComponent().getClassName());

		// audit-schedule.php now returns the new values
		assertEquals("MGF Garment Audit|Final|Northline|Crescent Knitwear|PO-45001,|NL-TS-1001|Navy Blue,White|L,M,S|125|Level II|2.5|"
				+ sTomorrow + "|10:00|14:10", form(open("A26-1001")));
		// The stored allowance for defects follows the new sample size of 125.
		assertEquals("7", Host.row(objServer, "audits", "A26-1001").getString("defects_allowed"));
	}

	@Test
	public void theSavedPoIsRestoredAloneAndAnEmptyAqlKeepsTheDefault() throws Exception {
		// PO 171, whose id ends in PO-45001's id 71
		objServer.getData().getJSONArray("pos").put(new JSONObject().put("id", "171").put("po_no", "PO-45009").put("vendor_id", "11")
				.put("brand_id", "21").put("style_ids", "81"));
		// An empty aql makes the form show 1.5 instead of the 2.5 the other schedules keep.
		Host.row(objServer, "audits", "A26-1001").put("po_ids", "171").put("aql", "");

		assertEquals("MGF Garment Audit|Inline|Northline|Crescent Knitwear|PO-45009,|NL-TS-1001|Navy Blue,White|L,M,S|80|Level II|1.5|"
				+ TODAY + "|10:00|12:00", form(open("A26-1001")));
	}

	@Test
	public void cancelLeavesTheScheduleUnchanged() throws Exception {
		// A JSON snapshot of the row, compared as text after cancelling.
		String sBefore = Host.row(objServer, "audits", "A26-1003").toString();
		EditAudit aEdit = open("A26-1003");
		assertEquals("Denim Audit|Inline|Urban Thread|Ravi Denim Mills|PO-52010,|UT-DJ-3300|Indigo Wash|30x32,32x32|50|Level II|4.0|"
				+ LocalDate.parse(TODAY).plusDays(1) + "|09:30|11:00", form(aEdit));

		// An unsaved change, so the unchanged row shows that Cancel discarded it.
		select(aEdit, R.id.spnrSampleSize, 12);
		ArrayList<View> alCancel = new ArrayList<>();
		// Cancel is found by its text in the window; the first match is clicked.
		aEdit.getWindow().getDecorView().findViewsWithText(alCancel, "Cancel", View.FIND_VIEWS_WITH_TEXT);
		alCancel.get(0).performClick();

		assertTrue(aEdit.isFinishing());
		assertEquals(sBefore, Host.row(objServer, "audits", "A26-1003").toString());
	}

	@Test
	public void anUnknownAuditShowsTheServersMessageAndCloses() {
		// Built without open, because for an unknown code the style spinner never fills and open's
		// wait would fail.
		EditAudit aEdit = Robolectric.buildActivity(EditAudit.class, intent("A26-0001")).setup().get();

		assertTrue(Host.waitFor(() -> aEdit.isFinishing()));
		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
	}

	/** Opens EditAudit as AuditView.editAudit does and lets the load and its delays (250 ms, 1.5 s, 3 s) pass. */
	private EditAudit open(String sAuditCode) {
		EditAudit aEdit = Robolectric.buildActivity(EditAudit.class, intent(sAuditCode)).setup().get();

		// More than one style in the spinner is taken as the sign that the audit's data has
		// loaded.
		assertTrue(Host.waitFor(() -> ((Spinner) aEdit.findViewById(R.id.spnrStyle)).getAdapter().getCount() > 1));
		// Advances the looper's clock by 4 s so posts delayed within that span run before the form
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return aEdit;
	}

	private static Intent intent(String sAuditCode) {
		return new Intent(RuntimeEnvironment.getApplication(), EditAudit.class).putExtra("AuditCode", sAuditCode);
	}

	/** What the form shows, field by field. */
	private static String form(EditAudit aEdit) {
		StringBuilder sbForm = new StringBuilder();

		// This order fixes the order of the values in every expected string.
		for (int iView : new int[] { R.id.spnrReportType, R.id.spnrAuditStage, R.id.btnBrand, R.id.btnVendor, R.id.mactvPos,
				R.id.spnrStyle, R.id.btnColors, R.id.btnSizes, R.id.spnrSampleSize, R.id.spnrInspectionLevel, R.id.spnrAql,
				R.id.btnAuditDate, R.id.btnStartTime, R.id.btnEndTime }) {
			Object objView = aEdit.findViewById(iView);
			// Spinners give their selected item's text; every other field is a TextView, such as a
			// button or text box, whose label is read.
			String sValue = (objView instanceof Spinner) ? ((Spinner) objView).getSelectedItem().toString()
					: ((TextView) objView).getText().toString();
			// The separator goes only between values, so there is no leading or trailing "|".
			sbForm.append(sbForm.length() > 0 ? "|" : "").append(sValue);
		}
		return sbForm.toString();
	}

	private static void select(EditAudit aEdit, int iSpinner, int iPosition) {
		((Spinner) aEdit.findViewById(iSpinner)).setSelection(iPosition);
		settle();
	}

	private static void settle() {
		// 20 ms of looper time runs the posts a selection or click queues, without releasing the
		// longer delays open waits for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
