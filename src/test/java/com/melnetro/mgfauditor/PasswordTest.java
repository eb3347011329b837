/*
 * Drives the Password screen against a stub server. setUp logs in, asserts that the login's next
 * Intent targets Password, and builds the screen from that Intent. The tests then call change() to
 * fill the three fields and press the button. They check four things: a valid change is saved on
 * the server and opens Dashboard, a later fingerprint login still works, invalid input is rejected
 * field by field in a fixed order, and a wrong current password shows the server's message.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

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

import stubserver.AuditServer;

/** The Password screen App opens after a login whose password is older than 60 days. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	private AuditServer objServer;
	/**
	 * The screen built from the login's Intent; every test drives this one instance.
	 */
	private Password aPassword;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();

		Intent inNext = Host.login("rahim", "rahim123");
		// If this account's password were not due for a change, the login would not lead here and
		// every test would fail at setup.
		assertEquals(Password.class.getName(), inNext.getComponent().getClassName());

		aPassword = Robolectric.buildActivity(Password.class, inNext).setup().get();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	@Test
	public void changeIsSavedOnTheServerAndOpensDashboard() throws Exception {
		change("rahim123", "rahim456", "rahim456");
		// Waits until the screen finishes, which happens only after the server accepts the change.
		Host.waitFor(() -> aPassword.isFinishing());

		assertEquals(Dashboard.class.getName(), shadowOf(aPassword).getNextStartedActivity().getComponent().getClassName());

		JSONObject jUser = Host.user(objServer, "rahim");
		// The server now holds the new password, and the change time it recorded is copied into
		// the USER_INFO preferences under the user's name plus "_PasswordChanged"; the "" default
		// makes a missing key fail the match.
		assertEquals("rahim456", jUser.getString("password"));
		assertEquals(jUser.getString("password_changed"), RuntimeEnvironment.getApplication()
				.getSharedPreferences(App.USER_INFO, Context.MODE_PRIVATE).getString(App.sUser + "_PasswordChanged", ""));
	}

	@Test
	public void fingerprintLoginAfterTheChangeTakesTheNewPassword() {
		// Enabled before the change so that the fingerprint login after logout is possible.
		ShadowFingerprintManager objFingerprintSensor = Host.enableFingerprints();

		change("rahim123", "rahim456", "rahim456");
		Host.waitFor(() -> aPassword.isFinishing());
		Dashboard aDashboard = Robolectric.buildActivity(Dashboard.class, shadowOf(aPassword).getNextStartedActivity()).setup().get();
		aDashboard.findViewById(R.id.btnLogout).performClick();

		// Logging out leads back to the login screen. There, a fingerprint touch must reach
		// Dashboard, even though the server accepts only the new password at this point.
		App aLogin = Robolectric.buildActivity(App.class, shadowOf(aDashboard).getNextStartedActivity()).setup().get();
		aLogin.findViewById(R.id.ibFingerPrint).performClick();
		Host.touchFingerprint(objFingerprintSensor, aLogin);

		assertEquals(Dashboard.class.getName(), shadowOf(aLogin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fieldsAreCheckedInOrder() {
		// Each row holds current, new, confirm and the expected toast. The rows go in the order
		// the checks run: empty current, then empty new, then length ("abc" is 3 characters, below
		// 5), then empty confirm, then mismatch. The last row expects "RAHIM123" to be refused as
		// the same password as "rahim123", so that comparison ignores case.
		String[][] sCases = {
				{ "", "rahim456", "rahim456", "Please enter your Current Password" },
				{ "rahim123", "", "", "Please enter your New Password" },
				{ "rahim123", "abc", "abc", "The Password length should be minimum 5 characters" },
				{ "rahim123", "rahim456", "", "Please Confirm your New Password" },
				{ "rahim123", "rahim456", "rahim789", "Confirmation Password not matching with the New Password" },
				{ "rahim123", "RAHIM123", "RAHIM123", "The New Password should not be same as Current Password" } };

		for (String[] sCase : sCases) {
			change(sCase[0], sCase[1], sCase[2]);
			// The toast is posted to the main looper, so the looper is idled before reading it.
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(sCase[3], ShadowToast.getTextOfLatestToast());
			// After each rejection the button is enabled again, which the next row needs for its
			// click.
			assertTrue(aPassword.findViewById(R.id.btnPassword).isEnabled());
		}
		// No row may start any activity.
		assertNull(shadowOf(aPassword).getNextStartedActivity());
	}

	@Test
	public void aWrongCurrentPasswordShowsTheServersMessage() throws Exception {
		change("rahim999", "rahim456", "rahim456");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Invalid Current Password", ShadowToast.getTextOfLatestToast());
		assertTrue(aPassword.findViewById(R.id.btnPassword).isEnabled());
		// A rejected change leaves the stored password unchanged.
		assertEquals("rahim123", Host.user(objServer, "rahim").getString("password"));
	}

	/**
	 * All three fields are set on every call, so values from an earlier case never carry over.
	 */
	private void change(String sOld, String sNew, String sConfirm) {
		((EditText) aPassword.findViewById(R.id.etOldPassword)).setText(sOld);
		((EditText) aPassword.findViewById(R.id.etNewPassword)).setText(sNew);
		((EditText) aPassword.findViewById(R.id.etConfirmPassword)).setText(sConfirm);
		aPassword.findViewById(R.id.btnPassword).performClick();
	}
}
