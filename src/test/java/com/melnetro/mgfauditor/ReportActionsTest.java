/*
 * Checks the long-press context menu on report rows, both in the Dashboard list and on
 * AuditorMode's schedule buttons. Host.longPress returns the menu's item labels and
 * Host.chooseMenuItem picks one. The items depend on who owns the audit, whether it is published,
 * whether the user is a manager, and whether the app is online. Each item's effect is checked
 * through the Intent it starts, the server row it changes, or the toast it shows. setUp adds
 * A26-0980 as an unpublished audit dated eight days back, and rows 0 to 2 follow the order
 * described in row()'s doc.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.AuditServer;

/** The report list's context menu (long press): Edit, Add Defect, Delete Defects/Images, Publish, Finalize, Email. */
@RunWith(RobolectricTestRunner.class)
public class ReportActionsTest {
	/**
	 * The menu offered for any row the user may only share: their own published audits and other
	 * auditors' audits.
	 */
	private static final List<String> SHARE_ONLY = Arrays.asList("Email Report", "Download Report");

	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.keepAudits(objServer, "A26-0990 A26-0995 A26-1001 A26-1002 A26-1003");
		Host.grantPermissions();
		// imran's own completed audit, not yet published, older than the seed's two
		Host.addAudit(objServer, "A26-0995", "A26-0980", "published", "N", "audit_date", LocalDate.now(ZoneId.of("GMT+05:00")).minusDays(8).toString());
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** Row iRow of the Dashboard's list (imran's: 0 A26-0995 published, 1 A26-0990 rahim's, 2 A26-0980). */
	private static View row(Activity aDashboard, int iRow) {
		// getChildAt counts only the rows the list has laid out, which holds for these three.
		return ((ListView) aDashboard.findViewById(R.id.lvAudits)).getChildAt(iRow);
	}

	@Test
	public void ownUnpublishedAuditsOfferTheEditItemsAndEditReportOpensAuditComments() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		// Only row 2, the user's own unpublished audit, gets the editing items, and they come
		// before the sharing items.
		assertEquals(SHARE_ONLY, Host.longPress(row(aDashboard, 0)));
		assertEquals(SHARE_ONLY, Host.longPress(row(aDashboard, 1)));
		assertEquals(Arrays.asList("Edit Report", "Add Defect", "Delete Defects/Images", "Publish Report", "Email Report",
				"Download Report"), Host.longPress(row(aDashboard, 2)));

		Host.chooseMenuItem("Edit Report");
		Intent inEdit = shadowOf(aDashboard).getNextStartedActivity();
		assertEquals(AuditComments.class.getName(), inEdit.getComponent().getClassName());
		assertEquals("A26-0980", inEdit.getStringExtra("AuditCode"));
		// These extras carry the audit's stored report id, stage, colour and result into
		// AuditComments, and Edit "Y" opens it for editing.
		assertEquals("14", inEdit.getStringExtra("ReportId"));
		assertEquals("Pre-Final", inEdit.getStringExtra("AuditStage"));
		assertEquals("#8e24aa", inEdit.getStringExtra("Color"));
		assertEquals("P", inEdit.getStringExtra("AuditResult"));
		assertEquals("Y", inEdit.getStringExtra("Edit"));
	}

	@Test
	public void addDefectDeleteDefectsAndEmailReportOpenTheirScreens() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		Host.longPress(row(aDashboard, 2));
		Host.chooseMenuItem("Add Defect");
		// Add Defect starts a chooser around an ACTION_PICK Intent instead of opening an app
		// screen.
		Intent inChooser = shadowOf(aDashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, inChooser.getAction());
		assertEquals(Intent.ACTION_PICK, ((Intent) inChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		Host.longPress(row(aDashboard, 2));
		Host.chooseMenuItem("Delete Defects/Images");
		Intent inDelete = shadowOf(aDashboard).getNextStartedActivity();
		String sDate = LocalDate.now(ZoneId.of("GMT+05:00")).minusDays(8).toString();
		assertEquals(DefectImages.class.getName(), inDelete.getComponent().getClassName());
		assertEquals("A26-0980", inDelete.getStringExtra("AuditCode"));
		// DateRange is the audit's date at both ends joined by a colon, for example the same day
		// eight days ago twice.
		assertEquals(sDate + ":" + sDate, inDelete.getStringExtra("DateRange"));
		assertEquals("Y", inDelete.getStringExtra("Delete"));

		Host.longPress(row(aDashboard, 2));
		Host.chooseMenuItem("Email Report");
		Intent inEmail = shadowOf(aDashboard).getNextStartedActivity();
		assertEquals(EmailReport.class.getName(), inEmail.getComponent().getClassName());
		assertEquals("A26-0980", inEmail.getStringExtra("AuditCode"));
	}

	@Test
	public void publishReportPublishesTheAuditOnTheServer() throws Exception {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		Host.longPress(row(aDashboard, 2));
		Host.chooseMenuItem("Publish Report");

		// The toast comes from the server's reply, so the test waits for it.
		assertTrue(Host.waitFor(() -> "The Audit Report A26-0980 has been Published successfully.".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Y", Host.row(objServer, "audits", "A26-0980").getString("published"));
		// Once the audit is published, its menu shrinks to the sharing items.
		assertEquals(SHARE_ONLY, Host.longPress(row(aDashboard, 2)));
	}

	@Test
	public void publishingAnAuditDeletedMeanwhileShowsTheServersError() throws Exception {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");
		// The row is deleted on the server after the list has loaded, so the app still offers
		// Publish and the server refuses it.
		Host.row(objServer, "audits", "A26-0980").put("deleted", "Y");

		Host.longPress(row(aDashboard, 2));
		Host.chooseMenuItem("Publish Report");

		assertTrue(Host.waitFor(() -> "Invalid Audit Code".equals(ShadowToast.getTextOfLatestToast())));
		// A refused publish leaves the row unpublished, so Publish is still offered.
		assertTrue(Host.longPress(row(aDashboard, 2)).contains("Publish Report"));
	}

	@Test
	public void aManagerFinalizesAPublishedReport() throws Exception {
		// For the manager, row 0 is A26-0995, published and owned by someone else, and the only
		// extra item offered is Finalize.
		Dashboard aDashboard = Host.openDashboard("sadia", "manage123");

		assertEquals(Arrays.asList("Finalize Report", "Email Report", "Download Report"), Host.longPress(row(aDashboard, 0)));
		Host.chooseMenuItem("Finalize Report");

		assertTrue(Host.waitFor(() -> "Audit Report Finalized Successfully".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Y", Host.row(objServer, "audits", "A26-0995").getString("finalized"));
		// a finalized report stays published
		assertEquals(Arrays.asList("Finalize Report", "Email Report", "Download Report"), Host.longPress(row(aDashboard, 0)));
	}

	@Test
	public void offlineTheListHasNoMenu() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");
		// Offline, a long press yields no menu at all.
		Host.setOnline(false);

		assertEquals(0, Host.longPress(row(aDashboard, 2)).size());
	}

	@Test
	public void auditorModeOffersTheDefectItemsForACompletedUnpublishedAudit() throws Exception {
		Host.login("imran", "audit123");
		// the schedule AuditorMode shows offline: the day's cached auditor-schedule.php reply
		try (FileWriter fwCache = new FileWriter(new File(Common.getAppDir(RuntimeEnvironment.getApplication()), "auditor-schedule.txt"))) {
			fwCache.write("{\"Status\":\"OK\",\"Today\":{\"Day\":\"Today\",\"Planned\":\"1\",\"Completed\":\"1\",\"Pending\":\"0\"},"
					+ "\"Audits\":[{\"DeviceId\":\"\",\"AuditCode\":\"A26-0980\",\"StyleId\":\"81\",\"AuditStage\":\"PF\","
					+ "\"AuditStageText\":\"Pre-Final\",\"AuditResult\":\"P\",\"ReportId\":\"14\",\"OnGoing\":\"N\",\"Color\":\"#8e24aa\","
					+ "\"Block\":\"5\",\"Completed\":\"Y\",\"SampleSize\":\"50\",\"Published\":\"N\"}]}");
		}
		Host.setOnline(false);
		AuditorMode aAuditorMode = Robolectric.buildActivity(AuditorMode.class).setup().get();
		// A one-element array lets the lambda store the button it finds.
		Button[] btAudit = new Button[1];
		assertTrue(Host.waitFor(() -> (btAudit[0] = findButton(aAuditorMode.getWindow().getDecorView(), "A26-0980")) != null));
		// Back online before the long press, because offline the menu is empty.
		Host.setOnline(true);

		assertEquals(Arrays.asList("Edit Report", "Add Defect", "Delete Defects/Images", "Publish Report", "Email Report",
				"Download Report"), Host.longPress(btAudit[0]));
		Host.chooseMenuItem("Delete Defects/Images");

		Intent inDelete = shadowOf(aAuditorMode).getNextStartedActivity();
		// In AuditorMode, DateRange is today's date in the default time zone, not the audit's
		// date.
		String sToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(DefectImages.class.getName(), inDelete.getComponent().getClassName());
		assertEquals(sToday + ":" + sToday, inDelete.getStringExtra("DateRange"));
		assertEquals("Y", inDelete.getStringExtra("Delete"));
	}

	/**
	 * Depth-first search in child order that returns the first Button whose text equals sText
	 * exactly; it returns null when nothing matches, including for any view that is neither a
	 * Button nor a ViewGroup.
	 */
	private static Button findButton(View vView, String sText) {
		if (vView instanceof Button && ((Button) vView).getText().toString().equals(sText)) {
			return (Button) vView;
		}
		for (int i = 0; vView instanceof ViewGroup && i < ((ViewGroup) vView).getChildCount(); i++) {
			Button btFound = findButton(((ViewGroup) vView).getChildAt(i), sText);
			if (btFound != null) {
				return btFound;
			}
		}
		return null;
	}
}
