/*
 * Exercises the defect-types screen with Robolectric against a local AuditServer. Before each
 * test, the server is started and seeded with A26-0990's pictures, and sadia logs in. Each test
 * then opens KpiMode and makes its page's showDefectTypes call on the WebView bridge. From the
 * intent that call starts for a result, it builds DefectTypes. openForBrand keeps the KPI screen
 * and that intent in fields, so a test can hand DefectTypes' result back to the KPI screen.
 * pictures blocks until the picture grid reaches an exact size.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AuditServer;

/** DefectTypes: the defect-types page and the defect pictures, opened from the KPI page. */
@RunWith(RobolectricTestRunner.class)
public class DefectTypesTest {
	/**
	 * Started fresh for each test and stopped in tearDown, so one test's server records never
	 * reach another.
	 */
	private AuditServer objServer;
	/**
	 * Kept after openForBrand so a test can deliver DefectTypes' result to this same KPI screen.
	 */
	private KpiMode kmKpis;
	/**
	 * The intent KpiMode started for a result; it is both DefectTypes' start intent and the key
	 * receiveResult needs.
	 */
	private ShadowActivity.IntentForResult ifrDefectTypes;

	@Before
	public void setUp() throws Exception {
		// The server starts first because startServer sets the mgfauditor.server property the app
		// reads; the pictures and the login must reach this server.
		objServer = Host.startServer();
		Host.addAuditPictures(objServer);
		Host.grantPermissions();
		Host.login("sadia", "manage123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** The KPI page of the footer's button; its "Defect Types" button for the brand opens the screen. */
	private DefectTypes openForBrand(String sBrandId) throws Exception {
		// setup() runs create, start and resume, so the KPI WebView has been given its URL by the
		// time it is looked up.
		kmKpis = Robolectric.buildActivity(KpiMode.class, new Intent(RuntimeEnvironment.getApplication(), KpiMode.class)).setup().get();
		WebView wvKpis = kmKpis.findViewById(R.id.wvGraphs);

		// The page is fetched over HTTP because Robolectric's WebView loads nothing. tapPage then
		// makes the first Android.showDefectTypes call whose arguments include sBrandId.
		Host.tapPage(wvKpis, Host.fetch(shadowOf(wvKpis).getLastLoadedUrl()), "showDefectTypes", sBrandId);
		// The bridge call starts DefectTypes for a result rather than with a plain start; this
		// reads that pending request.
		ifrDefectTypes = shadowOf(kmKpis).getNextStartedActivityForResult();

		return Robolectric.buildActivity(DefectTypes.class, ifrDefectTypes.intent).setup().get();
	}

	/**
	 * Waits until the grid's adapter exists and holds exactly iCount items, failing the test if
	 * that does not happen within Host.waitFor's 20 s.
	 */
	private static GridView pictures(DefectTypes dtScreen, int iCount) {
		GridView gvPictures = dtScreen.findViewById(R.id.gvPictures);

		// An exact count rather than "any" lets a test wait for a reload that changes the set, as
		// 3 becoming 2 does below.
		assertTrue(Host.waitFor(() -> gvPictures.getAdapter() != null && gvPictures.getAdapter().getCount() == iCount));

		return gvPictures;
	}

	@Test
	public void itShowsTheBrandsDefectTypesAndZoomsAPicture() throws Exception {
		DefectTypes dtScreen = openForBrand("23");
		// The URL DefectTypes loaded tells which user and brand the screen passed on from the
		// bridge call.
		String sUrl = shadowOf((WebView) dtScreen.findViewById(R.id.wvGraphs)).getLastLoadedUrl();

		assertEquals(objServer.getBaseUrl() + "quonda2/defect-types.php?User=" + App.sUser + "&Brand=23", sUrl);
		String sPage = Host.fetch(sUrl);
		assertTrue(sPage, sPage.contains("<td>Workmanship</td><td>4</td><td>66.7 %</td>"));

		// A26-0990's three pictured defects (A26-1004 has none)
		GridView gvPictures = pictures(dtScreen, 3);
		// Row 1 is built fresh from the adapter and clicked at position 1. Of the three seeded
		// defects, that position is defect 32, the Broken Stitch in sample 9 on a sleeve, which
		// the title below shows.
		gvPictures.performItemClick(gvPictures.getAdapter().getView(1, null, gvPictures), 1, 1);

		View llZoom = dtScreen.findViewById(R.id.llZoom);
		assertEquals(View.VISIBLE, llZoom.getVisibility());
		assertEquals("201 - Broken Stitch\nA26-0990, Sample 9, Sleeve", ((TextView) dtScreen.findViewById(R.id.tvTitle)).getText().toString());
		assertTrue(dtScreen.findViewById(R.id.ivZoom) instanceof TouchImageView);

		// The first back only hides the zoom and keeps the screen; only the second one finishes
		// it.
		dtScreen.onBackPressed();
		assertEquals(View.GONE, llZoom.getVisibility());
		assertFalse(dtScreen.isFinishing());
		dtScreen.onBackPressed();
		assertTrue(dtScreen.isFinishing());
	}

	@Test
	public void thePagePicksADefectTypesPictures() throws Exception {
		DefectTypes dtScreen = openForBrand("23");
		WebView wvGraphs = dtScreen.findViewById(R.id.wvGraphs);
		// Waiting for the first three pictures makes the later count of 2 a result of the tap, not
		// of the initial load.
		pictures(dtScreen, 3);

		// Type 42 is the type_id of seeded defects 31 and 32 but not 33. Picking it should
		// therefore leave two pictures, led by defect 31's file.
		Host.tapPage(wvGraphs, Host.fetch(shadowOf(wvGraphs).getLastLoadedUrl()), "showDefectTypePictures", "42");

		GridView gvPictures = pictures(dtScreen, 2);
		assertTrue(gvPictures.getAdapter().getItem(0).toString().contains("A26-0990_202_999_15.jpg"));
		String sUrl = shadowOf(wvGraphs).getLastLoadedUrl();
		assertEquals(objServer.getBaseUrl() + "quonda2/defect-types.php?User=" + App.sUser + "&Brand=23&DefectType=42", sUrl);
		assertTrue(Host.fetch(sUrl).contains("<h4>Workmanship</h4><table><tr><th>Defect</th><th>Defects</th></tr><tr><td>202 - Open Seam</td><td>3</td></tr>"));
	}

	@Test
	public void theSpinnerStaysUntilThePageAndThePicturesHaveCome() throws Exception {
		DefectTypes dtScreen = openForBrand("23");
		WebView wvGraphs = dtScreen.findViewById(R.id.wvGraphs);
		// The client is taken so the test can fire the page's start and finish callbacks itself,
		// in the order it wants.
		WebViewClient wvcGraphs = shadowOf(wvGraphs).getWebViewClient();

		// the WebView starts the graph page; the pictures come before it has finished
		wvcGraphs.onPageStarted(wvGraphs, shadowOf(wvGraphs).getLastLoadedUrl(), null);
		pictures(dtScreen, 3);
		// The pictures are in, but the page has not finished, so the ProgressBox must still be
		// showing.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressBox && ShadowDialog.getLatestDialog().isShowing());

		wvcGraphs.onPageFinished(wvGraphs, shadowOf(wvGraphs).getLastLoadedUrl());
		// Once the page has finished too, no ProgressBox may remain showing.
		assertTrue(Host.waitForProgressBox());
	}

	@Test
	public void backToTheDefectRateReloadsTheKpisForTheFilters() throws Exception {
		DefectTypes dtScreen = openForBrand("23");
		WebView wvGraphs = dtScreen.findViewById(R.id.wvGraphs);

		// A null argument accepts the page's first backToDefectRateGraph call, whatever its
		// arguments.
		Host.tapPage(wvGraphs, Host.fetch(shadowOf(wvGraphs).getLastLoadedUrl()), "backToDefectRateGraph", null);

		assertTrue(dtScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dtScreen).getResultCode());
		// Hands DefectTypes' result and data to KpiMode under the intent it started with, as the
		// system would on return.
		shadowOf(kmKpis).receiveResult(ifrDefectTypes.intent, Activity.RESULT_OK, shadowOf(dtScreen).getResultIntent());

		// KpiMode reloads kpis.php with the brand the filters carried back, Brand=23.
		String sUrl = shadowOf((WebView) kmKpis.findViewById(R.id.wvGraphs)).getLastLoadedUrl();
		assertEquals(objServer.getBaseUrl() + "quonda2/kpis.php?User=" + App.sUser + "&Brand=23", sUrl);
		assertTrue(Host.fetch(sUrl).contains("<p>Brand: Kidsville</p>"));
	}

	@Test
	public void offlineThePicturesAreNotFetched() throws Exception {
		// The network goes away before the screen opens, so its first fetch already finds no
		// connection.
		Host.goOffline();

		DefectTypes dtScreen = openForBrand("23");

		assertTrue(Host.waitFor(() -> ShadowToast.showedToast("An ERROR occurred, please re-try")));
		assertTrue(ShadowToast.showedToast("Internet Connection Not Available!"));
		// A grid without an adapter shows that no picture list was loaded.
		assertEquals(null, ((GridView) dtScreen.findViewById(R.id.gvPictures)).getAdapter());
	}
}
