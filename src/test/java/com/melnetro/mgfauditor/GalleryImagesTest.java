/*
 * Exercises GalleryImages against Host.Gallery, a ContentProvider registered under MediaStore's
 * authority. It lists JPEGs written to DCIM/Camera, newest first. NATIVE graphics mode lets
 * Bitmap.compress write real JPEG files. start builds the screen and waits for its grid or a
 * toast. The tests select pictures, call selectFiles, and read the file URIs in the result's
 * "Pictures" list.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import stubserver.AuditServer;

/** GalleryImages: the device's pictures, picked and returned to the screen that opened it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryImagesTest {
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
		// Empties Gallery's static picture list and registers it again, so pictures added in
		// another test do not appear.
		Host.Gallery.setUp();
	}

	@After
	public void tearDown() {
		objServer.stop();
	}

	/** As AuditAttachments' gallery buttons start it. */
	private GalleryImages start() {
		Intent inGallery = new Intent(RuntimeEnvironment.getApplication(), GalleryImages.class);
		inGallery.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		GalleryImages aGallery = Robolectric.buildActivity(GalleryImages.class, inGallery).setup().get();

		// Either a filled grid or a toast, such as the empty-gallery error, ends the wait; its
		// result is not checked.
		Host.waitFor(() -> ((GridView) aGallery.findViewById(R.id.gvPictures)).getAdapter() != null || ShadowToast.shownToastCount() > 0);

		return aGallery;
	}

	private static String fileUri(File fPicture) {
		return Uri.fromFile(fPicture).toString();
	}

	@Test
	public void selectAllReturnsEveryPictureNewestFirst() throws Exception {
		File fOld = Host.Gallery.add("IMG_0001.jpg", Color.RED);
		// Added last, so it is the newest and comes first in both the grid and the result.
		File fNew = Host.Gallery.add("IMG_0002.jpg", Color.GREEN);
		GalleryImages aGallery = start();

		assertEquals(2, ((GridView) aGallery.findViewById(R.id.gvPictures)).getAdapter().getCount());

		// The handlers ignore their View argument here, so null stands in for the clicked view.
		aGallery.selectAll(null);
		aGallery.selectFiles(null);

		assertTrue(aGallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aGallery).getResultCode());
		// Result URIs are built with Uri.fromFile, so a file URI string is expected for each
		// picture.
		assertEquals(Arrays.asList(fileUri(fNew), fileUri(fOld)), shadowOf(aGallery).getResultIntent().getStringArrayListExtra("Pictures"));
	}

	@Test
	public void tappedPicturesAreTheOnesReturned() throws Exception {
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		File fSecond = Host.Gallery.add("IMG_0002.jpg", Color.GREEN);
		File fThird = Host.Gallery.add("IMG_0003.jpg", Color.BLUE);
		GalleryImages aGallery = start();
		GridView gvPictures = aGallery.findViewById(R.id.gvPictures);

		// the grid shows the newest first: IMG_0003, IMG_0002, IMG_0001
		View vThird = gvPictures.getAdapter().getView(0, null, gvPictures);
		View vSecond = gvPictures.getAdapter().getView(1, null, gvPictures);
		// A tap on the picture frame selects the row just as its checkbox does, as the next assert
		// shows.
		vThird.findViewById(R.id.flPicture).performClick();
		vSecond.findViewById(R.id.cbSelected).performClick();
		assertTrue(((CheckBox) vThird.findViewById(R.id.cbSelected)).isChecked());

		aGallery.selectFiles(null);

		assertEquals(Arrays.asList(fileUri(fThird), fileUri(fSecond)), shadowOf(aGallery).getResultIntent().getStringArrayListExtra("Pictures"));
	}

	@Test
	public void thePicturesShownWhileTheScreenReloadsCanBeSelected() throws Exception {
		File fPicture = Host.Gallery.add("IMG_0001.jpg", Color.RED);
		// Built without an intent, so the screen must work when no caller passed extras.
		ActivityController<GalleryImages> acGallery = Robolectric.buildActivity(GalleryImages.class).setup();
		Host.waitFor(() -> ((GridView) acGallery.get().findViewById(R.id.gvPictures)).getAdapter() != null);
		CountDownLatch cdlLoad = new CountDownLatch(1);

		// back on the screen, the reload waits behind other background work
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { cdlLoad.await(); } catch (InterruptedException e) { } });
		try {
			acGallery.pause().resume();
			acGallery.get().selectAll(null);
			acGallery.get().selectFiles(null);
		} finally {
			// Released in finally so the executor is freed even if a step above throws; otherwise
			// later background work would hang.
			cdlLoad.countDown();
		}

		assertEquals(Arrays.asList(fileUri(fPicture)), shadowOf(acGallery.get()).getResultIntent().getStringArrayListExtra("Pictures"));
	}

	@Test
	public void nothingSelectedIsAskedForAndTheScreenStays() throws Exception {
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		GalleryImages aGallery = start();

		aGallery.selectFiles(null);
		// Idling lets the posted toast appear before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Please select a Picture to Upload!", ShadowToast.getTextOfLatestToast());
		assertFalse(aGallery.isFinishing());
	}

	@Test
	public void anEmptyGalleryShowsTheScreensMessage() {
		GalleryImages aGallery = start();

		assertEquals("An ERROR occurred, please re-try", ShadowToast.getTextOfLatestToast());
		// With no pictures the grid never gets an adapter.
		assertEquals(null, ((GridView) aGallery.findViewById(R.id.gvPictures)).getAdapter());
	}
}
