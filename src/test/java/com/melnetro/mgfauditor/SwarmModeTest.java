/*
 * Tests the map screen for the manager account against a local audit server. Each test logs in,
 * taps the dashboard's swarm mode icon, builds the map screen from that intent and waits for the
 * progress dialog to close. The status buttons All, Failed, Final and Ongoing reload the markers
 * and the summary line. Marker taps fill the info window or the side list of audits. The map
 * fragment's view holds one child per marker plus the info window when one is open, which is told
 * apart by its Marker tag, and private map fields are read by reflection to check the camera.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.AuditServer;

/** SwarmMode: the map of vendors and auditors, and the audits of the auditors by state. */
@RunWith(RobolectricTestRunner.class)
public class SwarmModeTest {
	/**
	 * The vendor markers in the order the map adds them. Each status lists them before any auditor
	 * markers, and assertions compare whole lists, so order counts.
	 */
	private static final List<String> VENDORS = Arrays.asList("Triple Tree Solutions", "Crescent Knitwear",
			"Ravi Denim Mills", "Savar Apparels Ltd", "Karnaphuli Garments");

	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();

		// the five audits of the seed these tests count, whatever other tests add to it
		Host.keepAudits(objServer, "A26-0990 A26-0995 A26-1001 A26-1002 A26-1003");
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void opensOnVendorsAndAuditorsAndAllShowsTheAuditorsWithAudits() throws Exception {
		SwarmMode aSwarm = open();

		// Two auditor markers follow the vendors. The summary splits the 5 kept audits as 3 in
		// Pakistan and 2 in Bangladesh.
		assertEquals(markers("Imran Qureshi", "Rahim Uddin"), markers(aSwarm));
		assertEquals("5 TOTAL AUDITS - PAKISTAN: 3 - BANGLADESH: 2", summary(aSwarm));
		// The first load puts the camera on the head office at zoom 12. After All it is zoom 10,
		// while the markers and totals are the same.
		assertCamera(aSwarm, 12);

		// A vendor's window shows its name and address, one per line.
		assertEquals("Ravi Denim Mills\n21 km Ferozepur Road, Lahore\n", tap(aSwarm, "Ravi Denim Mills"));
		// the auditor is at the last location he sent
		assertEquals("Imran Qureshi\nRecorded at: " + LocalDate.now(ZoneId.of("GMT+05:00")) + " 10:05:00\n",
				tap(aSwarm, "Imran Qureshi"));

		click(aSwarm, "All");
		assertEquals(markers("Imran Qureshi", "Rahim Uddin"), markers(aSwarm));
		assertEquals("5 TOTAL AUDITS - PAKISTAN: 3 - BANGLADESH: 2", summary(aSwarm));
		assertCamera(aSwarm, 10);
	}

	@Test
	public void failedListsTheAuditorsFailedAuditsAndOpensKpiMode() throws Exception {
		SwarmMode aSwarm = open();

		// Failed keeps only the auditor with a failed audit, and the totals drop to that single
		// audit.
		click(aSwarm, "Failed");
		assertEquals(markers("Rahim Uddin"), markers(aSwarm));
		assertEquals("1 TOTAL AUDITS - PAKISTAN: 0 - BANGLADESH: 1", summary(aSwarm));

		// the info window stays blank; the auditor's audits go to the side list
		assertEquals("", tap(aSwarm, "Rahim Uddin"));
		assertEquals(View.VISIBLE, aSwarm.findViewById(R.id.llDetails).getVisibility());
		assertEquals("Rahim Uddin", ((TextView) aSwarm.findViewById(R.id.tvVendor)).getText().toString());

		// Tapping a row of a finished audit opens KpiMode for that audit's code.
		View vRow = rows(aSwarm).get(0);
		assertEquals("A26-0990\nAuditor:\nRahim Uddin\nPO:\nPO-60300\n", text(vRow));
		vRow.performClick();

		Intent inKpi = shadowOf(aSwarm).getNextStartedActivity();
		assertEquals(KpiMode.class.getName(), inKpi.getComponent().getClassName());
		assertEquals("A26-0990", inKpi.getStringExtra("AuditCode"));
	}

	@Test
	public void finalListsEachAuditorsFinalAudits() throws Exception {
		SwarmMode aSwarm = open();

		click(aSwarm, "Final");
		assertEquals(markers("Imran Qureshi", "Rahim Uddin"), markers(aSwarm));
		assertEquals("2 TOTAL AUDITS - PAKISTAN: 0 - BANGLADESH: 2", summary(aSwarm));

		// Each auditor's marker lists only that auditor's audits under the current status.
		tap(aSwarm, "Imran Qureshi");
		assertEquals(1, rows(aSwarm).size());
		assertEquals("A26-1002\nAuditor:\nImran Qureshi\nPO:\nPO-45002\n", text(rows(aSwarm).get(0)));

		tap(aSwarm, "Rahim Uddin");
		assertEquals("A26-0990\nAuditor:\nRahim Uddin\nPO:\nPO-60300\n", text(rows(aSwarm).get(0)));

		// a vendor's marker carries no audits: its name over an empty list
		tap(aSwarm, "Savar Apparels Ltd");
		assertEquals("Savar Apparels Ltd", ((TextView) aSwarm.findViewById(R.id.tvVendor)).getText().toString());
		assertEquals(0, rows(aSwarm).size());

		// Back closes the window and then the panel
		aSwarm.onBackPressed();
		// The first Back removes the info window at once.
		assertNull(window(aSwarm));
		// The panel hides after a delay, hence the 250 ms idle. The screen itself stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(View.GONE, aSwarm.findViewById(R.id.llDetails).getVisibility());
		assertFalse(aSwarm.isFinishing());
	}

	@Test
	public void ongoingShowsOnlyStartedAuditsOrTheTotalOfNone() throws Exception {
		SwarmMode aSwarm = open();

		click(aSwarm, "Ongoing");
		assertEquals(VENDORS, markers(aSwarm));
		assertEquals("0 TOTAL AUDITS - PAKISTAN: 0 - BANGLADESH: 0", summary(aSwarm));

		// the auditor starts A26-1001 (what audit-progress.php saves)
		JSONObject jAudit = Host.row(objServer, "audits", "A26-1001");
		// Edits the server's row in place. A checked count and a start time make the audit ongoing
		// on the next load.
		jAudit.put("sample_checked", "12").put("start_datetime", jAudit.getString("audit_date") + " 10:02:00");

		// Tapping Ongoing again reloads from the server, so the edit shows.
		click(aSwarm, "Ongoing");
		assertEquals(markers("Imran Qureshi"), markers(aSwarm));
		assertEquals("1 TOTAL AUDITS - PAKISTAN: 1 - BANGLADESH: 0", summary(aSwarm));

		tap(aSwarm, "Imran Qureshi");
		View vRow = rows(aSwarm).get(0);
		assertEquals("A26-1001\nAuditor:\nImran Qureshi\nPO:\nPO-45001\n", text(vRow));

		// an audit without a result yet opens no KPIs; tapping the window closes it
		vRow.performClick();
		// The audit has no result yet, so the row tap starts nothing.
		assertNull(shadowOf(aSwarm).getNextStartedActivity());
		window(aSwarm).performClick();
		assertNull(window(aSwarm));
	}

	@Test
	public void offlineTellsTheUserAndLeavesTheMapEmpty() throws Exception {
		ActivityController<SwarmMode> acSwarm = Robolectric.buildActivity(SwarmMode.class, swarmIntent());
		// The network is removed before setup, so the very first load already finds no connection.
		shadowOf((ConnectivityManager) acSwarm.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		SwarmMode aSwarm = acSwarm.setup().get();
		waitLoaded();

		// The connection toast is shown, then the error toast, which ends up last.
		assertTrue(ShadowToast.showedToast("Internet Connection Not Available!"));
		assertEquals("An ERROR occurred, please re-try", ShadowToast.getTextOfLatestToast());
		assertEquals(new ArrayList<String>(), markers(aSwarm));
	}

	@Test
	public void serverErrorIsShown() throws Exception {
		Intent inSwarm = swarmIntent();
		// the manager's account is gone from the server since the login
		JSONArray jsaUsers = objServer.getData().getJSONArray("users");
		// Removes the entry at index 1, which the comment above takes to be the logged-in manager,
		// so this depends on the order of users in the seed.
		jsaUsers.remove(1);

		SwarmMode aSwarm = Robolectric.buildActivity(SwarmMode.class, inSwarm).setup().get();
		waitLoaded();

		assertEquals("Invalid User", ShadowToast.getTextOfLatestToast());
		// The summary keeps its loading text when the load is refused.
		assertEquals("Loading audit locations...", summary(aSwarm));
	}

	/** The manager logs in and taps the header's swarm mode on the dashboard. */
	private Intent swarmIntent() {
		// The manager logs in here, so the map screen opens with a manager's intent.
		Activity aDashboard = Robolectric.buildActivity(Dashboard.class, Host.login("sadia", "manage123")).setup().get();

		aDashboard.findViewById(R.id.ivSwarmMode).performClick();
		return shadowOf(aDashboard).getNextStartedActivity();
	}

	private SwarmMode open() {
		SwarmMode aSwarm = Robolectric.buildActivity(SwarmMode.class, swarmIntent()).setup().get();

		waitLoaded();
		return aSwarm;
	}

	/** The progress box of the last load is closed. */
	private static void waitLoaded() {
		// Passes once the latest dialog exists and is no longer showing, which assumes the
		// progress dialog is the latest one.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The user taps one of the status buttons. */
	private static void click(Activity aSwarm, String sButton) {
		// Status buttons are found by their text among the touchable views. Each click triggers a
		// reload, and this waits for it.
		for (View vButton : aSwarm.getWindow().getDecorView().getTouchables()) {
			if (vButton instanceof TextView && ((TextView) vButton).getText().toString().equals(sButton)) {
				vButton.performClick();
				waitLoaded();
				return;
			}
		}
		// Fails the test when no touchable view carries that label.
		throw new AssertionError("No button " + sButton);
	}

	private static String summary(Activity aSwarm) {
		return ((TextView) aSwarm.findViewById(R.id.tvSummary)).getText().toString();
	}

	private static List<String> markers(String... sAuditors) {
		// Builds the expected list: the vendors first, then the named auditors.
		List<String> lMarkers = new ArrayList<String>(VENDORS);
		lMarkers.addAll(Arrays.asList(sAuditors));
		return lMarkers;
	}

	/** The view of the map stand-in: a view per marker, and the info window shown. */
	private static ViewGroup map(Activity aSwarm) {
		// The map fragment is a platform Fragment, so it is looked up through getFragmentManager.
		return (ViewGroup) aSwarm.getFragmentManager().findFragmentById(R.id.gMap).getView();
	}

	private static List<String> markers(Activity aSwarm) {
		List<String> lTitles = new ArrayList<String>();

		for (int i = 0; i < map(aSwarm).getChildCount(); i++) {
			// Children tagged with a Marker are the info window. Every other child is a marker,
			// named by its content description.
			if (!(map(aSwarm).getChildAt(i).getTag() instanceof Marker)) {
				lTitles.add(map(aSwarm).getChildAt(i).getContentDescription().toString());
			}
		}
		return lTitles;
	}

	private static View window(Activity aSwarm) {
		for (int i = 0; i < map(aSwarm).getChildCount(); i++) {
			if (map(aSwarm).getChildAt(i).getTag() instanceof Marker) {
				return map(aSwarm).getChildAt(i);
			}
		}
		return null;
	}

	/** The user taps a marker; returns the text its info window shows. */
	private static String tap(Activity aSwarm, String sTitle) {
		for (int i = 0; i < map(aSwarm).getChildCount(); i++) {
			View vMarker = map(aSwarm).getChildAt(i);

			// A child with no description compares as empty, so the info window never matches a
			// title.
			if (sTitle.contentEquals(vMarker.getContentDescription() == null ? "" : vMarker.getContentDescription())) {
				vMarker.performClick();
				Host.waitFor(() -> true);
				// Returns the visible text of the window the tap opened.
				return text(window(aSwarm));
			}
		}
		throw new AssertionError("No marker " + sTitle);
	}

	/** The rows the side list shows. */
	private static List<View> rows(Activity aSwarm) {
		ListView lvAudits = (ListView) aSwarm.findViewById(R.id.lvAudits);
		List<View> lRows = new ArrayList<View>();

		// Waits for a layout pass so the child count matches the adapter. Only laid-out rows are
		// returned.
		Host.waitFor(() -> !lvAudits.isLayoutRequested());
		for (int i = 0; i < lvAudits.getChildCount(); i++) {
			lRows.add(lvAudits.getChildAt(i));
		}
		return lRows;
	}

	private static String text(View vView) {
		StringBuilder sbText = new StringBuilder();

		// Hidden views and everything under them are skipped.
		if (vView.getVisibility() == View.VISIBLE) {
			if (vView instanceof TextView && ((TextView) vView).getText().length() > 0) {
				// Each visible non-empty TextView adds its trimmed text and a newline, depth
				// first. For example, an audit row gives its code, Auditor:, the name, PO: and the
				// PO number.
				sbText.append(((TextView) vView).getText().toString().trim()).append('\n');
			}
			for (int i = 0; vView instanceof ViewGroup && i < ((ViewGroup) vView).getChildCount(); i++) {
				sbText.append(text(((ViewGroup) vView).getChildAt(i)));
			}
		}
		return sbText.toString();
	}

	/** The map's camera (private in the stand-in) is on the head office at iZoom. */
	private static void assertCamera(Activity aSwarm, float fZoom) throws Exception {
		// Reads gmMap, then its llCamera and fZoom, by field name. Renaming any of these fields
		// breaks this helper.
		Object objMap = field(aSwarm.getFragmentManager().findFragmentById(R.id.gMap), "gmMap");
		Object objCamera = field(objMap, "llCamera");

		// Coordinates allow 1e-9 degrees of difference, while the zoom must match exactly.
		assertEquals(31.409070, (Double) field(objCamera, "dLatitude"), 1e-9);
		assertEquals(74.226540, (Double) field(objCamera, "dLongitude"), 1e-9);
		assertEquals(fZoom, (Float) field(objMap, "fZoom"), 0);
	}

	private static Object field(Object objOwner, String sName) throws Exception {
		// getDeclaredField looks only in the object's own class, not its superclasses.
		// setAccessible lets a private field be read.
		Field fField = objOwner.getClass().getDeclaredField(sName);

		fField.setAccessible(true);
		return fField.get(objOwner);
	}
}
