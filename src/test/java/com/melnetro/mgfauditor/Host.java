package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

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
		return new String(fetchBytes(sUrl), StandardCharsets.UTF_8);
	}

	public static byte[] fetchBytes(String sUrl) throws Exception {
		try (InputStream isPage = new URL(sUrl).openStream()) {
			return isPage.readAllBytes();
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

	/**
	 * FileProvider keeps the roots of the first test's data folder in a static cache; each test
	 * has its own folder, so the cache is emptied before it.
	 */
	public static void clearFileProviderCache() throws Exception {
		Field fCache = FileProvider.class.getDeclaredField("sCache");

		fCache.setAccessible(true);
		((Map<?, ?>) fCache.get(null)).clear();
	}

	/**
	 * The phone's camera answers the capture the activity asked for: it writes a JPEG to the file
	 * of the EXTRA_OUTPUT Uri (as the app's FileProvider maps it) and returns RESULT_OK.
	 */
	public static void takePicture(ActivityController<?> acScreen) throws Exception {
		Activity aScreen = acScreen.get();
		Intent inCamera = shadowOf(aScreen).getNextStartedActivityForResult().intent;
		Uri uriPicture = inCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Method mStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);

		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(inCamera.getAction()) == false) {
			throw new AssertionError("No camera asked for: " + inCamera);
		}
		mStrategy.setAccessible(true);
		Object objStrategy = mStrategy.invoke(null, aScreen, uriPicture.getAuthority());
		Method mFile = objStrategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
		mFile.setAccessible(true);

		writePicture((File) mFile.invoke(objStrategy, uriPicture));
		returnResult(acScreen, inCamera, Activity.RESULT_OK, null);
	}

	private static int iPictures = 0;

	/** A camera's photo: a 1200 x 900 JPEG, each one a little different. */
	public static void writePicture(File fPicture) throws Exception {
		BufferedImage biPicture = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2Picture = biPicture.createGraphics();

		g2Picture.setColor(java.awt.Color.ORANGE);
		g2Picture.fillRect(100, 100, 200 + 50 * (++iPictures % 16), 400);
		g2Picture.dispose();

		ImageIO.write(biPicture, "jpg", fPicture);
	}

	/**
	 * A screen started for a result answers: the host stops the caller while the other screen is
	 * in front, then restarts it, hands it the result and resumes it.
	 */
	public static void returnResult(ActivityController<?> acScreen, Intent inStarted, int iResult, Intent inData) {
		acScreen.pause().stop();
		acScreen.restart();
		shadowOf(acScreen.get()).receiveResult(inStarted, iResult, inData);
		acScreen.resume();
	}

	/**
	 * The user taps iButton, which opens a SearchableList, taps the row that reads sRow there, and
	 * the list returns it; gives the rows the list showed.
	 */
	public static List<String> pick(ActivityController<?> acScreen, int iButton, String sRow) {
		acScreen.get().findViewById(iButton).performClick();

		Intent inList = shadowOf(acScreen.get()).getNextStartedActivityForResult().intent;
		ActivityController<SearchableList> acList = Robolectric.buildActivity(SearchableList.class, inList).setup();
		ListView lvItems = acList.get().findViewById(R.id.lvItems);
		List<String> lRows = new ArrayList<>();

		waitFor(() -> lvItems.getAdapter().getCount() > 0);

		for (int i = 0; i < lvItems.getAdapter().getCount(); i++) {
			View vRow = lvItems.getAdapter().getView(i, null, lvItems);

			lRows.add(((TextView) vRow.findViewById(R.id.tvItem)).getText().toString());
			if (lRows.get(i).equals(sRow)) {
				lvItems.performItemClick(vRow, i, lvItems.getAdapter().getItemId(i));
			}
		}

		if (acList.get().isFinishing()) {
			returnResult(acScreen, inList, shadowOf(acList.get()).getResultCode(), shadowOf(acList.get()).getResultIntent());
		}
		acList.pause().stop().destroy();

		return lRows;
	}

	/** A small real JPEG, as a camera or the gallery holds it (needs GraphicsMode NATIVE). */
	public static File writeJpeg(File fPicture, int iColor) throws Exception {
		Bitmap bmPicture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);

		bmPicture.eraseColor(iColor);
		fPicture.getParentFile().mkdirs();

		try (FileOutputStream fosPicture = new FileOutputStream(fPicture)) {
			bmPicture.compress(Bitmap.CompressFormat.JPEG, 90, fosPicture);
		}

		return fPicture;
	}

	/** A minimal valid one-page PDF on the device's storage. */
	public static File writePdf(String sName) throws Exception {
		File fPdf = new File(Environment.getExternalStorageDirectory(), "Download/" + sName);
		String sPdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
				+ "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
				+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
				+ "trailer<</Root 1 0 R>>\n%%EOF\n";

		fPdf.getParentFile().mkdirs();
		Files.write(fPdf.toPath(), sPdf.getBytes(StandardCharsets.US_ASCII));

		return fPdf;
	}

	/**
	 * The camera app: answers the capture intent aCaller started by writing a picture into the file
	 * behind its EXTRA_OUTPUT Uri (as the app's FileProvider resolves it) and returning RESULT_OK.
	 */
	public static void takePhoto(Activity aCaller) throws Exception {
		Intent inCamera = shadowOf(aCaller).getNextStartedActivity();
		Uri uOutput = inCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Method mStrategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);

		mStrategy.setAccessible(true);
		Object objStrategy = mStrategy.invoke(null, aCaller, uOutput.getAuthority());
		Method mFile = objStrategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
		mFile.setAccessible(true);

		writeJpeg((File) mFile.invoke(objStrategy, uOutput), Color.BLUE);
		shadowOf(aCaller).receiveResult(inCamera, Activity.RESULT_OK, null);
	}

	/** The device's pictures as MediaStore lists them (the host's media provider). */
	public static class Gallery extends ContentProvider {
		private static final List<File> lPictures = new ArrayList<>();

		/** An empty gallery, the device's media provider registered for MediaStore. */
		public static void setUp() {
			lPictures.clear();
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		}

		/** Adds a picture (DCIM/Camera/sName) to the device's gallery, newest last. */
		public static File add(String sName, int iColor) throws Exception {
			File fPicture = writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + sName), iColor);
			lPictures.add(fPicture);

			return fPicture;
		}

		@Override
		public Cursor query(Uri uri, String[] sProjection, String sSelection, String[] sArgs, String sOrder) {
			MatrixCursor mcPictures = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED });

			for (int i = lPictures.size() - 1; i >= 0; i--) {
				mcPictures.addRow(new Object[] { lPictures.get(i).getAbsolutePath(), i });
			}

			return mcPictures;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues cvValues) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sSelection, String[] sArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues cvValues, String sSelection, String[] sArgs) {
			return 0;
		}
	}

	/**
	 * The user in GalleryImages, opened by aCaller: selects all the device's pictures and returns
	 * them; the result goes back to aCaller.
	 */
	public static void pickFromGallery(Activity aCaller) {
		Intent inGallery = shadowOf(aCaller).getNextStartedActivity();
		GalleryImages aGallery = Robolectric.buildActivity(GalleryImages.class, inGallery).setup().get();

		waitFor(() -> ((GridView) aGallery.findViewById(R.id.gvPictures)).getAdapter() != null);
		aGallery.selectAll(null);
		aGallery.selectFiles(null);

		shadowOf(aCaller).receiveResult(inGallery, shadowOf(aGallery).getResultCode(), shadowOf(aGallery).getResultIntent());
	}

	/** The user picks the item labelled sLabel in a spinner. */
	public static void select(Spinner spnrList, String sLabel) {
		for (int i = 0; i < spnrList.getCount(); i++) {
			if (spnrList.getItemAtPosition(i).toString().equals(sLabel)) {
				spnrList.setSelection(i);
			}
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

	/** The first row of the stand-in's table sTable for the audit sAuditCode, or null. */
	public static JSONObject row(AuditServer objServer, String sTable, String sAuditCode) throws JSONException {
		JSONArray jsaRows = objServer.getData().getJSONArray(sTable);

		for (int i = 0; i < jsaRows.length(); i++) {
			if (jsaRows.getJSONObject(i).getString("audit_code").equals(sAuditCode)) {
				return jsaRows.getJSONObject(i);
			}
		}
		return null;
	}

	/** Puts in the stand-in's records a copy of audit sFrom as sCode, with sFields (pairs: field, value) changed. */
	public static JSONObject addAudit(AuditServer objServer, String sFrom, String sCode, String... sFields) throws JSONException {
		JSONObject jAudit = new JSONObject(row(objServer, "audits", sFrom).toString()).put("audit_code", sCode);

		for (int i = 0; i < sFields.length; i += 2) {
			jAudit.put(sFields[i], sFields[i + 1]);
		}
		objServer.getData().getJSONArray("audits").put(jAudit);

		return jAudit;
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

	/**
	 * Puts in the stand-in's records what audit A26-0990 has of pictures, none of them uploaded (the
	 * stand-in draws them): defects 31-33 (an Open Seam, a Broken Stitch on a sleeve, a Shade Variation
	 * on the front) and two packing pictures, a lab one and a misc one.
	 */
	public static void addAuditPictures(AuditServer objServer) throws JSONException {
		String[][] sDefects = { { "31", "7", "1", "42", "504", "999", "A26-0990_202_999_15.jpg" },
				{ "32", "9", "1", "42", "503", "63", "A26-0990_201_63_42.jpg" }, { "33", "14", "0", "41", "502", "61", "A26-0990_102_61_08.jpg" } };
		String[][] sFiles = { { "31", "P", "A26-0990_PACK_1.jpg" }, { "32", "P", "A26-0990_PACK_2.jpg" }, { "33", "L", "A26-0990_LAB_1.jpg" },
				{ "34", "M", "A26-0990_MISC_1.jpg" } };

		for (String[] sDefect : sDefects) {
			objServer.getData().getJSONArray("defects").put(new JSONObject().put("id", sDefect[0]).put("audit_code", "A26-0990")
					.put("report_id", "14").put("sample_no", sDefect[1]).put("nature", sDefect[2]).put("type_id", sDefect[3])
					.put("code_id", sDefect[4]).put("area_id", sDefect[5]).put("picture_name", sDefect[6]).put("picture_path", "")
					.put("client_datetime", "").put("client_index", "").put("user", "").put("cap", ""));
		}
		for (String[] sFile : sFiles) {
			objServer.getData().getJSONArray("files").put(new JSONObject().put("id", sFile[0]).put("audit_code", "A26-0990")
					.put("kind", sFile[1]).put("file_name", sFile[2]).put("path", "").put("size", "").put("url", ""));
		}
	}

	/** The stand-in keeps, of its seed's audits, only those whose codes sCodes lists. */
	public static void keepAudits(AuditServer objServer, String sCodes) throws JSONException {
		JSONArray jsaAudits = objServer.getData().getJSONArray("audits");

		for (int i = jsaAudits.length() - 1; i >= 0; i--) {
			if (!sCodes.contains(jsaAudits.getJSONObject(i).getString("audit_code"))) {
				jsaAudits.remove(i);
			}
		}
	}
}
