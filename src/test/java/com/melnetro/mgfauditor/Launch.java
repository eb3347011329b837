package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import stubserver.AuditServer;

/**
 * The start, not a test: brings up the server stand-in, launches Splash as the launcher does, lets
 * its 6 s pass and leaves the app on the login screen, then prints that screen and saves its picture
 * as target/login-screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AuditServer objServer = Host.startServer();

		Host.grantPermissions();

		Intent inLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity aSplash = Robolectric.buildActivity(Splash.class, inLauncher).setup().get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

		Intent inNext = shadowOf(aSplash).getNextStartedActivity();
		Activity aLogin = Robolectric.buildActivity(App.class, inNext).setup().get();

		// the answer to App's version check
		Host.waitFor(() -> aLogin.findViewById(R.id.pbVersion).getVisibility() == View.GONE);

		File fPicture = new File("target/login-screen.png");
		Host.savePicture(aLogin, fPicture);

		System.out.println("Server stand-in: " + objServer.getBaseUrl());
		System.out.println("Screen: " + aLogin.getClass().getSimpleName());
		System.out.println(Host.screenText(aLogin));
		System.out.println("Picture: " + fPicture.getAbsolutePath());
		objServer.stop();
	}
}
