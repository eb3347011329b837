/*
 * Shared base activity whose public methods act as click handlers for navigation between screens,
 * logout, hiding the keyboard and the QA report menu. Each navigation starts its target with no
 * animation and FLAG_ACTIVITY_CLEAR_TOP, so activities stacked above an existing instance of the
 * target are closed. The QA report path runs from qaReport to downloadReport, which enqueues a PDF
 * download and records its id. The receiver registered in onResume matches completion broadcasts
 * against that id, and onPause unregisters it, so a finished download is announced only while the
 * screen is resumed.
 */
package com.melnetro.mgfauditor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class HeaderFooter extends FragmentActivity {

	//QA Report Section
	protected DownloadManager dManager;
	/**
	 * Created anew in each onResume and unregistered in onPause; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws.
	 */
	protected BroadcastReceiver brDownloaded;
	/**
	 * Holds only the most recent download's id; each downloadReport call overwrites it, so an
	 * earlier download that finishes later gets no toast.
	 */
	protected long lDownloadId;
	//QA Report Section

	protected void onResume() {
		super.onResume();

		//QA Report Section
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		brDownloaded = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				long lDownloadedFile = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				// Completion broadcasts for any other download, including earlier reports, are
				// ignored here.
				if (lDownloadedFile == lDownloadId) {
					DownloadManager.Query query = new DownloadManager.Query();

					query.setFilterById(lDownloadId);

					Cursor cursor = dManager.query(query);

					// An empty cursor skips straight to close.
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(columnIndex);
						String sLocalPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						String sFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

						// Only STATUS_SUCCESSFUL produces a message; a failed download or any
						// other status ends silently.
						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							Toast.makeText(getBaseContext(), sFileName + " Downloaded successfully.", Toast.LENGTH_LONG).show();

							break;
						}    
					}
					cursor.close();
				}
			} 
		};
		registerReceiver(brDownloaded, filter);
		//QA Report Section
	}

	protected void onPause() {
		super.onPause();

		//QA Report Section
		unregisterReceiver(brDownloaded);
		//QA Report Section
	}    

	/**
	 * Builds the report URL from the server base, App.sUser and the audit code, e.g. code A1 gives
	 * ...User=<user>&AuditCode=A1, and saves the file as A1.pdf in Common.getDownloadsDir(). The
	 * user and code are appended as given, without URL encoding.
	 */
	public void downloadReport(String sAuditCode) {
		String sUrl = API.getServer("https://app.auditor.example/quonda2/qa-report.php?")
				+ "User=" + App.sUser
				+ "&AuditCode=" + sAuditCode;
		String sFileName = sAuditCode + ".pdf";
		File fReportPdf = new File(Common.getDownloadsDir(), sFileName);

		// Kept in the field because the completion receiver queries it by id.
		dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		Uri uReportPdf = Uri.parse(sUrl);
		DownloadManager.Request drRequest = new DownloadManager.Request(uReportPdf);
		drRequest.setTitle("Audit Report: " + sAuditCode);
		drRequest.setDescription(getResources().getString(R.string.lblAppName));
		drRequest.setDestinationUri(Uri.fromFile(fReportPdf));
		drRequest.setVisibleInDownloadsUi(true);
		drRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// enqueue returns at once; completion arrives later as a broadcast to brDownloaded.
		lDownloadId = dManager.enqueue(drRequest);
	}

	/**
	 * Reads AuditsManager from the MgfInfo preferences: "Y" in any case opens ManagerMode unless
	 * this screen already is one; any other value, including a missing one, opens AuditorMode,
	 * even from AuditorMode itself.
	 */
	public void auditorMode(View v) {
		SharedPreferences prefInfo = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		String sAuditsManager = prefInfo.getString("AuditsManager", "");

		if (sAuditsManager.equalsIgnoreCase("Y")) {
			if (!(this instanceof ManagerMode)) {
				Intent nmActivity = new Intent(getApplicationContext(), ManagerMode.class);

				nmActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				nmActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nmActivity);            
			}
		} else {
			Intent amActivity = new Intent(getApplicationContext(), AuditorMode.class);

			amActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			amActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(amActivity);        
		}
	}

	public void kpiMode(View v) {
		Intent kmActivity = new Intent(getApplicationContext(), KpiMode.class);

		kmActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		kmActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(kmActivity);
	}

	public void search(View v) {
		if (!(this instanceof Search)) {
			Intent sActivity = new Intent(getApplicationContext(), Search.class);

			sActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			sActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sActivity);
		}
	}

	public void swarmMode(View v) {
		Intent sActivity = new Intent(getApplicationContext(), SwarmMode.class);

		sActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		sActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(sActivity);        
	}

	/**
	 * Clears the stored login and switches SyncService to "N" in preferences, blanks the in-memory
	 * user and email, then closes this screen and starts App.
	 */
	public void logout(View v) {
		SharedPreferences.Editor prefEs = getSharedPreferences("MgfInfo", MODE_PRIVATE).edit();

		prefEs.putString("SyncService", "N");
		prefEs.putString("User", "");
		prefEs.putString("UserType", "");
		prefEs.putString("Email", "");
		// commit writes synchronously, so the cleared values are stored before App is started.
		prefEs.commit();

		App.sUser = "";
		App.sEmail = "";

		finish();

		Intent aActivity = new Intent(getApplicationContext(), App.class);

		aActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		aActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(aActivity);
	}

	public void scheduleAudit(View v) {
		if (!(this instanceof ScheduleAudit)) {
			Intent amActivity = new Intent(getApplicationContext(), ScheduleAudit.class);

			amActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			amActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(amActivity);         
		}
	}

	/**
	 * From Dashboard itself this finishes the current instance and starts a fresh one, which
	 * reloads the screen.
	 */
	public void dashboard(View v) {
		if (this instanceof Dashboard) {
			finish();
		}
		Intent dActivity = new Intent(getApplicationContext(), Dashboard.class);

		dActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		dActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dActivity);
	}

	/**
	 * The audit code comes from the content description of ivQaReport, which subclasses such as
	 * KpiMode set; an empty code shows nothing. Any exception, such as a missing view or a null
	 * description, is swallowed and no dialog appears.
	 */
	public void qaReport(View v) {
		try {
			final String sAuditCode = ((ImageView)findViewById(R.id.ivQaReport)).getContentDescription().toString();

			if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
				final CharSequence[] sOptions = { "Email QA Report", "Download QA Report" };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Audit Code: " + sAuditCode);
				builder.setItems(sOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Options are matched by their text, so renaming an entry in sOptions
						// requires the same change in these comparisons.
						if (sOptions[item].equals("Download QA Report")) {
							downloadReport(sAuditCode);
						} else if (sOptions[item].equals("Email QA Report")) {
							Intent emActivity = new Intent(getApplicationContext(), EmailReport.class);

							// EmailReport receives the code under the AuditCode extra.
							emActivity.putExtra("AuditCode", sAuditCode);
							emActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							emActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(emActivity);
						}
					}
				});
				builder.show();
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Needs the focused view's window token to close the keyboard; with no focused view nothing
	 * happens.
	 */
	public void hideKeyboard() {
		View v = this.getCurrentFocus();

		if (v != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
