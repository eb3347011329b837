/*
 * Drives the Dashboard activity against a stub audit server that is started fresh for each test.
 * The audit list loads 25 rows a page and fetches the next page when its last row is selected.
 * With the network off, the first page is read back from the phone. A row's tap starts KpiMode,
 * and its icon expands the audit's details and picture. The offline checks build a second
 * Dashboard only after a first one has loaded while online.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import stubserver.AuditServer;

/** Dashboard: the audits.php list, its paging, the offline cache, a row's tap and its details. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	/**
	 * The stub server for one test; tearDown stops it, so the next test starts from its own seed
	 * again.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		// The list's content and order below follow from these five audit codes: A26-0995 and
		// A26-0990 are the two rows the list shows first.
		Host.keepAudits(objServer, "A26-0990 A26-0995 A26-1001 A26-1002 A26-1003");
		Host.grantPermissions();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void listShowsTheAuditsTheLastRowLoadsTheNextPageAndOfflineTheFirstPageIsKept() throws Exception {
		// 48 more completed audits, older than the seed's two: 50 in all, two full pages
		for (int i = 10; i < 58; i++) {
			// Adds audit A25-07i dated 2025-01-01 plus i days, for i from 10 to 57. For example, i
			// = 10 gives A25-0710 dated 2025-01-11, the oldest, which is why it is expected last,
			// at position 49.
			Host.addAudit(objServer, "A26-0995", "A25-07" + i, "audit_date", LocalDate.of(2025, 1, 1).plusDays(i).toString());
		}

		Dashboard aDashboard = Host.openDashboard("imran", "audit123");
		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);
		String sScreen = Host.screenText(aDashboard);

		// Only the first page of 25 is loaded at first, and the screen text begins with the menu
		// item and then the newest audit's row.
		assertEquals(25, lvAudits.getCount());
		assertTrue(sScreen, sScreen.startsWith("Logout\nA26-0995\nCrescent Knitwear\n{PF}\nMGF Garment Audit\nA26-0990\n"));

		// Selecting row 24, the last one loaded, asks for the second page; waitFor polls until the
		// count reaches 50.
		lvAudits.setSelection(24);
		assertTrue(Host.waitFor(() -> lvAudits.getCount() == 50));
		assertEquals("A25-0710", lvAudits.getItemAtPosition(49).toString());
		// the end: the next page is empty, and the rows shown stay without a word
		View vLoading = aDashboard.findViewById(R.id.llLoading);
		lvAudits.setSelection(49);
		// Either the loading footer or a toast proves that a third page was asked for. The
		// following wait lets the request finish before the count and the absence of any toast are
		// checked.
		assertTrue(Host.waitFor(() -> vLoading.isShown() || ShadowToast.shownToastCount() > 0));
		Host.waitFor(() -> false == vLoading.isShown());
		assertEquals(50, lvAudits.getCount());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// With the network off, a new Dashboard must fill its list from what the first one kept,
		// starting with A26-0995 just as it did online.
		Host.setOnline(false);
		ListView lvOffline = Robolectric.buildActivity(Dashboard.class).setup().get().findViewById(R.id.lvAudits);
		assertTrue(Host.waitFor(() -> lvOffline.getCount() > 0));
		assertEquals("A26-0995", lvOffline.getItemAtPosition(0).toString());
	}

	@Test
	public void rowTapOpensKpiModeAndTheArrowShowsTheDetailsWithThePicture() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");
		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);
		// The first child is the A26-0995 row, as the order checked in the first test shows.
		View vRow = lvAudits.getChildAt(0);

		lvAudits.performItemClick(vRow, 0, 0);
		Intent inKpiMode = shadowOf(aDashboard).getNextStartedActivity();
		assertEquals(KpiMode.class.getName(), inKpiMode.getComponent().getClassName());
		assertEquals("A26-0995", inKpiMode.getStringExtra("AuditCode"));

		// The picture arrives asynchronously, so the wait holds until the row's drawable is a
		// bitmap 48 pixels wide, the served picture.
		vRow.findViewById(R.id.ivIcon).performClick();
		ImageView ivPicture = vRow.findViewById(R.id.ivPicture);
		assertTrue(Host.waitFor(() -> ivPicture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ivPicture.getDrawable()).getBitmap().getWidth() == 48));
		String sScreen = Host.screenText(aDashboard);
		// DHU 4.00% matches 2 defects over a sample of 50 (2 / 50 × 100). ETD's value is left
		// unchecked.
		assertTrue(sScreen, sScreen.contains("SAMPLE SIZE: 50\nDEFECTS: 2\nDHU: 4.00%\nPO NO: PO-45001\nSTYLE NO: NL-TS-1001\n"
				+ "BRAND: Northline\nSEASON: SS27\nAUDIT STAGE: Pre-Final\nETD: "));
	}

	@Test
	public void offlineTheCachedListIsShownAndRowsDoNotOpen() {
		Host.openDashboard("imran", "audit123");
		Host.setOnline(false);

		Dashboard aDashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);
		// Offline, only the two cached audits are listed, A26-0995 first and then A26-0990.
		assertTrue(Host.waitFor(() -> lvAudits.getCount() == 2));
		assertEquals("A26-0990", lvAudits.getItemAtPosition(1).toString());

		// An offline tap must show the toast and start no activity.
		lvAudits.performItemClick(lvAudits.getChildAt(0), 0, 0);
		assertEquals("You are in Offline Mode!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(aDashboard).getNextStartedActivity());
	}
}
