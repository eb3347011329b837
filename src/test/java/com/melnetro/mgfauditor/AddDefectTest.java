/*
 * Drives the AddDefect screen under Robolectric against a local AuditServer. setUp logs in and
 * writes a green photo into the public DCIM folder, and open passes that photo's path along with
 * the audit's extras. choose then sets the four spinners in order before Save is clicked. The
 * tests read the server's defects array, counted before the save so the new entry sits at the old
 * length, and fetch the sent picture back through the server's URL.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import stubserver.AuditServer;

/** AddDefect (the Add Defect item of Dashboard and AuditorMode): a picked picture sent with its defect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDefectTest {
	private AuditServer objServer;
	private Context objContext;
	private File fPicture;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
		objContext = RuntimeEnvironment.getApplication();

		// a photo in the gallery, larger than the app sends
		fPicture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0001.jpg");
		fPicture.getParentFile().mkdirs();
		Host.writePicture(fPicture, Color.GREEN);
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void sendsThePickedPictureResizedWithTheChosenDefect() throws Exception {
		AddDefect aDefect = open("A26-1001");
		int iDefects = objServer.getData().getJSONArray("defects").length();

		// Each label maps to an id on the server: Workmanship to type 42, 202 - Open Seam to code
		// 504, Sleeve to area 63 and Major to nature 1.
		choose(aDefect, "Workmanship", "202 - Open Seam", "Sleeve", "Major");
		aDefect.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDefect.isFinishing()));

		assertEquals("Defect saved successfully", ShadowToast.getTextOfLatestToast());
		JSONArray jsaDefects = objServer.getData().getJSONArray("defects");
		assertEquals(iDefects + 1, jsaDefects.length());
		JSONObject jDefect = jsaDefects.getJSONObject(iDefects);
		assertEquals("A26-1001", jDefect.getString("audit_code"));
		assertEquals("42", jDefect.getString("type_id"));
		assertEquals("504", jDefect.getString("code_id"));
		assertEquals("63", jDefect.getString("area_id"));
		assertEquals("1", jDefect.getString("nature"));
		// The name joins the audit code, the code number 202 from the label, the area id 63 and a
		// run of digits with underscores.
		assertTrue(jDefect.getString("picture_name").matches("A26-1001_202_63_\\d+\\.jpg"));

		// the stand-in serves the picture: the 400 x 300 photo at 800 px on its longer side
		BufferedImage biPicture = ImageIO.read(new URL(objServer.getBaseUrl() + "quonda2/files/A26-1001/" + jDefect.getString("picture_name")));
		assertEquals(800, biPicture.getWidth());
		// Width and height both double, so the photo's 4:3 shape is kept.
		assertEquals(600, biPicture.getHeight());
	}

	@Test
	public void asksForTheTypeTheCodeAndTheAreaFirst() throws Exception {
		AddDefect aDefect = open("A26-1001");

		// Each refusal names the first missing choice in the order type, code, area; the Select
		// entries count as not chosen.
		aDefect.findViewById(R.id.btnSave).performClick();
		assertEquals("Please select the Defect Type.", ShadowToast.getTextOfLatestToast());

		choose(aDefect, "Fabric", "Select Defect Code", "Front", "Minor");
		aDefect.findViewById(R.id.btnSave).performClick();
		assertEquals("Please select the Defect Code.", ShadowToast.getTextOfLatestToast());

		choose(aDefect, "Fabric", "101 - Slub", "Select Defect Area", "Minor");
		aDefect.findViewById(R.id.btnSave).performClick();
		assertEquals("Please select the Defect Area.", ShadowToast.getTextOfLatestToast());
		// A refused save leaves Save enabled, so the user can correct a choice and try again.
		assertTrue(aDefect.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void offlineItSaysSoAndSavesNothing() throws Exception {
		ConnectivityManager cmNetwork = (ConnectivityManager) objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cmNetwork).setActiveNetworkInfo(null);
		int iDefects = objServer.getData().getJSONArray("defects").length();

		AddDefect aDefect = open("A26-1001");
		// The missing network is reported as soon as the screen opens, before any save.
		assertEquals("Internet Connection Not Available!", ShadowToast.getTextOfLatestToast());

		choose(aDefect, "Fabric", "101 - Slub", "Front", "Minor");
		aDefect.findViewById(R.id.btnSave).performClick();
		// The save is still attempted, and Save being enabled again marks the failed attempt as
		// over.
		assertTrue(Host.waitFor(() -> aDefect.findViewById(R.id.btnSave).isEnabled()));

		assertEquals("An ERROR occurred, please re-try", ShadowToast.getTextOfLatestToast());
		assertFalse(aDefect.isFinishing());
		assertEquals(iDefects, objServer.getData().getJSONArray("defects").length());
	}

	@Test
	public void theServersErrorIsShownAndSaveCanBeTriedAgain() throws Exception {
		// The server rejects this audit code, and its message is shown on Save.
		AddDefect aDefect = open("A26-9999");

		choose(aDefect, "Fabric", "101 - Slub", "Front", "Minor");
		aDefect.findViewById(R.id.btnSave).performClick();
		assertTrue(Host.waitFor(() -> aDefect.findViewById(R.id.btnSave).isEnabled()));

		assertEquals("Invalid Audit Code", ShadowToast.getTextOfLatestToast());
		assertFalse(aDefect.isFinishing());
	}

	// -----------------------------------------------------------------------------------------

	/** Starts the screen as AuditorMode does once a picture is picked for an audit. */
	private AddDefect open(String sAuditCode) {
		Intent inDefect = new Intent(objContext, AddDefect.class);
		inDefect.putExtra("AuditCode", sAuditCode);
		inDefect.putExtra("Picture", fPicture.getAbsolutePath());
		inDefect.putExtra("AuditStage", "Inline");
		inDefect.putExtra("AuditDate", "2026-01-10");
		inDefect.putExtra("Color", "#fb8c00");
		// SampleSize is a String here, whereas ActionPlan and AuditAttachments receive it as an
		// int.
		inDefect.putExtra("SampleSize", "80");
		inDefect.putExtra("ReportId", "14");

		// setup runs create, start and resume, so the screen is showing, and any no-network toast
		// is already raised, before the test chooses anything.
		AddDefect aDefect = Robolectric.buildActivity(AddDefect.class, inDefect).setup().get();
		Host.waitFor(() -> true);
		return aDefect;
	}

	/** The user picks the type (which fills the codes), then the code, the area and the nature. */
	private static void choose(AddDefect aDefect, String sType, String sCode, String sArea, String sNature) {
		select(aDefect.findViewById(R.id.spnrDefectType), sType);
		select(aDefect.findViewById(R.id.spnrDefectCode), sCode);
		select(aDefect.findViewById(R.id.spnrDefectArea), sArea);
		select(aDefect.findViewById(R.id.spnrDefectNature), sNature);
	}

	private static void select(Spinner spnrList, String sValue) {
		for (int i = 0; i < spnrList.getAdapter().getCount(); i++) {
			// Items match on toString, so the label must equal the spinner text exactly, e.g. 101
			// - Slub with its dash and spaces.
			if (spnrList.getAdapter().getItem(i).toString().equals(sValue)) {
				spnrList.setSelection(i);
				Host.waitFor(() -> true);
				return;
			}
		}

		// If no item matches, the test fails naming the missing label instead of leaving the
		// spinner on its first entry.
		throw new AssertionError("No " + sValue);
	}
}
