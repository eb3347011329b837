/*
 * Exercises DefectDetails on both of its storage paths. Saving on the phone writes
 * defect-<sample>-<index> and picture-<sample>-<index> JSON files into the audit folder and
 * updates defects.txt and progress.txt. In edit mode (Edit "Y"), Save sends the defect and its
 * picture to the stub server, and the tests read the server's data back. Intents are built as the
 * calling screens build them: defectIntent lays down the shared extras, and progressIntent,
 * addIntent or reviewIntent add their own. Each test starts a fresh server and logs in as imran
 * before any activity is built; then values are picked with Host.pick and Save is tapped.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.AuditServer;

/** DefectDetails: a defect with its picture, kept on the phone for sync, or sent at once in edit mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefectDetailsTest {
	/**
	 * The value these tests expect in the User field of every record written after logging in as
	 * imran.
	 */
	private static final String IMRAN = "e18fdc9fa7cc2b5f4e497d21a48ea3b7";

	/**
	 * The stub server for one test; tearDown stops it after every test.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.clearFileProviderCache();
		Host.login("imran", "audit123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/**
	 * Resolves a file inside the audit's folder the way the app's own helper finds it. With an
	 * empty sName, the result is the folder itself, which onlyFile lists.
	 */
	private static File auditFile(String sAuditCode, String sName) {
		return new File(Common.getAuditDir(RuntimeEnvironment.getApplication(), sAuditCode, true), sName);
	}

	private static JSONObject readJson(File fFile) throws Exception {
		// Decodes the whole file as UTF-8 and parses it as one JSON object; any other content
		// fails the test with a JSONException.
		return new JSONObject(new String(Files.readAllBytes(fFile.toPath()), "UTF-8"));
	}

	/** The one file of A26-1001's folder whose name starts with sPrefix. */
	private static File onlyFile(String sPrefix) {
		// Fails unless exactly one name matches, so a second defect or picture file for the same
		// sample is caught. listFiles returns null when the folder does not exist, which would
		// surface here as a NullPointerException.
		File[] fFiles = auditFile("A26-1001", "").listFiles((fDir, sName) -> sName.startsWith(sPrefix));

		assertEquals(1, fFiles.length);
		return fFiles[0];
	}

	private static boolean isJpeg(byte[] bData) {
		// Checks only the two-byte JPEG start marker FF D8, which is enough to tell encoded
		// picture bytes from text or an empty payload.
		return bData.length > 2 && bData[0] == (byte) 0xFF && bData[1] == (byte) 0xD8;
	}

	private static String text(Activity aScreen, int iView) {
		return ((TextView) aScreen.findViewById(iView)).getText().toString();
	}

	private static boolean boxShown() {
		// True if any dialog Robolectric has recorded is still on screen; it is used to prove that
		// no box was left open after sending.
		return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
	}

	/** Taps Save and waits until the screen closes or lets the user save again. */
	private static void save(DefectDetails aDefect) {
		aDefect.findViewById(R.id.btnSave).performClick();
		// Save either finishes the activity or enables the button again after a refused or failed
		// save. Waiting for either covers both outcomes, and since waitFor's result is not
		// asserted here, each caller checks which outcome it got.
		Host.waitFor(() -> aDefect.isFinishing() || aDefect.findViewById(R.id.btnSave).isEnabled());
	}

	/** progress.txt as AuditProgress leaves it on its screen, iChecked samples done. */
	private static void writeProgress(int iChecked) throws Exception {
		// Only SampleChecked varies between callers. The counters start at zero so a save's
		// increments can be read off exactly: one Major defect takes Defects, Major and Defective
		// from 0 to 1.
		JSONObject joProgress = new JSONObject().put("AuditDate", "2026-12-17").put("Critical", 0).put("Major", 0)
				.put("Minor", 0).put("Defects", 0).put("Defective", 0).put("AuditResult", "P").put("SampleChecked", iChecked)
				.put("Dr", 0.0).put("SampleSize", 0).put("StartDateTime", "2026-12-17 10:02:00").put("EndDateTime", "")
				.put("ReportId", "14").put("User", IMRAN);

		// Overwrites progress.txt, so each test that calls this starts from the same counters.
		Files.write(auditFile("A26-1001", "progress.txt").toPath(), joProgress.toString().getBytes("UTF-8"));
	}

	/** The extras every caller puts: the audit, the sample, the nature and the camera's picture. */
	private static Intent defectIntent(String sAuditCode, String sStage, String sColor, int iSampleSize, int iChecked,
			int iNature, String sPicture) {
		// ReportId 14 and the audit date are the same for every caller. As the first test's note
		// says, the report and the stage decide which type and code lists the screen offers.
		Intent inDefect = new Intent(RuntimeEnvironment.getApplication(), DefectDetails.class);

		inDefect.putExtra("AuditCode", sAuditCode);
		inDefect.putExtra("ReportId", "14");
		inDefect.putExtra("AuditStage", sStage);
		inDefect.putExtra("AuditDate", "2026-12-16");
		inDefect.putExtra("Color", sColor);
		inDefect.putExtra("SampleSize", iSampleSize);
		inDefect.putExtra("Checked", iChecked);
		inDefect.putExtra("Nature", iNature);
		inDefect.putExtra("Picture", sPicture);
		inDefect.putExtra("SampleColor", "");

		return inDefect;
	}

	/** AuditProgress.gotoDefect for A26-1001 (Inline, report 14, 80 samples). */
	private static Intent progressIntent(int iChecked, int iNature, String sPicture) {
		// Workmanship is the only extra added to defectIntent's. Checked is the number of samples
		// already done, so 4 makes the screen show sample 5.
		return defectIntent("A26-1001", "Inline", "#fb8c00", 80, iChecked, iNature, sPicture).putExtra("Workmanship", "Workmanship");
	}

	/** AuditWorkmanshipReview.gotoDefect: a defect added there, nature and sample not known yet. */
	private static Intent addIntent(String sAuditCode, String sStage, String sColor, int iSampleSize, String sEdit, String sPicture) {
		// Checked and Nature are -1 here; with these extras, the screen is expected to show its
		// nature picker (llNature).
		return defectIntent(sAuditCode, sStage, sColor, iSampleSize, -1, -1, sPicture).putExtra("Edit", sEdit)
				.putExtra("AddDefect", "AddDefect");
	}

	/**
	 * AuditWorkmanshipReview's edit of a defect of its list (Check); in edit mode Checked is the
	 * SampleNo, on the phone SampleNo - 1.
	 */
	private static Intent reviewIntent(String sAuditCode, String sStage, String sColor, int iSampleSize, String sEdit,
			int iChecked, int iNature, String sPicture, String sIndex, String sType, String sTypeLabel, String sCode,
			String sCodeLabel, String sArea, String sAreaLabel) {
		// Type, code and area are passed both as ids and as labels. Check is set, and AddDefect is
		// set empty rather than left out.
		Intent inDefect = defectIntent(sAuditCode, sStage, sColor, iSampleSize, iChecked, iNature, sPicture);

		inDefect.putExtra("Check", "Check");
		inDefect.putExtra("DefectIndex", sIndex);
		inDefect.putExtra("DefectCode", sCode);
		inDefect.putExtra("DefectArea", sArea);
		inDefect.putExtra("DefectType", sType);
		inDefect.putExtra("DefectCodeL", sCodeLabel);
		inDefect.putExtra("DefectAreaL", sAreaLabel);
		inDefect.putExtra("DefectTypeL", sTypeLabel);
		inDefect.putExtra("Edit", sEdit);
		inDefect.putExtra("AddDefect", "");

		return inDefect;
	}

	/** Edit Report of A26-0995 (Pre-Final, 50 samples): its defect 1, sample 7, with its stored picture. */
	private Intent editFirstDefect() throws Exception {
		// Gives defect 1 a picture name and path before the screen opens; the edit that keeps the
		// picture expects these same two values back.
		JSONObject joDefect = serverDefect("1");

		joDefect.put("picture_name", "A26-0995_101_61_35000.jpg");
		joDefect.put("picture_path", "defects/A26-0995/A26-0995_101_61_35000.jpg");

		// Defect 1 as the tests expect it: type 41 Fabric, code 501 "101 - Slub", area 61 Front,
		// sample 7, and nature 0, which the screen shows as Minor. The Picture extra is the full
		// URL of the stored file.
		return reviewIntent("A26-0995", "Pre-Final", "#8e24aa", 50, "Y", 7, 0,
				objServer.getBaseUrl() + "defects/A26-0995/A26-0995_101_61_35000.jpg", "1", "41", "Fabric", "501",
				"101 - Slub", "61", "Front");
	}

	private JSONObject serverDefect(String sId) throws Exception {
		// A linear search by id string through the server's defects. It returns null when nothing
		// matches, so a caller's getString then throws a NullPointerException.
		JSONArray jaDefects = objServer.getData().getJSONArray("defects");

		for (int i = 0; i < jaDefects.length(); i++) {
			if (jaDefects.getJSONObject(i).getString("id").equals(sId)) {
				return jaDefects.getJSONObject(i);
			}
		}
		return null;
	}

	private byte[] storedPicture(JSONObject joDefect) throws Exception {
		// Reads the uploaded file from the stub server's disk by joining uploads_dir with the
		// defect's relative picture_path.
		return Files.readAllBytes(new File(objServer.getData().getString("uploads_dir"), joDefect.getString("picture_path")).toPath());
	}

	@Test
	public void aDefectIsKeptOnThePhoneForSyncWithItsPicture() throws Exception {
		ConnectivityManager cmPhone = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network, the defect can only be kept on the phone, so this save must not
		// need the server.
		shadowOf(cmPhone).setActiveNetworkInfo(null);
		writeProgress(4);
		// The camera's picture must already exist in the audit folder; without it, the screen
		// closes at once, as the next test shows.
		Host.writePicture(auditFile("A26-1001", "A26-1001_40000.jpg"));
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class,
				progressIntent(4, 1, "A26-1001_40000.jpg")).setup();
		DefectDetails aDefect = acDefect.get();

		// Four samples done makes this sample 5 of 80.
		assertEquals("5", text(aDefect, R.id.tvCurrentSample));
		assertEquals("80", text(aDefect, R.id.tvSampleSize));

		// the lists of report 14 at the Inline stage (Waistband is report 15's, 204 the Final stage's)
		assertEquals(Arrays.asList("Fabric", "Workmanship", "Measurement", "Packing"),
				Host.pick(acDefect, R.id.btnDefectType, "Workmanship"));
		assertEquals(Arrays.asList("201 - Broken Stitch", "202 - Open Seam", "203 - Skip Stitch"),
				Host.pick(acDefect, R.id.btnDefectCode, "201 - Broken Stitch"));
		assertEquals(Arrays.asList("Back", "Collar", "Front", "Sleeve"), Host.pick(acDefect, R.id.btnDefectArea, "Collar"));
		save(aDefect);

		assertTrue(aDefect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aDefect).getResultCode());
		acDefect.pause().stop().destroy();
		assertEquals("Defect Saved Successfully", ShadowToast.getTextOfLatestToast());

		// The chosen Workmanship, "201 - Broken Stitch" and Collar are stored as ids 42, 503 and
		// 64. Pic keeps the camera file's name, while Picture is a new name built from the audit,
		// the code's number, the area id and digits, e.g. A26-1001_201_64_<digits>.jpg.
		JSONObject joDefect = readJson(onlyFile("defect-5-"));
		assertEquals(1, joDefect.getInt("Nature"));
		assertEquals(5, joDefect.getInt("SampleNo"));
		assertEquals("42", joDefect.getString("DefectType"));
		assertEquals("503", joDefect.getString("DefectCode"));
		assertEquals("64", joDefect.getString("DefectArea"));
		assertEquals("201 - Broken Stitch", joDefect.getString("DefectCodeLabel"));
		assertEquals("A26-1001_40000.jpg", joDefect.getString("Pic"));
		assertTrue(joDefect.getString("Picture").matches("A26-1001_201_64_\\d+\\.jpg"));
		// DefectId 0 and Synced N are what a defect kept for sync is expected to carry.
		assertEquals("0", joDefect.getString("DefectId"));
		assertEquals("N", joDefect.getString("Synced"));
		assertEquals(IMRAN, joDefect.getString("User"));

		// The picture file is named by sample and DefectIndex, and it holds the same Picture name
		// together with the JPEG bytes in Base64.
		JSONObject joPicture = readJson(onlyFile("picture-5-" + joDefect.getString("DefectIndex")));
		assertEquals(joDefect.getString("Picture"), joPicture.getString("Picture"));
		assertTrue(isJpeg(Base64.decode(joPicture.getString("PictureData"), Base64.DEFAULT)));

		// defects.txt lists the one saved defect under the same DefectIndex as its file.
		JSONArray jaDefects = new JSONArray(new String(Files.readAllBytes(auditFile("A26-1001", "defects.txt").toPath()), "UTF-8"));
		assertEquals(1, jaDefects.length());
		assertEquals(joDefect.getString("DefectIndex"), jaDefects.getJSONObject(0).getString("DefectIndex"));

		JSONObject joProgress = readJson(auditFile("A26-1001", "progress.txt"));
		assertEquals(1, joProgress.getInt("Defects"));
		assertEquals(1, joProgress.getInt("Major"));
		assertEquals(1, joProgress.getInt("Defective"));
		// One defective sample of 80 gives 1 / 80 × 100 = 1.25. SampleChecked stays 4, so saving a
		// defect does not move on to the next sample.
		assertEquals(1.25, joProgress.getDouble("Dr"), 0.001);
		assertEquals(4, joProgress.getInt("SampleChecked"));
	}

	@Test
	public void savingAsksForEachMissingChoice() throws Exception {
		// without the camera's picture there is nothing to log
		DefectDetails aNoPicture = Robolectric.buildActivity(DefectDetails.class, progressIntent(0, 0, "A26-1001_41000.jpg")).setup().get();
		// No file named A26-1001_41000.jpg was written, so the screen shows its toast and finishes
		// right away.
		assertEquals("Please select a Defect Picture", ShadowToast.getTextOfLatestToast());
		assertTrue(aNoPicture.isFinishing());

		// a defect added from the workmanship review: its nature is chosen here too
		writeProgress(0);
		// This picture exists, so the screen stays open, and each missing choice is refused in
		// turn.
		Host.writePicture(auditFile("A26-1001", "A26-1001_42000.jpg"));
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class,
				addIntent("A26-1001", "Inline", "#fb8c00", 80, "", "A26-1001_42000.jpg")).setup();
		DefectDetails aDefect = acDefect.get();

		assertEquals(View.VISIBLE, aDefect.findViewById(R.id.llNature).getVisibility());
		save(aDefect);
		assertEquals("Please select the Defect Nature.", ShadowToast.getTextOfLatestToast());

		// Opening the nature list and tapping Major fills the button. Save then checks nature,
		// type and code in that order, each with its own toast.
		aDefect.findViewById(R.id.btnNature).performClick();
		aDefect.findViewById(R.id.tvMajor).performClick();
		assertEquals("Major", text(aDefect, R.id.btnNature));
		save(aDefect);
		assertEquals("Please select the Defect Type.", ShadowToast.getTextOfLatestToast());

		aDefect.findViewById(R.id.btnDefectCode).performClick();
		// The code list will not open before a type is chosen; this is checked on the button
		// itself, apart from Save.
		assertEquals("Please select Defect Type first", ShadowToast.getTextOfLatestToast());

		Host.pick(acDefect, R.id.btnDefectType, "Fabric");
		save(aDefect);
		assertEquals("Please select the Defect Code.", ShadowToast.getTextOfLatestToast());

		assertFalse(aDefect.isFinishing());
		assertTrue(aDefect.findViewById(R.id.btnSave).isEnabled());
		// No refused save writes anything: no defect- file exists, and the screen is still open
		// with Save enabled.
		assertEquals(0, auditFile("A26-1001", "").listFiles((fDir, sName) -> sName.startsWith("defect-")).length);
	}

	@Test
	public void inEditModeSaveSendsTheDefectWithItsPicture() throws Exception {
		// Edit Report of A26-0995, a defect added from its workmanship review
		Host.writePicture(auditFile("A26-0995", "A26-0995_43000.jpg"));
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class,
				addIntent("A26-0995", "Pre-Final", "#8e24aa", 50, "Y", "A26-0995_43000.jpg")).setup();
		DefectDetails aDefect = acDefect.get();

		// Critical goes to the server as nature 2. Packing and 401 become type 44 and code 507,
		// and the area, left unchosen, goes as 999.
		aDefect.findViewById(R.id.btnNature).performClick();
		aDefect.findViewById(R.id.tvCritical).performClick();
		Host.pick(acDefect, R.id.btnDefectType, "Packing");
		Host.pick(acDefect, R.id.btnDefectCode, "401 - Wrong Carton Mark");
		save(aDefect);

		assertTrue(aDefect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aDefect).getResultCode());
		assertEquals("Defect updated successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(boxShown());
		assertFalse(auditFile("A26-0995", "A26-0995_43000.jpg").exists());

		// The new defect gets id 6, after the five defects in the seed that the later edit test
		// counts.
		JSONObject joDefect = serverDefect("6");
		assertEquals("A26-0995", joDefect.getString("audit_code"));
		assertEquals("2", joDefect.getString("nature"));
		assertEquals("44", joDefect.getString("type_id"));
		assertEquals("507", joDefect.getString("code_id"));
		assertEquals("999", joDefect.getString("area_id"));
		assertEquals("A26-0995_43000.jpg", joDefect.getString("picture_name"));
		assertEquals(IMRAN, joDefect.getString("user"));
		assertTrue(isJpeg(storedPicture(joDefect)));
	}

	@Test
	public void anEditThatLeavesThePictureKeepsTheStoredOne() throws Exception {
		// Defect 1 opens on its sample 7 with the Minor nature, and its Fabric type limits the
		// codes to two.
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class, editFirstDefect()).setup();
		DefectDetails aDefect = acDefect.get();

		assertEquals("7", text(aDefect, R.id.tvCurrentSample));
		assertEquals("Minor", text(aDefect, R.id.btnNature));
		assertEquals(Arrays.asList("101 - Slub", "102 - Shade Variation"),
				Host.pick(acDefect, R.id.btnDefectCode, "102 - Shade Variation"));
		Host.pick(acDefect, R.id.btnDefectArea, "Back");
		save(aDefect);

		assertTrue(aDefect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aDefect).getResultCode());

		// Code 102 and area Back are sent as 502 and 62, while the sample, picture name and path
		// stay as they were. The count of five shows that the edit replaced defect 1 rather than
		// adding one.
		JSONObject joDefect = serverDefect("1");
		assertEquals("502", joDefect.getString("code_id"));
		assertEquals("62", joDefect.getString("area_id"));
		assertEquals("7", joDefect.getString("sample_no"));
		assertEquals("A26-0995_101_61_35000.jpg", joDefect.getString("picture_name"));
		assertEquals("defects/A26-0995/A26-0995_101_61_35000.jpg", joDefect.getString("picture_path"));
		assertEquals(5, objServer.getData().getJSONArray("defects").length());
	}

	@Test
	public void aDeletedPictureMustBeRetakenAndTheRetakeIsSent() throws Exception {
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class, editFirstDefect()).setup();
		DefectDetails aDefect = acDefect.get();

		// With the shown picture deleted, Save is refused until a new one is taken.
		aDefect.findViewById(R.id.ivDelete).performClick();
		save(aDefect);
		assertEquals("Please take the image.", ShadowToast.getTextOfLatestToast());
		assertFalse(aDefect.isFinishing());

		aDefect.findViewById(R.id.ivReTake).performClick();
		// After the retake, the screen saves and finishes on its own, without another tap on Save.
		Host.takePicture(acDefect);
		assertTrue(Host.waitFor(() -> aDefect.isFinishing()));
		assertEquals("Defect updated successfully!", ShadowToast.getTextOfLatestToast());

		JSONObject joDefect = serverDefect("1");
		// The retaken picture's name is only the audit code and digits, unlike the stored one, and
		// the code stays 501 because nothing else was changed.
		assertTrue(joDefect.getString("picture_name").matches("A26-0995_\\d+\\.jpg"));
		assertTrue(isJpeg(storedPicture(joDefect)));
		assertEquals("501", joDefect.getString("code_id"));
	}

	@Test
	public void aFailedEditLetsTheUserSaveAgain() throws Exception {
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class, editFirstDefect()).setup();
		DefectDetails aDefect = acDefect.get();
		JSONArray jaDefects = objServer.getData().getJSONArray("defects");

		// meanwhile the defect is deleted on the server (from another phone)
		jaDefects.remove(0);
		Host.pick(acDefect, R.id.btnDefectArea, "Sleeve");
		// The server refuses the edit, and the screen must stay usable: still open, Save enabled
		// again, and no dialog left showing.
		save(aDefect);

		assertFalse(aDefect.isFinishing());
		assertTrue(aDefect.findViewById(R.id.btnSave).isEnabled());
		assertFalse(boxShown());
		assertEquals("Defect not found, it may have been deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRetakeOnThePhoneReplacesThePictureToSync() throws Exception {
		// a defect kept on the phone for sample 5...
		writeProgress(4);
		// Sets up the same phone-side save as the first test, so the retake below has a defect
		// file, a picture file and counters to compare.
		Host.writePicture(auditFile("A26-1001", "A26-1001_40000.jpg"));
		ActivityController<DefectDetails> acSaved = Robolectric.buildActivity(DefectDetails.class,
				progressIntent(4, 1, "A26-1001_40000.jpg")).setup();
		Host.pick(acSaved, R.id.btnDefectType, "Workmanship");
		Host.pick(acSaved, R.id.btnDefectCode, "201 - Broken Stitch");
		save(acSaved.get());
		acSaved.pause().stop().destroy();

		JSONObject joDefect = readJson(onlyFile("defect-5-"));
		String sIndex = joDefect.getString("DefectIndex");
		// The picture data and progress.txt are kept so they can be compared after the retake.
		String sPictureData = readJson(onlyFile("picture-5-")).getString("PictureData");
		String sProgress = new String(Files.readAllBytes(auditFile("A26-1001", "progress.txt").toPath()), "UTF-8");

		// ...opened again from the workmanship review, its picture taken again
		ActivityController<DefectDetails> acDefect = Robolectric.buildActivity(DefectDetails.class, reviewIntent("A26-1001",
				"Inline", "#fb8c00", 80, "", 4, 1, "A26-1001_40000.jpg", sIndex, "42", "Workmanship", "503",
				"201 - Broken Stitch", "999", "Select Defect Area")).setup();
		// The review opens the phone defect by its DefectIndex, with Checked 4 for sample 5 and
		// area 999 with its placeholder label. Edit is empty, so the retake stays on the phone.
		DefectDetails aDefect = acDefect.get();

		aDefect.findViewById(R.id.ivReTake).performClick();
		Host.takePicture(acDefect);
		// Here the screen stays open after the retake, and Save is enabled again once the picture
		// is stored.
		assertTrue(Host.waitFor(() -> aDefect.findViewById(R.id.btnSave).isEnabled()));

		assertEquals("Picture Updated Successfully!", ShadowToast.getTextOfLatestToast());
		assertFalse(aDefect.isFinishing());
		// The old camera file is gone, Pic names a new file that exists, and the picture record
		// holds new data under the same index. progress.txt is byte for byte the same, so a retake
		// counts no new defect.
		assertFalse(auditFile("A26-1001", "A26-1001_40000.jpg").exists());

		joDefect = readJson(onlyFile("defect-5-" + sIndex));
		assertNotEquals("A26-1001_40000.jpg", joDefect.getString("Pic"));
		assertTrue(auditFile("A26-1001", joDefect.getString("Pic")).exists());
		assertNotEquals(sPictureData, readJson(onlyFile("picture-5-" + sIndex)).getString("PictureData"));
		assertEquals(sProgress, new String(Files.readAllBytes(auditFile("A26-1001", "progress.txt").toPath()), "UTF-8"));
	}
}
