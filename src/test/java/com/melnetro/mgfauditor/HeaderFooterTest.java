/*
 * Exercises the Dashboard header buttons. Each test logs in through Host.openDashboard, clicks a
 * button, and reads which activity the click started. click returns that activity's class name.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AuditServer;

/** The header's buttons on the Dashboard, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class HeaderFooterTest {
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

	/** Clicks iButton on aScreen; returns the class name of the screen it starts. */
	private static String click(Activity aScreen, int iButton) {
		aScreen.findViewById(iButton).performClick();

		// getNextStartedActivity removes the intent it returns, so successive clicks each read
		// their own. If a click starts nothing, it returns null and getComponent throws, failing
		// the test.
		return shadowOf(aScreen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachButtonOpensItsScreen() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		assertEquals(AuditorMode.class.getName(), click(aDashboard, R.id.ivAuditorMode));
		assertEquals(KpiMode.class.getName(), click(aDashboard, R.id.ivKpiMode));
		assertEquals(Search.class.getName(), click(aDashboard, R.id.ivSearch));
		assertEquals(SwarmMode.class.getName(), click(aDashboard, R.id.ivSwarmMode));
		assertEquals(ScheduleAudit.class.getName(), click(aDashboard, R.id.ivScheduleAudit));

		// The QA report button starts no screen. The null also shows that every earlier click's
		// intent was consumed.
		aDashboard.findViewById(R.id.ivQaReport).performClick();
		assertEquals(null, shadowOf(aDashboard).getNextStartedActivity());

		// The Dashboard button opens a new Dashboard and finishes the current one.
		assertEquals(Dashboard.class.getName(), click(aDashboard, R.id.ivDashboard));
		assertTrue(aDashboard.isFinishing());
	}

	@Test
	public void auditorModeOpensManagerModeForAManager() {
		// For sadia the same button opens ManagerMode instead of AuditorMode.
		assertEquals(ManagerMode.class.getName(), click(Host.openDashboard("sadia", "manage123"), R.id.ivAuditorMode));
	}

	@Test
	public void logoutForgetsTheUserAndOpensTheLoginScreen() {
		Dashboard aDashboard = Host.openDashboard("imran", "audit123");

		// Logout opens the App login screen, finishes the Dashboard, and sets both App.sUser and
		// the saved "User" preference to the empty string.
		assertEquals(App.class.getName(), click(aDashboard, R.id.btnLogout));
		assertTrue(aDashboard.isFinishing());
		assertEquals("", App.sUser);
		assertEquals("", aDashboard.getSharedPreferences("MgfInfo", 0).getString("User", null));
	}
}
