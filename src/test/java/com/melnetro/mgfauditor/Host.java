package com.melnetro.mgfauditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
	 * FileProvider keeps the first test's data folder in a static cache; each test has its own, so
	 * the cache is emptied before a test that hands out camera Uris.
	 */
	public static void clearFileProviderCache() throws Exception {
		Field fCache = FileProvider.class.getDeclaredField("sCache");

		fCache.setAccessible(true);
		((Map<?, ?>) fCache.get(null)).clear();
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
}
