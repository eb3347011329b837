package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	/** Logs in and opens the Dashboard App starts, once its first page of audits is shown. */
	public static Dashboard openDashboard(String sUsername, String sPassword) {
		Dashboard aDashboard = Robolectric.buildActivity(Dashboard.class, login(sUsername, sPassword)).setup().get();
		ListView lvAudits = aDashboard.findViewById(R.id.lvAudits);

		waitFor(() -> lvAudits.getCount() > 0 && lvAudits.getChildCount() > 0);

		return aDashboard;
	}

	/** Sets the phone's network on (the emulator's default) or off. */
	public static void setOnline(boolean bOnline) {
		ConnectivityManager cmManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

		shadowOf(cmManager).setActiveNetworkInfo(bOnline ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Closes a menu still shown and long-presses vView as the user does; returns the titles of the
	 * context menu it shows (none: empty).
	 */
	public static List<String> longPress(View vView) {
		AlertDialog adBefore = ShadowAlertDialog.getLatestAlertDialog();
		List<String> lTitles = new ArrayList<>();

		if (adBefore != null && adBefore.isShowing()) {
			adBefore.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		vView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog adMenu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; adMenu != adBefore && adMenu.isShowing() && i < adMenu.getListView().getCount(); i++) {
			lTitles.add(adMenu.getListView().getItemAtPosition(i).toString());
		}

		return lTitles;
	}

	/** Chooses the item titled sTitle in the context menu (or list dialog) shown last. */
	public static void chooseMenuItem(String sTitle) {
		AlertDialog adMenu = ShadowAlertDialog.getLatestAlertDialog();

		for (int i = 0; i < adMenu.getListView().getCount(); i++) {
			if (adMenu.getListView().getItemAtPosition(i).toString().equals(sTitle)) {
				shadowOf(adMenu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}

		throw new AssertionError("No item " + sTitle);
	}

	/** Puts in the stand-in's records a copy of audit sFrom as sCode, with sFields (pairs: field, value) changed. */
	public static JSONObject addAudit(AuditServer objServer, String sFrom, String sCode, String... sFields) throws JSONException {
		JSONArray jsaAudits = objServer.getData().getJSONArray("audits");
		JSONObject jAudit = null;

		for (int i = 0; i < jsaAudits.length(); i++) {
			if (jsaAudits.getJSONObject(i).getString("audit_code").equals(sFrom)) {
				jAudit = new JSONObject(jsaAudits.getJSONObject(i).toString()).put("audit_code", sCode);
			}
		}
		for (int i = 0; i < sFields.length; i += 2) {
			jAudit.put(sFields[i], sFields[i + 1]);
		}
		jsaAudits.put(jAudit);

		return jAudit;
	}
}
