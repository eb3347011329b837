package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/**
	 * A defect taken offline, written as DefectDetails saves it in the audit folder: its picture,
	 * defect-<SampleNo>-<Index>.txt, picture-<SampleNo>-<Index>.txt and its defects.txt entry.
	 * sType, sCode and sArea are {id, label}; a DefectId other than "0" marks it synced.
	 */
	public static void saveDefect(Context objContext, String sAuditCode, int iSampleNo, String sIndex, int iNature,
			String[] sType, String[] sCode, String[] sArea, String sDateTime, String sDefectId) throws Exception {
		File fAuditDir = new File(Common.getAuditDir(objContext, sAuditCode, true));
		String sUser = objContext.getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).getString("User", "");
		String sPic = sAuditCode + "_" + sIndex + ".jpg";
		String sPicture = sAuditCode + "_" + sCode[1].split(" - ")[0] + "_" + sArea[0] + "_" + sIndex + ".jpg";
		String sSynced = sDefectId.equals("0") ? "N" : "Y";

		writePicture(new File(fAuditDir, sPic), Color.RED);

		JSONObject jDefect = new JSONObject().put("AuditCode", sAuditCode).put("ReportId", "14").put("Nature", iNature)
				.put("SampleNo", iSampleNo).put("DefectType", sType[0]).put("DefectCode", sCode[0]).put("DefectArea", sArea[0])
				.put("DefectIndex", sIndex).put("Picture", sPicture).put("Pic", sPic).put("DateTime", sDateTime)
				.put("DefectId", sDefectId).put("Synced", sSynced).put("Updated", "N").put("Final", "N");
		JSONObject jFile = new JSONObject(jDefect.toString()).put("DefectTypeLabel", sType[1]).put("DefectCodeLabel", sCode[1])
				.put("DefectAreaLabel", sArea[1]).put("User", sUser);
		JSONObject jPicture = new JSONObject().put("AuditCode", sAuditCode).put("ReportId", "14").put("Nature", String.valueOf(iNature))
				.put("SampleNo", String.valueOf(iSampleNo)).put("DateTime", sDateTime).put("DefectId", sDefectId)
				.put("Synced", sSynced).put("Updated", "N").put("Final", "N").put("Picture", sPicture)
				.put("PictureData", Common.getFileData(new File(fAuditDir, sPic).getPath())).put("User", sUser);
		File fDefects = new File(fAuditDir, "defects.txt");
		JSONArray jsaDefects = fDefects.exists() ? new JSONArray(readFile(fDefects)) : new JSONArray();

		writeFile(new File(fAuditDir, "defect-" + iSampleNo + "-" + sIndex + ".txt"), jFile.toString());
		writeFile(new File(fAuditDir, "picture-" + iSampleNo + "-" + sIndex + ".txt"), jPicture.toString());
		writeFile(fDefects, jsaDefects.put(jDefect).toString());
	}

	/** A small JPEG of one colour, as a camera would leave it. */
	public static void writePicture(File fPicture, int iColor) throws Exception {
		Bitmap bmPicture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmPicture.eraseColor(iColor);

		try (FileOutputStream fosPicture = new FileOutputStream(fPicture)) {
			bmPicture.compress(Bitmap.CompressFormat.JPEG, 90, fosPicture);
		}
	}

	public static String readFile(File fFile) throws Exception {
		return new String(Files.readAllBytes(fFile.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeFile(File fFile, String sText) throws Exception {
		Files.write(fFile.toPath(), sText.getBytes(StandardCharsets.UTF_8));
	}
}
