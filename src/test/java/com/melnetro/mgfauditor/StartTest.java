/*
 * Checks the first screens with a local server running. The splash screen must start the login
 * activity only after its delay, then finish itself. A login tap with a password but no username
 * must show a prompt, start nothing and leave the button usable.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.AuditServer;

/** The start: Splash, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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

	@Test
	public void splashOpensTheLoginScreenAfterItsDelay() {
		// The clock is read before setup, because setup itself moves time on. Idling to 5 s after
		// this point measures the delay from creation, not from the end of setup.
		long lCreated = SystemClock.uptimeMillis();
		Activity aSplash = Robolectric.buildActivity(Splash.class).setup().get();

		// its 4 s of fade-ins have run while it was set up
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lCreated + 5000 - SystemClock.uptimeMillis()));
		// At 5 s nothing has been started yet.
		assertNull(shadowOf(aSplash).peekNextStartedActivity());

		// Two more seconds, 7 s after creation, and the login activity has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent inNext = shadowOf(aSplash).getNextStartedActivity();
		assertEquals(App.class.getName(), inNext.getComponent().getClassName());
		assertTrue(aSplash.isFinishing());

		App aLogin = Robolectric.buildActivity(App.class, inNext).setup().get();
		assertEquals(View.VISIBLE, aLogin.findViewById(R.id.etUsername).getVisibility());
		assertEquals(View.VISIBLE, aLogin.findViewById(R.id.etPassword).getVisibility());
		// Trimmed because the button label may carry spaces.
		assertEquals("Login", ((Button) aLogin.findViewById(R.id.btnLogin)).getText().toString().trim());
	}

	@Test
	public void loginWithoutUsernameAsksForIt() {
		App aLogin = Robolectric.buildActivity(App.class).setup().get();

		((EditText) aLogin.findViewById(R.id.etPassword)).setText("audit123");
		aLogin.findViewById(R.id.btnLogin).performClick();
		// Runs work the click posted before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Please enter your Username", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(aLogin).getNextStartedActivity());
		// The button stays enabled, so the user can fill in the username and try again.
		assertTrue(aLogin.findViewById(R.id.btnLogin).isEnabled());
	}
}
