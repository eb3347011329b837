/*
 * Shows one scheduled audit's details and sends the Start/Resume button to the next step of the
 * audit. Each onResume shows a progress box and starts two background tasks. GetAuditDetails looks
 * up the audit in the local auditor-schedule.txt, fills the views and the fields that startAudit
 * forwards, then applies any saved values from the audit's progress.txt. GetImages checks the
 * attachments file for a Done entry. startAudit uses those fields, plus which files exist in the
 * audit folder, to pick AuditComments, AuditAttachments, ActionPlan or AuditProgress. cancelAudit
 * asks for confirmation, then DeleteAudit asks the server to delete the audit.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------------	
// AUDIT VIEW
// ------------------------------------------------------------------------------------------------
public class AuditView extends HeaderFooter 
{
	//---------------------------------------------------------------------------------------------
	// VARIABLES
	//---------------------------------------------------------------------------------------------
	private String 			sAuditCode;
	private String  		sAuditDate;
	private String 			sAuditStage;
	private String 			sColor;
	private String 			sStyleId;
	/**
	 * Starts empty, so startAudit passes an empty AuditResult if the details never load.
	 */
	private String 			sAuditResult 		= "";
	private String 			sReportId;
	/**
	 * A sample size of 0 is shown as "Custom". startAudit treats sampling as finished only when
	 * iChecked equals a non-zero iSampleSize.
	 */
	private int	   			iSampleSize 		= 0;
	private int			   	iChecked 			= 0;
	private int 			iDefectsAllowed 	= 0;
	private float 			fDr 				= 0;
	private float 			fAql 				= 0;
	private ProgressBox 	pbLoading;
	/**
	 * Set to true by GetImages when attachments-images.txt has a "Done" key. startAudit calls
	 * isDone() instead, which reads the file again.
	 */
	boolean					isDone				= false;
	/**
	 * Set only when progress.txt has a WorkmanshipCompleted key. It lets startAudit go to the
	 * wrap-up steps even when not every sample has been checked.
	 */
	boolean					isWorkmanshipCompleted = false;

	//---------------------------------------------------------------------------------------------
	// LIFE CYCLE - ON CREATE
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_view);
		if (App.sUser.equalsIgnoreCase("")) finish();
		
		// Mode
		((ImageView)findViewById(R.id.ivAuditorMode)).setImageResource(R.mipmap.auditor_mode2);
		
		// GET: AUDIT CODE
		if (savedInstanceState != null) 
		{
			// On recreation the saved bundle takes priority over the intent. Only these three
			// values are kept. Everything else is reloaded from the schedule in onResume.
			sAuditCode 			 = savedInstanceState.getString("AuditCode");
			sAuditDate 			 = savedInstanceState.getString("AuditDate");
			sStyleId 			 = savedInstanceState.getString("StyleId");
		}
		else 
		{
			Intent IntentObj	= getIntent();
			sAuditCode			= IntentObj.getStringExtra("AuditCode");
			sAuditDate			= IntentObj.getStringExtra("AuditDate");
			sStyleId			= IntentObj.getStringExtra("StyleId");
		}
		((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
	}
	
	//---------------------------------------------------------------------------------------------
	// LIFE CYCLE - ON SAVE INSTANCE STATE
	//---------------------------------------------------------------------------------------------
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // These keys must match the ones read back in onCreate, or the audit code would be null
	    // after recreation.
	    savedInstanceState.putString("AuditCode",		sAuditCode);
	    savedInstanceState.putString("AuditDate",		sAuditDate);
	    savedInstanceState.putString("StyleId",			sStyleId);
	    super.onSaveInstanceState(savedInstanceState);
	}

	//---------------------------------------------------------------------------------------------
	// LIFE CYCLE - ON RESUME
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (App.sUser.equalsIgnoreCase("")) finish();
		// Hidden until GetAuditDetails decides whether the options may show. This stops them
		// flashing on every resume.
		findViewById(R.id.llOptions).setVisibility(View.GONE);
		// Only GetAuditDetails.onPostExecute dismisses this box. GetImages never touches it, so
		// the box stays up until the details have loaded or failed.
		pbLoading = ProgressBox.show(this);	
		(new GetAuditDetails()).execute("");
		(new GetImages()).execute();

	}	
	
	// Attachments are finished once the saved attachments file has a "Done" entry
	public boolean isDone()
	{
		// Reads the whole file into one string, joining lines with no separator, and parses it as
		// a JSON object. A missing file, a read error or invalid JSON all give false.
		String sDir = Common.getAuditDir(this, sAuditCode, false);
		try
		{
			File 			fImages 		= new File(sDir, "attachments-images.txt");
			
			if (fImages.exists())
			{
				StringBuilder   sbText		= new StringBuilder();
				BufferedReader  brReader 	= new BufferedReader(new FileReader(fImages));
				String			sLine;
				while ((sLine = brReader.readLine()) != null) sbText.append(sLine);
				brReader.close();
				JSONObject joImage = new JSONObject(sbText.toString());
				if (joImage.has("Done")) return true;
				return false;
			}			
			return false;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}		
	}
	
	public void startAudit(View vwButton)
	{
		
		// Records in the MgfInfo preferences that this audit has started, under the audit code
		// plus "Started". For example, code A1 is stored as key "A1Started" = "Y". commit writes
		// the value before the screen is left.
		SharedPreferences spData = getSharedPreferences("MgfInfo",MODE_PRIVATE);
		SharedPreferences.Editor speData = spData.edit();
		speData.putString(sAuditCode+"Started", "Y");
		speData.commit();
		
		// AuditProgress is the default destination. It is replaced below only when sampling or
		// workmanship is finished and a wrap-up step is still missing.
		Intent intentAudit = new Intent(getApplicationContext(), AuditProgress.class);
		
		// The wrap-up steps run in a fixed order: comments, then attachments, then the action
		// plan. The first missing one is chosen. Example: size 32, checked 32, comments.txt
		// exists, attachments not Done, so AuditAttachments opens. If all three are present,
		// AuditProgress stays.
		if(iChecked == iSampleSize && iSampleSize != 0 )
		{
			String sDir = Common.getAuditDir(this, sAuditCode, true);
			File 			fDir 			= new File(sDir);
			File 			fActionPlan   	= new File(sDir, "action-plan.txt");
			File 			fAttachments	= new File(sDir, "attachments-images.txt");
			File 			fComments		= new File(sDir, "comments.txt");

			if(!fComments.exists())
			{
				intentAudit = new Intent(getApplicationContext(), AuditComments.class);
			}
			else if(!isDone())
			{
				intentAudit = new Intent(getApplicationContext(), AuditAttachments.class);
			}
			else if(!fActionPlan.exists())
			{
				intentAudit = new Intent(getApplicationContext(), ActionPlan.class);
			}
		}
		else if(isWorkmanshipCompleted)// workmanship finished
		{
			String sDir = Common.getAuditDir(this, sAuditCode, true);
			File 			fDir 			= new File(sDir);
			File 			fActionPlan   	= new File(sDir, "action-plan.txt");
			File 			fAttachments	= new File(sDir, "attachments-images.txt");
			File 			fComments		= new File(sDir, "comments.txt");

			if(!fComments.exists())
			{
				intentAudit = new Intent(getApplicationContext(), AuditComments.class);
			}
			else if(!isDone())
			{
				intentAudit = new Intent(getApplicationContext(), AuditAttachments.class);
			}
			else if(!fActionPlan.exists())
			{
				intentAudit = new Intent(getApplicationContext(), ActionPlan.class);
			}
		}
		else
		{
			// Only the sampling path adds Nature, AQL and DR. The later SampleSize, Checked and
			// DefectsAllowed puts write the same keys again with the same values.
			intentAudit.putExtra("Nature", 		"0");
			
			intentAudit.putExtra("Aql", 			fAql);
			intentAudit.putExtra("SampleSize", 		iSampleSize);
			intentAudit.putExtra("Checked", 	 	iChecked);
			intentAudit.putExtra("DefectsAllowed",	iDefectsAllowed);	
			intentAudit.putExtra("Dr", 				fDr);
		}

		// Every destination receives these identifying and result extras, whichever branch chose
		// it.
		intentAudit.putExtra("AuditCode", 		sAuditCode);
		intentAudit.putExtra("ReportId", 		sReportId);
		intentAudit.putExtra("AuditStage", 		sAuditStage);
		intentAudit.putExtra("AuditDate", 		sAuditDate);
		intentAudit.putExtra("AuditResult", 	sAuditResult);
		intentAudit.putExtra("Color",			sColor);
		intentAudit.putExtra("SampleSize", 		iSampleSize);
		intentAudit.putExtra("Checked", 	 	iChecked);
		intentAudit.putExtra("DefectsAllowed",	iDefectsAllowed);	

		startActivity(intentAudit);
		// This screen closes after starting the next one. It is rebuilt from the schedule if it is
		// opened again.
		finish();
	}
	
	//---------------------------------------------------------------------------------------------
	// EDIT AUDIT
	//---------------------------------------------------------------------------------------------
	public void editAudit(View vwButton)
	{
		Intent intentEdit = new Intent(getApplicationContext(), EditAudit.class);
		intentEdit.putExtra("AuditCode", sAuditCode);
		startActivity(intentEdit);
	}

	//---------------------------------------------------------------------------------------------
	// CANCEL AUDIT
	//---------------------------------------------------------------------------------------------
	public void cancelAudit(View vwButton)
	{
		// The dialog can only be closed with a button. "No" simply closes it without deleting
		// anything.
		new AlertDialog.Builder(this).setMessage("Are you sure, You want to Delete this Audit Code?").setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The box is shown before the task starts. DeleteAudit.onPostExecute dismisses it
				// on every outcome.
				pbLoading = ProgressBox.show(AuditView.this);
				new DeleteAudit().execute();
			}
		}).setNegativeButton("No", null).show();
	}
	
	
	//---------------------------------------------------------------------------------------------
	// GET AUDIT DETAILS
	//---------------------------------------------------------------------------------------------
	private class GetAuditDetails extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs off the UI thread. If the schedule file can't be read, sReader stays empty. The
		 * JSON parse then throws and the method falls through to the error response.
		 */
		@Override protected String doInBackground(String... params) 
		{
			String 	sReader 		= "";
			String  sDir			= Common.getAppDir(AuditView.this);
			File 	fSchedule    	= new File(sDir, "auditor-schedule.txt");
			try 
			{
				try 
				{
					StringBuilder   sbText		= new StringBuilder();
					BufferedReader  brReader 	= new BufferedReader(new FileReader(fSchedule));
					String			sLine;
					while ((sLine = brReader.readLine()) != null) sbText.append(sLine);
					brReader.close();
					sReader = sbText.toString();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				JSONObject 		joResponse 	= new JSONObject(sReader);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					JSONArray 		jaAudits 	= joResponse.getJSONArray("Audits");
					int 			iCount 		= 0;
					// Audit codes are compared case-insensitively, and the first match wins.
					while (iCount  < jaAudits.length())
					{
						String sAuditCode 		= jaAudits.getJSONObject(iCount).getString("AuditCode");
						String sAuditDetails	= jaAudits.getJSONObject(iCount).getJSONObject("AuditView").toString();
						if (AuditView.this.sAuditCode.equalsIgnoreCase(sAuditCode))
						{
							// Wraps the matched AuditView object in a response with the same
							// Status shape as the schedule. org.json accepts the single-quoted
							// keys.
							sReader = "{'Status':'OK','Audit':"+sAuditDetails+"}";
							return sReader;
						}
						iCount++;
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Reached when the file is missing, Status is not OK, no audit code matches or parsing
			// fails.
			sReader = "{'Status':'ERROR','Message':'No Schedule Details Found!'}";
			return sReader;
		}
		
		@Override protected void onPostExecute(String sResult) 
		{
			try 
			{
				JSONObject joResponse = new JSONObject(sResult);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					JSONObject 	joAudit 		= joResponse.getJSONObject("Audit");		
					Log.e("response--1",joAudit.toString());
					String 			sStyle 			= joAudit.getString("Style");
					String 			sPo 			= joAudit.getString("Po");
					String 			sBrand 			= joAudit.getString("Brand");
					String 			sSeason 		= joAudit.getString("Season");
					String 			sEtdRequired 	= joAudit.getString("EtdRequired");
					String 			sSampleSize 	= joAudit.getString("SampleSize");
					String 			sPicture 		= joAudit.getString("Picture");
					String 			sVendor 		= joAudit.getString("Vendor");
					String 			sOrderQty 		= joAudit.getString("OrderQty");
					int 			iSampleChecked	= joAudit.getInt("SampleChecked");
					sAuditStage		= joAudit.getString("AuditStage");
					sColor			= joAudit.getString("Color");
					// Taken from the schedule first. A SampleChecked value in progress.txt
					// replaces it further down.
					iChecked		= Integer.valueOf(joAudit.getString("SampleChecked"));
					iSampleSize				= Integer.valueOf(sSampleSize);
					sAuditResult			= joAudit.getString("AuditResult");
					sReportId 		= joAudit.getString("ReportId");
					iDefectsAllowed = Integer.valueOf(joAudit.getString("DefectsAllowed"));
					fDr	= Float.valueOf(joAudit.getString("Dr"));
					fAql	= Float.valueOf(joAudit.getString("Aql"));
	
					JSONObject 		joSizes 		= joAudit.getJSONObject("Sizes");
					List<KeyValue>	loSizes  		= KeyValue.list(joSizes.toString());
					JSONObject 		joColors 		= joAudit.getJSONObject("Colors");
					List<KeyValue>	loColors 		= KeyValue.list(joColors.toString());
					String 			sSizes 			= "";
					int 			iCount 			= 0;
					// Joins the size values with ", ". For example, S, M and L give "S, M, L". The
					// colours are joined the same way below.
					while (iCount     < loSizes.size())
					{
						sSizes    		+= iCount           > 0 ? ", " : "";
						sSizes			+= loSizes.get(iCount).sValue;
						iCount++;
					}
					String sColors 					= "";
					iCount 			= 0;
					while (iCount     < loColors.size())
					{
						sColors    		+= iCount           > 0 ? ", " : "";
						sColors			+= loColors.get(iCount).sValue;
						iCount++;
					}
	
					((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
					// The audit's colour string is parsed with Color.parseColor, which accepts
					// forms such as "#RRGGBB" or "#AARRGGBB".
					findViewById(R.id.tvAuditStage).setBackgroundColor(Color.parseColor(sColor));
					
					((TextView) findViewById(R.id.tvPo)).setText(sPo);
					((TextView) findViewById(R.id.tvBrand)).setText(sBrand);
					((TextView) findViewById(R.id.tvVendor)).setText(sVendor);
					((TextView) findViewById(R.id.tvStyle)).setText(sStyle);
					((TextView) findViewById(R.id.tvSeason)).setText(sSeason);
					((TextView) findViewById(R.id.tvEtdRequired)).setText(sEtdRequired);
					((TextView) findViewById(R.id.tvOrderQty)).setText(sOrderQty);
					// Compared as text, so only the exact string "0" shows "Custom".
					if(sSampleSize.equalsIgnoreCase("0"))
					{
						((TextView) findViewById(R.id.tvSampleSize)).setText("Custom");
					}
					else
					{
						((TextView) findViewById(R.id.tvSampleSize)).setText(sSampleSize);
					}
					
					((TextView) findViewById(R.id.tvSizes)).setText(sSizes);
					((TextView) findViewById(R.id.tvColors)).setText(sColors);
	
					ImageView ivPicture	= (ImageView)findViewById(R.id.ivPicture);
					// The picture loads in its own task and can arrive after the progress box has
					// gone.
					new WebImage(ivPicture).execute(sPicture);
	
					// Shown only when online, but the next check hides it again. Together they
					// leave the options visible only when online, with no local audit folder and
					// no samples checked on the server.
					if (Common.checkInternetConnection(getBaseContext())) findViewById(R.id.llOptions).setVisibility(View.VISIBLE);
					String sDir = Common.getAuditDir(AuditView.this, sAuditCode, false);
					File fDir 		= new File(sDir);
					
					if (fDir.exists() || !Common.checkInternetConnection(getBaseContext()) || iSampleChecked > 0) findViewById(R.id.llOptions).setVisibility(View.GONE);
					
					// A local folder means work was saved on this device. Its progress.txt values
					// override the schedule, and each key is optional. Any read or parse error
					// keeps the schedule values, but the button still reads RESUME.
					if (fDir.exists()) 
					{
						File fProgress   	= new File(sDir, "progress.txt");					
						try 
						{
							StringBuilder sbDetails		= new StringBuilder();
							BufferedReader brReader 	= new BufferedReader(new FileReader(fProgress));
							String sLine;
							while ((sLine = brReader.readLine()) != null) sbDetails.append(sLine);
							brReader.close();
							JSONObject 		joDetails 			= new JSONObject(sbDetails.toString());
							if(joDetails.has("SampleChecked")) iChecked = Integer.valueOf(joDetails.getString("SampleChecked"));
							
							if(joDetails.has("WorkmanshipCompleted")) isWorkmanshipCompleted = true;
							
							if(joDetails.has("AuditResult")) sAuditResult = joDetails.getString("AuditResult");
							
							if(joDetails.has("Dr")) fDr = Float.valueOf(joDetails.getString("Dr"));
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						((TextView) findViewById(R.id.tvStart)).setText("RESUME");
					}
					else if(iSampleChecked > 0)
					{
						((TextView) findViewById(R.id.tvStart)).setText("RESUME");
					}
				}
				else 
				{
					// The actions are hidden when the audit can't be found, so an audit can't be
					// started without its details.
					findViewById(R.id.llActions).setVisibility(View.GONE);
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException joeError)
			{
				findViewById(R.id.llActions).setVisibility(View.GONE);
				Log.e("JSONException", joeError.toString());
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
			}
			try 
			{
				// This always runs after the outcome is handled. The try covers a box that is
				// already gone.
				pbLoading.hide();
				pbLoading.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// DELETE AUDIT
	//---------------------------------------------------------------------------------------------
	private class DeleteAudit extends AsyncTask<Void, Void, String>
	{
		@Override protected String doInBackground(Void... params) 
		{
			// Offline this returns an empty string. Parsing it throws, and the generic error toast
			// is shown.
			if(!Common.checkInternetConnection(getBaseContext())) return "";
			ContentValues	cvItems 		= new ContentValues();
			cvItems.put("AuditCode", sAuditCode);
			// Sends only the audit code as a form field to the server's delete endpoint.
			String sResponse = API.POST("quonda2/delete-audit.php", cvItems, false);
			return sResponse;
		}
		
		@Override protected void onPostExecute(String sResult) 
		{
			try 
			{
				JSONObject joResponse = new JSONObject(sResult);
				if (joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
					// The screen closes only when the server answers OK. Any other status keeps it
					// open and shows the server's message.
					finish();
				}
				else Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
			}
			catch (JSONException joeError)
			{
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
			}
			try 
			{
				pbLoading.hide();
				pbLoading.dismiss();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private class GetImages extends AsyncTask<String, Void, String>
	{
		@Override protected String doInBackground(String... params) 
		{
			// The default error JSON has no Done key. So a missing or unreadable attachments file
			// leaves isDone false, and an empty catch swallows any read error.
			String sResponse = "{'Status':'ERROR','Message':'ERROR occurred, please re-try!'}";
			String sDir = Common.getAuditDir(AuditView.this, sAuditCode, false);
			try
			{
				File 			fImages   	= new File(sDir, "attachments-images.txt");
				if (fImages.exists()) 
				{					
					StringBuilder 	sbDetails	= new StringBuilder();
					BufferedReader 	brReader 	= new BufferedReader(new FileReader(fImages));
					String 			sLine;
					while ((sLine = brReader.readLine()) != null) sbDetails.append(sLine);
					brReader.close();
					
					sResponse = sbDetails.toString();
				}
			}
			catch (Exception e)
			{
			}
			return sResponse;
		}
		
		@Override protected void onPostExecute(String sResult) 
		{
			try 
			{
				JSONObject joResponse = new JSONObject(sResult);
				// Only whether the key exists matters, not its value.
				if (joResponse.has("Done")) 
				{
					isDone=true;
				}
			} 
			catch (JSONException joeError)
			{
				Log.e("Exception", joeError.toString());
			}
		}
	}
	
}
