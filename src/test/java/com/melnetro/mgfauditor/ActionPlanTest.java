/*
 * Drives the ActionPlan screen under Robolectric against a local AuditServer, which is started,
 * given permissions and logged in before each test and stopped after it. The offline tests seed
 * defect and comment files through Host, then read the audit folder, the preferences and the
 * started intents. The edit tests check the server's data instead. open starts the screen and
 * waits for its dialog to close, and rows, cap and marker read the defect table, which holds three
 * rows per defect group: the defect, its type and its CAP field.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AuditServer;

/** ActionPlan: one CAP per defect and Others, saved offline into the audit folder or with Edit=Y to the server. */
@RunWith(RobolectricTestRunner.class)
public class ActionPlanTest {
	/**
	 * Each pair is an id and the label the screen shows for it, and is passed to Host.saveDefect;
	 * AddDefectTest shows the server keeping the same ids, such as 42 for Workmanship and 63 for
	 * Sleeve.
	 */
	private static final String[] WORKMANSHIP = { "42", "Workmanship" }, FABRIC = { "41", "Fabric" };
	private static final String[] BROKEN_STITCH = { "503", "201 - Broken Stitch" }, SLUB = { "501", "101 - Slub" };
	private static final String[] SLEEVE = { "63", "Sleeve" }, FRONT = { "61", "Front" };

	private AuditServer objServer;
	private Context objContext;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
		objContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void offlineSavesTheCapsIntoTheAuditFolderAndReturnsToAuditorMode() throws Exception {
		File fAuditDir = new File(Common.getAuditDir(objContext, "A26-1001", true));
		// There are three defects, but the first and third share type and code, so the table shows
		// two groups in order of first appearance. The third defect is on another area yet still
		// joins the first group. The fifth argument, 1 here and 0 for the second group, is what
		// sets the two marker colours checked below.
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "51");
		Host.saveDefect(objContext, "A26-1001", 5, "1700000002", 0, FABRIC, SLUB, FRONT, "2026-01-10 10:05:00", "52");
		Host.saveDefect(objContext, "A26-1001", 9, "1700000003", 1, WORKMANSHIP, BROKEN_STITCH, FRONT, "2026-01-10 10:09:00", "53");
		Host.writeFile(new File(fAuditDir, "comments.txt"), new JSONObject().put("AuditCode", "A26-1001").put("AuditResult", "P").toString());

		ActionPlan aPlan = open("A26-1001", "N");

		// An unfilled CAP field reads as its hint in brackets, so each group ends with [CAP] until
		// text is typed.
		assertEquals(Arrays.asList("201 - Broken Stitch", "Workmanship", "[CAP]", "101 - Slub", "Fabric", "[CAP]"), rows(aPlan));
		assertEquals(Color.parseColor("#ff6600"), marker(aPlan, 0));
		assertEquals(Color.parseColor("#ffb400"), marker(aPlan, 1));

		cap(aPlan, 0).setText("Train the operators on stitch density");
		cap(aPlan, 1).setText("Inspect the fabric before cutting");
		((EditText) aPlan.findViewById(R.id.etOthers)).setText("Re-audit next week");
		aPlan.findViewById(R.id.btnSave).performClick();
		// The save finishes the screen only once its work is done, so the test waits on
		// isFinishing before reading any file.
		assertTrue(Host.waitFor(() -> aPlan.isFinishing()));

		assertEquals("Corrective Action Plan Saved Successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(AuditorMode.class.getName(), shadowOf(aPlan).getNextStartedActivity().getComponent().getClassName());

		// each CAP goes with the time of the first defect of its kind, sent by the sync later
		JSONObject jPlan = new JSONObject(Host.readFile(new File(fAuditDir, "action-plan.txt")));
		assertEquals("Re-audit next week", jPlan.getString("Others"));
		assertEquals("Y", jPlan.getString("Done"));
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", jPlan.getString("User"));
		// Cap is a JSON array stored inside a string field, so it is parsed a second time; entry 0
		// belongs to the first group and entry 1 to the second.
		JSONArray jsaCaps = new JSONArray(jPlan.getString("Cap"));
		assertEquals("2026-01-10 10:01:00", jsaCaps.getJSONObject(0).getString("Id"));
		assertEquals("Train the operators on stitch density", jsaCaps.getJSONObject(0).getString("Cap"));
		assertEquals("2026-01-10 10:05:00", jsaCaps.getJSONObject(1).getString("Id"));

		assertEquals("A26-1001", new JSONObject(Host.readFile(new File(fAuditDir, "completed.txt"))).getString("AuditCode"));
		assertTrue(new File(fAuditDir, "sync.txt").exists());
		// After the save the defects.txt list is gone, while each defect and picture file stays,
		// marked Final Y. Their names carry the sample number and the id given to saveDefect, e.g.
		// defect-3-1700000001.txt.
		assertFalse(new File(fAuditDir, "defects.txt").exists());
		assertEquals("Y", new JSONObject(Host.readFile(new File(fAuditDir, "defect-3-1700000001.txt"))).getString("Final"));
		assertEquals("Y", new JSONObject(Host.readFile(new File(fAuditDir, "picture-5-1700000002.txt"))).getString("Final"));
		assertFalse(new File(fAuditDir, "A26-1001_1700000001.jpg").exists());
		assertEquals("Y", new JSONObject(Host.readFile(new File(fAuditDir, "comments.txt"))).getString("Done"));
		// The MgfInfo preferences keep a status per audit code, and C is expected once the plan is
		// saved.
		assertEquals("C", objContext.getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).getString("A26-1001", ""));
	}

	@Test
	public void editModeShowsTheServersDefectsAndSavesTheCapWithThem() throws Exception {
		ActionPlan aPlan = open("A26-0995", "Y");

		// In edit mode the defect label carries its count, here two Slub defects merged into one
		// group. The CAP row already holds the server's text, so no [CAP] hint shows.
		assertEquals(Arrays.asList("Slub (2)", "Fabric", "Fabric to be checked at cutting."), rows(aPlan));
		assertEquals("Vendor to add a fabric inspection before cutting.", ((EditText) aPlan.findViewById(R.id.etOthers)).getText().toString());

		cap(aPlan, 0).setText("Slubbed rolls to be returned");
		((EditText) aPlan.findViewById(R.id.etOthers)).setText("Fabric audit at the mill");
		aPlan.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aPlan.isFinishing()));

		assertEquals("Corrective Action Plan Saved Successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(AuditorMode.class.getName(), shadowOf(aPlan).getNextStartedActivity().getComponent().getClassName());
		// both defects of that type and code hold it
		JSONArray jsaDefects = objServer.getData().getJSONArray("defects");
		assertEquals("Slubbed rolls to be returned", jsaDefects.getJSONObject(0).getString("cap"));
		assertEquals("Slubbed rolls to be returned", jsaDefects.getJSONObject(1).getString("cap"));
		// Index 3 of the server's audits is the A26-0995 entry, which AuditAttachmentsTest also
		// checks.
		assertEquals("Fabric audit at the mill", objServer.getData().getJSONArray("audits").getJSONObject(3).getString("cap_others"));

		// and the plan comes back so when the report is edited again
		ActionPlan aAgain = open("A26-0995", "Y");
		assertEquals("Slubbed rolls to be returned", cap(aAgain, 0).getText().toString());
	}

	@Test
	public void withoutDefectsItGoesStraightBackToAuditorMode() throws Exception {
		// With no defect files the screen finishes without any save click, writes sync.txt and
		// starts SyncService.
		ActionPlan aPlan = open("A26-1002", "N");

		assertTrue(aPlan.isFinishing());
		assertEquals(AuditorMode.class.getName(), shadowOf(aPlan).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new File(Common.getAuditDir(objContext, "A26-1002"), "sync.txt").exists());
		assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void editModeShowsTheServersErrorAndCloses() throws Exception {
		// A26-9999 is unknown to the server, and the server's error text reaches the toast
		// unchanged.
		ActionPlan aPlan = open("A26-9999", "Y");

		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
		assertTrue(aPlan.isFinishing());
	}

	@Test
	public void editModeWithoutTheNetworkSaysSoAndCloses() throws Exception {
		ConnectivityManager cmNetwork = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen see no connection, so edit mode cannot load and
		// closes.
		shadowOf(cmNetwork).setActiveNetworkInfo(null);

		ActionPlan aPlan = open("A26-0995", "Y");

		assertEquals("Internet is required to perform this action!", ShadowToast.getTextOfLatestToast());
		assertTrue(aPlan.isFinishing());
	}

	// -----------------------------------------------------------------------------------------

	/** Starts the screen with the extras AuditAttachments puts after "Done", and waits for its defects. */
	private ActionPlan open(String sAuditCode, String sEdit) {
		Intent inPlan = new Intent(objContext, ActionPlan.class);
		inPlan.putExtra("AuditCode", sAuditCode);
		inPlan.putExtra("ReportId", "14");
		// An Edit of Y also switches the stage to Pre-Final and changes the colour. SampleSize,
		// Checked and DefectsAllowed are sent as ints.
		inPlan.putExtra("AuditStage", sEdit.equals("Y") ? "Pre-Final" : "Inline");
		inPlan.putExtra("AuditDate", "2026-01-10");
		inPlan.putExtra("AuditResult", "P");
		inPlan.putExtra("Color", sEdit.equals("Y") ? "#8e24aa" : "#fb8c00");
		inPlan.putExtra("Edit", sEdit);
		inPlan.putExtra("SampleSize", 80);
		inPlan.putExtra("Checked", 80);
		inPlan.putExtra("DefectsAllowed", 5);

		ActionPlan aPlan = Robolectric.buildActivity(ActionPlan.class, inPlan).setup().get();
		// The test is held until the latest dialog stops showing, so the table is filled before
		// the test reads it.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() == false);
		return aPlan;
	}

	/** The text of each row of the table: the defect, its type, its CAP (or "[CAP]" when empty). */
	private static List<String> rows(Activity aPlan) {
		TableLayout tlDefects = aPlan.findViewById(R.id.tlDefects);
		List<String> lRows = new ArrayList<>();

		for (int i = 0; i < tlDefects.getChildCount(); i++) {
			// Child 1 of each row holds the text; on defect rows child 0 is the nature marker that
			// marker reads.
			TextView tvText = (TextView) ((TableRow) tlDefects.getChildAt(i)).getChildAt(1);
			String sText = tvText.getText().toString();

			// An empty EditText reads as its hint in brackets, so an unfilled CAP shows [CAP];
			// filled fields and plain TextViews read as their text.
			lRows.add((sText.isEmpty() && tvText instanceof EditText) ? "[" + tvText.getHint() + "]" : sText);
		}

		return lRows;
	}

	private static EditText cap(Activity aPlan, int iDefect) {
		// Each group takes three rows, so the CAP of group n is row 3n + 2; for example, group 1
		// is at row 5.
		return (EditText) ((TableRow) ((TableLayout) aPlan.findViewById(R.id.tlDefects)).getChildAt(iDefect * 3 + 2)).getChildAt(1);
	}

	/** The colour of the nature marker beside a defect. */
	private static int marker(Activity aPlan, int iDefect) {
		// The marker is child 0 of the first row of group n, which is row 3n; for example, group 1
		// is at row 3.
		LinearLayout llMarker = (LinearLayout) ((TableRow) ((TableLayout) aPlan.findViewById(R.id.tlDefects)).getChildAt(iDefect * 3)).getChildAt(0);

		// The marker's background is a GradientDrawable, and the default colour of its colour list
		// is compared with Color.parseColor values.
		return ((GradientDrawable) llMarker.getBackground()).getColor().getDefaultColor();
	}
}
