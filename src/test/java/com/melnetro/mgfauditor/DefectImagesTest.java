/*
 * Drives DefectImages, its four tabbed DefectImagesFragment pages and the full-screen Picture
 * viewer against a stub server seeded with audit pictures, logged in as sadia. Screens are opened
 * either from KpiMode's page or with a Delete extra and a date range, which shows delete icons on
 * defect rows and pictures. The helpers reach the pager's fragments by their switcher tags and ask
 * the list adapter for each row directly, so the checks do not depend on which rows happen to be
 * on screen. Other tests cover a reused row view, an activity destroyed before its request
 * returns, and an audit the server does not know.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AuditServer;

/** DefectImages and its tabs (DefectImagesFragment), the Picture viewer, and the delete mode. */
@RunWith(RobolectricTestRunner.class)
public class DefectImagesTest {
	/**
	 * The stub server for one test; tearDown stops it after every test.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.addAuditPictures(objServer);
		Host.grantPermissions();
		Host.login("sadia", "manage123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	private static DefectImages open(Intent inImages) {
		DefectImages diScreen = Robolectric.buildActivity(DefectImages.class, inImages).setup().get();

		// A screen counts as loaded once its four tabs exist; the assert fails if waitFor gives up
		// first.
		assertTrue(Host.waitFor(() -> ((TabLayout) diScreen.findViewById(R.id.tlTabs)).getTabCount() == 4));

		return diScreen;
	}

	/** DefectImages as the "Delete Defects/Images" item of a Dashboard row starts it. */
	private DefectImages openToDelete(String sAuditCode, String sAuditDate) {
		// DateRange repeats the audit date as both start and end, joined by a colon, so the range
		// covers that one day.
		Intent inImages = new Intent(RuntimeEnvironment.getApplication(), DefectImages.class).putExtra("AuditCode", sAuditCode)
				.putExtra("DateRange", sAuditDate + ":" + sAuditDate).putExtra("Delete", "Y");

		return open(inImages);
	}

	/** The view of a tab (0 Defects, 1 Packing, 2 Lab/Specs, 3 Misc), once the pager has laid it out. */
	private static View tab(DefectImages diScreen, int iTab) {
		// The pager's fragments are found by the tag FragmentPagerAdapter gives them:
		// android:switcher:<pager id>:<position>.
		String sTag = "android:switcher:" + R.id.vpTabs + ":" + iTab;

		assertTrue(Host.waitFor(() -> {
			// Idling the main looper in 20 ms steps lets the pager attach and lay out the fragment
			// while waitFor polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Fragment fTab = diScreen.getSupportFragmentManager().findFragmentByTag(sTag);
			return fTab != null && fTab.getView() != null;
		}));

		return diScreen.getSupportFragmentManager().findFragmentByTag(sTag).getView();
	}

	/** A row of the list as the ListView shows it (also after scrolling back to it). */
	private static View row(View vDefects, int iRow) {
		ListView lvDefects = vDefects.findViewById(R.id.lvDefects);

		// Passing a null convertView builds a fresh row each time, so the result never depends on
		// a reused view.
		return lvDefects.getAdapter().getView(iRow, null, lvDefects);
	}

	/** What the rows of the Defects tab show, one line a row. */
	private static String rows(View vDefects) {
		Adapter aDefects = ((ListView) vDefects.findViewById(R.id.lvDefects)).getAdapter();
		StringBuilder sbRows = new StringBuilder();

		for (int i = 0; i < aDefects.getCount(); i++) {
			View vRow = row(vDefects, i);
			// A row shows either a type header (tlType) or a defect line (tlDefect). A header adds
			// its type name and a defect line adds its name; a row with neither visible adds
			// nothing.
			View tlShown = (vRow.findViewById(R.id.tlType).getVisibility() == View.VISIBLE) ? vRow.findViewById(R.id.tlType) : vRow.findViewById(R.id.tlDefect);

			if (tlShown.getVisibility() == View.VISIBLE) {
				sbRows.append(((TextView) vRow.findViewById(tlShown.getId() == R.id.tlType ? R.id.tvDefectType : R.id.tvDefectName)).getText()).append('\n');
			}
		}

		return sbRows.toString();
	}

	@Test
	public void theKpiPagesDefectImagesShowTheAuditAndOpenAPicture() throws Exception {
		Intent inKpi = new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", "A26-0990");
		KpiMode kmAudit = Robolectric.buildActivity(KpiMode.class, inKpi).setup().get();
		WebView wvKpis = kmAudit.findViewById(R.id.wvGraphs);
		// Fetches the page KpiMode loaded into its WebView and taps its showDefectImages link for
		// A26-0990; the started intent then opens DefectImages.
		Host.tapPage(wvKpis, Host.fetch(shadowOf(wvKpis).getLastLoadedUrl()), "showDefectImages", "A26-0990");

		DefectImages diScreen = open(shadowOf(kmAudit).getNextStartedActivity());

		assertEquals("Brand: Kidsville", ((TextView) diScreen.findViewById(R.id.tvBrand)).getText().toString());
		assertEquals("Vendor: Karnaphuli Garments", ((TextView) diScreen.findViewById(R.id.tvVendor)).getText().toString());
		assertEquals("PO # PO-60300", ((TextView) diScreen.findViewById(R.id.tvPo)).getText().toString());
		assertEquals("Style # KV-HD-0450", ((TextView) diScreen.findViewById(R.id.tvStyle)).getText().toString());
		assertEquals("5 out of 32 Defective", ((TextView) diScreen.findViewById(R.id.tvSampleSize)).getText().toString());
		TabLayout tlTabs = diScreen.findViewById(R.id.tlTabs);
		// The title starts with a space that carries the icon span, and the line break puts the
		// tab's name under the icon.
		assertEquals(" \nLab/Specs", tlTabs.getTabAt(2).getText().toString());
		// its icon at a tab icon's 24 dp, so the title shows under it
		assertEquals(24, ((Spanned) tlTabs.getTabAt(2).getText()).getSpans(0, 1, ImageSpan.class)[0].getDrawable().getBounds().height());

		View vDefects = tab(diScreen, 0);
		// Rows run as a type header followed by its defects: Fabric with one, Workmanship with
		// two, and an empty Packing header. The "Defect: " prefix is stripped so only names are
		// compared.
		assertEquals("Fabric\n102 - Shade Variation\nWorkmanship\n202 - Open Seam\n201 - Broken Stitch\nPacking\n", rows(vDefects).replace("Defect: ", ""));
		// Row 2 is the Workmanship header, and row 3 is "202 - Open Seam", whose delete icon stays
		// hidden outside delete mode.
		assertEquals("4", ((TextView) row(vDefects, 2).findViewById(R.id.tvDefectsCount)).getText().toString());
		assertEquals(View.GONE, row(vDefects, 3).findViewById(R.id.ivDelete).getVisibility());
		// Packing holds two pictures, and Lab/Specs and Misc hold one each.
		assertEquals(2, ((GridView) tab(diScreen, 1).findViewById(R.id.gvPictures)).getAdapter().getCount());
		assertEquals(1, ((GridView) tab(diScreen, 2).findViewById(R.id.gvPictures)).getAdapter().getCount());
		assertEquals(1, ((GridView) tab(diScreen, 3).findViewById(R.id.gvPictures)).getAdapter().getCount());

		// the Open Seam's picture, full screen
		row(vDefects, 3).findViewById(R.id.ivPicture).performClick();
		Intent inPicture = shadowOf(diScreen).getNextStartedActivity();
		assertEquals(Picture.class.getName(), inPicture.getComponent().getClassName());
		String sPicture = inPicture.getStringExtra("Picture");
		// The viewer is given picture.php with the file name as its Name parameter, on the stub
		// server's base URL.
		assertEquals(objServer.getBaseUrl() + "quonda2/picture.php?Name=A26-0990_202_999_15.jpg", sPicture);

		Picture pScreen = Robolectric.buildActivity(Picture.class, inPicture).setup().get();
		ImageView ivPicture = pScreen.findViewById(R.id.ivPicture);
		assertTrue(ivPicture instanceof TouchImageView);
		// the picture (64 x 48, fitted to the screen) in place of the square placeholder, once laid out
		assertTrue(Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return ivPicture.getDrawable().getIntrinsicWidth() > ivPicture.getDrawable().getIntrinsicHeight();
		}));
	}

	@Test
	public void deleteModeDeletesAPictureAndADefect() throws Exception {
		// The range is taken from the audit's own audit_date in the server's data, so the request
		// matches whatever date the seed gives it.
		String sAuditDate = Host.row(objServer, "audits", "A26-0990").getString("audit_date");
		DefectImages diScreen = openToDelete("A26-0990", sAuditDate);

		// In delete mode, the sample-size line is left empty.
		assertEquals("", ((TextView) diScreen.findViewById(R.id.tvSampleSize)).getText().toString());

		// the first packing picture
		GridView gvPacking = tab(diScreen, 1).findViewById(R.id.gvPictures);
		View vPicture = gvPacking.getAdapter().getView(0, null, gvPacking);
		assertEquals(View.VISIBLE, vPicture.findViewById(R.id.ivDelete).getVisibility());
		// Deleting the first of the two packing pictures leaves one in the grid once the toast has
		// shown.
		vPicture.findViewById(R.id.ivDelete).performClick();
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Picture Deleted")));
		assertEquals(1, gvPacking.getAdapter().getCount());

		// the Open Seam defect
		View vDefects = tab(diScreen, 0);
		row(vDefects, 3).findViewById(R.id.ivDelete).performClick();
		// The Open Seam row is row 3, as in the first test's list, and its delete icon is visible
		// in this mode.
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Defect Deleted")));
		assertFalse(rows(vDefects), rows(vDefects).contains("Open Seam"));

		JSONArray jsaFiles = objServer.getData().getJSONArray("files");
		for (int i = 0; i < jsaFiles.length(); i++) {
			// The server's files table must no longer hold A26-0990_PACK_1.jpg, the picture
			// deleted above.
			assertFalse(jsaFiles.getJSONObject(i).getString("file_name").equals("A26-0990_PACK_1.jpg"));
		}

		// opened again, the screen no longer gets them
		DefectImages diAgain = openToDelete("A26-0990", sAuditDate);
		// A second screen asks the server again, so the deletions must hold there too: Open Seam
		// is gone and only PACK_2 is left.
		assertEquals("Fabric\n102 - Shade Variation\nWorkmanship\n201 - Broken Stitch\nPacking\n", rows(tab(diAgain, 0)).replace("Defect: ", ""));
		GridView gvAgain = tab(diAgain, 1).findViewById(R.id.gvPictures);
		assertEquals(1, gvAgain.getAdapter().getCount());
		assertTrue(gvAgain.getAdapter().getItem(0).toString().endsWith("A26-0990_PACK_2.jpg"));
	}

	@Test
	public void aReusedRowShowsTheCountOfItsDefect() throws Exception {
		DefectImages diScreen = open(new Intent(RuntimeEnvironment.getApplication(), DefectImages.class).putExtra("AuditCode", "A26-0990"));
		// two pictured defects as the server lists them, the second found three times
		JSONObject jRow = new JSONObject().put("DefectType", "Workmanship").put("DefectsCount", "1").put("DefectName", "201 - Broken Stitch")
				.put("DefectArea", "Sleeve").put("DefectNature", "Major").put("Line", "").put("Vendor", "").put("Brand", "").put("Po", "")
				.put("Style", "").put("Id", "32").put("Picture", objServer.getBaseUrl() + "quonda2/picture.php?Name=A26-0990_201_63_42.jpg");
		// The second row is a copy of the first with count 3 and id 31.
		String sRows = new JSONArray().put(jRow).put(new JSONObject(jRow.toString()).put("DefectsCount", "3").put("Id", "31")).toString();
		// The fragment is made on its own with these two rows and added to the activity's content;
		// commitNow makes its view exist at once.
		DefectImagesFragment difDefects = DefectImagesFragment.newInstance(1, sRows, "A26-0990", "");

		diScreen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, difDefects).commitNow();
		ListView lvDefects = difDefects.getView().findViewById(R.id.lvDefects);
		// Row 0 has a count of 1, and its Defects line is hidden.
		View vRow = lvDefects.getAdapter().getView(0, null, lvDefects);
		assertEquals(View.GONE, vRow.findViewById(R.id.tvDefects).getVisibility());

		// the list reuses the row for the next defect
		lvDefects.getAdapter().getView(1, vRow, lvDefects);
		// Passing vRow as the convertView for row 1 reuses it, so its Defects line must follow the
		// new row's count of 3.
		assertEquals(View.VISIBLE, vRow.findViewById(R.id.tvDefects).getVisibility());
		assertEquals("Defects: 3", ((TextView) vRow.findViewById(R.id.tvDefects)).getText().toString());
	}

	@Test
	public void leavingBeforeTheAuditHasComeDoesNotCrash() {
		List<Runnable> lTasks = new ArrayList<>();

		// the request for the audit is held back until the user has gone back
		ShadowPausedAsyncTask.overrideExecutor(lTasks::add);
		// Capturing the task instead of running it holds the request back until after destroy.
		// Resetting the executor right after setup lets later tasks run normally.
		ActivityController<DefectImages> acImages = Robolectric.buildActivity(DefectImages.class,
				new Intent(RuntimeEnvironment.getApplication(), DefectImages.class).putExtra("AuditCode", "A26-0990")).setup();
		ShadowPausedAsyncTask.overrideExecutor(null);
		acImages.pause().stop().destroy();

		// The held request runs on its own thread after destroy, and idling the main looper then
		// hands its result to the destroyed activity; the test passes if nothing throws.
		Thread tRequest = new Thread(lTasks.get(0));
		tRequest.start();
		assertTrue(Host.waitFor(() -> !tRequest.isAlive()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAuditTheServerDoesNotKnowShowsItsMessage() {
		DefectImages diScreen = Robolectric.buildActivity(DefectImages.class, new Intent(RuntimeEnvironment.getApplication(), DefectImages.class)
				.putExtra("AuditCode", "A26-0000").putExtra("DateRange", "2026-01-01:2026-01-01").putExtra("Delete", "Y")).setup().get();

		// A26-0000 is not in the stub server's data, so only the toast appears and no tab is made.
		assertTrue(Host.waitFor(() -> ShadowToast.showedToast("No Audit Found")));
		assertEquals(0, ((TabLayout) diScreen.findViewById(R.id.tlTabs)).getTabCount());
	}
}
