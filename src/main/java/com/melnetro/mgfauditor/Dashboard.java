/*
 * Shows a paged list of audit reports and lets the signed-in user act on each one. onCreate reads
 * the filter values from saved state or the launching intent, then wires up the list adapter, the
 * tap handler, the long-press menu and an end-of-list scroll listener. onStart then runs
 * GetAudits, which posts the filters with a page number, appends the returned audits to vAudits
 * and either moves paging on or stops it. With no connection, GetAudits reads the first page
 * cached in dashboard.txt instead. Menu actions either open other screens with the row's values or
 * run PublishReport and FinalizeReport, which update the row held at iItemPosition once the server
 * answers OK.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends HeaderFooter 
{
	/**
	 * Adapter over vAudits; every lookup of a row by position (tap, context menu, task results)
	 * goes through it.
	 */
	private CustomAdapter caAdapter;
	private LayoutInflater liInflator;
	private ProgressBox pbLoading;
	/**
	 * Backing list for the adapter. GetAudits only appends to it, and onStart treats an empty list
	 * as nothing loaded yet.
	 */
	private Vector<Audit> vAudits;

	/**
	 * Next page to request. It starts at 1, goes up by one after each full page of 25, and drops
	 * to 0 when a page comes back short or empty, which stops the scroll listener from asking for
	 * more.
	 */
	private int iPageNo = 1;

	private String sAuditor;
	/**
	 * Holds "Y" when the AuditsManager preference says so. It is re-read in each onResume and
	 * checked when the context menu is built, to decide whether to offer Finalize Report.
	 */
	private String sManager = "";

	/**
	 * Filter values taken from the intent or from saved state; GetAudits posts them unchanged to
	 * the audits endpoint with every page request.
	 */
	private String sFromDate;
	private String sToDate;
	private String sCountry;
	private String sDefectRate;
	private String sAuditorType;
	private String sVendor;
	private String sBrand;
	private String sReportType;
	private String sAuditStage;
	private String sAuditResult;
	private String sAuditCode;
	private String sPo;
	private String sStyle;
	private String sStyleId;
	private String sAuditorId;
	private String sMasterId;


	private String sSearch;
	/**
	 * Path of the last picked defect image, carried through saved state.
	 */
	private String sPicture = "";
	/**
	 * Position of the row that a pending Add Defect, Publish or Finalize action belongs to. It is
	 * read back when the picker or task returns; -1 means no row.
	 */
	private int iItemPosition = -1;
	/**
	 * Request code that identifies the image picker's result in onActivityResult.
	 */
	private int DEFECT_PICTURE = 111;

	/**
	 * Order matters here: the session check and filter loading come before the list is built, and
	 * the adapter exists before the listeners that read from it are attached.
	 */
	protected void onCreate(Bundle p_Data)
	{
		super.onCreate(p_Data);
		setContentView(R.layout.dashboard);
		ImageView iv = (ImageView) findViewById(R.id.ivDashboard);
		iv.setImageResource(R.mipmap.dashboard2);
		Common.syncAudits(getBaseContext(), Dashboard.this);
		// Get Auditor's Session
		SharedPreferences spSettings = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		App.sUser = spSettings.getString("User", "");
		App.sEmail = spSettings.getString("Email", "");

		// An empty stored user means there is no session, so the screen closes.
		if (App.sUser.equalsIgnoreCase("")) 
		{
			finish();
		}

		// Get the Saved State of the Activity - Used in Screen Rotation
		if (p_Data != null) 
		{
			sFromDate = p_Data.getString("FromDate");
			sToDate = p_Data.getString("ToDate");
			sCountry = p_Data.getString("Country");
			sDefectRate = p_Data.getString("DefectRate");
			sAuditorType = p_Data.getString("AuditorType");
			sVendor = p_Data.getString("Vendor");
			sBrand = p_Data.getString("Brand");
			sReportType = p_Data.getString("ReportType");
			sAuditStage = p_Data.getString("AuditStage");
			sAuditResult = p_Data.getString("AuditResult");
			sAuditCode = p_Data.getString("AuditCode");
			sPo = p_Data.getString("Po");
			sStyle = p_Data.getString("Style");
			sStyleId = p_Data.getString("StyleId");
			sAuditorId = p_Data.getString("AuditorId");
			sAuditor = p_Data.getString("Auditor");
			sMasterId = p_Data.getString("MasterId");
			sSearch = p_Data.getString("Search");
			sPicture = p_Data.getString("Picture");
			iItemPosition = p_Data.getInt("ItemPosition", -1);
		}
		else
		{
			Intent iIntent = getIntent();
			sFromDate = iIntent.getStringExtra("FromDate");
			sToDate = iIntent.getStringExtra("ToDate");
			sCountry = iIntent.getStringExtra("Country");
			sDefectRate = iIntent.getStringExtra("DefectRate");
			sAuditorType = iIntent.getStringExtra("AuditorType");
			sVendor = iIntent.getStringExtra("Vendor");
			sBrand = iIntent.getStringExtra("Brand");
			sReportType = iIntent.getStringExtra("ReportType");
			sAuditStage = iIntent.getStringExtra("AuditStage");
			sAuditResult = iIntent.getStringExtra("AuditResult");
			sAuditCode = iIntent.getStringExtra("AuditCode");
			sPo = iIntent.getStringExtra("Po");
			sStyle = iIntent.getStringExtra("Style");
			sStyleId = iIntent.getStringExtra("StyleId");
			sAuditorId = iIntent.getStringExtra("AuditorId");
			sAuditor = iIntent.getStringExtra("Auditor");
			sMasterId = iIntent.getStringExtra("MasterId");
			sSearch = iIntent.getStringExtra("Search");
			try
			{
				// When the intent carries an audit code and KpiMode "Y", the KPI screen opens at
				// once and the code is cleared so it is not sent as a filter by GetAudits. If the
				// KpiMode extra is absent, the call on its null value throws and the catch just
				// skips the redirect.
				if (!"".equals(sAuditCode) && iIntent.getStringExtra("KpiMode").equalsIgnoreCase("Y")) 
				{
					Intent iKpiMode = new Intent(getApplicationContext(), KpiMode.class);
					iKpiMode.putExtra("AuditCode", sAuditCode);
					startActivity(iKpiMode);
					sAuditCode = "";
				}
			}
			catch(Exception p_Ex)
			{
				p_Ex.printStackTrace();
			}
		}

		liInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vAudits = new Vector<Audit>();
		vAudits.clear();
		// The row layout is dashboard_list_view with tvAuditCode as the text field; getView below
		// fills each row itself.
		caAdapter = new CustomAdapter(this, R.layout.dashboard_list_view, R.id.tvAuditCode, vAudits);
		ListView lvStyles = (ListView) findViewById(R.id.lvAudits);
		lvStyles.setAdapter(caAdapter);
		// ArrayAdapter's text filter matches on each item's toString, which Audit makes its audit
		// code.
		lvStyles.setTextFilterEnabled(true);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvStyles);
		// A tap opens the KPI screen for that audit, but only when online; offline it shows a
		// toast instead.
		lvStyles.setOnItemClickListener((av, v, pos, ind) -> 
		{
			Audit aItem = caAdapter.getItem(pos);
			if (!Common.checkInternetConnection(getBaseContext())) 
			{
				Toast.makeText(Dashboard.this, "You are in Offline Mode!", Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent iKpiMode = new Intent(getApplicationContext(), KpiMode.class);
				iKpiMode.putExtra("AuditCode", aItem.sAuditCode);
				startActivity(iKpiMode);
			}

		});
		// Loading Text Animation
		Animation ntAnimation = new AlphaAnimation(1.0f, 0.0f);
		// The loading label fades between fully opaque and transparent every 600 ms, reversing
		// without end, and is seen while llLoading is visible.
		ntAnimation.setDuration(600);
		ntAnimation.setInterpolator(new LinearInterpolator());
		ntAnimation.setRepeatMode(Animation.REVERSE);
		ntAnimation.setRepeatCount(Animation.INFINITE);	
		findViewById(R.id.tvLoading).startAnimation(ntAnimation);
		// Auto Scroll and Get More Audits as You Reach the End of the List
		ListView lvAudits = (ListView) findViewById(R.id.lvAudits);
		lvAudits.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView p_View, int p_FirstVisibleItem, int p_VisibleItemCount, int p_TotalItemCount)
		    {
				// Offline there is nothing more to fetch, because the cache holds only the first
				// page.
				if (!Common.checkInternetConnection(getBaseContext())) 
				{
					return;
				}
				LinearLayout llLoading = (LinearLayout) findViewById(R.id.llLoading);
				// True once the last row is on screen. For example, with 25 rows, a first visible
				// index of 18 and 7 visible rows, 18 + 7 = 25. The check on total > 0 keeps an
				// empty list, where 0 + 0 == 0, from firing.
				if ((p_FirstVisibleItem + p_VisibleItemCount) == p_TotalItemCount && p_TotalItemCount > 0) 
				{
					// An iPageNo of 0 means paging has ended. The loading bar also works as an
					// in-flight flag: onScroll fires many times, and GetAudits hides the bar only
					// when it finishes, so one request runs at a time.
					if (iPageNo >= 1 && llLoading.getVisibility() != View.VISIBLE) 
					{
						llLoading.setVisibility(View.VISIBLE);
						new GetAudits().execute();
					}
				}
		    }
			@Override
			public void onScrollStateChanged(AbsListView p_View, int p_ScrollState)
			{
			}
	    });
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		// Loads only when nothing is held yet, so coming back from another screen does not
		// refetch. The progress box opened here is closed in GetAudits.onPostExecute.
		if (vAudits.size() == 0)
		{
			pbLoading = ProgressBox.show(Dashboard.this);
			new GetAudits().execute();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		if (App.sUser.equalsIgnoreCase("")) 
		{
			finish();
		}

		// Closes a progress box still open once audits are loaded; errors from hide or dismiss are
		// only printed.
		if (vAudits.size() > 0 && pbLoading.isShowing()) 
		{
			try
			{
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch(Exception p_Ex)
			{
				p_Ex.printStackTrace();
			}
		}

		// Re-read on each resume so that a changed manager flag applies to the next context menu.
		SharedPreferences spSettings = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		sManager = spSettings.getString("AuditsManager", "");
	}

	/**
	 * Writes the same keys that onCreate reads back from the bundle, so the two lists of keys must
	 * stay in step.
	 */
	public void onSaveInstanceState(Bundle p_Data) 
	{
		p_Data.putString("FromDate", sFromDate);
		p_Data.putString("ToDate", sToDate);
		p_Data.putString("Country", sCountry);
		p_Data.putString("DefectRate", sDefectRate);
		p_Data.putString("AuditorType", sAuditorType);
		p_Data.putString("Vendor", sVendor);
		p_Data.putString("Brand", sBrand);
		p_Data.putString("ReportType", sReportType);
		p_Data.putString("AuditStage", sAuditStage);
		p_Data.putString("AuditResult", sAuditResult);
		p_Data.putString("AuditCode", sAuditCode);
		p_Data.putString("Po", sPo);
		p_Data.putString("Style", sStyle);
		p_Data.putString("StyleId", sStyleId);
		p_Data.putString("AuditorId", sAuditorId);
		p_Data.putString("Auditor", sAuditor);
		p_Data.putString("MasterId", sMasterId);
		p_Data.putString("Search", sSearch);
		p_Data.putString("Picture", sPicture);
		p_Data.putInt("ItemPosition", iItemPosition);
		super.onSaveInstanceState(p_Data);
	}

	/**
	 * Builds the long-press menu for one audit row. Every item uses the list's id, so
	 * onContextItemSelected tells items apart by title only; a title changed here must be changed
	 * there too.
	 */
	public void onCreateContextMenu(ContextMenu p_Menu, View p_View, ContextMenu.ContextMenuInfo p_MenuInfo) 
	{
		super.onCreateContextMenu(p_Menu, p_View, p_MenuInfo);
		if (p_View.getId() == R.id.lvAudits) 
		{
			// Offline no items are added, so no action can be chosen.
			if (!Common.checkInternetConnection(getBaseContext())) 
			{
				return;
			}
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) p_MenuInfo;
			Audit aItem = caAdapter.getItem(acmi.position);
			p_Menu.setHeaderTitle("Audit Code: " + aItem.sAuditCode);

			// Editing actions appear only for the user's own unpublished audits. sAuditorId holds
			// the server's AuditorMd5Id value and is compared with App.sUser. Publishing is also
			// withheld while the result is "H".
			if (aItem.sAuditorId.equalsIgnoreCase(App.sUser) && !aItem.sPublished.equalsIgnoreCase("Y")) 
			{
				p_Menu.add(0, p_View.getId(), 0, "Edit Report");
				p_Menu.add(0, p_View.getId(), 0, "Add Defect");
				p_Menu.add(0, p_View.getId(), 0, "Delete Defects/Images");
				if (!aItem.sAuditResult.equalsIgnoreCase("H")) 
				{
					p_Menu.add(0, p_View.getId(), 0, "Publish Report");
				}
			}

			// Finalize is offered only to managers, and only for audits already published.
			if (sManager.equalsIgnoreCase("Y") && aItem.sPublished.equalsIgnoreCase("Y")) 
			{
				p_Menu.add(0, p_View.getId(), 0, "Finalize Report");
			}

			// Email and download are added whenever the device is online, whoever owns the audit.
			p_Menu.add(0, p_View.getId(), 0, "Email Report");
			p_Menu.add(0, p_View.getId(), 0, "Download Report");			
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem p_Item)
	{
		// Dispatches on the item's title, compared without regard to case, against the titles
		// added in onCreateContextMenu. A title that matches nothing does nothing, but the event
		// is still reported as handled.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) p_Item.getMenuInfo();
		final Audit aItem = caAdapter.getItem(acmi.position);

		if (p_Item.getTitle().toString().equalsIgnoreCase("Download Report"))
		{
			downloadReport(aItem.sAuditCode);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Email Report")) 
		{
			Intent iEmailReport = new Intent(getApplicationContext(), EmailReport.class);
			iEmailReport.putExtra("AuditCode", aItem.sAuditCode);
			iEmailReport.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			iEmailReport.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iEmailReport);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Edit Report")) 
		{
			Intent iEditReport = new Intent(getApplicationContext(), AuditComments.class);
			iEditReport.putExtra("AuditCode", aItem.sAuditCode);
			iEditReport.putExtra("ReportId", String.valueOf(aItem.iReportId));
			iEditReport.putExtra("AuditStage", aItem.sAuditStage);
			iEditReport.putExtra("AuditDate", aItem.sAuditDate);
			iEditReport.putExtra("Color", aItem.sColor);
			iEditReport.putExtra("AuditResult", aItem.sAuditResult);
			iEditReport.putExtra("Edit", "Y");
			startActivity(iEditReport);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Add Defect")) 
		{
			// The picker returns later, in onActivityResult, which needs to know which row the
			// image belongs to; the value also survives rotation through saved state.
			iItemPosition = acmi.position;
			Intent iImages = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			iImages.setType("image/*");
			// Allows a single image only.
			iImages.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			startActivityForResult(Intent.createChooser(iImages, "Select Picture"), DEFECT_PICTURE);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Delete Defects/Images")) 
		{
			Intent iDeleteDefects = new Intent(getApplicationContext(), DefectImages.class);
			iDeleteDefects.putExtra("AuditCode", aItem.sAuditCode);
			// The row's own date on both sides of the colon, which makes a one-day range.
			iDeleteDefects.putExtra("DateRange", aItem.sAuditDate + ":" + aItem.sAuditDate);
			iDeleteDefects.putExtra("Delete", "Y");
			startActivity(iDeleteDefects);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Publish Report")) 
		{
			// Stored so that the task's onPostExecute marks this same row; the progress box opened
			// next is closed there.
			iItemPosition = acmi.position;
			pbLoading = ProgressBox.show(Dashboard.this);
			new PublishReport().execute(aItem.sAuditCode);
		}
		else if (p_Item.getTitle().toString().equalsIgnoreCase("Finalize Report")) 
		{
			iItemPosition = acmi.position;
			pbLoading = ProgressBox.show(Dashboard.this);
			new FinalizeReport().execute(aItem.sAuditCode);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int p_RequestCode, int p_ResultCode, Intent p_Data) 
	{
		// Handles only a successful pick; a cancelled pick, another request code or no stored row
		// leaves everything unchanged.
		if (p_ResultCode == RESULT_OK) 
		{
			if (p_RequestCode == DEFECT_PICTURE && iItemPosition >= 0)
			{
		    	// The picked content URI is turned into a file path by querying its DATA column
		    	// and reading the first row. The path is kept in sPicture and passed to AddDefect
		    	// together with the stored row's audit details.
		    	String[] sImageInfo = {MediaStore.Images.Media.DATA};
		    	Cursor cImageData = getContentResolver().query(p_Data.getData(), sImageInfo, null, null, null);
		    	int iImageColumn = cImageData.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	cImageData.moveToFirst();
		    	sPicture = cImageData.getString(iImageColumn);
		    	cImageData.close();
		    	File fFile = new File(sPicture);
		    	Audit aItem = caAdapter.getItem(iItemPosition);
		    	Intent iInspectionReport = new Intent(getApplicationContext(), AddDefect.class);
		    	iInspectionReport.putExtra("AuditCode", aItem.sAuditCode);
		    	iInspectionReport.putExtra("Picture", fFile.getAbsolutePath());
		    	iInspectionReport.putExtra("AuditStage", aItem.sAuditStage);
		    	iInspectionReport.putExtra("AuditDate", aItem.sAuditDir);
		    	iInspectionReport.putExtra("Color", aItem.sColor);
		    	iInspectionReport.putExtra("SampleSize", aItem.sSampleSize);
		    	iInspectionReport.putExtra("ReportId", String.valueOf(aItem.iReportId));
		    	startActivity(iInspectionReport);
	    	}
    	}
	}

	/**
	 * Posts one audit code to the finalize endpoint off the UI thread. Back on the UI thread, when
	 * the server's Status is OK it marks the row at iItemPosition and redraws the list; the
	 * server's Message is shown in either case.
	 */
	private class FinalizeReport extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... p_Param)
		{
			// Offline this returns an empty string. That fails to parse as JSON in onPostExecute,
			// so the user sees the generic error toast.
			if (!Common.checkInternetConnection(getBaseContext())) 
			{
				return "";
			}
			ContentValues cvParams = new ContentValues();
			cvParams.put("AuditCode", p_Param[0]);
			return API.POST("quonda2/finalize-report.php", cvParams, false);
		}
		protected void onPostExecute(String p_Result) 
		{
		    try 
		    {
		      JSONObject jsnDataObject = new JSONObject(p_Result);
		      if (jsnDataObject.getString("Status").equalsIgnoreCase("OK"))
		      {
		    	Audit aItem = caAdapter.getItem(iItemPosition);
		    	aItem.markFinalized();
				caAdapter.notifyDataSetChanged();
		    	Toast.makeText(getBaseContext(), jsnDataObject.getString("Message"), Toast.LENGTH_LONG).show();
		      }
		      else
		      {
		    	  Toast.makeText(getBaseContext(), jsnDataObject.getString("Message"), Toast.LENGTH_LONG).show();
		      }
		    } 
		    catch (JSONException p_Ex) 
		    {
		      Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
		    }
		    // Runs after either outcome so the progress box opened by the menu action closes;
		    // errors here are ignored.
		    try 
		    {
				pbLoading.hide();
				pbLoading.dismiss();
		    }
		    catch (Exception p_Ex)
		    {
		    }
		}
	}

	/**
	 * Same flow as FinalizeReport, but against the publish endpoint. On OK the row becomes
	 * published, so its background switches to the plain even/odd drawable and its editing menu
	 * items stop appearing.
	 */
	private class PublishReport extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... p_Param)
		{
			if (!Common.checkInternetConnection(getBaseContext())) 
			{
				return "";
			}
			ContentValues cvParams = new ContentValues();
			cvParams.put("AuditCode", p_Param[0]);
			return API.POST("quonda2/publish-report.php", cvParams, false);
		}
		protected void onPostExecute(String p_Result) 
		{
		    try 
		    {
		      JSONObject jsnDataObject = new JSONObject(p_Result);
		      if (jsnDataObject.getString("Status").equalsIgnoreCase("OK"))
		      {
		    	Audit aItem = caAdapter.getItem(iItemPosition);
		    	aItem.markPublished();
				caAdapter.notifyDataSetChanged();
		    	Toast.makeText(getBaseContext(), jsnDataObject.getString("Message"), Toast.LENGTH_LONG).show();
		      }
		      else
		      {
		    	  Toast.makeText(getBaseContext(), jsnDataObject.getString("Message"), Toast.LENGTH_LONG).show();
		      }
		    } 
		    catch (JSONException p_Ex) 
		    {
		      Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
		    }
		    try 
		    {
				pbLoading.hide();
				pbLoading.dismiss();
		    }
		    catch (Exception p_Ex)
		    {
		    }
		}
	}

	/**
	 * Fetches one page of audits. doInBackground returns a JSON string either from the server or,
	 * when offline, from the cache file; onPostExecute turns it into rows and updates iPageNo.
	 */
	private class GetAudits extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... p_Params)
		{
			String sAppDir = Common.getAppDir(Dashboard.this);
			File fCache = new File(sAppDir);
			File fJsnDashboard = new File(sAppDir, "dashboard.txt");

			if (!Common.checkInternetConnection(getBaseContext())) 
			{
	    	   	// The cache file's lines are joined without separators, which leaves the JSON
	    	   	// content intact. If the file is missing or unreadable, an ERROR status with a
	    	   	// message is returned instead, and onPostExecute shows that message as a toast.
	    	   	try
	    	   	{
	    			BufferedReader brReader = new BufferedReader(new FileReader(fJsnDashboard));
	    	        StringBuilder sbBuilder = new StringBuilder();
	    	        String sLine;
	    	        while ((sLine = brReader.readLine()) != null)
	    	        {
	    	            sbBuilder.append(sLine);
	    	        }
	    	        brReader.close();
	    	        return sbBuilder.toString();
	    	   	}
	    	   	catch(Exception p_Ex)
	    	   	{
	    	   		return "{'Status':'ERROR','Message':'Unable to Read the Audits.'}";
	    	   	}
			}

			// Sends Status "Any" plus every filter field and the page number; filters that are
			// null are put as they are.
			ContentValues cvParams = new ContentValues();
			cvParams.put("Status", "Any");
			cvParams.put("FromDate", sFromDate);
			cvParams.put("ToDate", sToDate);
			cvParams.put("Country", sCountry);
			cvParams.put("Vendor", sVendor);
			cvParams.put("Brand", sBrand);
			cvParams.put("DefectRate", sDefectRate);
			cvParams.put("AuditorType", sAuditorType);
			cvParams.put("ReportType", sReportType);
			cvParams.put("AuditStage", sAuditStage);
			cvParams.put("AuditResult", sAuditResult);
			cvParams.put("AuditCode", sAuditCode);
			cvParams.put("Po", sPo);
			cvParams.put("Style", sStyle);
			cvParams.put("StyleId", sStyleId);
			cvParams.put("AuditorId", sAuditorId);
			cvParams.put("Auditor", sAuditor);
			cvParams.put("MasterId", sMasterId);
			cvParams.put("PageId", String.valueOf(iPageNo));
			String sResult = API.POST("quonda2/audits.php", cvParams, false);
			try 
			{
				JSONObject jsnDataObject = new JSONObject(sResult);
				// Only a successful first page is cached, so offline the list shows what the first
				// page held at the last online load; later pages are never written. A failed write
				// is only printed, and the server's answer is still returned.
				if (jsnDataObject.getString("Status").equalsIgnoreCase("OK") && iPageNo == 1)
				{
					// Store the Dashboard's Audits (the first page) in a Cached File
					BufferedWriter bwWriter = new BufferedWriter(new FileWriter(fJsnDashboard));
					bwWriter.write(sResult);
					bwWriter.close();
				}
		    } 
		    catch (Exception p_Ex) 
		    {
		    	p_Ex.printStackTrace();
		    }
			return sResult;
		}
		protected void onPostExecute(String p_Result) 
		{
		    try 
		    {
		      JSONObject jsnDataObject = new JSONObject(p_Result);
		      if (jsnDataObject.getString("Status").equalsIgnoreCase("OK"))
		      {
		    	JSONArray jsnAudits = jsnDataObject.getJSONArray("Audits");
		    	// An empty first answer also sets iPageNo to 0, so scrolling never retries. An empty
		    	// page after full ones only ends the paging.
		    	if (jsnAudits.length() == 0)
		    	{
		    		if (vAudits.size() == 0)
		    			Toast.makeText(getBaseContext(), "No Audit Report Found", Toast.LENGTH_LONG).show();
					iPageNo = 0;
		    	}
		    	else
		    	{
		    		for (int iCounter=0; iCounter<jsnAudits.length(); iCounter++)
		    		{
		    			String sAuditCode = jsnAudits.getJSONObject(iCounter).getString("AuditCode");
		    			try
		    			{
		    				String sDirectory = Common.getAppDir(Dashboard.this) + File.separator + jsnAudits.getJSONObject(iCounter).getString("AuditCode");					
			    			File fCache = new File(sDirectory);
			    			File fComplete = new File(sDirectory, "completed.txt");
		    				if (!fComplete.exists()) 
		    				{
								String[] sFiles = fCache.list((dir, name) -> { return name.startsWith(sAuditCode) || name.toLowerCase().endsWith(".txt"); });
								if (sFiles != null)
								{
									for (int iLoop=0; iLoop<sFiles.length; iLoop++) 
									{
										File fFile = new File(sDirectory, sFiles[iLoop]);
									}
								}
		    				}
		    			}
		    			catch(Exception p_Ex)
		    			{
		    				Log.e("Exception" + sAuditCode, p_Ex.toString());
		    				p_Ex.printStackTrace();
		    			}
		    			// Builds one row from the JSON fields. AuditorMd5Id goes into sAuditorId,
		    			// the string compared with the user for edit rights, while AuditorId and
		    			// ReportId are parsed as integers.
		    			Audit aItem = new Audit(jsnAudits.getJSONObject(iCounter).getString("AuditCode"), jsnAudits.getJSONObject(iCounter).getString("Vendor"), jsnAudits.getJSONObject(iCounter).getString("Picture"), jsnAudits.getJSONObject(iCounter).getString("Po"), jsnAudits.getJSONObject(iCounter).getString("EtdRequired"), jsnAudits.getJSONObject(iCounter).getString("Style"), jsnAudits.getJSONObject(iCounter).getString("Brand"), jsnAudits.getJSONObject(iCounter).getString("Season"), jsnAudits.getJSONObject(iCounter).getString("AuditStage"), jsnAudits.getJSONObject(iCounter).getString("AuditStageCode"), jsnAudits.getJSONObject(iCounter).getString("SampleSize"), jsnAudits.getJSONObject(iCounter).getString("Defects"), jsnAudits.getJSONObject(iCounter).getString("Dhu"), jsnAudits.getJSONObject(iCounter).getString("ReportType"), jsnAudits.getJSONObject(iCounter).getString("AuditResult"), jsnAudits.getJSONObject(iCounter).getString("AuditorMd5Id"), jsnAudits.getJSONObject(iCounter).getString("AuditDate"), jsnAudits.getJSONObject(iCounter).getString("AuditDir"), jsnAudits.getJSONObject(iCounter).getString("Color"), Integer.valueOf(jsnAudits.getJSONObject(iCounter).getString("AuditorId")), Integer.valueOf(jsnAudits.getJSONObject(iCounter).getString("ReportId")), jsnAudits.getJSONObject(iCounter).getString("Published"));
				    		vAudits.add(aItem);
		    		}
		    		// A page of 25 means more may follow; anything shorter is the last page. For
		    		// example, 25 rows move iPageNo from 1 to 2, and a following page of 10 sets
		    		// it to 0.
		    		if (jsnAudits.length() < 25)
		    		{
		    			iPageNo = 0;
		    		}
		    		else
		    		{
		    			iPageNo++;
		    		}
		    		caAdapter.notifyDataSetChanged();
		    	}
		      }
		      else
		      {
		    	  // On a non-OK status the server's Message is shown and the list is left
		    	  // unchanged.
		    	  Toast.makeText(getBaseContext(), jsnDataObject.getString("Message"), Toast.LENGTH_LONG).show();
		      }
		    } 
		    catch (JSONException p_Ex) 
		    {
		      // Input that is not valid JSON, or lacks the Status or Audits keys, ends here and
		      // adds no rows.
		      Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
		    }
		    // Hides the scroll loading bar, which lets the scroll listener fire again, and closes
		    // the progress box; errors here are ignored.
		    try 
		    {
			    findViewById(R.id.llLoading).setVisibility(View.GONE);
				pbLoading.hide();
				pbLoading.dismiss();
		    }
		    catch (Exception p_Ex)
		    {
		    }
		}
	}

	/** Begin Inner Classes */

	private class CustomAdapter extends ArrayAdapter<Audit> 
	{
		/**
		 * Context handed in at construction; getView uses it to fetch the layout inflater.
		 */
		Context context;

		public CustomAdapter(Context context, int p_Resource, int textViewResourceId, List<Audit> p_Objects) 
		{
			super(context, p_Resource, textViewResourceId, p_Objects);
			this.context = context;
		}

		/**
		 * Kept in each row view's tag. Each getter looks its view up with findViewById only the
		 * first time and then returns the stored reference, so recycled rows skip the lookups.
		 */
		private class ViewHolder 
		{
		    private View vAudit;
		    private LinearLayout llStatus = null;
		    private TextView tvAuditCode = null;
			private TextView tvVendor = null;
			private TextView tvStageCode = null;
			private TextView tvReportType = null;
			private ImageView ivIcon = null;
			private LinearLayout llDetails = null;
			private FrameLayout flStatusDetails = null;
			private TextView tvSampleSize = null;
			private TextView tvDefects = null;
		    private TextView tvDhu = null;
			private ImageView ivResult = null;
		    private ImageView ivPicture = null;
			private TextView tvPo = null;
			private TextView tvStyle = null;
			private TextView tvBrand = null;
			private TextView tvSeason = null;
			private TextView tvAuditStage = null;
			private TextView tvEtdRequired = null;

		    public ViewHolder(View v) 
		    {
		        vAudit = v;
		    }
			
		    public LinearLayout getStatus() 
			{
				if (null == llStatus)
				{
					llStatus = (LinearLayout) vAudit.findViewById(R.id.llStatus);
				}
				return llStatus;
			}
		    public LinearLayout getDetails() 
			{
				if (null == llDetails)
				{
					llDetails = (LinearLayout) vAudit.findViewById(R.id.llDetails);
				}
				return llDetails;
			}
		    public FrameLayout getStatusDetails() 
			{
				if (null == flStatusDetails)
				{
					flStatusDetails = (FrameLayout) vAudit.findViewById(R.id.flStatusDetails);
				}
				return flStatusDetails;
			}
			
		    public TextView getAuditCode() 
			{
				if (null == tvAuditCode)
				{
					tvAuditCode = (TextView) vAudit.findViewById(R.id.tvAuditCode);
				}
				return tvAuditCode;
			}

			public TextView getVendor()
			{
				if (null == tvVendor)
				{
					tvVendor = (TextView) vAudit.findViewById(R.id.tvVendor);
				}
				return tvVendor;
			}

			public TextView getStageCode()
			{
				if (null == tvStageCode)
				{
					tvStageCode = (TextView) vAudit.findViewById(R.id.tvStageCode);
				}
				return tvStageCode;
			}

			public TextView getReportType()
			{
				if (null == tvReportType)
				{
					tvReportType = (TextView) vAudit.findViewById(R.id.tvReportType);
				}
				return tvReportType;
			}

			public ImageView getIcon()
			{
				if (null == ivIcon)
				{
					ivIcon = (ImageView) vAudit.findViewById(R.id.ivIcon);
				}
				return ivIcon;
			}

			public ImageView getPicture()
			{
				if (null == ivPicture)
				{
					ivPicture = (ImageView) vAudit.findViewById(R.id.ivPicture);
				}
				return ivPicture;
			}
			public TextView getPo()
			{
				if (null == tvPo)
				{
					tvPo = (TextView) vAudit.findViewById(R.id.tvPo);
				}
				return tvPo;
			}

			public TextView getStyle()
			{
				if (null == tvStyle)
				{
					tvStyle = (TextView) vAudit.findViewById(R.id.tvStyle);
				}
				return tvStyle;
			}

			public TextView getBrand()
			{
				if (null == tvBrand)
				{
					tvBrand = (TextView) vAudit.findViewById(R.id.tvBrand);
				}
				return tvBrand;
			}

			public TextView getSeason()
			{
				if (null == tvSeason)
				{
					tvSeason = (TextView) vAudit.findViewById(R.id.tvSeason);
				}
				return tvSeason;
			}

			public TextView getAuditStage()
			{
				if (null == tvAuditStage)
				{
					tvAuditStage = (TextView) vAudit.findViewById(R.id.tvAuditStage);
				}
				return tvAuditStage;
			}

			public TextView getSampleSize()
			{
				if (null == tvSampleSize)
				{
					tvSampleSize = (TextView) vAudit.findViewById(R.id.tvSampleSize);
				}
				return tvSampleSize;
			}

			public TextView getDefects()
			{
				if (null == tvDefects)
				{
					tvDefects = (TextView) vAudit.findViewById(R.id.tvDefects);
				}
				return tvDefects;
			}

			public TextView getDhu()
			{
				if (null == tvDhu)
				{
					tvDhu = (TextView) vAudit.findViewById(R.id.tvDhu);
				}
				return tvDhu;
			}

			public ImageView getResult()
			{
				if (null == ivResult)
				{
					ivResult = (ImageView) vAudit.findViewById(R.id.ivResult);
				}
				return ivResult;
			}

			public TextView getEtdRequired()
			{
				if (null == tvEtdRequired)
				{
					tvEtdRequired = (TextView) vAudit.findViewById(R.id.tvEtdRequired);
				}
				return tvEtdRequired;
			}
		}
		/**
		 * Binds one Audit to a row view, reusing p_ConvertView and its ViewHolder when the list
		 * passes one in. Every field is set on each call, because a recycled view still shows the
		 * previous row's values.
		 */
		@Override
        public View getView(int p_Position, View p_ConvertView, ViewGroup p_Parent) 
        {
            Audit aItem = getItem(p_Position);
            ViewHolder vhHolder;
            liInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (p_ConvertView == null) 
            {
                p_ConvertView = liInflator.inflate(R.layout.dashboard_list_view, null);
                vhHolder = new ViewHolder(p_ConvertView);
                p_ConvertView.setTag(vhHolder);
            } else {
                vhHolder = (ViewHolder) p_ConvertView.getTag();
            }

			// Unpublished rows get the "_selected" background drawables and published rows the
			// plain ones, alternating between even and odd positions.
			if (!aItem.sPublished.equalsIgnoreCase("Y"))
			{
				if (p_Position % 2 == 0)
				{
					p_ConvertView.setBackgroundResource(R.drawable.list_even_row_selected);
				}
				else
				{
					p_ConvertView.setBackgroundResource(R.drawable.list_odd_row_selected);
				}
			}
			else
			{
				if (p_Position % 2 == 0)
				{
					p_ConvertView.setBackgroundResource(R.drawable.list_even_row);
				}
				else
				{
					p_ConvertView.setBackgroundResource(R.drawable.list_odd_row);
				}
			}
			p_ConvertView.setContentDescription(aItem.sAuditCode);

			// Get Status and Assign Color based on Status
			LinearLayout llStatus = vhHolder.getStatus();
			// Maps the result code to a color: "P", "F" and "E" each have their own, and any other
			// value, such as "H", gets the orange one. The same mapping is repeated below for
			// flStatusDetails and for the result icon.
			if (aItem.sAuditResult.equalsIgnoreCase("P"))
			{
				llStatus.setBackgroundColor(Color.parseColor("#83af00"));
			}
			else if (aItem.sAuditResult.equalsIgnoreCase("F"))
			{
				llStatus.setBackgroundColor(Color.parseColor("#e40001"));
			}
			else if (aItem.sAuditResult.equalsIgnoreCase("E"))
			{
				llStatus.setBackgroundColor(Color.parseColor("#004fb0"));
			}
			else
			{
				llStatus.setBackgroundColor(Color.parseColor("#fe7100"));
			}

			// Set Audit Code
			TextView tvAuditCode = vhHolder.getAuditCode();
			tvAuditCode.setText(aItem.sAuditCode);

			// Set Vendor Name
			TextView tvVendor = vhHolder.getVendor();
			tvVendor.setText(aItem.sVendor);

			TextView tvStageCode = vhHolder.getStageCode();
			// Wraps the stage code in large bold braces, so "F" shows as {F} followed by a space;
			// it is colored orange for "F" and grey otherwise.
			tvStageCode.setText(Html.fromHtml("<big><b>{</b></big>" + aItem.sAuditStageCode + "<big><b>}</b></big> "));
			if (aItem.sAuditStageCode.equalsIgnoreCase("F")) 
			{
				tvStageCode.setTextColor(Color.parseColor("#fe7100"));
			}
			else
			{
				tvStageCode.setTextColor(Color.parseColor("#999999"));
			}

			// Set Report Type
			TextView tvReportType = vhHolder.getReportType();
			tvReportType.setText(aItem.sReportType);

			// Set Audit Stage
			TextView tvAuditStage = vhHolder.getAuditStage();
			tvAuditStage.setText(aItem.sAuditStage);

			// Set Arrow
			ImageView ivIcon = vhHolder.getIcon();
			ivIcon.setImageResource(R.mipmap.arrow);
			// Toggles the details panel. The panel is found by walking three parents up from the
			// arrow and taking child 1, then table row 0, child 1 and child 0 for the picture, so
			// this depends on the exact nesting in dashboard_list_view; a change to that layout
			// breaks these casts.
			ivIcon.setOnClickListener((v) -> 
			{
				ImageView iv = (ImageView) v;
				LinearLayout llDetails = (LinearLayout) ((ViewGroup) v.getParent().getParent().getParent()).getChildAt(1);
				TableLayout tlTable = (TableLayout) llDetails.getChildAt(0);
				TableRow trRow = (TableRow) tlTable.getChildAt(0);
				LinearLayout llPicture = (LinearLayout) trRow.getChildAt(1);
				ImageView ivPicture = (ImageView) llPicture.getChildAt(0);
				if (llDetails.getVisibility() == View.GONE) 
				{
					llDetails.setVisibility(View.VISIBLE);
					iv.setImageResource(R.mipmap.arrow2);
					// The picture URL is carried in the image view's content description, set
					// further down. WebImage fetches it on each expand, and only when it is not
					// empty.
					String sUrl = ivPicture.getContentDescription().toString();
					if (!sUrl.equalsIgnoreCase("")) 
					{
						new WebImage(ivPicture).execute(sUrl);
					}
				} 
				else 
				{
					llDetails.setVisibility(View.GONE);
					iv.setImageResource(R.mipmap.arrow);
				}
			});
			LinearLayout llDetails = vhHolder.getDetails();
			// Reset on every bind, together with the collapsed arrow image set above, so a
			// recycled row never shows another audit's expanded details.
			llDetails.setVisibility(View.GONE);

			FrameLayout flStatusDetails = vhHolder.getStatusDetails();
			if (aItem.sAuditResult.equalsIgnoreCase("P")) 
			{
				flStatusDetails.setBackgroundColor(Color.parseColor("#83af00"));
			}
			else if (aItem.sAuditResult.equalsIgnoreCase("F"))
			{
				flStatusDetails.setBackgroundColor(Color.parseColor("#e40001"));
			}
			else if (aItem.sAuditResult.equalsIgnoreCase("E"))
			{
				flStatusDetails.setBackgroundColor(Color.parseColor("#004fb0"));
			}
			else
			{
				flStatusDetails.setBackgroundColor(Color.parseColor("#fe7100"));
			}

			ImageView ivResult = vhHolder.getResult();
			if (aItem.sAuditResult.equalsIgnoreCase("P")) 
			{
				ivResult.setImageResource(R.mipmap.pass);
			} 
			else if (aItem.sAuditResult.equalsIgnoreCase("F")) 
			{
				ivResult.setImageResource(R.mipmap.fail);
			}
			else if (aItem.sAuditResult.equalsIgnoreCase("E")) 
			{
				ivResult.setImageResource(R.drawable.escalte);
			}
			else
			{
				ivResult.setImageResource(R.mipmap.hold);
			}
			ivResult.setContentDescription(aItem.sAuditCode);

			TextView tvDefects = vhHolder.getDefects();
			tvDefects.setText(Html.fromHtml("DEFECTS: <b>" + aItem.sDefects + "</b>"));

			TextView tvSampleSize = vhHolder.getSampleSize();
			tvSampleSize.setText(Html.fromHtml("SAMPLE SIZE: <b>" + aItem.sSampleSize + "</b>"));

			TextView tvDhu = vhHolder.getDhu();
			tvDhu.setText(Html.fromHtml("DHU: <b>" + aItem.sDhu + "%</b>"));

			ImageView ivPicture = vhHolder.getPicture();
			// Placeholder shown until the details are expanded and the real image arrives.
			ivPicture.setImageResource(R.mipmap.no_image);
			ivPicture.setContentDescription(aItem.sPicture);

			TextView tvPo = vhHolder.getPo();
			tvPo.setText(Html.fromHtml("<b>PO NO:</b> " + aItem.sPo));

			TextView tvStyle = vhHolder.getStyle();
			tvStyle.setText(Html.fromHtml("<b>STYLE NO:</b> " + aItem.sStyle));

			TextView tvBrand = vhHolder.getBrand();
			tvBrand.setText(Html.fromHtml("<b>BRAND:</b> " + aItem.sBrand));

			TextView tvSeason = vhHolder.getSeason();
			tvSeason.setText(Html.fromHtml("<b>SEASON:</b> " + aItem.sSeason));

			// getAuditStage returns the same view that was set earlier in this method, so this
			// labelled text is what it finally shows.
			TextView tvAuditStageDetails = vhHolder.getAuditStage();
			tvAuditStageDetails.setText(Html.fromHtml("<b>AUDIT STAGE:</b> " + aItem.sAuditStage));

			TextView tvEtdRequired = vhHolder.getEtdRequired();
			tvEtdRequired.setText(Html.fromHtml("<b>ETD:</b> " + aItem.sEtdRequired));

			/* Return the Row */
            return p_ConvertView;
        }
	}
	
	/**
	 * One dashboard row as received from the server. The constructor fills every field; only
	 * sPublished is changed afterwards, through the two mark methods.
	 */
	private class Audit
	{
		protected String sAuditCode;
		protected String sVendor;
		protected String sPicture;
		protected String sPo;
		protected String sStyle;
		protected String sBrand;
		protected String sSeason;
		protected String sAuditStage;
		protected String sAuditStageCode;
		protected String sEtdRequired;
		protected String sSampleSize;
		protected String sDefects;
		protected String sDhu;
		protected String sReportType;
		protected String sAuditResult;
		protected String sAuditorId;
		protected int iAuditor;
		protected int iReportId;
		protected String sAuditDate;
		protected String sAuditDir;
		protected String sColor;
		protected String sPublished;

		/**
		 * The parameter order differs from the field order: p_EtdRequired comes right after p_Po,
		 * and p_Auditor and p_ReportId are the two ints near the end. Callers must follow this
		 * signature, not the field list.
		 */
		protected Audit(String p_AuditCode, String p_Vendor, String p_Picture, String p_Po, String p_EtdRequired, String p_Style, String p_Brand, String p_Season, String p_AuditStage, String p_AuditStageCode, String p_SampleSize, String p_Defects, String p_Dhu, String p_ReportType, String p_AuditResult, String p_AuditorId, String p_AuditDate, String p_AuditDir, String p_Color, int p_Auditor, int p_ReportId, String p_Published)
		{
			sAuditCode = p_AuditCode;
			sVendor = p_Vendor;
			sPicture = p_Picture;
			sPo = p_Po;
			sStyle = p_Style;
			sBrand = p_Brand;
			sSeason = p_Season;
			sAuditStage = p_AuditStage;
			sAuditStageCode = p_AuditStageCode;
			sEtdRequired = p_EtdRequired;
			sSampleSize = p_SampleSize;
			sDefects = p_Defects;
			sDhu = p_Dhu;
			sReportType = p_ReportType;
			sAuditResult = p_AuditResult;
			sAuditorId = p_AuditorId;
			sAuditDate = p_AuditDate;
			sAuditDir = p_AuditDir;
			sColor = p_Color;
			sPublished = p_Published;
			iAuditor = p_Auditor;
			iReportId = p_ReportId;
		}
		/**
		 * Supplies the audit code to the adapter's text filter and default row text.
		 */
		@Override
		public String toString() 
		{
			return sAuditCode;
		}
		public void markPublished()
		{
			sPublished = "Y";
		}
		/**
		 * Sets the same flag as markPublished, so a finalized row is drawn, and offered menu
		 * items, exactly like a published one.
		 */
		public void markFinalized()
		{
			sPublished = "Y";
		}
	}
}
