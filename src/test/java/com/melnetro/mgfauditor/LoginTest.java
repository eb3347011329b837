/*
 * Tests the login screen, App, and what it leaves behind, against a stub audit server that is
 * started before and stopped after each test. The tests cover online login with the user's reply
 * stored in the USER_INFO preferences, failed and empty logins, and offline login. They also cover
 * the version check, logout, fingerprint login and location reports. Most steps that depend on a
 * server reply wait through Host.waitFor, since the reply arrives asynchronously. typeLogin,
 * assertOfflineLoginRefused and loginThenLogout chain the screens: loginThenLogout leaves stored
 * credentials, which the offline and fingerprint tests then rely on.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.AuditServer;

/** The jobs of the login screen (App): login, offline login, version, logout, fingerprint login, location. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AuditServer objServer;
	private Context objContext;
	/**
	 * The same preferences file App writes, read back to check what login and logout stored.
	 */
	private SharedPreferences spSettings;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();

		objContext = RuntimeEnvironment.getApplication();
		spSettings = objContext.getSharedPreferences(App.USER_INFO, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void loginStoresTheReplyAndOpensDashboard() throws Exception {
		// Host.login returns the Intent the login started; it must name Dashboard.
		Intent inNext = Host.login("imran", "audit123");

		assertEquals(Dashboard.class.getName(), inNext.getComponent().getClassName());

		JSONObject jUser = Host.user(objServer, "imran");
		// Each stored value is compared with the stub server's own record for the user, so the
		// test holds whatever that data contains.
		assertEquals(jUser.getString("token"), spSettings.getString("User", ""));
		assertEquals(jUser.getString("email"), spSettings.getString("Email", ""));
		// The PasswordChanged flag is stored under a key built from the token, so each user's flag
		// is kept apart.
		assertEquals(jUser.getString("password_changed"), spSettings.getString(jUser.getString("token") + "_PasswordChanged", ""));
		// Vendors are stored as a JSON object keyed by vendor id as a string, here "11".
		assertEquals("Crescent Knitwear", new JSONObject(spSettings.getString("Vendors", "")).getString("11"));
		assertEquals(objServer.getData().getJSONArray("reports").length(), new JSONArray(spSettings.getString("Reports", "")).length());
		assertEquals("N", spSettings.getString("AuditsManager", ""));

		// The token is also written as JSON to login.txt in the app's directory.
		File fLogin = new File(Common.getAppDir(objContext), "login.txt");
		assertEquals(jUser.getString("token"), new JSONObject(new String(Files.readAllBytes(fLogin.toPath()), StandardCharsets.UTF_8)).getString("User"));
	}

	@Test
	public void loginWithAWrongPasswordShowsTheServersMessage() {
		App aLogin = typeLogin("imran", "wrong-password");

		// The server's refusal arrives asynchronously, so the test waits for any toast before
		// reading it.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Invalid Username or Password", ShadowToast.getTextOfLatestToast());
		// The button is enabled again, so the user can retry.
		assertTrue(aLogin.findViewById(R.id.btnLogin).isEnabled());
		assertNull(shadowOf(aLogin).getNextStartedActivity());
	}

	@Test
	public void loginWithoutPasswordAsksForIt() {
		App aLogin = typeLogin("imran", "");

		// No wait for the server here: only the main looper's pending tasks are run, and the toast
		// must already be there afterwards.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Please enter your Password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aLogin).getNextStartedActivity());
	}

	@Test
	public void offlineLoginTakesTheLastOnlineLogin() throws Exception {
		// A successful online login followed by logout gives the offline check credentials to
		// compare against.
		loginThenLogout("imran", "audit123");
		goOffline();

		App aLogin = typeLogin("imran", "audit123");
		// Finishing the login screen marks the offline login as done.
		Host.waitFor(() -> aLogin.isFinishing());

		assertEquals(Dashboard.class.getName(), shadowOf(aLogin).getNextStartedActivity().getComponent().getClassName());
		// The offline login restores the token from the earlier online login.
		assertEquals(Host.user(objServer, "imran").getString("token"), spSettings.getString("User", ""));
	}

	@Test
	public void offlineLoginRefusesOtherCredentials() {
		loginThenLogout("imran", "audit123");
		// a mistyped online login just before the network goes
		typeLogin("imran", "audit124");
		// The failed attempt is allowed to finish before the network goes, so it cannot land after
		// the switch.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		goOffline();

		// Neither the mistyped password nor another user's valid credentials pass offline; only
		// the last successful login does.
		assertOfflineLoginRefused("imran", "audit124");
		assertOfflineLoginRefused("sadia", "manage123");
	}

	@Test
	public void versionIsGreenWhenTheInstalledOneIsCurrent() {
		App aLogin = Robolectric.buildActivity(App.class).setup().get();
		TextView tvVersion = aLogin.findViewById(R.id.tvVersion);

		// The progress bar is hidden once the version answer has arrived.
		Host.waitFor(() -> aLogin.findViewById(R.id.pbVersion).getVisibility() == View.GONE);

		assertEquals("Version: 1.0", tvVersion.getText().toString());
		// Green marks the installed version as current.
		assertEquals(Color.parseColor("#6f9017"), tvVersion.getCurrentTextColor());
	}

	@Test
	public void versionIsRedWhenTheServerHasANewerOne() throws Exception {
		// The server's data is changed before the screen is built, so its version check sees 1.1
		// with code 2.
		objServer.getData().getJSONObject("version").put("version", "1.1").put("code", "2");

		App aLogin = Robolectric.buildActivity(App.class).setup().get();
		TextView tvVersion = aLogin.findViewById(R.id.tvVersion);

		Host.waitFor(() -> aLogin.findViewById(R.id.pbVersion).getVisibility() == View.GONE);

		assertEquals("Installed Version: 1.0\nLatest     Version: 1.1", tvVersion.getText().toString());
		assertEquals(Color.parseColor("#d60000"), tvVersion.getCurrentTextColor());
	}

	@Test
	public void logoutClearsTheUserAndShowsTheLoginScreen() {
		Intent inLogin = loginThenLogout("sadia", "manage123");

		assertEquals(App.class.getName(), inLogin.getComponent().getClassName());
		// The default "x" tells a cleared, empty value apart from a missing key.
		assertEquals("", spSettings.getString("User", "x"));
		assertEquals("", App.sUser);

		App aLogin = Robolectric.buildActivity(App.class, inLogin).setup().get();
		// After logout the login screen stays open instead of forwarding to Dashboard.
		assertTrue(aLogin.isFinishing() == false);
		assertEquals("sadia", ((EditText) aLogin.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(View.VISIBLE, aLogin.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void fingerprintLoginUsesTheStoredCredentials() throws Exception {
		// The returned shadow sensor is what touchFingerprint drives later.
		ShadowFingerprintManager objFingerprintSensor = Host.enableFingerprints();

		// This first login, ended by logout, stores the credentials the fingerprint login will
		// reuse.
		loginThenLogout("imran", "audit123");

		App aLogin = Robolectric.buildActivity(App.class).setup().get();
		aLogin.findViewById(R.id.ibFingerPrint).performClick();
		// Tapping the fingerprint button shows the panel that waits for a touch.
		assertEquals(View.VISIBLE, aLogin.findViewById(R.id.llFingerPrint).getVisibility());

		Host.touchFingerprint(objFingerprintSensor, aLogin);

		assertEquals(Dashboard.class.getName(), shadowOf(aLogin).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Host.user(objServer, "imran").getString("token"), spSettings.getString("User", ""));
	}

	@Test
	public void aLocationUpdateIsSentToTheServer() throws Exception {
		LocationManager objLocations = objContext.getSystemService(LocationManager.class);
		// GPS is enabled before login, so the app can listen to that provider once logged in.
		shadowOf(objLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		Host.login("imran", "audit123");

		Location objLocation = new Location(LocationManager.GPS_PROVIDER);
		objLocation.setLatitude(31.4504);
		objLocation.setLongitude(73.135);
		// A current timestamp makes the fix recent.
		objLocation.setTime(System.currentTimeMillis());
		shadowOf(objLocations).simulateLocation(objLocation);

		JSONArray jsaLocations = objServer.getData().getJSONArray("locations");
		// The count before the fix is noted, so the new entry is found at that index.
		int iBefore = jsaLocations.length();
		// waitFor returns whether the condition came true, so a report that never arrives fails
		// here.
		assertTrue(Host.waitFor(() -> jsaLocations.length() > iBefore));

		JSONObject jLocation = jsaLocations.getJSONObject(iBefore);
		assertEquals(Host.user(objServer, "imran").getString("token"), jLocation.getString("user"));
		// The server stores the coordinates as strings.
		assertEquals("31.4504", jLocation.getString("lat"));
		assertEquals("73.135", jLocation.getString("lng"));
	}

	/** The login screen with the name and password typed and Login tapped. */
	private App typeLogin(String sUsername, String sPassword) {
		App aLogin = Robolectric.buildActivity(App.class).setup().get();

		((EditText) aLogin.findViewById(R.id.etUsername)).setText(sUsername);
		((EditText) aLogin.findViewById(R.id.etPassword)).setText(sPassword);
		aLogin.findViewById(R.id.btnLogin).performClick();

		return aLogin;
	}

	private void assertOfflineLoginRefused(String sUsername, String sPassword) {
		// Earlier toasts are cleared, so the wait below sees only this attempt's message.
		ShadowToast.reset();
		App aLogin = typeLogin(sUsername, sPassword);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Unable to Login, no Internet Connection found!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aLogin).getNextStartedActivity());
	}

	/** Logs in, opens the Dashboard App starts and taps Logout in its header; returns what Logout starts. */
	private Intent loginThenLogout(String sUsername, String sPassword) {
		Intent inDashboard = Host.login(sUsername, sPassword);
		Dashboard aDashboard = Robolectric.buildActivity(Dashboard.class, inDashboard).setup().get();

		aDashboard.findViewById(R.id.btnLogout).performClick();
		assertTrue(aDashboard.isFinishing());

		return shadowOf(aDashboard).getNextStartedActivity();
	}

	private void goOffline() {
		// A null active network makes the app see no connection at all.
		shadowOf(objContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}
}
