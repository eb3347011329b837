/*
 * Drives the AuditComments activity under Robolectric against a stub audit server to check how it
 * attaches pictures and PDFs. Each test opens the screen with start and calls an attachment
 * handler such as packing, lab or misc. It then picks an option in the latest dialog with choose,
 * supplies the file through Host helpers or FilePicker, presses Upload and polls with
 * waitUploaded. Without an Edit extra the attachment is expected as a queued JSON file in the
 * audit folder. With Edit "Y" the stub server's "files" list is checked instead. Each test gets
 * its own server, started in setUp and stopped in tearDown.
 */
package com.melnetro.mgfauditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.AuditServer;

/** AuditComments' own pictures and PDFs: picked, then sent by its Upload button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditCommentsAttachmentsTest {
	/**
	 * Server for the current test; storedFiles reads what it has stored so far.
	 */
	private AuditServer objServer;

	@Before
	public void setUp() throws Exception {
		objServer = Host.startServer();
		Host.grantPermissions();
		Host.login("imran", "audit123");
		Host.clearFileProviderCache();
		// Prepares the gallery that Host.Gallery.add fills and Host.pickFromGallery picks from.
		Host.Gallery.setUp();
	}

	@After
	public void tearDown() {
		// Stops this test's server so the next setUp can start its own.
		objServer.stop();
	}

	/**
	 * A null sEdit makes getStringExtra("Edit") return null, which is the offline path; "Y" is the
	 * server path. setup() runs the activity through resume, so the layout is inflated before the
	 * test reads any view.
	 */
	private static AuditComments start(String sAuditCode, String sEdit) {
		Intent inComments = new Intent(RuntimeEnvironment.getApplication(), AuditComments.class);
		inComments.putExtra("AuditCode", sAuditCode);
		inComments.putExtra("AuditStage", "Pre-Final");
		inComments.putExtra("AuditDate", "2026-12-16");
		inComments.putExtra("ReportId", "14");
		inComments.putExtra("Color", "#8e24aa");
		inComments.putExtra("AuditResult", "P");
		inComments.putExtra("Edit", sEdit);

		return Robolectric.buildActivity(AuditComments.class, inComments).setup().get();
	}

	/** Picks sOption in the "Add ..." dialog the attachment buttons show. */
	private static void choose(String sOption) {
		AlertDialog adOptions = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] sItems = shadowOf(adOptions).getItems();

		// Clicks every item whose text matches and does not stop early. An option that is not
		// offered clicks nothing, and the test then fails at its later assertions.
		for (int i = 0; i < sItems.length; i++) {
			if (sItems[i].toString().equals(sOption)) {
				shadowOf(adOptions).clickOnItem(i);
			}
		}
	}

	private static void upload(AuditComments aComments) {
		// Looks only at the touchable views inside llAttachment for a Button labelled "Upload". If
		// none is found nothing is clicked, and waitUploaded then reports false.
		for (View vButton : aComments.findViewById(R.id.llAttachment).getTouchables()) {
			if (vButton instanceof Button && ((Button) vButton).getText().toString().equals("Upload")) {
				vButton.performClick();
			}
		}
	}

	/** Waits for the upload to end: resetAttachments hides the picked attachment 250 ms after it. */
	private static boolean waitUploaded(AuditComments aComments) {
		return Host.waitFor(() -> {
			// Robolectric's main looper is paused, so each poll advances it 50 ms. Without this
			// the delayed hide posted after the upload would never run, and the condition would
			// stay false.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return aComments.findViewById(R.id.llAttachment).getVisibility() == View.GONE;
		});
	}

	private JSONArray storedFiles() throws Exception {
		// Read afresh on each call, so the length counts every file stored since this test's
		// server started.
		return objServer.getData().getJSONArray("files");
	}

	@Test
	public void offlinePhotoIsQueuedAsAFileForSync() throws Exception {
		AuditComments aComments = start("A26-1001", null);
		File fAuditDir = new File(Common.getAuditDir(aComments, "A26-1001", true));

		// The click handler is called directly with a null View; it shows the "Add ..." dialog
		// that choose reads.
		aComments.packing(null);
		choose("Take Photo");
		Host.takePhoto(aComments);

		assertEquals(View.VISIBLE, aComments.findViewById(R.id.ivAttachment).getVisibility());
		assertEquals("Packing Images", ((TextView) aComments.findViewById(R.id.tvAttachment)).getText().toString());

		upload(aComments);
		assertTrue(waitUploaded(aComments));
		assertEquals("The Attachment have been Saved successfully.", ShadowToast.getTextOfLatestToast());

		// The first attachment queued in this audit folder is expected under the name file-1.txt.
		File fQueued = new File(fAuditDir, "file-1.txt");

		JSONObject jFile = new JSONObject(Files.readString(fQueued.toPath()));
		assertEquals("A26-1001", jFile.getString("AuditCode"));
		assertEquals("PACK", jFile.getString("Type"));
		// Expected shape: audit code, "PACK", a run of digits, upper-case ".JPG", for example
		// A26-1001_PACK_123.JPG.
		assertTrue(jFile.getString("FileName").matches("A26-1001_PACK_\\d+\\.JPG"));
		assertEquals("e18fdc9fa7cc2b5f4e497d21a48ea3b7", jFile.getString("User"));
		// The Base64 FileData must decode to bytes that start 0xFF 0xD8, the JPEG start-of-image
		// marker.
		byte[] bData = Base64.decode(jFile.getString("FileData"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, bData[0]);
		assertEquals((byte) 0xD8, bData[1]);
		// the camera's original in the audit folder is gone once queued
		assertEquals(0, fAuditDir.list((fDir, sName) -> sName.toLowerCase().endsWith(".jpg")).length);
	}

	@Test
	public void editPdfAndGalleryPicturesAreStoredByTheServer() throws Exception {
		File fPdf = Host.writePdf("Lab Report.pdf");
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		Host.Gallery.add("IMG_0002.jpg", Color.GREEN);
		AuditComments aComments = start("A26-0995", "Y");
		// A filled etShipQty shows the server load has finished before the attachment steps begin.
		Host.waitFor(() -> ((TextView) aComments.findViewById(R.id.etShipQty)).getText().length() > 0);

		// the lab report as a PDF, found in FilePicker's Download folder
		aComments.lab(null);
		choose("Choose PDF File");
		// The picker intent is taken from the started activities and FilePicker is built from it.
		// Its result code and intent are then handed back through receiveResult, as
		// onActivityResult would get them.
		Intent inPicker = shadowOf(aComments).getNextStartedActivity();
		FilePicker aPicker = Robolectric.buildActivity(FilePicker.class, inPicker).setup().get();
		// Opens the Download folder first; the PDF is listed only inside it.
		clickFile(aPicker, "Download");
		clickFile(aPicker, "Lab Report.pdf");
		shadowOf(aComments).receiveResult(inPicker, shadowOf(aPicker).getResultCode(), shadowOf(aPicker).getResultIntent());
		assertEquals("Lab Report.pdf", ((TextView) aComments.findViewById(R.id.tvFile)).getText().toString());

		upload(aComments);
		assertTrue(waitUploaded(aComments));
		assertEquals(1, storedFiles().length());
		JSONObject jPdf = storedFiles().getJSONObject(0);
		assertEquals("A26-0995", jPdf.getString("audit_code"));
		assertEquals("L", jPdf.getString("kind"));
		// The original name is upper-cased and follows the digits with no separator, for example
		// A26-0995_LAB_123LAB REPORT.PDF.
		assertTrue(jPdf.getString("file_name").matches("A26-0995_LAB_\\d+LAB REPORT\\.PDF"));
		// The server's stored copy must match the source PDF byte for byte.
		assertArrayEquals(Files.readAllBytes(fPdf.toPath()), Files.readAllBytes(new File(jPdf.getString("path")).toPath()));

		// two misc pictures from the gallery, shown in the grid, then sent
		aComments.misc(null);
		choose("Choose Photo");
		Host.pickFromGallery(aComments);
		assertEquals(View.VISIBLE, aComments.findViewById(R.id.hsvAttachment).getVisibility());
		assertEquals(2, ((GridView) aComments.findViewById(R.id.gvAttachments)).getAdapter().getCount());

		upload(aComments);
		assertTrue(waitUploaded(aComments));
		// Three in all: the PDF stored earlier plus the two gallery pictures. The two pictures are
		// expected in the reverse of the order they were added to the gallery.
		assertEquals(3, storedFiles().length());
		assertEquals("The Attachments have been Saved successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("M", storedFiles().getJSONObject(1).getString("kind"));
		assertEquals("A26-0995_MISC_IMG_0002.JPG", storedFiles().getJSONObject(1).getString("file_name"));
		assertEquals("A26-0995_MISC_IMG_0001.JPG", storedFiles().getJSONObject(2).getString("file_name"));
		// For a picture only a non-empty stored file is required, not matching bytes.
		assertTrue(new File(storedFiles().getJSONObject(2).getString("path")).length() > 0);
	}

	/**
	 * Clicks the first list row whose File has exactly this name and stops there. A row view is
	 * built from the adapter so performItemClick has a view to pass on. If no name matches,
	 * nothing is clicked.
	 */
	private static void clickFile(FilePicker aPicker, String sName) {
		ListView lvFiles = aPicker.findViewById(R.id.lvFiles);

		for (int i = 0; i < lvFiles.getAdapter().getCount(); i++) {
			if (((File) lvFiles.getAdapter().getItem(i)).getName().equals(sName)) {
				lvFiles.performItemClick(lvFiles.getAdapter().getView(i, null, lvFiles), i, i);
				return;
			}
		}
	}

	@Test
	public void editUploadWithoutNetworkSaysSoAndSendsNothing() throws Exception {
		Host.Gallery.add("IMG_0001.jpg", Color.RED);
		AuditComments aComments = start("A26-0995", "Y");
		Host.waitFor(() -> ((TextView) aComments.findViewById(R.id.etShipQty)).getText().length() > 0);

		aComments.packing(null);
		choose("Choose Photo");
		Host.pickFromGallery(aComments);
		// The network is removed only after the pick, so just the upload sees no connection.
		shadowOf((ConnectivityManager) aComments.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		upload(aComments);
		// Polls for the toast rather than asserting at once.
		assertTrue(Host.waitFor(() -> "Internet required to perform this Action".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, storedFiles().length());
		// The panel stays visible, so the picked attachment is still there to upload again.
		assertEquals(View.VISIBLE, aComments.findViewById(R.id.llAttachment).getVisibility());
	}
}
