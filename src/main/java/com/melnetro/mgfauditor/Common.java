/*
 * Static helpers shared by the app's screens and its sync service: a network check, image loading,
 * resizing and rotation, private folder paths, zip extraction and building, a count of pending
 * upload calls and small conversions such as MD5, Base64 and dp/px. The folder helpers are
 * layered: getAuditDir builds on getAppDir, getApiCallsCount reads the folder getAuditDir returns,
 * and writeZipFile writes into getAppDir. The zip path is getFilesList to gather the entries, then
 * writeZipFile, which hands each file to addToZip. The resizeImage overloads chain down to one
 * worker, filling in a size of 800 and a JPEG quality of 90.
 */
package com.melnetro.mgfauditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Common extends Activity {	
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo niActive = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo is null when no network is active; it is read once, as the network
		// may go between two reads (SyncService calls this from its own thread).
		return (niActive != null && niActive.isAvailable() && niActive.isConnected());
	}
	
	/**
	 * Any exception from opening or reading the URL falls through to the bundled no_image picture;
	 * a stream that decodes to nothing is returned as Drawable.createFromStream gives it.
	 */
	public static Drawable loadImage(String url, Context context) {
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			
			return Drawable.createFromStream(is, url);
		} catch (Exception e) {}
		
		return context.getResources().getDrawable(R.mipmap.no_image);
	}
	
	/**
	 * Returns a folder named auditName inside the private MGF-Images directory; mkdirs runs on
	 * every call whatever create holds, and does nothing when the folder already exists.
	 */
	public static String getImagesAuditDir(Context context, String auditName, boolean create) {
		File auditsDir = new File(context.getDir("MGF-Images", Context.MODE_APPEND), auditName);

		try { auditsDir.mkdirs(); } catch (Exception e) {}

		return auditsDir.getAbsolutePath();
	}
	
	/**
	 * Points at the shared Downloads folder on external storage; a failed mkdirs is only logged,
	 * and the path is returned either way.
	 */
	public static String getDownloadsDir() {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		File downloadsDir = new File(path);

		try { downloadsDir.mkdirs(); } catch (Exception e) { Log.e("Exception", "Downloads Folder :: " + e.toString()); }

		return downloadsDir.getAbsolutePath();
	}
	
	/**
	 * Return pseudo unique ID
	 * @return ID
	 */
	public static String getDeviceId(Context context) {		
		// Starts empty, so a thrown lookup leaves a blank value that the check below replaces.
		String deviceId = "";

		try { deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { e.printStackTrace(); }

		// When ANDROID_ID is missing or blank, a random UUID stands in; that value is drawn anew
		// on each call, so it does not stay the same between calls.
		if (deviceId == null || deviceId.equalsIgnoreCase("")) {
			deviceId = UUID.randomUUID().toString();

			if (deviceId == null || deviceId.equalsIgnoreCase("")) {
				try { deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Exception e) { e.printStackTrace(); }				
			}
			
			if (deviceId != null && deviceId.equalsIgnoreCase("")) { }
		}

		return deviceId;
	}
	
	/**
	 * Counts the upload requests still pending for an audit from the marker files in its folder;
	 * without sync.txt the result is 0. Example: sync.txt, two file-*.txt, one sample-*.txt,
	 * delete-defect.txt, comments.txt and an attachments file whose PicturesPacking array has 3
	 * items give 2 + 1 + 1 + 3 + 1 = 8.
	 */
	public static int getApiCallsCount(Context context, String auditCode) {
		int apiCalls = 0;
		// Passing true makes the audit folder as a side effect, so the list calls below have a
		// folder to read.
		String auditPath = getAuditDir(context, auditCode, true);
		File auditFolder = new File(auditPath);
		File syncFile = new File(auditPath, "sync.txt");
				
		if (syncFile.exists()) {
			//get File, Sample & Picture text files
			apiCalls += auditFolder.list(new FilenameFilter() { @Override public boolean accept(File dir, String name) { return name.toLowerCase().startsWith("file-") && name.toLowerCase().endsWith(".txt"); } }).length;
			apiCalls += auditFolder.list(new FilenameFilter() { @Override public boolean accept(File dir, String name) { return name.toLowerCase().startsWith("sample-") && name.toLowerCase().endsWith(".txt"); } }).length;
			apiCalls += auditFolder.list(new FilenameFilter() { @Override public boolean accept(File dir, String name) { return name.toLowerCase().startsWith("picture-") && name.toLowerCase().endsWith(".txt"); } }).length;
			
			File deleteDefect = new File(auditPath, "delete-defect.txt");
			File attImages = new File(auditPath, "attachments-images.txt");
			File progress = new File(auditPath, "progress.txt");
			File actionPlan = new File(auditPath, "action-plan.txt");
			
			if (deleteDefect.exists()) apiCalls++;
			
			if (attImages.exists()) {
				try {
					StringBuilder text = new StringBuilder("");
					String line;
					BufferedReader br = new BufferedReader(new FileReader(attImages));
					
			        // Lines are joined without their line breaks, so the JSON must stay valid when
			        // read as one string.
			        while ((line = br.readLine()) != null) { text.append(line); }
					
			        br.close();
			        
			        if (!text.toString().equalsIgnoreCase("")) {
			        	JSONObject jAttPics = new JSONObject(text.toString());
			        	
			        	// Each key holds an array stored as a string, so it is read with getString
			        	// and parsed again; every element counts as one call.
			        	if (jAttPics.has("PicturesPacking")) apiCalls = apiCalls + new JSONArray(jAttPics.getString("PicturesPacking")).length();
			        	if (jAttPics.has("PicturesLab")) apiCalls = apiCalls + new JSONArray(jAttPics.getString("PicturesLab")).length();
			        	if (jAttPics.has("PicturesMisc")) apiCalls = apiCalls + new JSONArray(jAttPics.getString("PicturesMisc")).length();
			        }
				} catch (Exception e) { e.printStackTrace(); }
			}
			
			if (new File(auditPath, "comments.txt").exists()) apiCalls++;
			if (progress.exists()) apiCalls++;
			if (actionPlan.exists()) apiCalls++;
			
			//get Defects pictures
			apiCalls += auditFolder.list(new FilenameFilter() { @Override public boolean accept(File dir, String name) { return name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt"); } }).length;
		}
		
		return apiCalls;
	}

	/**
	 * Extracts every entry of the zip under extractPath and returns false on any I/O error; files
	 * written before the error stay on disk.
	 */
	public static boolean unzip(String zipPath, String extractPath) {
		File file = new File(extractPath);

		if (!file.exists())
			file.mkdirs();

		byte[] buffer = new byte[1024];

		try {
			// The trailing separator makes the prefix test exact: with base /data/out, an entry
			// resolving to /data/out2/x does not pass as inside it.
			String basePath = file.getCanonicalPath() + File.separator;
			FileInputStream fins = new FileInputStream(zipPath);
			ZipInputStream zins = new ZipInputStream(fins);
			ZipEntry ze = null;

			while ((ze = zins.getNextEntry()) != null) {
				String fileName = ze.getName();

				File fmd = new File(extractPath + File.separator + fileName);

				// An entry whose canonical path leaves the target, such as ../x, stops the whole
				// extraction and leads to false.
				if (!fmd.getCanonicalPath().startsWith(basePath)) {
					zins.close();
					fins.close();
					throw new IOException("Zip entry outside extract directory: " + fileName);
				}

				// Parent folders are made for every entry, as a file entry may come before its
				// directory entry or have none.
				new File(fmd.getParent()).mkdirs();

				// A directory entry only makes its folder; it has no data to write.
				if (ze.isDirectory()) {
					fmd.mkdirs();
					continue;
				}

				FileOutputStream fout = new FileOutputStream(fmd);

				int len;
				// read stops at the end of the current entry, so each output file gets only its
				// own bytes.
				while ((len = zins.read(buffer)) > 0) { fout.write(buffer, 0, len); }

				fout.close();
				zins.closeEntry();
			}
			
			zins.closeEntry();
			zins.close();
			fins.close();
		} catch (IOException ex) {
			return false;
		}

		return true;
	}
	
	/**
	 * Depth-first walk that adds files and folders alike, each folder before its contents; path
	 * must be a directory that can be listed, as the loop reads listFiles directly.
	 */
	public static void getFilesList(File path, ArrayList<File> pathsList) {
		for (File f : path.listFiles()) {
			pathsList.add(f);
			
	        if (f.isDirectory()) { getFilesList(f, pathsList); }
	    }
	}
	
	/**
	 * Writes directoryToZip's name plus .zip into the app folder, replacing any earlier file of
	 * that name; a file that fails inside addToZip is only logged, so true can still come back.
	 */
	public static Boolean writeZipFile(Context context, File directoryToZip, ArrayList<File> fileList) {
		try {
			File output = new File(getAppDir(context), directoryToZip.getName() + ".zip");
			FileOutputStream fos = new FileOutputStream(output);
			ZipOutputStream zos = new ZipOutputStream(fos);
			
			for (File file : fileList) {
				if (!file.isDirectory()) {  // we only zip files, not directories
					Log.e("fEntries", file.getName());
			        addToZip(directoryToZip, file, zos);
			    }
			}
			
			Log.e("fEntries", output.getAbsolutePath());

			// The zip stream is closed first so its central directory is written before the file
			// stream closes.
			zos.close();
			fos.close();
			
			return true;
	    } catch (FileNotFoundException e) {
            Log.e("MGF Auditor", "Zip Error :: " + e.toString());
        	return false;
	    } catch (IOException e) {
            Log.e("MGF Auditor", "Zip Error ::: " + e.toString());
        	return false;
        }
	}
	
	/**
	 * The entry name is the file's canonical path relative to directoryToZip: for folder /a/b and
	 * file /a/b/c/d.jpg it is c/d.jpg. The file must lie inside that folder for the substring to
	 * give a correct name; any error is logged and leaves the caller's zip stream open for the
	 * next file.
	 */
	public static void addToZip(File directoryToZip, File file, ZipOutputStream zos) {
		try {
			String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
			FileInputStream fis = new FileInputStream(file);
			ZipEntry zipEntry = new ZipEntry(zipFilePath);
			zos.putNextEntry(zipEntry);

			byte[] bytes = new byte[1024];
			int length;

			// read returns -1 at the end of the file, which ends the loop.
			while ((length = fis.read(bytes)) >= 0) { zos.write(bytes, 0, length); }

			zos.closeEntry();
			fis.close();
		} catch (Exception e) { Log.e("MGF Auditor", "Zip Error :: " + e.toString()); }
	}
	
	/**
	 * Returns the private mgfAuditor folder; getDir already creates it, so mkdirs is a fallback.
	 */
	public static String getAppDir(Context context) {
		File appDir = context.getDir("mgfAuditor", Context.MODE_APPEND);

		try { //Make it dir
			appDir.mkdirs();
		} catch (Exception e) {}

		return appDir.getAbsolutePath();
	}
	
	public static String getAuditDir(Context context, String auditCode) {	
		return getAuditDir(context, auditCode, false);
	}
	
	/**
	 * Builds appDir/auditCode/ and makes it only when create is true; File drops the trailing
	 * separator, so the result ends in the audit code itself.
	 */
	public static String getAuditDir(Context context, String auditCode, boolean create) {
		String auditPath = getAppDir(context) + File.separator + auditCode + File.separator;
		File auditDir = new File(auditPath);

		if (create) { //Make it dir
			try {				
				auditDir.mkdirs();
			} catch (Exception e) { Log.e("Exception", "Audit Folder :: " + e.toString()); }
		}

		return auditDir.getAbsolutePath();
	}
	
	/**
	 * Returns four ints: screen size code (1 small, 2 normal, 3 large, 0 for any other, such as
	 * xlarge), density code (1 low, 2 medium, 3 high, 0 for any other, such as 320 dpi), then
	 * display width and height in pixels.
	 */
	public static int[] getSettings(Context context) {
		int[] settings = new int[4];
		int screenSize = 0; //Other
		int densitySize = 0; //Other
		int width = 0;
		int height = 0;

		//Screen size
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			screenSize = 1;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			screenSize = 2;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			screenSize = 3;
		}

		//Density size
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(metrics);

		if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			densitySize = 3;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			densitySize = 2;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
			densitySize = 1;
		}

		//Screen width & height
		Display display = wm.getDefaultDisplay();

		width = display.getWidth();
		height = display.getHeight();

		//Return
		settings[0] = screenSize;
		settings[1] = densitySize;
		settings[2] = width;
		settings[3] = height;

		return settings;
	}
	
	/**
	 * Copies the whole source in one channel transfer and overwrites dst; any exception gives
	 * false.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();

			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
		} catch (Exception e) { return false; }
		
		return true;
	}
	
	public static int dp2px(int iDps, Context context) {
		// Uses the physical horizontal dpi, not the density scale: with xdpi 320, 10 dp becomes
		// round(10 * 2) = 20 px.
		return Math.round(iDps * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	public static int px2dp(int iPx, Context context) {
		// Inverse of dp2px: with xdpi 320, 20 px becomes 10 dp.
		return Math.round(iPx/ (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	public static boolean resizeImage(File image, File destination, int iHeight) {
		return resizeImage(image, destination, iHeight, 90);
	}
	
	/**
	 * Two decode passes: the first reads only the size, the second decodes a subsampled bitmap,
	 * which is then scaled to fit inside an iHeight by iHeight square with its shape kept and
	 * saved as JPEG. iHeight must be positive, as it divides the sizes below.
	 */
	public static boolean resizeImage(File image, File destination, int iHeight, int quality) {
		BitmapFactory.Options options;
		InputStream input;
		Bitmap bitmap;

		try {
			FileOutputStream fos;
			double ratio;
			int width;
			int height;

			// Get image size
		    options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		   
		    input = new FileInputStream(image);
		   
		    BitmapFactory.decodeStream(input, null, options);
		    input.close();
		   
		    // Set image size
		    width = options.outWidth;
		    height = options.outHeight;
		   
		    // Resize image
		    input = new FileInputStream(image);
		    options = new BitmapFactory.Options();
		    // Integer division picks the factor and the decoder rounds it down to a power of two:
		    // 4000x3000 with 800 gives max(5, 3) = 5, used as 4, decoding 1000x750.
		    options.inSampleSize = Math.max(width / iHeight, height / iHeight); //Max(actualWidth / desiredWidth, actualHeight / desiredHeight);
		    bitmap = BitmapFactory.decodeStream(input, null, options);
		    // A file the decoder cannot read as an image gives no bitmap.
		    if (bitmap == null) { return false; }
		   
		    // Scale image
		    ratio = iHeight * 1.0f;
		   
		    Matrix sizeMatrix = new Matrix();
		    // CENTER scales both sides by one factor so the longer side fits the square: 1000x750
		    // into 800 gives 0.8, so 800x600.
		    sizeMatrix.setRectToRect(new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight()), new RectF(0f, 0f, (float) ratio, (float) ratio), Matrix.ScaleToFit.CENTER);
		    float[] values = new float[9];
		   
		    sizeMatrix.getValues(values);
		   
		    // Resize & resample
		    width = (int) (bitmap.getWidth() * values[0]);
		    height = (int) (bitmap.getHeight() * values[4]);

		    // true turns on filtering for a smoother downscale.
		    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

			// Save resized image as JPEG
			try {
				fos = new FileOutputStream(destination);

				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				fos.close();
			} catch (Exception e) { return false; }
		} catch (IOException e) { return false; }

		return true;
	}
	
	public static boolean resizeImage(File image, File destination) {
		return resizeImage(image, destination, 800);
	}
	
	public static void syncAudits(Context context, Activity activity) {
		context.startService(new Intent(activity, SyncService.class));
	}
	
	/**
	 * Decodes the whole image, rotates it, writes a quality 90 JPEG to rotated.tmp beside it, then
	 * deletes the original and renames the temp file into its place. Every call in one folder uses
	 * the same temp name, and a file that does not decode throws and gives false.
	 */
	public static boolean rotateImage(File file, float degrees) {
		try {
			Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			  
			// Prepare matrix
		    Matrix matrix = new Matrix();
		    matrix.postRotate(degrees);
		    
		    // Create new bitmap
		    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		 
		    // Save it to temp file
		    File temp = new File(file.getParent(), "rotated.tmp");
		    
		    FileOutputStream out = new FileOutputStream(temp);
		    
		    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		 
		    // Overwrite file
		    file.delete();
		    
		    temp.renameTo(file);
		 } catch (Exception e) { return false; }
		
		return true;
	}
	
	public static String getFileData(String filePath) {
		try {
			filePath = filePath.startsWith("file:/") ? filePath.replace("file:///", "/").replace("file:/", "/") : filePath;
			
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			InputStream inputStream = new FileInputStream(filePath);
			byte[] buf = new byte[8192];
			
			try {
				int len = 0;
		        
				// A read error mid-file is only printed, so the bytes read up to then are still
				// encoded.
				while ((len = inputStream.read(buf)) != -1) { byteBuffer.write(buf, 0, len); }
		    } catch (IOException e) { e.printStackTrace(); }
			
			// Base64.DEFAULT wraps its output with line breaks; a file that cannot be opened gives
			// an empty string instead.
			return Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) { e.printStackTrace(); }
		
		return "";
	}
	
	/**
	 * Get file extension from filename
	 * @param filename
	 * @return extension
	 */
	public static String getFileExtension(String filename) {
		// With no dot, lastIndexOf gives -1 and the whole name comes back; a.tar.gz gives gz and a
		// trailing dot gives an empty string.
		return filename.substring(filename.lastIndexOf(".") + 1);
	}
	
	/**
	 * Create MD5 Hash
	 * @return hash
	 */
	public static String md5(String input) {
		String md5 = null;

		String MD5 = "MD5";

		try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance(MD5);
            
            //Update input string in message digest
            digest.update(input.getBytes("UTF-8"));
 
            //Compute the hash
            byte[] md5sum = digest.digest();
            
            //Convert the bytes to hex format
            StringBuilder sb = new StringBuilder(md5sum.length * 2);
            for (byte b: md5sum) {
                // Bytes below 0x10 get a leading zero so the hex text stays 32 characters: 0x0a
                // becomes 0a, not a.
                if((0xFF & b) < 0x10) sb.append('0');
                sb.append(Integer.toHexString(0xFF & b));
            }
           
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new RuntimeException("MD5 should be supported", e); } 
        catch (UnsupportedEncodingException e) { throw new RuntimeException("UTF-8 should be supported", e); }

		return md5;
	}
}
