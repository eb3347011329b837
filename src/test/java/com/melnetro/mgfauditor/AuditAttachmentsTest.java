/*
 * Drives the AuditAttachments screen under Robolectric, offline against files in the audit folder
 * and, with Edit set to Y, against a local AuditServer that is started and logged in before each
 * test. writeAudit seeds the folder, start opens the screen, and text, grid and cell read its
 * views. pickPdfs plays the file picker, and Host plays the camera and the gallery. Results are
 * checked in attachments-images.txt, comments.txt, progress.txt, the preferences, the started
 * intents and the server's files and audits arrays.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnetro.mgfauditor.filepicker.NormalFilePickActivity;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.AuditServer;

/** AuditAttachments: offline into the audit folder, and with Edit=Y against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditAttachmentsTest {
	private AuditServer objServer;
	private File fAuditDir;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
		Host.clearFileProviderCache();
		Host.Gallery.setUp();

		fAuditDir = new File(Common.getAuditDir(RuntimeEnvironment.getApplication(), "A26-1001", true));
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/**
	 * What the earlier steps left for A26-1001: AuditorMode's cached schedule, AuditProgress's
	 * progress.txt, DefectDetails' defect files (iDefects of nature 1) and AuditComments' comments.txt.
	 */
	private void writeAudit(String sSampleSize, int iDefects) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		JSONObject jView = new JSONObject().put("Style", "NL-TS-1001").put("Po", "PO-45001").put("Brand", "Northline")
				.put("Season", "SS27").put("EtdRequired", "2027-01-06").put("SampleSize", sSampleSize)
				.put("Vendor", "Crescent Knitwear").put("OrderQty", "2400")
				.put("Sizes", new JSONObject().put("91", "S").put("92", "M")).put("Colors", new JSONObject().put("NAVY", "Navy Blue"));
		// The cached schedule wraps the audit in an Audits array under Status OK, with the audit's
		// details in AuditView; Sizes and Colors are id-to-label objects.
		JSONObject jSchedule = new JSONObject().put("Status", "OK")
				.put("Audits", new JSONArray().put(new JSONObject().put("AuditCode", "A26-1001").put("AuditView", jView)));
		JSONArray jsaDefects = new JSONArray();

		Files.writeString(new File(Common.getAppDir(ctx), "auditor-schedule.txt").toPath(), jSchedule.toString());
		// Defects is the defect count and SampleChecked the number of samples checked, written as
		// raw JSON text.
		Files.writeString(new File(fAuditDir, "progress.txt").toPath(), "{\"Defects\":" + iDefects + ",\"SampleChecked\":80}");
		Files.writeString(new File(fAuditDir, "comments.txt").toPath(), "{\"AuditCode\":\"A26-1001\",\"AuditResult\":\"P\",\"Comments\":\"N/A\",\"ShipQty\":\"2400\"}");

		// Defect i sits on sample 10 + i and is named defect-(10+i)-i.txt, so one defect gives
		// defect-11-1.txt on sample 11.
		for (int i = 1; i <= iDefects; i++) {
			JSONObject jDefect = new JSONObject().put("AuditCode", "A26-1001").put("Nature", "1").put("SampleNo", 10 + i).put("Pic", "pic-" + i + ".jpg");
			Files.writeString(new File(fAuditDir, "defect-" + (10 + i) + "-" + i + ".txt").toPath(), jDefect.toString());
			jsaDefects.put(jDefect);
		}
		// defects.txt, the list of all defects, is written only when there is at least one, so a
		// zero count leaves no such file.
		if (iDefects > 0) {
			Files.writeString(new File(fAuditDir, "defects.txt").toPath(), jsaDefects.toString());
		}
	}

	/** The screen as AuditComments' save opens it. */
	private static AuditAttachments start(String sAuditCode, String sEdit) {
		Intent inAttachments = new Intent(RuntimeEnvironment.getApplication(), AuditAttachments.class);
		inAttachments.putExtra("AuditCode", sAuditCode);
		inAttachments.putExtra("ReportId", "14");
		inAttachments.putExtra("AuditStage", "Inline");
		inAttachments.putExtra("AuditDate", "2026-12-17");
		inAttachments.putExtra("AuditResult", "P");
		inAttachments.putExtra("Color", "#fb8c00");
		// Edit is empty for offline work and Y for edit mode, and it is passed on to ActionPlan as
		// received.
		inAttachments.putExtra("Edit", sEdit);
		inAttachments.putExtra("SampleSize", 80);
		inAttachments.putExtra("Checked", 80);
		inAttachments.putExtra("DefectsAllowed", 5);

		return Robolectric.buildActivity(AuditAttachments.class, inAttachments).setup().get();
	}

	private static String text(AuditAttachments aAttachments, int iView) {
		return ((TextView) aAttachments.findViewById(iView)).getText().toString();
	}

	private static GridView grid(AuditAttachments aAttachments, int iGrid) {
		return aAttachments.findViewById(iGrid);
	}

	/** The cell iPosition of a grid, as the grid shows it. */
	private static View cell(AuditAttachments aAttachments, int iGrid, int iPosition) {
		GridView gvGrid = grid(aAttachments, iGrid);

		// A null convertView makes the adapter build a fresh cell for that position on each call,
		// with the texts and click handlers the adapter sets.
		return gvGrid.getAdapter().getView(iPosition, null, gvGrid);
	}

	/** The user in NormalFilePickActivity, opened by aCaller: ticks every PDF and taps Done. */
	private static void pickPdfs(AuditAttachments aCaller) {
		// The picker's intent is the one the screen started last, so btnFile must be clicked just
		// before this call.
		Intent inPicker = shadowOf(aCaller).getNextStartedActivity();
		NormalFilePickActivity aPicker = Robolectric.buildActivity(NormalFilePickActivity.class, inPicker).setup().get();
		ListView lvFiles = aPicker.findViewById(R.id.lvFiles);

		// The list fills only after setup, so the test waits for at least one row and then clicks
		// every row to tick it.
		Host.waitFor(() -> lvFiles.getAdapter() != null && lvFiles.getAdapter().getCount() > 0);
		for (int i = 0; i < lvFiles.getAdapter().getCount(); i++) {
			lvFiles.performItemClick(lvFiles.getAdapter().getView(i, null, lvFiles), i, i);
		}
		aPicker.findViewById(R.id.btnDone).performClick();

		// receiveResult hands the picker's result code and intent to the caller's
		// onActivityResult, as the system would.
		shadowOf(aCaller).receiveResult(inPicker, shadowOf(aPicker).getResultCode(), shadowOf(aPicker).getResultIntent());
	}

	private JSONObject attachmentsFile() throws Exception {
		return new JSONObject(Files.readString(new File(fAuditDir, "attachments-images.txt").toPath()));
	}

	@Test
	public void offlinePicturesAndPdfsAreShownZoomedAndRemoved() throws Exception {
		writeAudit("80", 1);
		Host.writePdf("Lab Report.pdf");
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		Host.Gallery.add("IMG_0002.jpg", Color.GREEN);
		AuditAttachments aAttachments = start("A26-1001", "");

		// the audit's details, from the cached schedule
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPo).equals("PO-45001")));
		assertEquals(View.GONE, aAttachments.findViewById(R.id.expandable_layout).getVisibility());
		// The details panel starts collapsed, and btnNature opens it.
		aAttachments.findViewById(R.id.btnNature).performClick();
		assertEquals(View.VISIBLE, aAttachments.findViewById(R.id.expandable_layout).getVisibility());
		assertEquals("Crescent Knitwear", text(aAttachments, R.id.tvVendor));
		// The size labels are joined with a comma and a space.
		assertEquals("S, M", text(aAttachments, R.id.tvSizes));
		assertEquals("80", text(aAttachments, R.id.tvSampleSize));

		aAttachments.findViewById(R.id.btnPackingCamera).performClick();
		Host.takePhoto(aAttachments);
		// Host.takePhoto answers the camera intent that the button started, after which the
		// packing count shows 1.
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPackingSize).equals("1")));
		aAttachments.findViewById(R.id.btnPhoto).performClick();
		// The gallery pick adds both gallery images to the lab grid, which together with the PDF
		// picked next makes three.
		Host.pickFromGallery(aAttachments);
		aAttachments.findViewById(R.id.btnFile).performClick();
		pickPdfs(aAttachments);
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvLabSize).equals("3")));

		assertEquals(1, grid(aAttachments, R.id.gvPackingPictures).getAdapter().getCount());
		assertEquals(3, grid(aAttachments, R.id.gvPictures).getAdapter().getCount());
		// The PDF's name is the audit code, LAB and the file name without its space, so Lab
		// Report.pdf becomes A26-1001_LAB_LabReport.pdf. It sits at position 2, after the two
		// pictures.
		assertEquals("A26-1001_LAB_LabReport.pdf", ((TextView) cell(aAttachments, R.id.gvPictures, 2).findViewById(R.id.tvName)).getText().toString());
		JSONObject jAttachments = attachmentsFile();
		assertEquals(1, jAttachments.getJSONArray("PicturesPacking").length());
		assertEquals("PACK", jAttachments.getJSONArray("PicturesPacking").getJSONObject(0).getString("Type"));
		assertEquals(3, jAttachments.getJSONArray("PicturesLab").length());
		// Each lab entry's Picture is a path to an existing file.
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(jAttachments.getJSONArray("PicturesLab").getJSONObject(i).getString("Picture")).isFile());
		}

		// a tap zooms the picture; Back closes the zoom first
		cell(aAttachments, R.id.gvPictures, 0).findViewById(R.id.ivPicture).performClick();
		assertEquals(View.VISIBLE, aAttachments.findViewById(R.id.llZoom).getVisibility());
		assertEquals("Image", text(aAttachments, R.id.tvTitle));
		aAttachments.onBackPressed();
		assertEquals(View.GONE, aAttachments.findViewById(R.id.llZoom).getVisibility());
		assertFalse(aAttachments.isFinishing());

		// removing the first lab picture
		String sRemoved = jAttachments.getJSONArray("PicturesLab").getJSONObject(0).getString("Picture");
		// Offline the removal happens on the tap, with no confirmation dialog, unlike edit mode
		// below; the file is deleted and its JSON entry dropped.
		cell(aAttachments, R.id.gvPictures, 0).findViewById(R.id.ivRemove).performClick();
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvLabSize).equals("2")));

		assertEquals(2, grid(aAttachments, R.id.gvPictures).getAdapter().getCount());
		// The PDF moves up from position 2 to position 1 once the first picture is gone.
		assertEquals("A26-1001_LAB_LabReport.pdf", ((TextView) cell(aAttachments, R.id.gvPictures, 1).findViewById(R.id.tvName)).getText().toString());
		assertFalse(new File(sRemoved).exists());
		assertEquals(2, attachmentsFile().getJSONArray("PicturesLab").length());
	}

	@Test
	public void aReopenedScreenKeepsPathsSyncServiceCanFind() throws Exception {
		writeAudit("80", 1);
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		AuditAttachments aFirst = start("A26-1001", "");
		aFirst.findViewById(R.id.btnPackingCamera).performClick();
		Host.takePhoto(aFirst);
		assertTrue(Host.waitFor(() -> text(aFirst, R.id.tvPackingSize).equals("1")));

		// A second screen for the same audit reads back the saved packing photo, so its count
		// starts at 1.
		AuditAttachments aAgain = start("A26-1001", "");
		assertTrue(Host.waitFor(() -> text(aAgain, R.id.tvPackingSize).equals("1")));
		aAgain.findViewById(R.id.btnPackingPhoto).performClick();
		Host.pickFromGallery(aAgain);
		// The new pick adds to the list that was read back rather than replacing it, so the count
		// reaches 2.
		assertTrue(Host.waitFor(() -> text(aAgain, R.id.tvPackingSize).equals("2")));

		JSONArray jsaPacking = attachmentsFile().getJSONArray("PicturesPacking");
		assertEquals(2, jsaPacking.length());
		for (int i = 0; i < jsaPacking.length(); i++) {
			// SyncService sends new File(Picture), and drops what it cannot find
			assertTrue(jsaPacking.getJSONObject(i).getString("Picture"), new File(jsaPacking.getJSONObject(i).getString("Picture")).isFile());
		}
	}

	@Test
	public void offlineSaveWithDefectsGoesOnToTheActionPlan() throws Exception {
		// Two defects of nature 1 make Save read SAVE & CONTINUE, because an action plan follows.
		writeAudit("80", 2);
		AuditAttachments aAttachments = start("A26-1001", "");
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPo).equals("PO-45001")));
		assertEquals("SAVE & CONTINUE", text(aAttachments, R.id.btnSave));

		aAttachments.findViewById(R.id.llWorkmanship).performClick();
		Intent inReview = shadowOf(aAttachments).getNextStartedActivity();
		assertEquals(AuditWorkmanshipReview.class.getName(), inReview.getComponent().getClassName());
		assertEquals("A26-1001", inReview.getStringExtra("AuditCode"));
		assertEquals(5, inReview.getIntExtra("DefectsAllowed", 0));

		((EditText) aAttachments.findViewById(R.id.etComments)).setText("Seams re-checked");
		aAttachments.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aAttachments::isFinishing));

		// With defects the save goes on to ActionPlan, passing the result and the Edit extra as
		// received, which is empty here.
		Intent inNext = shadowOf(aAttachments).getNextStartedActivity();
		assertEquals(ActionPlan.class.getName(), inNext.getComponent().getClassName());
		assertEquals("P", inNext.getStringExtra("AuditResult"));
		assertEquals("", inNext.getStringExtra("Edit"));

		// attachments-images.txt is marked Done with the word Done. comments.txt gets the new
		// comments but no Done yet; ActionPlan adds Done Y after its own save.
		assertEquals("Done", attachmentsFile().getString("Done"));
		JSONObject jComments = new JSONObject(Files.readString(new File(fAuditDir, "comments.txt").toPath()));
		assertEquals("Seams re-checked", jComments.getString("Comments"));
		assertFalse(jComments.has("Done"));
		// The save stamps the user into each defect file, while sync.txt is written only when the
		// audit finishes.
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", new JSONObject(Files.readString(new File(fAuditDir, "defect-11-1.txt").toPath())).getString("User"));
		assertFalse(new File(fAuditDir, "sync.txt").exists());
	}

	@Test
	public void aPhotoReachingTheScreenRecreatedMeanwhileIsKeptWithTheDefectsAllowed() throws Exception {
		writeAudit("80", 2);
		AuditAttachments aFirst = start("A26-1001", "");
		aFirst.findViewById(R.id.btnPackingCamera).performClick();
		// The camera intent carries the output URI, and the URI's last path segment names the file
		// in the audit folder that the photo is written to.
		ShadowActivity.IntentForResult ifrCamera = shadowOf(aFirst).getNextStartedActivityForResult();
		Uri uPhoto = ifrCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// the phone recreates the screen while the camera is in front; the photo comes before onResume
		Bundle bState = new Bundle();
		// The state is saved and the photo written before a new screen is built from the same
		// intent and bundle.
		aFirst.onSaveInstanceState(bState);
		Host.writeJpeg(new File(fAuditDir, uPhoto.getLastPathSegment()), Color.BLUE);
		ActivityController<AuditAttachments> acAgain = Robolectric.buildActivity(AuditAttachments.class, aFirst.getIntent())
				.create(bState).start().restoreInstanceState(bState).postCreate(bState);
		// the attachments it reads back in onCreate are in before the photo
		CountDownLatch cdlRead = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts down only
		// after the read queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(cdlRead::countDown);
		assertTrue(cdlRead.await(20, TimeUnit.SECONDS));
		Host.waitFor(() -> true);
		acAgain.get().onActivityResult(ifrCamera.requestCode, Activity.RESULT_OK, null);
		acAgain.resume().visible();
		AuditAttachments aAgain = acAgain.get();
		assertTrue(Host.waitFor(() -> text(aAgain, R.id.tvPackingSize).equals("1")));
		// The photo is kept exactly once: it is neither lost with the first screen nor doubled by
		// the read-back.
		assertEquals(1, attachmentsFile().getJSONArray("PicturesPacking").length());

		// two majors within the 5 allowed still pass
		((EditText) aAgain.findViewById(R.id.etComments)).setText("Seams re-checked");
		aAgain.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aAgain::isFinishing));
		Intent inNext = shadowOf(aAgain).getNextStartedActivity();
		assertEquals("P", inNext.getStringExtra("AuditResult"));
		// DefectsAllowed still reaches ActionPlan through the recreated screen's intent.
		assertEquals(5, inNext.getIntExtra("DefectsAllowed", 0));
	}

	@Test
	public void offlineSaveWithoutDefectsFinishesTheAudit() throws Exception {
		writeAudit("80", 0);
		AuditAttachments aAttachments = start("A26-1001", "");
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPo).equals("PO-45001")));
		// With no defects Save reads SAVE & FINISH and ends the audit here, without going through
		// ActionPlan.
		assertEquals("SAVE & FINISH", text(aAttachments, R.id.btnSave));

		aAttachments.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aAttachments::isFinishing));

		assertEquals(AuditorMode.class.getName(), shadowOf(aAttachments).getNextStartedActivity().getComponent().getClassName());
		// Finishing writes sync.txt and completed.txt, marks comments.txt Done Y and sets the
		// audit's MgfInfo entry to C, as ActionPlan does after its own save.
		assertTrue(new File(fAuditDir, "sync.txt").exists());
		assertTrue(new File(fAuditDir, "completed.txt").exists());
		assertEquals("Y", new JSONObject(Files.readString(new File(fAuditDir, "comments.txt").toPath())).getString("Done"));
		assertEquals("C", aAttachments.getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).getString("A26-1001", ""));
	}

	@Test
	public void saveWithoutAResultIsRefused() throws Exception {
		writeAudit("80", 0);
		AuditAttachments aAttachments = start("A26-1001", "");

		((Spinner) aAttachments.findViewById(R.id.spnrAuditResult)).setSelection(0);
		aAttachments.findViewById(R.id.btnSave).performClick();
		// Idling the main looper runs the work the click posted, so the toast is there to read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Please select the Audit Result.", ShadowToast.getTextOfLatestToast());
		assertFalse(aAttachments.isFinishing());
	}

	@Test
	public void customSampleSizeIsEditedIntoProgressTxt() throws Exception {
		// A sample size of 0 in the schedule makes the screen show the editable sample size row.
		writeAudit("0", 1);
		AuditAttachments aAttachments = start("A26-1001", "");
		assertTrue(Host.waitFor(() -> aAttachments.findViewById(R.id.trEtSampleSize).getVisibility() == View.VISIBLE));
		assertEquals("80", text(aAttachments, R.id.tvSampleSize2));

		aAttachments.findViewById(R.id.ivEdit).performClick();
		assertEquals(View.VISIBLE, aAttachments.findViewById(R.id.llEditSampleSize).getVisibility());
		EditText etSampleSize = aAttachments.findViewById(R.id.etSampleSize);

		// An empty entry is refused before any range check.
		etSampleSize.setText("");
		aAttachments.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please enter the Sample Size", ShadowToast.getTextOfLatestToast());

		// the defect on sample 11 bounds it from below
		etSampleSize.setText("10");
		aAttachments.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Sample Size cannot be Less than 11", ShadowToast.getTextOfLatestToast());

		// 60 is above the bound of 11, so it is accepted, shown and written into progress.txt as
		// SampleChecked.
		etSampleSize.setText("60");
		aAttachments.findViewById(R.id.btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sample Size saved successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("60", text(aAttachments, R.id.tvSampleSize2));
		assertEquals(60, new JSONObject(Files.readString(new File(fAuditDir, "progress.txt").toPath())).getInt("SampleChecked"));
	}

	private JSONArray storedFiles() throws Exception {
		return objServer.getData().getJSONArray("files");
	}

	private int fileCount() {
		try {
			// fileCount gives -1 while the files array cannot be read, so waitFor keeps waiting
			// instead of the test throwing.
			return storedFiles().length();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void editAddsRemovesAndSavesOnTheServer() throws Exception {
		Host.writePdf("Lab Report.pdf");
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		// Edit mode loads A26-0995 from the server: its comments, its result shown as Accepted,
		// and SAVE & CONTINUE because the audit has defects.
		AuditAttachments aAttachments = start("A26-0995", "Y");

		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPo).equals("PO-45001")));
		assertEquals("Minor slubs on 2 pieces, within AQL.", text(aAttachments, R.id.etComments));
		assertEquals("SAVE & CONTINUE", text(aAttachments, R.id.btnSave));
		assertEquals("Accepted", ((Spinner) aAttachments.findViewById(R.id.spnrAuditResult)).getSelectedItem().toString());

		aAttachments.findViewById(R.id.btnMiscPhoto).performClick();
		Host.pickFromGallery(aAttachments);
		// In edit mode each added file is uploaded at once, so the server's file count grows with
		// each pick.
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvMiscSize).equals("1") && fileCount() == 1));
		aAttachments.findViewById(R.id.btnPackingCamera).performClick();
		Host.takePhoto(aAttachments);
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvPackingSize).equals("1")));
		aAttachments.findViewById(R.id.btnFile).performClick();
		pickPdfs(aAttachments);
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvLabSize).equals("1") && fileCount() == 3));

		assertEquals("A26-0995_MISC_IMG_0001.jpg", ((TextView) cell(aAttachments, R.id.gvMiscPictures, 0).findViewById(R.id.tvName)).getText().toString());
		assertEquals("A26-0995_LAB_LabReport.pdf", ((TextView) cell(aAttachments, R.id.gvPictures, 0).findViewById(R.id.tvName)).getText().toString());
		// Files are stored in upload order, each with a kind letter: M for misc, P for packing and
		// L for lab.
		assertEquals("M", storedFiles().getJSONObject(0).getString("kind"));
		assertEquals("P", storedFiles().getJSONObject(1).getString("kind"));
		assertEquals("L", storedFiles().getJSONObject(2).getString("kind"));

		// removing the misc picture, confirmed in the dialog
		cell(aAttachments, R.id.gvMiscPictures, 0).findViewById(R.id.ivRemove).performClick();
		// Edit mode asks before removing, and Yes also deletes the file on the server, which
		// leaves two.
		Dialog dlgRemove = ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete this file?", ((TextView) dlgRemove.findViewById(R.id.tvText)).getText().toString());
		dlgRemove.findViewById(R.id.btnYes).performClick();
		assertTrue(Host.waitFor(() -> text(aAttachments, R.id.tvMiscSize).equals("0")));
		assertEquals(2, storedFiles().length());

		// the result and comments
		Host.select(aAttachments.findViewById(R.id.spnrAuditResult), "Rejected");
		((EditText) aAttachments.findViewById(R.id.etComments)).setText("Slubs on 4 pieces");
		// The save sends the result and the comments, and Rejected is stored as F.
		aAttachments.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(aAttachments::isFinishing));

		Intent inNext = shadowOf(aAttachments).getNextStartedActivity();
		assertEquals(ActionPlan.class.getName(), inNext.getComponent().getClassName());
		assertEquals("Y", inNext.getStringExtra("Edit"));
		// Index 3 of the server's audits holds A26-0995.
		JSONObject jAudit = objServer.getData().getJSONArray("audits").getJSONObject(3);
		assertEquals("A26-0995", jAudit.getString("audit_code"));
		assertEquals("F", jAudit.getString("audit_result"));
		assertEquals("Slubs on 4 pieces", jAudit.getString("comments"));
	}

	@Test
	public void editOfAnUnknownAuditShowsTheServerMessageAndCloses() {
		AuditAttachments aAttachments = start("A26-9999", "Y");

		// The screen closes only after the server answers, so isFinishing is awaited rather than
		// read at once.
		assertTrue(Host.waitFor(aAttachments::isFinishing));
		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
	}
}
