/*
 * Tests KpiMode, the screen that shows the server's KPI page in its WebView, against a stub audit
 * server that setUp starts anew before each test and tearDown stops after it. Each test logs in
 * through Host, builds KpiMode from an Intent carrying an AuditCode extra and sometimes an Action
 * extra, then checks what it left behind. That means the URL the WebView last loaded and the page
 * the server returns for it, the dialog on screen, the WebViewClient's choices for links and
 * errors, and toasts.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AuditServer;

/** KpiMode: the server's KPI page in a WebView, for the user and an audit. */
@RunWith(RobolectricTestRunner.class)
public class KpiModeTest {
	/**
	 * The running stub server; its base URL is the prefix of every expected KPI address below.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** KpiMode for the audit, as a Dashboard row starts it, once the manager has logged in. */
	private KpiMode openAudit(String sAuditCode) {
		// The expected URLs include App.sUser, the user this login leaves in place, so the login
		// must come before the activity is built.
		Host.login("sadia", "manage123");
		Intent inKpi = new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", sAuditCode);

		// setup() runs the activity through create, start and resume, so the WebView has been
		// handed its URL by the time this returns.
		return Robolectric.buildActivity(KpiMode.class, inKpi).setup().get();
	}

	@Test
	public void aDashboardRowShowsTheAuditsKpis() throws Exception {
		Dashboard aDashboard = Host.openDashboard("sadia", "manage123");
		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);
		int iRow = 0;

		// The row is found by its text rather than a fixed index, so the test does not depend on
		// the order of the list.
		while (lvAudits.getItemAtPosition(iRow).toString().equals("A26-0990") == false) {
			iRow++;
		}
		// The row's position doubles as its id here.
		lvAudits.performItemClick(lvAudits.getChildAt(iRow), iRow, iRow);
		// Robolectric only records the Intent Dashboard starts; building it turns that Intent into
		// a live KpiMode, just as the tap would.
		KpiMode kmAudit = Robolectric.buildActivity(KpiMode.class, shadowOf(aDashboard).getNextStartedActivity()).setup().get();
		String sUrl = shadowOf((WebView) kmAudit.findViewById(R.id.wvGraphs)).getLastLoadedUrl();

		assertEquals(objServer.getBaseUrl() + "quonda2/kpis.php?User=" + App.sUser + "&AuditCode=A26-0990", sUrl);
		// The page is fetched separately because the WebView under Robolectric only records the
		// URL; the asserts pass the page text as their message so a failure shows it.
		String sPage = Host.fetch(sUrl);
		assertTrue(sPage, sPage.contains("<td>Kidsville</td><td>1</td><td>9.4 %</td>"));
		assertTrue(sPage, sPage.contains("Karnaphuli Garments</td><td>Final</td><td>Fail</td><td>3</td><td>9.4 %"));
		assertFalse(sPage, sPage.contains("A26-1001"));
		// the footer's report button now serves this audit
		assertEquals("A26-0990", kmAudit.findViewById(R.id.ivQaReport).getContentDescription());
		// Without an Action extra no dialog opens, in contrast to the Download case in the next
		// test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the footer's KPI button: every audit of the user
		kmAudit.findViewById(R.id.ivKpiMode).performClick();
		KpiMode kmAll = Robolectric.buildActivity(KpiMode.class, shadowOf(kmAudit).getNextStartedActivity()).setup().get();
		sUrl = shadowOf((WebView) kmAll.findViewById(R.id.wvGraphs)).getLastLoadedUrl();
		// The footer's button drops the AuditCode parameter, so the page covers all audits and
		// includes A26-1001.
		assertEquals(objServer.getBaseUrl() + "quonda2/kpis.php?User=" + App.sUser, sUrl);
		sPage = Host.fetch(sUrl);
		assertTrue(sPage.contains("A26-1001"));
		// the DR counts the samples checked: 3 defective of 32 + 12, not of the sample sizes 32 + 20
		assertTrue(sPage, sPage.contains("<td>Kidsville</td><td>3</td><td>6.8 %</td>"));
	}

	@Test
	public void theSyncNotificationOpensTheQaReportChoice() {
		Host.login("sadia", "manage123");
		// The Action extra set to Download makes KpiMode open the report choice instead of only
		// showing the page.
		Intent inKpi = new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", "A26-0990").putExtra("Action", "Download");

		Robolectric.buildActivity(KpiMode.class, inKpi).setup();

		AlertDialog adReport = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(adReport.isShowing());
		assertEquals("Audit Code: A26-0990", shadowOf(adReport).getTitle().toString());
		// The item order matters: Email is first and Download second.
		assertEquals("Email QA Report", shadowOf(adReport).getItems()[0].toString());
		assertEquals("Download QA Report", shadowOf(adReport).getItems()[1].toString());
	}

	@Test
	public void linksOnTheServersHostStayAndOthersOpenOutside() {
		KpiMode kmAudit = openAudit("A26-0990");
		WebView wvGraphs = kmAudit.findViewById(R.id.wvGraphs);
		// The shadow hands back the client KpiMode installed, so its callbacks can be called
		// directly.
		WebViewClient wvcGraphs = shadowOf(wvGraphs).getWebViewClient();

		// the page's brand link, as the WebView resolves it
		assertFalse(wvcGraphs.shouldOverrideUrlLoading(wvGraphs, objServer.getBaseUrl() + "quonda2/kpis.php?User=" + App.sUser + "&Brand=23"));
		// False means the WebView keeps the link itself, so no outside activity is started.
		assertNull(shadowOf(kmAudit).getNextStartedActivity());

		// A host other than the server's returns true, and KpiMode hands the link to an
		// ACTION_VIEW Intent instead.
		assertTrue(wvcGraphs.shouldOverrideUrlLoading(wvGraphs, "https://www.example.com/help.html"));
		Intent inOutside = shadowOf(kmAudit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, inOutside.getAction());
		assertEquals("https://www.example.com/help.html", inOutside.getDataString());
	}

	@Test
	public void aFailedLoadShowsTheErrorPage() throws Exception {
		KpiMode kmAudit = openAudit("A26-0990");
		WebView wvGraphs = kmAudit.findViewById(R.id.wvGraphs);

		// the WebView reports that the page could not be reached
		shadowOf(wvGraphs).getWebViewClient().onReceivedError(wvGraphs, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				shadowOf(wvGraphs).getLastLoadedUrl());

		// After the error, the WebView is pointed at the bundled asset page instead of the failed
		// URL.
		assertEquals("file:///android_asset/error.html", shadowOf(wvGraphs).getLastLoadedUrl());
		// The asset's own text is read to confirm it is the page the user sees.
		assertTrue(new String(kmAudit.getAssets().open("error.html").readAllBytes()).contains("Unable to load the page"));
	}

	@Test
	public void offlineItWarns() {
		Host.login("sadia", "manage123");
		// Going offline before the build means the network check made while the activity starts
		// already finds no connection.
		Host.goOffline();

		Robolectric.buildActivity(KpiMode.class, new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", "A26-0990")).setup();

		assertEquals("Internet Connection Not Available!", ShadowToast.getTextOfLatestToast());
	}
}
