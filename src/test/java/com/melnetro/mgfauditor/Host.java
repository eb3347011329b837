package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubkeystore.AndroidKeyStore;
import stubserver.AuditServer;

/**
 * What the phone and its user do around the app in tests and in the start: the server the app is
 * pointed at, the permissions granted at the prompt, the main looper run while background work ends.
 */
public class Host {

	/** Starts the server stand-in on a free port and points the app's server setting at it. */
	public static AuditServer startServer() throws Exception {
		AuditServer objServer = AuditServer.start(0);

		System.setProperty("mgfauditor.server", objServer.getBaseUrl());
		return objServer;
	}

	/** The user allows what the app asks for at its first start. */
	public static void grantPermissions() {
		Application objApplication = RuntimeEnvironment.getApplication();

		shadowOf(objApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.USE_FINGERPRINT, Manifest.permission.CAMERA);
	}

	/**
	 * Logs in on the login screen as the user would (App's own code), so that the preferences,
	 * login.txt and App.sUser are what a login leaves; returns the screen that App starts next.
	 */
	public static Intent login(String sUsername, String sPassword) {
		App aLogin = Robolectric.buildActivity(App.class).setup().get();

		((EditText) aLogin.findViewById(R.id.etUsername)).setText(sUsername);
		((EditText) aLogin.findViewById(R.id.etPassword)).setText(sPassword);
		aLogin.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> aLogin.isFinishing());

		return shadowOf(aLogin).getNextStartedActivity();
	}

	/** Runs the main looper until bCondition holds (background tasks post their results to it). */
	public static boolean waitFor(BooleanSupplier bCondition) {
		long lEnd = System.currentTimeMillis() + 20000;

		while (System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();

			if (bCondition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** The texts a user reads on the screen, one line a visible view. */
	public static String screenText(Activity aActivity) {
		StringBuilder sbText = new StringBuilder();

		addText(aActivity.getWindow().getDecorView(), sbText);

		return sbText.toString();
	}

	private static void addText(View vView, StringBuilder sbText) {
		if (vView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (vView instanceof TextView) {
			TextView tvView = (TextView) vView;
			String sText = tvView.getText().toString().trim();

			if (sText.length() == 0 && vView instanceof EditText && tvView.getHint() != null) {
				sText = "[" + tvView.getHint() + "]";
			}
			if (sText.length() > 0) {
				sbText.append(sText).append('\n');
			}
		}
		if (vView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vView).getChildCount(); i++) {
				addText(((ViewGroup) vView).getChildAt(i), sbText);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePicture(Activity aActivity, File fPicture) throws Exception {
		View vRoot = aActivity.getWindow().getDecorView();
		Bitmap bmScreen = Bitmap.createBitmap(vRoot.getWidth(), vRoot.getHeight(), Bitmap.Config.ARGB_8888);

		vRoot.draw(new Canvas(bmScreen));
		fPicture.getParentFile().mkdirs();

		try (FileOutputStream fosPicture = new FileOutputStream(fPicture)) {
			bmScreen.compress(Bitmap.CompressFormat.PNG, 100, fosPicture);
		}
	}

	/** Loads a page as the WebView would (Robolectric's WebView loads nothing). */
	public static String fetch(String sUrl) throws Exception {
		try (InputStream isPage = new URL(sUrl).openStream()) {
			return new String(isPage.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Does what a tap on the page does (Robolectric's WebView runs no script): takes the page's first
	 * call Android.sMethod('..', ..) with sArgument among its arguments (any when null) and makes it on
	 * the WebView's bridge, from another thread as the WebView's bridge thread does, while the main
	 * looper runs.
	 */
	public static void tapPage(WebView wvPage, String sPage, String sMethod, String sArgument) throws Exception {
		Object objBridge = shadowOf(wvPage).getJavascriptInterface("Android");
		Matcher mCall = Pattern.compile("Android\\." + sMethod + "\\(([^)]*)\\)").matcher(sPage.replace("&quot;", "\"").replace("&amp;", "&"));

		while (mCall.find()) {
			List<String> lArguments = new ArrayList<>();
			Matcher mArgument = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(mCall.group(1));

			while (mArgument.find()) {
				lArguments.add(mArgument.group(1).replaceAll("\\\\(.)", "$1"));
			}

			if (sArgument == null || lArguments.contains(sArgument)) {
				Class<?>[] cTypes = new Class<?>[lArguments.size()];
				Arrays.fill(cTypes, String.class);
				Method mBridge = objBridge.getClass().getMethod(sMethod, cTypes);
				Throwable[] tFailure = new Throwable[1];

				if (!mBridge.isAnnotationPresent(JavascriptInterface.class)) {
					throw new AssertionError(sMethod + " is not open to the page");
				}

				Thread tBridge = new Thread(() -> {
					try {
						mBridge.invoke(objBridge, lArguments.toArray());
					} catch (Throwable t) {
						tFailure[0] = t;
					}
				}, "JavaBridge");
				tBridge.start();
				waitFor(() -> !tBridge.isAlive());

				if (tFailure[0] != null) {
					throw new AssertionError("Android." + sMethod + " failed", tFailure[0]);
				}
				return;
			}
		}

		throw new AssertionError("The page has no call Android." + sMethod + " with " + sArgument);
	}

	/** The phone is set to the app's zone (App.TIME_ZONE), as the stand-in's dates are; returns the zone it had. */
	public static TimeZone usePhoneZone() {
		TimeZone tzBefore = TimeZone.getDefault();

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));

		return tzBefore;
	}

	/** Runs the main looper until no ProgressBox shows any more, i.e. the screen's background task has ended. */
	public static boolean waitForProgressBox() {
		return waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dlgShown -> dlgShown instanceof ProgressBox && dlgShown.isShowing()));
	}

	/** The phone loses its network. */
	public static void goOffline() {
		ConnectivityManager cmNetwork = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cmNetwork).setActiveNetworkInfo(null);
	}

	/** Writes a file into an audit's folder, as the audit screens leave them there. */
	public static void writeAuditFile(String sAuditCode, String sFileName, String sText) throws Exception {
		File fAudit = new File(Common.getAuditDir(RuntimeEnvironment.getApplication(), sAuditCode, true), sFileName);

		try (FileOutputStream fosAudit = new FileOutputStream(fAudit)) {
			fosAudit.write(sText.getBytes("UTF-8"));
		}
	}

	/** The stand-in server's record of the user who logs in as sUsername, or null. */
	public static JSONObject user(AuditServer objServer, String sUsername) throws JSONException {
		JSONArray jsaUsers = objServer.getData().getJSONArray("users");

		for (int i = 0; i < jsaUsers.length(); i++) {
			if (jsaUsers.getJSONObject(i).getString("username").equals(sUsername)) {
				return jsaUsers.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The phone has a fingerprint sensor with an enrolled finger, a secure lock screen and its key store
	 * (the stand-in, installed as Android installs its own); returns the sensor.
	 */
	public static ShadowFingerprintManager enableFingerprints() {
		Application objApplication = RuntimeEnvironment.getApplication();
		ShadowFingerprintManager objSensor = Shadow.extract(objApplication.getSystemService(FingerprintManager.class));

		if (Security.getProvider(AndroidKeyStore.NAME) == null) {
			Security.addProvider(new AndroidKeyStore());
		}
		objSensor.setIsHardwareDetected(true);
		objSensor.setDefaultFingerprints(1);
		shadowOf(objApplication.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

		return objSensor;
	}

	/** The enrolled finger touches the sensor during aLogin's scan; waits for the login it starts. */
	public static void touchFingerprint(ShadowFingerprintManager objSensor, Activity aLogin) {
		objSensor.authenticationSucceeds();
		// App waits a second before it logs in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> aLogin.isFinishing());
	}
}
