/*
 * Checks the QA report PDF download through DownloadManager, from the Dashboard list's context
 * menu and from KpiMode's header icon. Robolectric's DownloadManager only records requests.
 * completeDownload therefore does the phone's side: it fetches the recorded URI into the recorded
 * destination, marks the request successful, broadcasts ACTION_DOWNLOAD_COMPLETE with the screen's
 * lDownloadId, and idles the main looper so the screen's receiver shows its toast. The tests then
 * read the saved PDF as ASCII text and look for the report's content and that toast.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.AuditServer;

/** The QA report download (qa-report.php through the DownloadManager), from the list's menu and the header. */
@RunWith(RobolectricTestRunner.class)
public class QaReportTest {
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.keepAudits(objServer, "A26-0990 A26-0995 A26-1001 A26-1002 A26-1003");
		Host.grantPermissions();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** The phone's DownloadManager part: fetches the screen's last request, saves it where asked and says it is done. */
	private static File completeDownload(HeaderFooter aScreen) throws Exception {
		DownloadManager dmManager = (DownloadManager) aScreen.getSystemService(Context.DOWNLOAD_SERVICE);
		// lDownloadId is the id the screen got back when it enqueued; the shadow request stored
		// under it holds the URI and the destination.
		ShadowDownloadManager.ShadowRequest srRequest = Shadow.extract(shadowOf(dmManager).getRequest(aScreen.lDownloadId));
		File fReport = new File(srRequest.getDestination().getPath());

		// The stream is closed by try-with-resources, and REPLACE_EXISTING lets a second download
		// overwrite a file already written to the same path.
		try (InputStream isReport = new URL(srRequest.getUri().toString()).openStream()) {
			Files.copy(isReport, fReport.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The status is set before the broadcast goes out, so the request already reads as
		// successful when the screen handles it.
		srRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		aScreen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, aScreen.lDownloadId));
		// Idling runs the screen's receiver, so its toast exists before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();

		return fReport;
	}

	@Test
	public void downloadReportSavesThePdfOfTheAuditsRecord() throws Exception {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		Host.longPress(((ListView) aDashboard.findViewById(R.id.lvAudits)).getChildAt(0));
		// The first row is A26-0995, and the request the menu builds names that code twice: in the
		// URL and in the file name.
		Host.chooseMenuItem("Download Report");

		DownloadManager dmManager = (DownloadManager) aDashboard.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest srRequest = Shadow.extract(shadowOf(dmManager).getRequest(aDashboard.lDownloadId));
		assertEquals(objServer.getBaseUrl() + "quonda2/qa-report.php?User=e18fdc9fa7cc2b5f4e497d21a48ea3b7&AuditCode=A26-0995",
				srRequest.getUri().toString());
		// The file goes to the downloads directory, named after the audit code plus ".pdf".
		assertEquals(new File(Common.getDownloadsDir(), "A26-0995.pdf").getPath(), srRequest.getDestination().getPath());

		String sPdf = new String(Files.readAllBytes(completeDownload(aDashboard).toPath()), StandardCharsets.US_ASCII);
		assertTrue(sPdf.startsWith("%PDF-1.4\n") && sPdf.endsWith("%%EOF\n"));
		// PDF literal strings escape parentheses with a backslash, so the Java text \\( matches \(
		// in the file.
		assertTrue(sPdf, sPdf.contains("(QA Report: A26-0995) Tj") && sPdf.contains("(Vendor: Crescent Knitwear   Brand: Northline) Tj")
				&& sPdf.contains("(Result: Pass) Tj") && sPdf.contains("(Sample 7: 101 - Slub \\(Minor\\)) Tj"));
		assertEquals("Audit Report: A26-0995 Downloaded successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHeadersQaReportOffersEmailAndDownloadForTheShownAudit() throws Exception {
		// Only the login is needed; KpiMode is then built directly with the extra a Dashboard row
		// would pass.
		Host.login("imran", "audit123");
		// as a Dashboard row's tap opens it
		Intent inKpiMode = new Intent(RuntimeEnvironment.getApplication(), KpiMode.class).putExtra("AuditCode", "A26-0990");
		KpiMode aKpiMode = Robolectric.buildActivity(KpiMode.class, inKpiMode).setup().get();

		aKpiMode.findViewById(R.id.ivQaReport).performClick();
		AlertDialog adChoices = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title carries the audit code shown on the screen.
		assertEquals("Audit Code: A26-0990", shadowOf(adChoices).getTitle().toString());
		Host.chooseMenuItem("Email QA Report");
		Intent inEmail = shadowOf(aKpiMode).getNextStartedActivity();
		assertEquals(EmailReport.class.getName(), inEmail.getComponent().getClassName());
		assertEquals("A26-0990", inEmail.getStringExtra("AuditCode"));

		// The icon is clicked again to bring the choices back for the second option.
		aKpiMode.findViewById(R.id.ivQaReport).performClick();
		Host.chooseMenuItem("Download QA Report");
		String sPdf = new String(Files.readAllBytes(completeDownload(aKpiMode).toPath()), StandardCharsets.US_ASCII);
		// This audit's report reads Fail, while A26-0995's reads Pass, so each report comes from
		// its own record.
		assertTrue(sPdf, sPdf.contains("(QA Report: A26-0990) Tj") && sPdf.contains("(Result: Fail) Tj"));
		assertEquals("Audit Report: A26-0990 Downloaded successfully.", ShadowToast.getTextOfLatestToast());
	}
}
