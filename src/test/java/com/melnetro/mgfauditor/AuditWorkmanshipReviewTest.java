/*
 * Tests AuditWorkmanshipReview in the two modes chosen by its Edit extra. With N it lists, adds,
 * edits and deletes defects through files in the A26-1001 audit folder; with Y it does the same
 * for A26-0995 through the stub server. Host.saveDefect seeds defect files, writeComments and
 * writeProgress seed the files earlier screens leave, and open starts the screen and waits out its
 * progress dialog. Adding goes camera then DefectDetails: takePicture writes a real JPEG to the
 * FileProvider Uri, pick drives SearchableList, and returnTo hands DefectDetails' result back
 * before resuming. rows lays out the RecyclerView and turns it into strings the assertions
 * compare.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.AuditServer;

/**
 * AuditWorkmanshipReview (AuditAttachments' workmanship button): the audit's defects by type, offline
 * from the audit folder and with Edit=Y from the server; add (camera, then DefectDetails), edit,
 * delete, zoom, and the result kept in comments.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditWorkmanshipReviewTest {
	/**
	 * Each array pairs the id that files and the server store with the label the screens show; for
	 * example, Open Seam is kept as 504. NO_AREA's 999 with "Select Defect Area" stands for no
	 * area chosen, which the list shows as "-".
	 */
	private static final String[] WORKMANSHIP = { "42", "Workmanship" }, FABRIC = { "41", "Fabric" };
	private static final String[] BROKEN_STITCH = { "503", "201 - Broken Stitch" }, OPEN_SEAM = { "504", "202 - Open Seam" },
			SLUB = { "501", "101 - Slub" };
	private static final String[] SLEEVE = { "63", "Sleeve" }, FRONT = { "61", "Front" }, NO_AREA = { "999", "Select Defect Area" };

	private AuditServer objServer;
	private Context objContext;
	/**
	 * The A26-1001 folder where the offline tests seed files and then check what the screen left.
	 */
	private File fAuditDir;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");

		// FileProvider keeps the roots of the first test's data folder
		Field fCache = FileProvider.class.getDeclaredField("sCache");
		fCache.setAccessible(true);
		((Map<?, ?>) fCache.get(null)).clear();

		objContext = RuntimeEnvironment.getApplication();
		fAuditDir = new File(Common.getAuditDir(objContext, "A26-1001", true));
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void offlineListsTheDefectsByTypeAndKeepsTheResultInComments() throws Exception {
		// The arguments are audit, sample, time-based id, nature (0 minor, 1 major, 2 critical),
		// type, code, area, time and server id. A server id of "0" marks a defect never sent; "41"
		// marks one the server already holds.
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "0");
		Host.saveDefect(objContext, "A26-1001", 5, "1700000002", 0, FABRIC, SLUB, NO_AREA, "2026-01-10 10:05:00", "0");
		Host.saveDefect(objContext, "A26-1001", 7, "1700000003", 1, WORKMANSHIP, OPEN_SEAM, FRONT, "2026-01-10 10:09:00", "41");
		writeComments();

		AuditWorkmanshipReview aReview = open("A26-1001", "N").get();

		List<String> lRows = rows(aReview);
		// Defects are grouped under a header for their type. With two Workmanship rows first,
		// index 4 is the Fabric group's single defect.
		assertEquals(Arrays.asList("Workmanship", "Fabric"), headers(lRows));
		assertTrue(lRows.containsAll(Arrays.asList("201 - Broken Stitch | Sleeve | Major", "202 - Open Seam | Front | Major")));
		// Nature 0 is shown as Minor, and NO_AREA as "-".
		assertEquals("101 - Slub | - | Minor", lRows.get(4));
		assertEquals("INLINE", ((TextView) aReview.findViewById(R.id.tvAuditStage)).getText().toString());

		// 2 majors of 5 allowed pass
		assertEquals("P", comments().getString("AuditResult"));
		// The review rewrites AuditResult but keeps User from the comments.txt it found.
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", comments().getString("User"));
	}

	@Test
	public void offlineAddTakesAPictureThenSavesItsDetailsAndTheResultFollows() throws Exception {
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "0");
		// Before adding, one major on the 80 samples leaves the result at P.
		writeProgress();
		writeComments();
		ActivityController<AuditWorkmanshipReview> cReview = open("A26-1001", "N");
		assertEquals("P", comments().getString("AuditResult"));

		cReview.get().findViewById(R.id.tvAddDefect).performClick();
		// With RESULT_OK the picture is kept, and DefectDetails gets its file name in the Picture
		// extra.
		Uri uPicture = takePicture(cReview.get(), Activity.RESULT_OK);

		Intent inDetails = shadowOf(cReview.get()).getNextStartedActivityForResult().intent;
		assertEquals(DefectDetails.class.getName(), inDetails.getComponent().getClassName());
		assertEquals(uPicture.getLastPathSegment(), inDetails.getStringExtra("Picture"));
		// The review is paused as if DefectDetails now covered it.
		cReview.pause();

		DefectDetails aDetails = Robolectric.buildActivity(DefectDetails.class, inDetails).setup().get();
		// Critical nature, type and code are chosen, but no area, so the row shows "-".
		aDetails.findViewById(R.id.btnNature).performClick();
		aDetails.findViewById(R.id.tvCritical).performClick();
		aDetails.findViewById(R.id.btnDefectType).performClick();
		pick(aDetails, "Workmanship");
		aDetails.findViewById(R.id.btnDefectCode).performClick();
		pick(aDetails, "203 - Skip Stitch");
		aDetails.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDetails.isFinishing()));

		returnTo(cReview, inDetails, aDetails);
		List<String> lRows = rows(cReview.get());
		assertEquals(Arrays.asList("Workmanship"), headers(lRows));
		assertTrue(lRows.containsAll(Arrays.asList("203 - Skip Stitch | - | Critical", "201 - Broken Stitch | Sleeve | Major")));

		// the new defect's files are in the audit folder, waiting for the sync
		String[] sFiles = fAuditDir.list((fDir, sName) -> sName.startsWith("defect-0-"));
		// Defects added here get files starting with defect-0-, unlike the seeded
		// defect-<sample>-<id>.txt ones.
		assertEquals(1, sFiles.length);
		JSONObject jDefect = new JSONObject(Host.readFile(new File(fAuditDir, sFiles[0])));
		assertEquals("505", jDefect.getString("DefectCode"));
		// Skip Stitch is stored as code 505 and Critical as nature 2. A picture- file with the
		// same suffix sits beside the defect file.
		assertEquals("2", jDefect.getString("Nature"));
		assertTrue(new File(fAuditDir, jDefect.getString("Pic")).exists());
		assertTrue(new File(fAuditDir, sFiles[0].replace("defect-", "picture-")).exists());
		// one critical fails the audit
		assertEquals("F", comments().getString("AuditResult"));
	}

	@Test
	public void offlineEditOpensDefectDetailsWithTheDefectAndSavesItsChangesForTheSync() throws Exception {
		// Seeded as already on the server, with id 41.
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "41");
		writeProgress();
		ActivityController<AuditWorkmanshipReview> cReview = open("A26-1001", "N");

		row(cReview.get(), "201 - Broken Stitch").findViewById(R.id.ivEdit).performClick();
		Intent inDetails = shadowOf(cReview.get()).getNextStartedActivityForResult().intent;
		cReview.pause();

		DefectDetails aDetails = Robolectric.buildActivity(DefectDetails.class, inDetails).setup().get();
		// DefectDetails opens filled with the stored sample, nature, type, code and area.
		assertEquals("3", text(aDetails, R.id.tvCurrentSample));
		assertEquals("Major", text(aDetails, R.id.btnNature));
		assertEquals("Workmanship", text(aDetails, R.id.btnDefectType));
		assertEquals("201 - Broken Stitch", text(aDetails, R.id.btnDefectCode));
		assertEquals("Sleeve", text(aDetails, R.id.btnDefectArea));

		// Only the nature (to Minor) and the area (to Front) are changed.
		aDetails.findViewById(R.id.btnNature).performClick();
		aDetails.findViewById(R.id.tvMinor).performClick();
		aDetails.findViewById(R.id.btnDefectArea).performClick();
		pick(aDetails, "Front");
		aDetails.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDetails.isFinishing()));

		returnTo(cReview, inDetails, aDetails);
		assertEquals(Arrays.asList("Workmanship", "201 - Broken Stitch | Front | Minor"), rows(cReview.get()));

		// the same file, marked to be sent again with its server id
		JSONObject jDefect = new JSONObject(Host.readFile(new File(fAuditDir, "defect-3-1700000001.txt")));
		assertEquals("61", jDefect.getString("DefectArea"));
		assertEquals("41", jDefect.getString("DefectId"));
		assertEquals("Y", jDefect.getString("Updated"));
		assertEquals("N", jDefect.getString("Synced"));

		// deleted once edited, the server's copy is still queued for deletion
		row(cReview.get(), "201 - Broken Stitch").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Host.waitFor(() -> true);
		assertEquals(Arrays.asList(), rows(cReview.get()));
		assertEquals("[\"41\"]", new JSONObject(Host.readFile(new File(fAuditDir, "delete-defect.txt"))).getJSONArray("DefectId").toString());
	}

	@Test
	public void offlineDeleteAsksFirstThenRemovesTheFilesAndQueuesASyncedDefect() throws Exception {
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "0");
		Host.saveDefect(objContext, "A26-1001", 7, "1700000003", 2, WORKMANSHIP, OPEN_SEAM, FRONT, "2026-01-10 10:09:00", "41");
		writeComments();
		AuditWorkmanshipReview aReview = open("A26-1001", "N").get();
		// The seeded critical (nature 2) makes the result F before anything is deleted.
		assertEquals("F", comments().getString("AuditResult"));

		row(aReview, "202 - Open Seam").findViewById(R.id.ivDelete).performClick();
		Dialog dlgConfirm = ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to delete this defect?", ((TextView) dlgConfirm.findViewById(R.id.tvText)).getText().toString());
		dlgConfirm.findViewById(R.id.btnNo).performClick();
		// No closes the dialog and leaves all three rows.
		assertFalse(dlgConfirm.isShowing());
		assertEquals(3, rows(aReview).size());

		row(aReview, "202 - Open Seam").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Host.waitFor(() -> true);

		assertEquals("Defect removed successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Workmanship", "201 - Broken Stitch | Sleeve | Major"), rows(aReview));
		assertFalse(new File(fAuditDir, "defect-7-1700000003.txt").exists());
		assertFalse(new File(fAuditDir, "picture-7-1700000003.txt").exists());
		// The defect's picture is named from the audit code and the defect's time-based id.
		assertFalse(new File(fAuditDir, "A26-1001_1700000003.jpg").exists());
		assertEquals(1, new JSONArray(Host.readFile(new File(fAuditDir, "defects.txt"))).length());
		// the server has it: its id waits for the sync
		JSONObject jDelete = new JSONObject(Host.readFile(new File(fAuditDir, "delete-defect.txt")));
		assertEquals("[\"41\"]", jDelete.getJSONArray("DefectId").toString());
		assertEquals("A26-1001", jDelete.getString("AuditCode"));
		// Once the critical is gone, the result goes back to P.
		assertEquals("P", comments().getString("AuditResult"));

		// one never sent goes with its files only
		row(aReview, "201 - Broken Stitch").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		Host.waitFor(() -> true);
		assertEquals(Arrays.asList(), rows(aReview));
		assertFalse(new File(fAuditDir, "defect-3-1700000001.txt").exists());
		// The never-sent defect leaves delete-defect.txt as it was, with only 41 queued.
		assertEquals("[\"41\"]", new JSONObject(Host.readFile(new File(fAuditDir, "delete-defect.txt"))).getJSONArray("DefectId").toString());
	}

	@Test
	public void tappingAPictureZoomsItAndBackClosesIt() throws Exception {
		Host.saveDefect(objContext, "A26-1001", 3, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "0");
		AuditWorkmanshipReview aReview = open("A26-1001", "N").get();
		View vZoom = aReview.findViewById(R.id.llZoom);
		assertEquals(View.GONE, vZoom.getVisibility());

		// Tapping the picture shows the llZoom panel titled Image. Back then closes only the zoom,
		// not the screen.
		row(aReview, "201 - Broken Stitch").findViewById(R.id.ivDefect).performClick();
		Host.waitFor(() -> true);

		assertEquals(View.VISIBLE, vZoom.getVisibility());
		assertEquals("Image", text(aReview, R.id.tvTitle));

		aReview.onBackPressed();
		assertEquals(View.GONE, vZoom.getVisibility());
		assertFalse(aReview.isFinishing());
	}

	@Test
	public void aPictureCancelledOnARecreatedScreenIsNotKept() throws Exception {
		// A sample size of 80 is given so the add limit is not reached.
		ActivityController<AuditWorkmanshipReview> cReview = open("A26-1001", "N", 80);
		cReview.get().findViewById(R.id.tvAddDefect).performClick();
		ShadowActivity.IntentForResult ifrCamera = shadowOf(cReview.get()).getNextStartedActivityForResult();
		File fPicture = providerFile(ifrCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// the phone recreates the screen while the camera is in front, which leaves an empty file
		Bundle bState = new Bundle();
		// The state is saved before the destroy. The empty file written next is what the camera
		// leaves behind when it returns nothing.
		cReview.pause().stop().saveInstanceState(bState).destroy();
		new FileOutputStream(fPicture).close();
		// A new instance is rebuilt from the same Intent and saved state, and the cancelled result
		// goes to it before resume. It must know the picture's file from the saved state to remove
		// it.
		ActivityController<AuditWorkmanshipReview> cAgain = Robolectric.buildActivity(AuditWorkmanshipReview.class, cReview.get().getIntent())
				.create(bState).start().restoreInstanceState(bState).postCreate(bState);
		cAgain.get().onActivityResult(ifrCamera.requestCode, Activity.RESULT_CANCELED, null);
		cAgain.resume();

		assertFalse(fPicture.exists());
	}

	@Test
	public void editModeListsTheDefectsTheServerHolds() throws Exception {
		// Edit mode loads the list from the server, and the stage shown is the upper-cased extra.
		AuditWorkmanshipReview aReview = open("A26-0995", "Y").get();

		assertEquals(Arrays.asList("Fabric", "101 - Slub | Back | Minor", "101 - Slub | Front | Minor"), rows(aReview));
		assertEquals("PRE-FINAL", ((TextView) aReview.findViewById(R.id.tvAuditStage)).getText().toString());
	}

	@Test
	public void editModeAddSendsTheDefectWithItsPicture() throws Exception {
		ActivityController<AuditWorkmanshipReview> cReview = open("A26-0995", "Y");

		cReview.get().findViewById(R.id.tvAddDefect).performClick();
		takePicture(cReview.get(), Activity.RESULT_OK);
		Intent inDetails = shadowOf(cReview.get()).getNextStartedActivityForResult().intent;
		cReview.pause();

		DefectDetails aDetails = Robolectric.buildActivity(DefectDetails.class, inDetails).setup().get();
		aDetails.findViewById(R.id.btnNature).performClick();
		aDetails.findViewById(R.id.tvMajor).performClick();
		aDetails.findViewById(R.id.btnDefectType).performClick();
		pick(aDetails, "Workmanship");
		aDetails.findViewById(R.id.btnDefectCode).performClick();
		pick(aDetails, "201 - Broken Stitch");
		aDetails.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDetails.isFinishing()));
		// In edit mode the toast reads "updated" even for a new defect.
		assertEquals("Defect updated successfully!", ShadowToast.getTextOfLatestToast());

		// The added defect is found on the server by its code id, 503. It is stored with type 42,
		// area 999 (none chosen) and nature 1 (Major), and its picture reaches the server's
		// uploads folder non-empty.
		JSONObject jDefect = serverDefect("A26-0995", "503");
		assertEquals("42", jDefect.getString("type_id"));
		assertEquals("999", jDefect.getString("area_id"));
		assertEquals("1", jDefect.getString("nature"));
		assertTrue(new File(objServer.getData().getString("uploads_dir"), jDefect.getString("picture_path")).length() > 0);

		returnTo(cReview, inDetails, aDetails);
		List<String> lRows = rows(cReview.get());
		assertEquals(Arrays.asList("Fabric", "Workmanship"), headers(lRows));
		// no area is shown as "-", as offline
		assertTrue(lRows.contains("201 - Broken Stitch | - | Major"));
	}

	@Test
	public void editModeEditChangesTheDefectOnTheServer() throws Exception {
		ActivityController<AuditWorkmanshipReview> cReview = open("A26-0995", "Y");

		// Both Slub rows share a code, so the area picks the Back one.
		row(cReview.get(), "101 - Slub", "Back").findViewById(R.id.ivEdit).performClick();
		Intent inDetails = shadowOf(cReview.get()).getNextStartedActivityForResult().intent;
		cReview.pause();

		DefectDetails aDetails = Robolectric.buildActivity(DefectDetails.class, inDetails).setup().get();
		assertEquals("23", text(aDetails, R.id.tvCurrentSample));
		aDetails.findViewById(R.id.btnNature).performClick();
		aDetails.findViewById(R.id.tvMajor).performClick();
		aDetails.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDetails.isFinishing()));

		// the defect keeps its sample and area
		JSONObject jDefect = objServer.getData().getJSONArray("defects").getJSONObject(1);
		assertEquals("2", jDefect.getString("id"));
		assertEquals("1", jDefect.getString("nature"));
		assertEquals("23", jDefect.getString("sample_no"));
		assertEquals("62", jDefect.getString("area_id"));

		returnTo(cReview, inDetails, aDetails);
		assertTrue(rows(cReview.get()).contains("101 - Slub | Back | Major"));
	}

	@Test
	public void editModeDeleteRemovesTheDefectFromTheServer() throws Exception {
		AuditWorkmanshipReview aReview = open("A26-0995", "Y").get();

		row(aReview, "101 - Slub", "Front").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		// The wait lasts until the list has reloaded from the server with one row fewer: the
		// header and one defect.
		assertTrue(Host.waitFor(() -> rows(aReview).size() == 2));

		assertEquals("Defect removed successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Fabric", "101 - Slub | Back | Minor"), rows(aReview));
		JSONArray jsaDefects = objServer.getData().getJSONArray("defects");
		for (int i = 0; i < jsaDefects.length(); i++) {
			// The Front Slub was id 1, and no server row with that id remains.
			assertFalse(jsaDefects.getJSONObject(i).getString("id").equals("1"));
		}
	}

	@Test
	public void editModeDeleteRefusedByTheServerShowsItsMessage() throws Exception {
		// Two screens are opened on the same audit; the first keeps its list from before the
		// other's delete.
		AuditWorkmanshipReview aStale = open("A26-0995", "Y").get();
		AuditWorkmanshipReview aReview = open("A26-0995", "Y").get();

		row(aReview, "101 - Slub", "Front").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertTrue(Host.waitFor(() -> rows(aReview).size() == 2));

		// the other screen still lists it
		row(aStale, "101 - Slub", "Front").findViewById(R.id.ivDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		// After Yes the screen shows a progress dialog; the test waits for it to close before
		// reading the server's refusal.
		Dialog dlgProgress = ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> dlgProgress.isShowing() == false));
		assertEquals("Defect Not Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editModeNeedsTheNetworkToAddEditOrDelete() throws Exception {
		AuditWorkmanshipReview aReview = open("A26-0995", "Y").get();
		ConnectivityManager cmNetwork = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, edit, delete and add each show the same toast and start nothing.
		shadowOf(cmNetwork).setActiveNetworkInfo(null);

		for (int iView : new int[] { R.id.ivEdit, R.id.ivDelete }) {
			row(aReview, "101 - Slub", "Front").findViewById(iView).performClick();
			assertEquals("No Internet connection found!", ShadowToast.getTextOfLatestToast());
		}
		aReview.findViewById(R.id.tvAddDefect).performClick();
		assertEquals("No Internet connection found!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aReview).getNextStartedActivity());
	}

	@Test
	public void editModeShowsTheServersError() throws Exception {
		// The server does not know A26-9999, and its error text is shown as a toast.
		open("A26-9999", "Y");

		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noMoreDefectsThanTheSampleSizeAndACancelledPictureIsNotKept() throws Exception {
		Host.saveDefect(objContext, "A26-1001", 1, "1700000001", 1, WORKMANSHIP, BROKEN_STITCH, SLEEVE, "2026-01-10 10:01:00", "0");
		Host.saveDefect(objContext, "A26-1001", 2, "1700000002", 0, FABRIC, SLUB, NO_AREA, "2026-01-10 10:05:00", "0");

		// Two defects already fill a sample size of 2, so add refuses before opening the camera.
		AuditWorkmanshipReview aFull = open("A26-1001", "N", 2).get();
		aFull.findViewById(R.id.tvAddDefect).performClick();
		assertEquals("You can't add defects more than sample size.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aFull).getNextStartedActivity());

		AuditWorkmanshipReview aReview = open("A26-1001", "N", 80).get();
		aReview.findViewById(R.id.tvAddDefect).performClick();
		Uri uPicture = takePicture(aReview, Activity.RESULT_CANCELED);
		assertFalse(new File(fAuditDir, uPicture.getLastPathSegment()).exists());
		// getNextStartedActivity consumes what it returns. The camera is the first start and
		// nothing follows it, so DefectDetails was never opened.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(aReview).getNextStartedActivity().getAction());
		assertNull(shadowOf(aReview).getNextStartedActivity());
	}

	// -----------------------------------------------------------------------------------------

	private ActivityController<AuditWorkmanshipReview> open(String sAuditCode, String sEdit) {
		// Without an explicit size, edit mode uses 50 samples and offline mode uses 80.
		return open(sAuditCode, sEdit, sEdit.equals("Y") ? 50 : 80);
	}

	/** Starts the screen with the extras AuditAttachments puts, and waits for its list. */
	private ActivityController<AuditWorkmanshipReview> open(String sAuditCode, String sEdit, int iSampleSize) {
		Intent inReview = new Intent(objContext, AuditWorkmanshipReview.class);
		inReview.putExtra("AuditCode", sAuditCode);
		inReview.putExtra("AuditStage", sEdit.equals("Y") ? "Pre-Final" : "Inline");
		inReview.putExtra("AuditDate", "2026-01-10");
		inReview.putExtra("ReportId", "14");
		inReview.putExtra("Color", sEdit.equals("Y") ? "#8e24aa" : "#fb8c00");
		inReview.putExtra("SampleSize", iSampleSize);
		// Checked is set equal to the sample size, so the audit looks fully checked, as it is by
		// the time attachments are reached.
		inReview.putExtra("Checked", iSampleSize);
		inReview.putExtra("SampleColor", "");
		inReview.putExtra("DefectsAllowed", sEdit.equals("Y") ? 3 : 5);
		inReview.putExtra("JsonDefects", "");
		inReview.putExtra("Edit", sEdit);

		ActivityController<AuditWorkmanshipReview> cReview = Robolectric.buildActivity(AuditWorkmanshipReview.class, inReview).setup();
		waitForProgress();
		return cReview;
	}

	/** The screen comes back from DefectDetails: its result, then onResume reloads the list. */
	private void returnTo(ActivityController<AuditWorkmanshipReview> cReview, Intent inDetails, Activity aDetails) {
		shadowOf(cReview.get()).receiveResult(inDetails, shadowOf(aDetails).getResultCode(), shadowOf(aDetails).getResultIntent());
		cReview.resume();
		waitForProgress();
	}

	private static void waitForProgress() {
		// Accepts no dialog at all, since a screen may never have opened one.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().isShowing() == false);
	}

	/** The camera app writes its picture to the EXTRA_OUTPUT Uri, then answers. */
	private Uri takePicture(Activity aFrom, int iResult) throws Exception {
		ShadowActivity.IntentForResult ifrCamera = shadowOf(aFrom).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ifrCamera.intent.getAction());
		Uri uPicture = ifrCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// A 1200 x 900 blue bitmap compressed as JPEG at quality 90 gives a real, non-empty image
		// file at the Uri's path.
		Bitmap bmPicture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		bmPicture.eraseColor(Color.BLUE);
		try (OutputStream osPicture = new FileOutputStream(providerFile(uPicture))) {
			bmPicture.compress(Bitmap.CompressFormat.JPEG, 90, osPicture);
		}

		shadowOf(aFrom).receiveResult(ifrCamera.intent, iResult, null);
		Host.waitFor(() -> true);
		return uPicture;
	}

	/** The file behind a Uri of the app's FileProvider, found as the provider finds it. */
	private File providerFile(Uri uPicture) throws Exception {
		// Calls FileProvider's private getPathStrategy and the strategy's getFileForUri through
		// reflection, so the file found is the one the provider itself would open.
		Method mStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
		mStrategy.setAccessible(true);
		Object objStrategy = mStrategy.invoke(null, objContext, uPicture.getAuthority());
		Method mFile = objStrategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
		mFile.setAccessible(true);

		return (File) mFile.invoke(objStrategy, uPicture);
	}

	/** The user picks sValue in the SearchableList that aFrom started, which answers aFrom. */
	private static void pick(Activity aFrom, String sValue) {
		// The next started-for-result activity is the SearchableList. The loop waits until its
		// adapter has items, then clicks the first whose tvItem text equals sValue. If none
		// matches, the isFinishing assertion fails.
		Intent inList = shadowOf(aFrom).getNextStartedActivityForResult().intent;
		SearchableList aList = Robolectric.buildActivity(SearchableList.class, inList).setup().get();
		ListView lvItems = aList.findViewById(R.id.lvItems);
		assertTrue(Host.waitFor(() -> lvItems.getAdapter().getCount() > 0));

		for (int i = 0; i < lvItems.getAdapter().getCount(); i++) {
			View vItem = lvItems.getAdapter().getView(i, null, lvItems);

			if (((TextView) vItem.findViewById(R.id.tvItem)).getText().toString().equals(sValue)) {
				lvItems.performItemClick(vItem, i, i);
				break;
			}
		}

		assertTrue(aList.isFinishing());
		shadowOf(aFrom).receiveResult(inList, shadowOf(aList).getResultCode(), shadowOf(aList).getResultIntent());
	}

	/** The list as shown: a type header, or "code | area | nature" for a defect. */
	private static List<String> rows(Activity aReview) {
		RecyclerView rvDefects = aReview.findViewById(R.id.rvDefects);
		List<String> lRows = new ArrayList<>();

		// Measuring and laying out at 1080 x 4000 makes the RecyclerView create its child views.
		// Only rows that fit in that height are listed.
		rvDefects.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rvDefects.layout(0, 0, 1080, 4000);

		for (int i = 0; i < rvDefects.getChildCount(); i++) {
			View vRow = rvDefects.getChildAt(i);

			// Header rows are told apart by having a txtHeader view.
			if (vRow.findViewById(R.id.txtHeader) != null) {
				lRows.add(((TextView) vRow.findViewById(R.id.txtHeader)).getText().toString());
			}
			else {
				lRows.add(text(vRow, R.id.tvDefectCode) + " | " + text(vRow, R.id.tvDefectArea) + " | " + text(vRow, R.id.tvDefectNature));
			}
		}

		return lRows;
	}

	private static List<String> headers(List<String> lRows) {
		List<String> lHeaders = new ArrayList<>();

		for (String sRow : lRows) {
			// A row is a header when it lacks the " | " that joins a defect's three fields.
			if (sRow.contains(" | ") == false) {
				lHeaders.add(sRow);
			}
		}

		return lHeaders;
	}

	/** The row of the defect with that code (and area). */
	private static View row(Activity aReview, String... sTexts) {
		RecyclerView rvDefects = aReview.findViewById(R.id.rvDefects);
		// rows is called for its layout, so the children are present for the search below.
		rows(aReview);

		for (int i = 0; i < rvDefects.getChildCount(); i++) {
			View vRow = rvDefects.getChildAt(i);

			// The first row whose code matches is returned. The area is compared only when a
			// second text is given.
			if (vRow.findViewById(R.id.tvDefectCode) != null && text(vRow, R.id.tvDefectCode).equals(sTexts[0])
					&& (sTexts.length == 1 || text(vRow, R.id.tvDefectArea).equals(sTexts[1]))) {
				return vRow;
			}
		}

		throw new AssertionError("No row " + Arrays.toString(sTexts) + " in " + rows(aReview));
	}

	private static String text(Activity aActivity, int iId) {
		return ((TextView) aActivity.findViewById(iId)).getText().toString();
	}

	private static String text(View vParent, int iId) {
		return ((TextView) vParent.findViewById(iId)).getText().toString();
	}

	/** The defect of the audit with that code id that the server holds. */
	private JSONObject serverDefect(String sAuditCode, String sCodeId) throws Exception {
		JSONArray jsaDefects = objServer.getData().getJSONArray("defects");

		for (int i = 0; i < jsaDefects.length(); i++) {
			// The first defect matching both the audit code and the code id is returned.
			if (jsaDefects.getJSONObject(i).getString("audit_code").equals(sAuditCode) && jsaDefects.getJSONObject(i).getString("code_id").equals(sCodeId)) {
				return jsaDefects.getJSONObject(i);
			}
		}

		throw new AssertionError("No defect " + sCodeId);
	}

	/** comments.txt as AuditComments leaves it before the workmanship review. */
	private void writeComments() throws Exception {
		// Starts the result at P, so the tests can see the review change it.
		Host.writeFile(new File(fAuditDir, "comments.txt"), new JSONObject().put("AuditCode", "A26-1001").put("AuditResult", "P")
				.put("Comments", "Checked on the line").put("User", "e18fdc9fa7cc2b5f4e497d21a48ea3b7").toString());
	}

	private JSONObject comments() throws Exception {
		return new JSONObject(Host.readFile(new File(fAuditDir, "comments.txt")));
	}

	/** progress.txt as AuditProgress leaves it. */
	private void writeProgress() throws Exception {
		// One major on 10 checked samples, with Dr kept as the string "1.25" and SampleSize 0.
		Host.writeFile(new File(fAuditDir, "progress.txt"), new JSONObject().put("AuditDate", "2026-01-10").put("Critical", 0)
				.put("Major", 1).put("Minor", 0).put("Defects", 1).put("Defective", 1).put("AuditResult", "").put("SampleChecked", 10)
				.put("Dr", "1.25").put("SampleSize", 0).put("StartDateTime", "2026-01-10 10:00:00").put("EndDateTime", "")
				.put("ReportId", "14").put("User", "e18fdc9fa7cc2b5f4e497d21a48ea3b7").toString());
	}
}
