/*
 * Exercises the AuditComments form under Robolectric in two modes against a stub audit server. The
 * offline tests seed progress.txt and two defect files through startOffline, fill the fields,
 * press Save and read both comments.txt and the AuditAttachments intent started next. The edit
 * tests open the screen with Edit "Y" through startEdit. They wait for the server's stored comment
 * fields to fill the form, change some of them, save, then check the server row and a second
 * opening. setUp gives each test its own server and login, and tearDown stops that server.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.AuditServer;

/** AuditComments' form: offline into comments.txt, and with Edit=Y against the server. */
@RunWith(RobolectricTestRunner.class)
public class AuditCommentsTest {
	/**
	 * Stub server for the current test; Host.row reads its stored audit rows.
	 */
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

	/** The screen as AuditProgress's finish opens it, for A26-1001 (Inline) with 2 defects logged. */
	private AuditComments startOffline() throws Exception {
		// The audit folder is resolved from the application context before any activity exists.
		// This way the seed files are in place when the screen reads them during setup.
		File fAuditDir = new File(Common.getAuditDir(RuntimeEnvironment.getApplication(), "A26-1001", true));

		// Seeds 2 defects, 1 major and 1 minor, with 80 pieces checked. Each defect file is named
		// after its sample number: 12 and 40.
		Files.writeString(new File(fAuditDir, "progress.txt").toPath(), "{\"Defects\":2,\"Major\":1,\"Minor\":1,\"SampleChecked\":80}");
		Files.writeString(new File(fAuditDir, "defect-12-1.txt").toPath(), "{\"Nature\":\"1\",\"SampleNo\":12}");
		Files.writeString(new File(fAuditDir, "defect-40-2.txt").toPath(), "{\"Nature\":\"0\",\"SampleNo\":40}");

		Intent inComments = new Intent(RuntimeEnvironment.getApplication(), AuditComments.class);
		inComments.putExtra("AuditCode", "A26-1001");
		inComments.putExtra("AuditStage", "Inline");
		inComments.putExtra("AuditDate", "2026-12-17");
		inComments.putExtra("ReportId", "14");
		inComments.putExtra("Color", "#fb8c00");
		inComments.putExtra("AuditResult", "P");
		// Sent as int extras. The next screen is expected to get SampleSize 80 and DefectsAllowed
		// 5 back unchanged.
		inComments.putExtra("SampleSize", 80);
		inComments.putExtra("Checked", 80);
		inComments.putExtra("DefectsAllowed", 5);

		return Robolectric.buildActivity(AuditComments.class, inComments).setup().get();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(AuditComments aComments, int iField, String sText) {
		((EditText) aComments.findViewById(iField)).setText(sText);
	}

	@Test
	public void offlineFormSavedIntoCommentsTxtOpensAttachments() throws Exception {
		AuditComments aComments = startOffline();

		// getDefects: one major within the 5 allowed gives Pass, shown as "Accepted"
		assertEquals("Accepted", ((Spinner) aComments.findViewById(R.id.spnrAuditResult)).getSelectedItem().toString());

		type(aComments, R.id.etCartonNo, "14");
		type(aComments, R.id.etMeasurementSampleQty, "8");
		type(aComments, R.id.etMeasurementDefectQty, "1");
		type(aComments, R.id.etShipQty, "2400");
		type(aComments, R.id.etCutting, "100");
		type(aComments, R.id.etSewing, "90");
		type(aComments, R.id.etFinishing, "60");
		type(aComments, R.id.etPacking, "20");
		type(aComments, R.id.etComments, "Loose threads on 3 pieces");
		// Each click turns an unchecked box on. GarmentTest is then saved as "Y" and
		// ApprovedSample as "Yes".
		aComments.findViewById(R.id.cbGarmentTest).performClick();
		aComments.findViewById(R.id.cbApprovedSample).performClick();
		// "Rejected" overrides the computed "Accepted"; it is saved and passed on as "F".
		Host.select(aComments.findViewById(R.id.spnrAuditResult), "Rejected");

		aComments.findViewById(R.id.btnFinalAuditDate).performClick();
		// Idling lets the click's dialog be shown so getLatestDialog can return it.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dpdDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month passed to updateDate is zero-based, so (2030, 2, 7) becomes 2030-03-07 on the
		// button.
		dpdDate.updateDate(2030, 2, 7);
		dpdDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030-03-07", ((Button) aComments.findViewById(R.id.btnFinalAuditDate)).getText().toString());

		aComments.findViewById(R.id.btnSave).performClick();
		// Save finishes the activity only after writing, so a finishing activity means
		// comments.txt is ready to read.
		assertTrue(Host.waitFor(aComments::isFinishing));

		JSONObject jComments = new JSONObject(Files.readString(new File(Common.getAuditDir(aComments, "A26-1001", true), "comments.txt").toPath()));
		assertEquals("A26-1001", jComments.getString("AuditCode"));
		assertEquals("F", jComments.getString("AuditResult"));
		assertEquals("Loose threads on 3 pieces", jComments.getString("Comments"));
		assertEquals("2400", jComments.getString("ShipQty"));
		assertEquals("14", jComments.getString("CartonNo"));
		assertEquals("Y", jComments.getString("GarmentTest"));
		// The two boxes left unchecked are saved differently: ShadeBand as "" and ShippingMark as
		// "N".
		assertEquals("", jComments.getString("ShadeBand"));
		assertEquals("Yes", jComments.getString("ApprovedSample"));
		assertEquals("N", jComments.getString("ShippingMark"));
		assertEquals("2030-03-07", jComments.getString("FinalAuditDate"));
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", jComments.getString("User"));
		// DateTime must have the form yyyy-MM-dd HH:mm:ss.
		assertTrue(jComments.getString("DateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		Intent inNext = shadowOf(aComments).getNextStartedActivity();
		assertEquals(AuditAttachments.class.getName(), inNext.getComponent().getClassName());
		assertEquals("A26-1001", inNext.getStringExtra("AuditCode"));
		assertEquals("F", inNext.getStringExtra("AuditResult"));
		assertEquals("Inline", inNext.getStringExtra("AuditStage"));
		assertEquals("#fb8c00", inNext.getStringExtra("Color"));
		// Offline the next screen gets an empty Edit; the edit flow below passes "Y".
		assertEquals("", inNext.getStringExtra("Edit"));
		assertEquals(80, inNext.getIntExtra("SampleSize", 0));
		assertEquals(5, inNext.getIntExtra("DefectsAllowed", 0));
	}

	@Test
	public void aTurnedFormKeepsTheDefectsAllowed() throws Exception {
		// startOffline seeds the folder and yields an intent. A second activity is built from that
		// intent, and recreate then rebuilds it the way a rotation does.
		ActivityController<AuditComments> acComments = Robolectric.buildActivity(AuditComments.class, startOffline().getIntent()).setup();

		acComments.recreate();
		// recreate replaces the instance, so get() must be called after it to reach the new one.
		AuditComments aComments = acComments.get();
		type(aComments, R.id.etMeasurementSampleQty, "8");
		type(aComments, R.id.etMeasurementDefectQty, "0");
		type(aComments, R.id.etShipQty, "2400");
		type(aComments, R.id.etCutting, "100");
		type(aComments, R.id.etSewing, "90");
		type(aComments, R.id.etFinishing, "60");
		type(aComments, R.id.etPacking, "20");
		// Neither the result spinner nor the comments are touched, so the saved result comes from
		// the seeded defects alone.
		aComments.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aComments::isFinishing));

		// one major within the 5 allowed still passes, and the sample goes on with the audit
		assertEquals("P", new JSONObject(Files.readString(new File(Common.getAuditDir(aComments, "A26-1001", true), "comments.txt").toPath())).getString("AuditResult"));
		Intent inNext = shadowOf(aComments).getNextStartedActivity();
		assertEquals(80, inNext.getIntExtra("SampleSize", 0));
		assertEquals(5, inNext.getIntExtra("DefectsAllowed", 0));
	}

	@Test
	public void missingShipQtyIsAskedForAndNothingIsSaved() throws Exception {
		AuditComments aComments = startOffline();

		// Only the measurement fields are filled; Ship Qty is left empty so validation stops the
		// save.
		type(aComments, R.id.etMeasurementSampleQty, "8");
		type(aComments, R.id.etMeasurementDefectQty, "0");
		aComments.findViewById(R.id.btnSave).performClick();
		// Idling runs the toast and the focus request before they are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Please enter the Ship Qty.", ShadowToast.getTextOfLatestToast());
		assertTrue(aComments.findViewById(R.id.etShipQty).hasFocus());
		assertFalse(new File(Common.getAuditDir(aComments, "A26-1001", true), "comments.txt").exists());
		// No next screen is started when validation fails.
		assertNull(shadowOf(aComments).getNextStartedActivity());
	}

	/** The screen as Dashboard's Edit Report opens it for the completed audit A26-0995. */
	private AuditComments startEdit(String sAuditCode) {
		Intent inComments = new Intent(RuntimeEnvironment.getApplication(), AuditComments.class);
		inComments.putExtra("AuditCode", sAuditCode);
		inComments.putExtra("ReportId", "14");
		inComments.putExtra("AuditStage", "Pre-Final");
		inComments.putExtra("AuditDate", "2026-12-16");
		inComments.putExtra("Color", "#8e24aa");
		inComments.putExtra("AuditResult", "P");
		inComments.putExtra("Edit", "Y");

		return Robolectric.buildActivity(AuditComments.class, inComments).setup().get();
	}

	@Test
	public void editFillsTheFormFromTheServerAndSavesIt() throws Exception {
		AuditComments aComments = startEdit("A26-0995");
		EditText etShipQty = aComments.findViewById(R.id.etShipQty);

		// The form is filled from the server in the background, so the test waits for etShipQty
		// before reading any field.
		assertTrue(Host.waitFor(() -> etShipQty.getText().length() > 0));
		assertEquals("2400", etShipQty.getText().toString());
		assertEquals("85", ((EditText) aComments.findViewById(R.id.etFinishing)).getText().toString());
		assertEquals("Minor slubs on 2 pieces, within AQL.", ((EditText) aComments.findViewById(R.id.etComments)).getText().toString());
		assertTrue(((CheckBox) aComments.findViewById(R.id.cbGarmentTest)).isChecked());
		assertFalse(((CheckBox) aComments.findViewById(R.id.cbFittingTorque)).isChecked());
		assertTrue(((CheckBox) aComments.findViewById(R.id.cbApprovedSample)).isChecked());
		assertEquals("Accepted", ((Spinner) aComments.findViewById(R.id.spnrAuditResult)).getSelectedItem().toString());
		// The expected date is read from the server row, so the test follows whatever the stub
		// holds rather than a fixed value.
		String sFinalAuditDate = Host.row(objServer, "audits", "A26-0995").getJSONObject("comment_fields").getString("FinalAuditDate");
		assertEquals(sFinalAuditDate, ((Button) aComments.findViewById(R.id.btnFinalAuditDate)).getText().toString());

		etShipQty.setText("2350");
		// Clicking the checked GarmentTest box clears it; the server then stores "" for it.
		aComments.findViewById(R.id.cbGarmentTest).performClick();
		// "Hold" is saved on the server and passed to the next screen as "H".
		Host.select(aComments.findViewById(R.id.spnrAuditResult), "Hold");
		aComments.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aComments::isFinishing));

		Intent inNext = shadowOf(aComments).getNextStartedActivity();
		assertEquals(AuditAttachments.class.getName(), inNext.getComponent().getClassName());
		assertEquals("Y", inNext.getStringExtra("Edit"));
		assertEquals("H", inNext.getStringExtra("AuditResult"));

		JSONObject jAudit = Host.row(objServer, "audits", "A26-0995");
		assertEquals("H", jAudit.getString("audit_result"));
		assertEquals("2350", jAudit.getJSONObject("comment_fields").getString("ShipQty"));
		assertEquals("", jAudit.getJSONObject("comment_fields").getString("GarmentTest"));

		// the next edit shows what was saved
		AuditComments aAgain = startEdit("A26-0995");
		EditText etAgain = aAgain.findViewById(R.id.etShipQty);
		assertTrue(Host.waitFor(() -> etAgain.getText().length() > 0));
		assertEquals("2350", etAgain.getText().toString());
		assertFalse(((CheckBox) aAgain.findViewById(R.id.cbGarmentTest)).isChecked());
		assertEquals("Hold", ((Spinner) aAgain.findViewById(R.id.spnrAuditResult)).getSelectedItem().toString());
	}

	@Test
	public void editOfAnUnknownAuditShowsTheServerMessageAndCloses() {
		// For a code the server does not know, its message is shown as a toast and the screen
		// closes.
		AuditComments aComments = startEdit("A26-9999");

		assertTrue(Host.waitFor(aComments::isFinishing));
		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
	}
}
