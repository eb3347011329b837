/*
 * Checks that AuditProgression and BrandProgression load the matching server page into their
 * wvGraphs WebView. open() builds KpiMode for one audit, fetches the page its WebView loaded, and
 * uses Host.tapPage to call the named page method. It then builds the target screen from the
 * Intent that call started and returns the URL that screen loaded. One more test passes a
 * comma-separated list of audits in the "Audits" extra. The last test replays a redirect's
 * callbacks to show that no progress box is left open.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AuditServer;

/** AuditProgression and BrandProgression, opened from the KPI page of an audit. */
@RunWith(RobolectricTestRunner.class)
public class ProgressionTest {
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("sadia", "manage123");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** Taps the KPI page's button for the audit and returns the page the screen it opens loads. */
	private String open(String sMethod, Class<? extends Activity> cScreen) throws Exception {
		// KpiMode hands its AuditCode on to the screen it opens, so the URL must end with this
		// code.
		Intent inKpi = new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", "A26-0990");
		KpiMode kmAudit = Robolectric.buildActivity(KpiMode.class, inKpi).setup().get();
		WebView wvKpis = kmAudit.findViewById(R.id.wvGraphs);

		// The fetched page is given to tapPage together with the method name, so the call goes
		// through the page the WebView actually loaded.
		Host.tapPage(wvKpis, Host.fetch(shadowOf(wvKpis).getLastLoadedUrl()), sMethod, null);
		Activity aScreen = Robolectric.buildActivity(cScreen, shadowOf(kmAudit).getNextStartedActivity()).setup().get();

		// The returned value is the URL, not the page; tests fetch it themselves when they need
		// the content.
		return shadowOf((WebView) aScreen.findViewById(R.id.wvGraphs)).getLastLoadedUrl();
	}

	@Test
	public void auditProgressionLoadsItsPageForTheAudit() throws Exception {
		String sUrl = open("showAuditProgression", AuditProgression.class);

		// The URL is the server base, then the page path, then User=App.sUser and the audit code.
		assertEquals(objServer.getBaseUrl() + "quonda2/audit-progression.php?User=" + App.sUser + "&AuditCode=A26-0990", sUrl);
		String sPage = Host.fetch(sUrl);
		// The stage row reads 32 of 32 samples, which is 100.0 %.
		assertTrue(sPage, sPage.contains("<td>Final</td><td>32 of 32</td><td>100.0 %</td><td>Completed</td>"));
	}

	@Test
	public void brandProgressionLoadsItsPageForTheAudit() throws Exception {
		String sUrl = open("showBrandProgression", BrandProgression.class);

		assertEquals(objServer.getBaseUrl() + "quonda2/brand-progression.php?User=" + App.sUser + "&AuditCode=A26-0990", sUrl);
		String sPage = Host.fetch(sUrl);
		assertTrue(sPage, sPage.contains("<tr><td>Kidsville</td><td>1</td><td>1</td><td>0</td><td>1</td><td>3</td><td>9.4 %</td></tr>"));
	}

	@Test
	public void brandProgressionSendsAListOfAuditsWhole() throws Exception {
		// The list goes in one extra, with a comma and a space between codes.
		Intent inBrand = new Intent(RuntimeEnvironment.getApplication(), BrandProgression.class).putExtra("Audits", "A26-0990, A26-1002");
		BrandProgression bpAudits = Robolectric.buildActivity(BrandProgression.class, inBrand).setup().get();
		String sPage = Host.fetch(shadowOf((WebView) bpAudits.findViewById(R.id.wvGraphs)).getLastLoadedUrl());

		// The page echoes the list unsplit, which shows the screen sends the whole string, not
		// just its first code.
		assertTrue(sPage, sPage.contains("<p>Audits: A26-0990, A26-1002</p>"));
		assertTrue(sPage, sPage.contains("<tr><td>Kidsville</td><td>1</td>"));
	}

	@Test
	public void aRedirectedPageLeavesNoProgressBox() {
		Intent inAudit = new Intent(RuntimeEnvironment.getApplication(), AuditProgression.class).putExtra("AuditCode", "A26-0990");
		WebView wvGraphs = Robolectric.buildActivity(AuditProgression.class, inAudit).setup().get().findViewById(R.id.wvGraphs);
		WebViewClient wvcGraphs = shadowOf(wvGraphs).getWebViewClient();
		String sUrl = shadowOf(wvGraphs).getLastLoadedUrl();

		// the server redirects: the page starts twice and finishes once
		wvcGraphs.onPageStarted(wvGraphs, sUrl, null);
		wvcGraphs.onPageStarted(wvGraphs, sUrl, null);
		wvcGraphs.onPageFinished(wvGraphs, sUrl);

		assertTrue(Host.waitForProgressBox());
	}
}
