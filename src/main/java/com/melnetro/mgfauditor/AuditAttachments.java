/*
 * Runs one audit's attachments screen, where the auditor adds and removes pictures and PDFs in
 * three sections (packing, lab and misc), picks an audit result, enters comments and saves. The
 * Edit value decides the mode. With "Y", every new file is uploaded at once by SaveToServer and
 * the lists are reloaded by GetAuditDetailsServer. Otherwise files stay in the audit directory and
 * are listed in attachments-images.txt, which SavePhotos rewrites and GetImages reads back. Each
 * section keeps a KeyValue list and a String list that must stay aligned by index. The sType and
 * sPicture fields carry a pending capture into onActivityResult.
 */
package com.melnetro.mgfauditor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;
import com.melnetro.mgfauditor.filepicker.NormalFile;
import com.melnetro.mgfauditor.filepicker.NormalFilePickActivity;
import com.melnetro.mgfauditor.filepicker.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the lifecycle callbacks, the click listeners and the AsyncTasks.
 * onCreate wires the buttons, onStart binds the three grids to the shared lists, and onResume sets
 * fAppDir and loads data for the active mode.
 */
public class AuditAttachments extends HeaderFooter
{
	/**
	 * Each section and source pair has its own request code, so onActivityResult can tell which
	 * list and which file-naming prefix a result belongs to.
	 */
	private int CAMERA_PHOTO_PACKING = 1001, GALLERY_PACKING = 1002, CAMERA_PHOTO_MISC = 1003, GALLERY_MISC = 1004, CAMERA_PHOTO_LAB = 1005, GALLERY_LAB = 1006;
	/**
	 * One grid per section; onStart assigns all three before any activity result or task result
	 * can refresh them.
	 */
	private GridView gvAttachmentsMisc, gvAttachmentsPacking, gvAttachmentsLab;
	/**
	 * Adapters are recreated in onStart and are backed by the shared String lists, so they must
	 * not be null when a result callback calls notifyDataSetChanged.
	 */
	private GridAdapter caAdapterMisc, caAdapterPacking, caAdapterLab;
	/**
	 * Rebuilt in onResume and again by GetAuditDetailsServer; item 0 has an empty key as the
	 * "Select Audit Result" placeholder, which the save button rejects.
	 */
	private ArrayAdapter<KeyValue> aaAuditResult;
	/**
	 * fAppDir is where camera output and copied files are written; onResume and onActivityResult
	 * both point it at the audit directory, and many methods reassign fAuditDir before use.
	 */
	private File fAppDir, fAuditDir;
	private ProgressBox pbLoading;
	/**
	 * Shown only by onResume in edit mode and dismissed by GetAuditDetailsServer, separately from
	 * pbLoading.
	 */
	ProgressBox pbLoading1;
	/**
	 * Passed to the file picker as its "Suffix" filter, so only PDF files are offered.
	 */
	String[] acceptedFileExtensions = {".pdf"};
	/**
	 * Holds the files returned by one picker result until they are deduplicated; it is cleared
	 * right after, so picks do not carry over.
	 */
	ArrayList<Custom> customs = new ArrayList();

	EditText etComments;

	/**
	 * sType is the section tag of the last section action ("PACK", "LAB", "MISC" or a section name
	 * in upper case) and is sent with uploads; sPicture names the file a camera or copy step is
	 * producing; sEdit equal to "Y" selects server mode.
	 */
	private String sAuditCode = "", sAuditStage = "", sAuditDate, sReportId, sColor, sAuditResult, sPicture, sFile, sAttachment = "", sType = "", sEdit = "N";
	/**
	 * Each entry's key is the display file name and its value is a local path or a server URL;
	 * GridAdapter reads these when rendering a cell.
	 */
	private ArrayList<KeyValue> sPicturesPacking = new ArrayList<KeyValue>(), sPicturesLab = new ArrayList<KeyValue>(), sPicturesMisc = new ArrayList<KeyValue>();
	/**
	 * These back the adapters' counts and serve duplicate checks by path, so every add or remove
	 * must hit the same index in the matching KeyValue list, or getView would read past the end of
	 * the KeyValue list.
	 */
	private ArrayList<String>  sPicturesPacking1 = new ArrayList<String>(), sPicturesLab1 = new ArrayList<String>(), sPicturesMisc1 = new ArrayList<String>();

	ExpandableLayout expandableLayout;
	ImageView ivDropDown;
	/**
	 * Sample size and checked count only arrive by intent or saved state and are forwarded to the
	 * next screens; GetAuditDetailsServer also sets the sample size.
	 */
	private int iSampleSize = 0, iChecked = 0;
	/**
	 * One-element final arrays let the anonymous click listeners flip these flags, since a local
	 * boolean captured by an inner class cannot be reassigned.
	 */
	final boolean[] bExpanded = {false};
	final boolean[] bEditSampleSize = {false};
	/**
	 * Upper bound on minor defects that still gives a pass in getDefects; GetAuditDetailsServer
	 * replaces it with the server value.
	 */
	private int iDefectsAllowed = 0;
	/**
	 * JSON array text of defects from the server, set only in edit mode; SavePhotos parses it in
	 * edit mode, so it must hold array text by the time Save is pressed.
	 */
	String sJsonDefects = "";
	/**
	 * True when no defect-*.txt file exists; SavePhotos("Done") then writes completed.txt and
	 * marks files final.
	 */
	boolean isFinished = false;
	Spinner spnrAuditResult;
	LinearLayout llPackingPictures, llMiscPictures, llLabPictures, llWorkmanship;
	/**
	 * Highest SampleNo found in defects.txt, used as the lowest sample size the auditor may
	 * submit; stays 0 when that file is missing or empty.
	 */
	int iLastDefectOnSampleNo = 0;
	/**
	 * Comments taken from the text box on Save, or "N/A" when blank; also loaded from the server
	 * in edit mode.
	 */
	String sMainComments;

	int FILE_PICK = 1000;

	/**
	 * Scans the audit directory for defect-*.txt files to set the Save button label and
	 * isFinished, then derives sAuditResult: any Nature "2" gives "F", otherwise more than
	 * iDefectsAllowed Nature "1" files give "F", else "P". Example: with iDefectsAllowed 2, three
	 * minor files give "F" and two give "P".
	 */
	public void getDefects()
	{
		String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
		File fAuditDir = new File(sAuditDir);
		// The name test lowercases first, so "DEFECT-1.TXT" also matches.
		String[] sFiles = fAuditDir.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt");
			}
		});
		// Any pending defect file means the flow continues to the action plan instead of finishing
		// here.
		if(sFiles.length>0)
		{
			((Button)findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
			isFinished = false;
		}
		else
		{
			isFinished = true;
			((Button)findViewById(R.id.btnSave)).setText("SAVE & FINISH");
		}

		boolean bMajor = false;
		int iMinorDefects = 0;
		// Each file is read whole and parsed as one JSON object; Nature values other than "1" and
		// "2" count toward neither rule.
		for(int i = 0; i<sFiles.length; i++)
		{
			// A file that cannot be read or parsed is logged and skipped, so it neither fails nor
			// passes the audit.
			try
			{
				File fFile = new File(sAuditDir, sFiles[i]);
				StringBuilder sContent = new StringBuilder();
				BufferedReader br = new BufferedReader(new FileReader(fFile));
				String sLine = "";
				while((sLine = br.readLine()) != null)
					sContent.append(sLine);
				br.close();
				// Empty defect files are ignored rather than parsed, since an empty string is not
				// valid JSON.
				if(!sContent.toString().equalsIgnoreCase(""))
				{
					JSONObject joContent = new JSONObject(sContent.toString());
					if(joContent.getString("Nature").equalsIgnoreCase("2"))
						bMajor = true;
					else if(joContent.getString("Nature").equalsIgnoreCase("1"))
						iMinorDefects++;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// A single major defect decides the result regardless of the minor count.
		if(bMajor)
			sAuditResult = "F";
		else if(iMinorDefects>iDefectsAllowed)
			sAuditResult = "F";
		else
			sAuditResult = "P";

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_attachemnts);

		// finish() only asks for the activity to close; the rest of onCreate still runs in this
		// pass.
		if(App.sUser.equalsIgnoreCase(""))
			finish();

		spnrAuditResult = findViewById(R.id.spnrAuditResult);

		ImageView ivAuditorMode = (ImageView)findViewById(R.id.ivAuditorMode);
		ivAuditorMode.setImageResource(R.mipmap.auditor_mode2);

		llPackingPictures = findViewById(R.id.llPackingPictures);
		llMiscPictures = findViewById(R.id.llMiscPictures);
		llLabPictures = findViewById(R.id.llPictures);
		llWorkmanship = findViewById(R.id.llWorkmanship);

		// Saved state wins over the intent so that a recreated activity keeps the same audit and
		// any camera capture in progress.
		if(savedInstanceState != null)
			sAuditCode = savedInstanceState.getString("AuditCode");
		else
			sAuditCode = getIntent().getStringExtra("AuditCode");

		String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
		fAuditDir = new File(sAuditDir);

		// The restored Picture and Type let onActivityResult find the captured file and its
		// section after the activity was recreated while the camera was open.
		if(savedInstanceState != null)
		{
			sAuditStage = savedInstanceState.getString("AuditStage");
			sAuditDate = savedInstanceState.getString("AuditDate");
			sReportId = savedInstanceState.getString("ReportId");
			sColor = savedInstanceState.getString("Color");
			sAuditResult = savedInstanceState.getString("AuditResult");
			sPicture = savedInstanceState.getString("Picture");
			sFile = savedInstanceState.getString("File");
			sAttachment = savedInstanceState.getString("Attachment");
			sType = savedInstanceState.getString("Type");
			sEdit = savedInstanceState.getString("Edit");
			iSampleSize = savedInstanceState.getInt("SampleSize");
			iChecked = savedInstanceState.getInt("Checked");
			iDefectsAllowed = savedInstanceState.getInt("DefectsAllowed");
		}
		else
		{
			Intent miIntent = getIntent();
			sAuditStage = miIntent.getStringExtra("AuditStage");
			sAuditDate = miIntent.getStringExtra("AuditDate");
			sReportId = miIntent.getStringExtra("ReportId");
			sColor = miIntent.getStringExtra("Color");
			sAuditResult = miIntent.getStringExtra("AuditResult");
			// Edit may be absent from the intent; the null check below turns that into an empty
			// string so later equalsIgnoreCase calls on sEdit work.
			sEdit = miIntent.getStringExtra("Edit");
			iSampleSize = miIntent.getIntExtra("SampleSize", 0);
			iChecked = miIntent.getIntExtra("Checked", 0);
			iDefectsAllowed = miIntent.getIntExtra("DefectsAllowed", 0);
		}

		if(sEdit == null)
			sEdit = "";

		etComments = findViewById(R.id.etComments);

		((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);

		TextView tvAuditStage = (TextView)findViewById(R.id.tvAuditStage);
		tvAuditStage.setText(sAuditStage.toUpperCase());
		// Color.parseColor throws IllegalArgumentException on text it cannot parse, so the Color
		// extra must be a valid color string.
		tvAuditStage.setBackgroundColor(Color.parseColor(sColor));

		expandableLayout = findViewById(R.id.expandable_layout);
		ivDropDown = findViewById(R.id.ivArrow);
		// The arrow starts unrotated to match the collapsed state that bExpanded[0] begins with.
		ivDropDown.animate().rotation(0).start();
		// Toggles the expandable panel and turns the arrow 180 degrees on expand and back to 0 on
		// collapse, with the flag recording the current state.
		findViewById(R.id.btnNature).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!bExpanded[0])
				{
					ivDropDown.animate().rotation(180).start();
					expandableLayout.expand(true);
					bExpanded[0] = true;
				}
				else
				{
					ivDropDown.animate().rotation(0).start();
					expandableLayout.collapse(true);
					bExpanded[0] = false;
				}
			}
		});

		// Swaps between the read-only sample size text and the editor row; the submit handler also
		// resets the flag after a successful save.
		findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!bEditSampleSize[0])
				{
					findViewById(R.id.llEditSampleSize).setVisibility(View.VISIBLE);
					findViewById(R.id.tvSampleSize2).setVisibility(View.GONE);
					bEditSampleSize[0] = true;
				}
				else
				{
					findViewById(R.id.tvSampleSize2).setVisibility(View.VISIBLE);
					findViewById(R.id.llEditSampleSize).setVisibility(View.GONE);
					bEditSampleSize[0] = false;
				}
			}
		});


		// In edit mode a capture is uploaded as soon as it returns, so each add action first
		// requires a connection and stops with a toast when offline.
		findViewById(R.id.btnPackingCamera).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
				fAuditDir = new File(sAuditDir);
				// fAppDir is set in onResume, so it is ready once the screen has resumed; no
				// camera is launched when the directory does not exist.
				if(fAppDir.exists())
				{
					// On API 24 and later this looks up StrictMode.disableDeathOnFileUriExposure
					// by reflection and calls it, so a file URI handed to another app does not end
					// the process; any reflection failure is only logged.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						try
						{
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					sType = "PACK";
					// The name is the audit code, the section tag and whole seconds since the
					// epoch, e.g. "<code>_PACK_<seconds>.jpg"; two captures in the same second
					// would share a name.
					sPicture = sAuditCode+"_PACK_"+System.currentTimeMillis()/1000+".jpg";
					// The camera app writes through a FileProvider content URI, and the read and
					// write grants let it open that URI; the authority string must match the
					// provider declared for the app.
					Uri uri = FileProvider.getUriForFile(AuditAttachments.this, "com.melnetro.mgfauditor.fileprovider", new File(fAppDir, sPicture));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// sType and sPicture are set before launching because onActivityResult reads
					// them to find and file the captured image.
					startActivityForResult(intent, CAMERA_PHOTO_PACKING);
				}
			}
		});

		// Outside edit mode, writes the attachments-images.txt header once with the user, audit
		// code and a timestamp; an existing file is left untouched so earlier lists survive.
		if(!sEdit.equalsIgnoreCase("Y"))
		{
			try
			{
				SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// Timestamps are formatted in a fixed GMT+05:00 offset rather than the device
				// zone, here and in SavePhotos.
				dtFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
				String sNow = dtFormat.format(new Date());

				File fnfoFile = new File(sAuditDir, "attachments-images.txt");
				if(!fnfoFile.exists())
				{
					JSONObject joInfo = new JSONObject();
					SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
					String sUser = mPrefs.getString("User", "");

					joInfo.put("User", sUser);
					joInfo.put("AuditCode", sAuditCode);
					joInfo.put("DateTime", sNow);

					BufferedWriter br = new BufferedWriter(new FileWriter(fnfoFile));
					br.write(joInfo.toString());
					br.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// Opens the app's gallery picker, which returns file paths under the "Pictures" extra
		// handled for GALLERY_PACKING in onActivityResult.
		findViewById(R.id.btnPackingPhoto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				sType = "PACK";
				Intent intent = new Intent(getApplicationContext(), GalleryImages.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, GALLERY_PACKING);
			}
		});

		// Same flow as the packing camera, but files get the "_LAB_" prefix and land in the lab
		// list.
		findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
				fAuditDir = new File(sAuditDir);
				if(fAppDir.exists())
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						try
						{
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					sType = "LAB";
					sPicture = sAuditCode+"_LAB_"+System.currentTimeMillis()/1000+".jpg";
					Uri uri = FileProvider.getUriForFile(AuditAttachments.this, "com.melnetro.mgfauditor.fileprovider", new File(fAppDir, sPicture));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intent, CAMERA_PHOTO_LAB);
				}
			}
		});

		// Lab gallery picker; its result is copied into the audit directory under the "_LAB_"
		// prefix.
		findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				sType = "LAB";
				Intent intent = new Intent(getApplicationContext(), GalleryImages.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, GALLERY_LAB);
			}
		});


		// PDFs are filed in the lab section, so sType is "LAB" before the picker opens.
		findViewById(R.id.btnFile).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				sType = "LAB";

				Intent i = new Intent(AuditAttachments.this, NormalFilePickActivity.class);
				// The picker is asked to show a folder list and to filter by
				// acceptedFileExtensions.
				i.putExtra("isNeedFolderList", true);
				i.putExtra("Suffix", acceptedFileExtensions);
				// The picker result is matched by the literal code 1024 in onActivityResult.
				startActivityForResult(i, 1024);
			}
		});

		// Misc camera capture, named with "_MISC_" and filed into the misc list.
		findViewById(R.id.btnMiscCamera).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
				fAuditDir = new File(sAuditDir);
				if(fAppDir.exists())
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						try
						{
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					sType = "MISC";
					sPicture = sAuditCode+"_MISC_"+System.currentTimeMillis()/1000+".jpg";
					Uri uri = FileProvider.getUriForFile(AuditAttachments.this, "com.melnetro.mgfauditor.fileprovider", new File(fAppDir, sPicture));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intent, CAMERA_PHOTO_MISC);
				}
			}
		});

		// Misc gallery picker, handled for GALLERY_MISC in onActivityResult.
		findViewById(R.id.btnMiscPhoto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				sType = "MISC";
				Intent intent = new Intent(getApplicationContext(), GalleryImages.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, GALLERY_MISC);
			}
		});

		// Loads the saved local lists in both modes; in edit mode GetAuditDetailsServer later
		// clears and refills the same lists from the server.
		new GetImages().execute();


		// Reads the chosen result key, rejects the placeholder, defaults blank comments to "N/A"
		// and starts SavePhotos("Done"), whose onPostExecute moves on and dismisses the progress
		// box.
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// aaAuditResult is built in onResume, so it exists once the button can be tapped.
				sAuditResult = aaAuditResult.getItem(spnrAuditResult.getSelectedItemPosition()).getKey();

				if(sAuditResult.equalsIgnoreCase(""))
				{
					Toast.makeText(getBaseContext(), "Please select the Audit Result.", Toast.LENGTH_SHORT).show();
					spnrAuditResult.requestFocus();
					return;
				}
				Log.e("AuditResult", sAuditResult);

				sMainComments = etComments.getText().toString();

				if(sMainComments.equalsIgnoreCase(""))
					sMainComments = "N/A";

				pbLoading = ProgressBox.show(AuditAttachments.this);
				new SavePhotos().execute("Done");
			}
		});

		((TextView)findViewById(R.id.tvMiscSize)).setText(String.valueOf(sPicturesMisc.size()));
		((TextView)findViewById(R.id.tvPackingSize)).setText(String.valueOf(sPicturesPacking.size()));
		((TextView)findViewById(R.id.tvLabSize)).setText(String.valueOf(sPicturesLab.size()));

		// Opens the workmanship review with this audit's values and the server defect JSON; the
		// SampleColor extra is always empty from here.
		llWorkmanship.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(sEdit.equalsIgnoreCase("Y"))
				{
					if(!Common.checkInternetConnection(AuditAttachments.this))
					{
						Toast.makeText(AuditAttachments.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
						return;
					}
				}

				Intent intent = new Intent(getApplicationContext(), AuditWorkmanshipReview.class);
				intent.putExtra("AuditCode", sAuditCode);
				intent.putExtra("AuditStage", sAuditStage);
				intent.putExtra("AuditDate", sAuditDate);
				intent.putExtra("ReportId", sReportId);
				intent.putExtra("Color", sColor);
				intent.putExtra("SampleSize", iSampleSize);
				intent.putExtra("Checked", iChecked);
				intent.putExtra("SampleColor", "");
				intent.putExtra("DefectsAllowed", iDefectsAllowed);
				intent.putExtra("JsonDefects", sJsonDefects);
				intent.putExtra("Edit", sEdit);
				startActivity(intent);
			}
		});

		// sEdit was already normalized above, so this second check does not change it.
		if(sEdit == null)
			sEdit = "";
		Log.e("Edit", sEdit);

		// The local schedule file only provides details in local mode; edit mode gets them from
		// the server in onResume.
		if(!sEdit.equalsIgnoreCase("Y"))
			new GetAuditDetails().execute();

		// Validates and stores an edited sample size in progress.txt under "SampleChecked" with
		// the current user, then shows it in the read-only view.
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String sSampleSize = ((EditText)findViewById(R.id.etSampleSize)).getText().toString();

				// The field takes digits only, so an empty entry is the one that cannot be parsed.
				if(sSampleSize.equalsIgnoreCase(""))
				{
					Toast.makeText(AuditAttachments.this, "Please enter the Sample Size", Toast.LENGTH_SHORT).show();
					return;
				}

				int sampleSize = Integer.parseInt(sSampleSize);

				// A sample count below the highest sample already holding a defect is rejected.
				// Example: with a defect on sample 12, entering 10 shows the toast and saves
				// nothing.
				if(sampleSize<iLastDefectOnSampleNo)
				{
					Toast.makeText(AuditAttachments.this, "The Sample Size cannot be Less than "+iLastDefectOnSampleNo, Toast.LENGTH_SHORT).show();
					return;
				}

				try
				{
					String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
					// progress.txt must already exist; when it is missing or not valid JSON the
					// exception is logged and nothing changes on screen.
					File fFile = new File(sAuditDir, "progress.txt");

					StringBuilder sContent = new StringBuilder();
					BufferedReader br = new BufferedReader(new FileReader(fFile));
					String sLine = "";
					while((sLine = br.readLine()) != null)
						sContent.append(sLine);
					br.close();

					// Other keys in progress.txt are kept; only SampleChecked and User are
					// replaced.
					JSONObject joContent = new JSONObject(sContent.toString());
					joContent.put("SampleChecked", sampleSize);
					joContent.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

					BufferedWriter bw = new BufferedWriter(new FileWriter(fFile));
					bw.write(joContent.toString());
					bw.close();

					findViewById(R.id.tvSampleSize2).setVisibility(View.VISIBLE);
					findViewById(R.id.llEditSampleSize).setVisibility(View.GONE);
					bEditSampleSize[0] = false;
					((TextView)findViewById(R.id.tvSampleSize2)).setText(String.valueOf(sampleSize));

					Toast.makeText(AuditAttachments.this, "Sample Size saved successfully", Toast.LENGTH_SHORT).show();

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * In edit mode this deletes the audit directory only when it lists no entries at all, and that
	 * check runs once for each file matching the filter, so nothing is removed when no file
	 * matches.
	 */
	@Override
	protected void onDestroy()
	{
		Log.e("onDestroy", "onDestroy");
		// The unbraced if covers the whole try block that follows.
		if(sEdit.equalsIgnoreCase("Y"))
		try
		{
			String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
			fAuditDir = new File(sAuditDir);

			FilenameFilter filter = new FilenameFilter()
			{
				@Override
				public boolean accept(File fFile, String sName)
				{
					// A file matches if its name starts with the audit code or ends in .txt,
					// case-insensitively for the extension only.
					return sName.startsWith(sAuditCode) || sName.toLowerCase().endsWith(".txt");
				}
			};

			String[] sFiles = fAuditDir.list(filter);

			if(sFiles!=null)
			for(int i=0; i<sFiles.length; i++)
			{
				File ffFile = new File(sAuditDir, sFiles[i]);
				if(fAuditDir.list().length==0)
					fAuditDir.delete();
			}
		}
		catch(Exception e)
		{
			Log.e("Exception", e.toString());
		}

		super.onDestroy();
	}

	/**
	 * Rebinds each section's grid to a new adapter over the shared lists on every start, then
	 * sizes the grid to the current count so the display matches after returning from another
	 * screen.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		gvAttachmentsLab = (GridView) findViewById(R.id.gvPictures);
		// The last argument is the section name the adapter uses when removing an item and, in
		// upper case, as sType.
		caAdapterLab = new GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, sPicturesLab1, sPicturesLab, gvAttachmentsLab, llLabPictures, "Lab");
		gvAttachmentsLab.setAdapter(caAdapterLab);
		refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);

		gvAttachmentsPacking = (GridView) findViewById(R.id.gvPackingPictures);
		caAdapterPacking = new GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, sPicturesPacking1, sPicturesPacking, gvAttachmentsPacking, llPackingPictures, "Pack");
		gvAttachmentsPacking.setAdapter(caAdapterPacking);
		refreshPicturesGrid(gvAttachmentsPacking, llPackingPictures, sPicturesPacking);

		gvAttachmentsMisc = (GridView) findViewById(R.id.gvMiscPictures);
		caAdapterMisc = new GridAdapter(this, R.layout.audit_picture, R.id.ivPicture, sPicturesMisc1, sPicturesMisc, gvAttachmentsMisc, llMiscPictures, "Misc");
		gvAttachmentsMisc.setAdapter(caAdapterMisc);
		refreshPicturesGrid(gvAttachmentsMisc, llMiscPictures, sPicturesMisc);
	}

	/**
	 * Handles camera, gallery and PDF results per section. Local mode adds entries to both lists,
	 * refreshes the grid and persists with SavePhotos. Edit mode uploads each file with
	 * SaveToServer. A cancelled capture deletes its placeholder file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
		fAuditDir = new File(sAuditDir);
		// A recreated activity gets its result before onResume sets fAppDir.
		fAppDir = fAuditDir;
		// Results other than OK and CANCELED are ignored.
		if(resultCode == RESULT_OK)
		{
			// Camera flow: the photo already sits at fAppDir/sPicture, so it is rotated according
			// to its EXIF orientation and then resized to the 1600 bound under the same name in
			// the audit directory.
			if(requestCode == CAMERA_PHOTO_LAB)
			{
				if(sPicture != null && !sPicture.equalsIgnoreCase(""))
				{
					File fPicture = new File(fAppDir, sPicture);
					if(fPicture.exists())
					{
						try
						{
							ExifInterface ei = new ExifInterface(fPicture.getAbsolutePath());
							// A missing orientation tag reads as ORIENTATION_UNDEFINED, which
							// matches no case, so the photo is left as taken.
							int iOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
							switch(iOrientation)
							{
								case ExifInterface.ORIENTATION_ROTATE_90:
									Common.rotateImage(fPicture, 90);
									break;

								case ExifInterface.ORIENTATION_ROTATE_180:
									Common.rotateImage(fPicture, 180);
									break;

								case ExifInterface.ORIENTATION_ROTATE_270:
									Common.rotateImage(fPicture, 270);
									break;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						File fAuditFile = new File(sAuditDir, fPicture.getName());
						Common.resizeImage(fPicture, fAuditFile, 1600);

						// In edit mode the photo is only uploaded; the lists are refilled from the
						// server once SaveToServer finds the audit directory empty.
						if(sEdit.equalsIgnoreCase("Y"))
						{
							pbLoading = ProgressBox.show(AuditAttachments.this);
							new SaveToServer().execute(fAuditFile.getAbsolutePath());
						}
						else
						{
							// Both lists grow at the same index, then the grid is resized and the
							// lab array in the info file is rewritten.
							sPicturesLab.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
							sPicturesLab1.add(fAuditFile.getAbsolutePath());
							caAdapterLab.notifyDataSetChanged();
							refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);
							new SavePhotos().execute("Lab");
						}
					}
				}
			}
			else if(requestCode == GALLERY_LAB)
			{
				// The gallery returns a list of path strings under "Pictures"; the file URI
				// prefixes are stripped so File can open them.
				ArrayList<String> sPictures = data.getStringArrayListExtra("Pictures");

				if(sEdit.equalsIgnoreCase("Y"))
				{
					Log.e("sEdit", sEdit);

					pbLoading = ProgressBox.show(AuditAttachments.this);

					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							// The copy is named from the audit code, section and source file name,
							// so choosing the same gallery file again maps to the same path and
							// the contains check skips it.
							sPicture = sAuditCode+"_LAB_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesLab1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								// When resizeImage returns false the entry points at the
								// destination path in the audit directory instead of the copy.
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesLab.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesLab1.add(fAuditFile.getAbsolutePath());

								// One upload task runs per new file; files already in the list are
								// neither copied nor uploaded.
								new SaveToServer().execute(fAuditFile.getAbsolutePath());
							}
						}
					}
				}
				else
				{
					// Same copy, resize and duplicate check as edit mode, but the grid and the
					// info file are updated once after the loop rather than per file.
					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							sPicture = sAuditCode+"_LAB_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesLab1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesLab.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesLab1.add(fAuditFile.getAbsolutePath());
							}
						}
					}

					caAdapterLab.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);
					new SavePhotos().execute("Lab");
				}
			}
			else if(requestCode == 1024)
			{
				// The picker returns NormalFile parcelables; each is paired with a cleaned name
				// that keeps only letters, digits, hyphens and dots. Example: "My Report (1).pdf"
				// becomes "MyReport1.pdf".
				ArrayList<NormalFile> sPictures = data.getParcelableArrayListExtra("ResultPickFILE");
				for(NormalFile file: sPictures) {
					String path = file.getPath();
					String fileName = Util.extractFileNameWithSuffix(file.getPath()).replaceAll("[^A-Za-z0-9-.]", "");
					customs.add(new Custom(path,fileName));
				}

				// Drop files that were picked more than once
				List uniquePicks = new ArrayList();
				for (Custom pick : customs) {
					boolean pickExists = false;
					for (Object uniquePick : uniquePicks) {
						// Both tests compare the path and the cleaned name, so two picks of the
						// same file collapse to one entry.
						if ((((Custom) uniquePick).item2.equals(pick.item2) && ((Custom) uniquePick).item1.equals(pick.item1)) || uniquePick.equals(pick)) {
							pickExists = true;
							break;
						}
					}

					if (!pickExists) {
						uniquePicks.add(pick);
					}
				}

				// Clearing here keeps a later pick from uploading this batch again.
				customs.clear();

				if(sEdit.equalsIgnoreCase("Y"))
				{
					pbLoading = ProgressBox.show(AuditAttachments.this);
					// Each unique PDF is copied into the audit directory under
					// "<code>_LAB_<cleaned name>", added to both lab lists and uploaded; there is
					// no check against files already listed.
					for (int i = 0;i< uniquePicks.size();i++)
					{
						sPicture = sAuditCode+"_LAB_"+((Custom) uniquePicks.get(i)).item2;
						File fName = new File(((Custom) uniquePicks.get(i)).item1);
						File fAuditFile = new File(fAppDir, sPicture);
						Common.copyFile(fName, fAuditFile);
						sPicturesLab.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
						sPicturesLab1.add(fAuditFile.getAbsolutePath());
						new SaveToServer().execute(fAuditFile.getAbsolutePath());
					}

				}
				else
				{
					// Local mode copies each PDF without resizing, adds it to both lists, then
					// refreshes once and rewrites the lab array.
					for (int i = 0; i <uniquePicks.size(); i++) {
						sPicture = sAuditCode+"_LAB_"+((Custom) uniquePicks.get(i)).item2;
						File fName = new File(((Custom) uniquePicks.get(i)).item1);
						File fAuditFile = new File(fAppDir, sPicture);
						Common.copyFile(fName, fAuditFile);

						sPicturesLab.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
						sPicturesLab1.add(fAuditFile.getAbsolutePath());
					}

					caAdapterLab.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);
					new SavePhotos().execute("Lab");
				}

			}
			else if(requestCode == CAMERA_PHOTO_MISC)
			{
				// Misc camera result: same rotate, resize and mode split as the lab camera, but
				// into the misc lists and the "Misc" info array.
				if(sPicture != null && !sPicture.equalsIgnoreCase(""))
				{
					File fPicture = new File(fAppDir, sPicture);
					if(fPicture.exists())
					{
						try
						{
							ExifInterface ei = new ExifInterface(fPicture.getAbsolutePath());
							int iOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
							switch(iOrientation)
							{
								case ExifInterface.ORIENTATION_ROTATE_90:
									Common.rotateImage(fPicture, 90);
									break;

								case ExifInterface.ORIENTATION_ROTATE_180:
									Common.rotateImage(fPicture, 180);
									break;

								case ExifInterface.ORIENTATION_ROTATE_270:
									Common.rotateImage(fPicture, 270);
									break;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						File fAuditFile = new File(sAuditDir, fPicture.getName());
						Common.resizeImage(fPicture, fAuditFile, 1600);

						if(sEdit.equalsIgnoreCase("Y"))
						{
							pbLoading = ProgressBox.show(AuditAttachments.this);
							new SaveToServer().execute(fAuditFile.getAbsolutePath());
						}
						else
						{
							sPicturesMisc.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
							sPicturesMisc1.add(fAuditFile.getAbsolutePath());
							caAdapterMisc.notifyDataSetChanged();
							refreshPicturesGrid(gvAttachmentsMisc, llMiscPictures, sPicturesMisc);
							new SavePhotos().execute("Misc");
						}
					}
				}
			}
			else if(requestCode == GALLERY_MISC)
			{
				// Misc gallery result, mirroring the lab gallery flow with the "_MISC_" prefix and
				// the misc lists.
				ArrayList<String> sPictures = data.getStringArrayListExtra("Pictures");

				if(sEdit.equalsIgnoreCase("Y"))
				{
					pbLoading = ProgressBox.show(AuditAttachments.this);

					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							sPicture = sAuditCode+"_MISC_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesMisc1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesMisc.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesMisc1.add(fAuditFile.getAbsolutePath());

								new SaveToServer().execute(fAuditFile.getAbsolutePath());
							}
						}
					}
				}
				else
				{
					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							sPicture = sAuditCode+"_MISC_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesMisc1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesMisc.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesMisc1.add(fAuditFile.getAbsolutePath());
							}
						}
					}

					caAdapterMisc.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsMisc, llMiscPictures, sPicturesMisc);
					new SavePhotos().execute("Misc");
				}
			}
			else if(requestCode == CAMERA_PHOTO_PACKING)
			{
				// Packing camera result, mirroring the lab camera flow into the packing lists and
				// the "Pack" info array.
				if(sPicture != null && !sPicture.equalsIgnoreCase(""))
				{
					File fPicture = new File(fAppDir, sPicture);
					if(fPicture.exists())
					{
						try
						{
							ExifInterface ei = new ExifInterface(fPicture.getAbsolutePath());
							int iOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
							switch(iOrientation)
							{
								case ExifInterface.ORIENTATION_ROTATE_90:
									Common.rotateImage(fPicture, 90);
									break;

								case ExifInterface.ORIENTATION_ROTATE_180:
									Common.rotateImage(fPicture, 180);
									break;

								case ExifInterface.ORIENTATION_ROTATE_270:
									Common.rotateImage(fPicture, 270);
									break;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						File fAuditFile = new File(sAuditDir, fPicture.getName());
						Common.resizeImage(fPicture, fAuditFile, 1600);

						if(sEdit.equalsIgnoreCase("Y"))
						{
							pbLoading = ProgressBox.show(AuditAttachments.this);
							new SaveToServer().execute(fAuditFile.getAbsolutePath());
						}
						else
						{
							sPicturesPacking.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
							sPicturesPacking1.add(fAuditFile.getAbsolutePath());
							caAdapterPacking.notifyDataSetChanged();
							refreshPicturesGrid(gvAttachmentsPacking, llPackingPictures, sPicturesPacking);
							new SavePhotos().execute("Pack");
						}
					}
				}
			}
			else if(requestCode == GALLERY_PACKING)
			{
				// Packing gallery result, mirroring the lab gallery flow with the "_PACK_" prefix
				// and the packing lists.
				ArrayList<String> sPictures = data.getStringArrayListExtra("Pictures");

				if(sEdit.equalsIgnoreCase("Y"))
				{
					pbLoading = ProgressBox.show(AuditAttachments.this);

					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							sPicture = sAuditCode+"_PACK_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesPacking1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesPacking.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesPacking1.add(fAuditFile.getAbsolutePath());

								new SaveToServer().execute(fAuditFile.getAbsolutePath());
							}
						}
					}
				}
				else
				{
					for(int i = 0; i<sPictures.size(); i++)
					{
						String sFileName = sPictures.get(i);
						if(sFileName.startsWith("file:/"))
							sFileName = sFileName.replace("file:///", "/").replace("file:/", "/");

						File fFile = new File(sFileName);
						if(fFile.exists())
						{
							sPicture = sAuditCode+"_PACK_"+fFile.getName();
							File fAuditFile = new File(fAppDir, sPicture);
							if(!sPicturesPacking1.contains(fAuditFile.getAbsolutePath()))
							{
								Common.copyFile(fFile, fAuditFile);
								File fDestFile = new File(sAuditDir, fAuditFile.getName());
								boolean bResize = Common.resizeImage(fAuditFile, fDestFile, 1600);
								if(!bResize)
									fAuditFile = fDestFile;
								sPicturesPacking.add(new KeyValue(fAuditFile.getName(), fAuditFile.getAbsolutePath()));
								sPicturesPacking1.add(fAuditFile.getAbsolutePath());
							}
						}
					}

					caAdapterPacking.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsPacking, llPackingPictures, sPicturesPacking);
					new SavePhotos().execute("Pack");
				}
			}
		}
		else if(resultCode == RESULT_CANCELED)
		{
			// A cancelled capture can leave an empty file at the pre-chosen path, so that file is
			// deleted; a cancelled gallery or PDF pick needs no cleanup.
			if(requestCode == CAMERA_PHOTO_LAB || requestCode == CAMERA_PHOTO_MISC || requestCode == CAMERA_PHOTO_PACKING)
			{
				File fPhoto = new File(fAppDir, sPicture);
				if(fPhoto.exists())
					fPhoto.delete();
			}
		}
	}

	/**
	 * Saves the same keys onCreate restores; the picture lists are not saved because GetImages or
	 * the server reload rebuilds them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("AuditCode", sAuditCode);
		outState.putString("AuditStage", sAuditStage);
		outState.putString("AuditDate", sAuditDate);
		outState.putString("ReportId", sReportId);
		outState.putString("Color", sColor);
		outState.putString("AuditResult", sAuditResult);
		outState.putString("Picture", sPicture);
		outState.putString("File", sFile);
		outState.putString("Attachment", sAttachment);
		outState.putString("Type", sType);
		outState.putString("Edit", sEdit);
		outState.putInt("SampleSize", iSampleSize);
		outState.putInt("Checked", iChecked);
		outState.putInt("DefectsAllowed", iDefectsAllowed);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Lays each grid out as one horizontal row: the width is 150dp per picture converted to pixels
	 * and there is one column per picture. Example: 3 pictures at density 2.0 give a width of 900
	 * px and 3 columns. An empty section hides its container.
	 */
	public void refreshPicturesGrid(GridView g, LinearLayout ll, ArrayList<KeyValue> aPictures)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int iWidth, iHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		iWidth = (int)(aPictures.size()*150*metrics.density);
		float fDensity = metrics.density;

		LinearLayout.LayoutParams glParams = new LinearLayout.LayoutParams(iWidth, iHeight);
		g.setLayoutParams(glParams);
		g.setNumColumns(aPictures.size());
		if(aPictures.size() == 0)
			ll.setVisibility(View.GONE);
		else
			ll.setVisibility(View.VISIBLE);
	}

	/**
	 * Count and item storage come from the String list passed to super, while getView renders from
	 * the KeyValue list at the same position, so the two lists must have equal length.
	 */
	public class GridAdapter extends ArrayAdapter<String>
	{
		private Context mContext;
		ArrayList<KeyValue> sPic;
		GridView gridView;
		LinearLayout linearLayout;
		String sSection;

		public GridAdapter(Context context,
						   int layoutResourceId, int textViewResourceId,
						   ArrayList<String> alPictures, ArrayList<KeyValue> sPic, GridView gridView,LinearLayout ll,String sSection)
		{
			// The String list is the adapter's backing list, so changes made to it elsewhere show
			// up after notifyDataSetChanged.
			super(context, layoutResourceId, textViewResourceId, alPictures);

			this.sPic = sPic;
			this.sSection = sSection;
			this.mContext = context;
			this.gridView = gridView;
			this.linearLayout = ll;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;

			// Recycled cells reuse their ViewHolder from the tag, so each bind must reset the
			// image and click listeners it sets.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.audit_picture, null);

				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();

			ImageView ivPicture = holder.getPicture();

			ivPicture.setImageResource(R.mipmap.no_image);
			// The position is stored on the view so the remove listener can read it back from the
			// clicked view.
			ivPicture.setContentDescription(String.valueOf(position));

			String sPictureUrl = sPic.get(position).getValue();

			if(sPictureUrl.startsWith("/"))
				sPictureUrl = "file://"+sPictureUrl;

			File fPicture = new File(sPictureUrl);
			Log.e("PictureUrl1", sPictureUrl+"\n"+fPicture.getName());
			// The key's extension picks the cell type: ".pdf" shows an icon and opens a chooser,
			// ".jpg", ".jpeg" and ".png" load a thumbnail that zooms on tap, and anything else
			// shows a document icon with no tap action.
			if(sPic.get(position).getKey().toLowerCase().endsWith(".pdf"))
			{
				ivPicture.setImageResource(R.mipmap.pdf);
				ivPicture.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Installs a fresh VM policy built with no checks, so the file URI below
						// can be handed to the chooser.
						StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
						StrictMode.setVmPolicy(builder.build());

						File file = new File(sPic.get(position).getValue());
						// A local file is opened by file URI; otherwise the value is treated as a
						// server URL and opened with ACTION_VIEW.
						if(file.exists())
						{
							File myFile = new File(file.getAbsolutePath());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(myFile), "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							Intent intent1 = Intent.createChooser(intent, "Open File");
							try
							{
								startActivity(intent1);
							} catch(ActivityNotFoundException e)
							{
								// Thrown when no app can handle the chooser intent, and shown as a
								// toast instead of crashing.
								Toast.makeText(mContext, "No App exist to open PDF file", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sPic.get(position).getValue()));
							startActivity(intent);
						}
					}
				});
			}
			else if(sPic.get(position).getKey().toLowerCase().endsWith(".jpg")||sPic.get(position).getKey().toLowerCase().endsWith(".jpeg")||sPic.get(position).getKey().toLowerCase().endsWith(".png"))
			{
				// Glide keys its cache on the path or URL and first shows a thumbnail at 20
				// percent size, falling back to the placeholder image until loading finishes.
				Glide.with(AuditAttachments.this)
						.load(sPic.get(position).getValue())
						.signature(new ObjectKey(sPic.get(position).getValue()))
						.thumbnail(0.2f)
						.placeholder(R.mipmap.no_image)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(ivPicture);

				ivPicture.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						zoomPicture(v, sPic.get(position).getValue(), "Image");
					}
				});
			}
			else
			{
				ivPicture.setImageResource(R.mipmap.document);

			}

			ImageView ivRemove = holder.getRemoveIcon();
			ivRemove.setContentDescription(String.valueOf(position));
			ivRemove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the position stored at bind time rather than the captured one, which
					// amounts to the same index for this cell.
					final int iPosition = Integer.valueOf(((ImageView)v).getContentDescription().toString());
					// In edit mode any local copy under fAppDir is deleted, then the confirmation
					// dialog posts the server delete by file name and section; the lists change
					// only when the server reload refills them.
					if(sEdit.equalsIgnoreCase("Y"))
					{
						if(sPic.get(iPosition).getValue().contains(fAppDir.getAbsolutePath()))
						{
							File file = new File(sPic.get(iPosition).getValue());
							if(file.exists())
							{
								file.delete();
							}
						}
						dialog(AuditAttachments.this, sSection,sPic.get(iPosition).getKey());

					}
					else
					{
						// Local mode removes the entry from both section lists at the same index,
						// rewrites that section's array in the info file and resizes the grid.
						sType = sSection.toUpperCase();
						if(sPic.get(iPosition).getValue().contains(fAppDir.getAbsolutePath()))
						{
							File file = new File(sPic.get(iPosition).getValue());
							if(file.exists())
							{
								file.delete();
							}
						}
						// The section name set in onStart decides which pair of lists and which
						// info array change.
						if(sSection.equalsIgnoreCase("Misc"))
						{
							sPicturesMisc.remove(iPosition);
							sPicturesMisc1.remove(iPosition);
							new SavePhotos().execute("Misc");
							notifyDataSetChanged();
							refreshPicturesGrid(gridView, linearLayout, sPicturesMisc);
						}
						else if(sSection.equalsIgnoreCase("Pack"))
						{
							sPicturesPacking.remove(iPosition);
							sPicturesPacking1.remove(iPosition);
							new SavePhotos().execute("Pack");
							notifyDataSetChanged();
							refreshPicturesGrid(gridView, linearLayout, sPicturesPacking);
						}
						else if(sSection.equalsIgnoreCase("Lab"))
						{
							sPicturesLab.remove(iPosition);
							sPicturesLab1.remove(iPosition);
							new SavePhotos().execute("Lab");
							notifyDataSetChanged();
							refreshPicturesGrid(gridView, linearLayout, sPicturesLab);
						}
					}

				}
			});

			TextView tvName = holder.getName();
			tvName.setText(sPic.get(position).getKey());

			return convertView;
		}
	}

	/**
	 * Uploads one file given by path. A PDF is sent as read; an image is first resized to the 1600
	 * bound into a "TMP-" copy, which is sent and then deleted. On a response with Status "OK" the
	 * local file is deleted.
	 */
	private class SaveToServer extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			File fFile = new File(params[0]);
			Log.e("FileName", params[0]);
			String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
			fAuditDir = new File(sAuditDir);

			if(fFile.exists())
			{
				Log.e("PicExist", "Exist");
				String sPictureData = "";
				// The extension test is on the lowercased path, so ".PDF" is also sent without
				// resizing.
				if(params[0].toLowerCase().endsWith(".pdf"))
				{
					sPictureData = Common.getFileData(fFile.getAbsolutePath());
				}
				else
				{
					File fTmpFile = new File(sAuditDir, "TMP-"+fFile.getName());

					// If resizing fails the original file's data is sent instead.
					boolean bResize = Common.resizeImage(fFile, fTmpFile, 1600);
					if(!bResize)
						sPictureData = Common.getFileData(fFile.getAbsolutePath());
					else
						sPictureData = Common.getFileData(fTmpFile.getAbsolutePath());

					if(fTmpFile.exists())
						fTmpFile.delete();
				}

				ContentValues cvData = new ContentValues();
				cvData.put("AuditCode", sAuditCode);
				// sType is read when the task runs, so it reflects the section of the most recent
				// button press.
				cvData.put("Type", sType);
				cvData.put("FileName", fFile.getName());
				cvData.put("FileData", sPictureData);
				// The POST carries audit code, section, file name and file data; the response is
				// expected as JSON with Status and Message.
				String sResponse = API.POST("quonda2/save-audit-file.php", cvData, false);

				try
				{
					// A response that is not JSON is logged and the local file is kept.
					JSONObject joResponse = new JSONObject(sResponse);
					if(joResponse.getString("Status").equalsIgnoreCase("OK"))
						fFile.delete();
				}
				catch(JSONException e)
				{
					Log.e("Exception", e.toString());
					e.printStackTrace();
				}

				Log.e("ServerResponse", sResponse);

				return sResponse;
			}

			// Single-quoted JSON is accepted by the org.json parser used in onPostExecute.
			return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
		}

		@Override
		protected void onPostExecute(String sResponse)
		{
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					Log.e("Picture", "1");
					Toast.makeText(AuditAttachments.this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show();
					String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
					fAuditDir = new File(sAuditDir);
					// Successful uploads delete their files, so an empty directory means this
					// audit has no local files left; it is removed and the server details are
					// reloaded, and that reload dismisses the progress box.
					if(fAuditDir.list().length==0)
					{
						fAuditDir.delete();
						new GetAuditDetailsServer().execute();
					}
				}
				else
				{
					// On a non-OK status the progress box is closed and the server message shown.
					try
					{
						if(pbLoading.isShowing())
						{
							pbLoading.hide();
							pbLoading.dismiss();
						}
					}
					catch(Exception pe)
					{
						Log.e("pbException3", pe.toString());
					}

					Log.e("Picture", "2");
					Toast.makeText(AuditAttachments.this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			}
			catch(JSONException e)
			{
				Log.e("Exception", e.toString());
			}

			// Without a connection the box is also closed here, whatever the response was.
			if(!Common.checkInternetConnection(AuditAttachments.this))
			{
				try
				{
					if(pbLoading.isShowing())
					{
						pbLoading.hide();
						pbLoading.dismiss();
					}
				}
				catch(Exception pe)
				{
					Log.e("pbException3", pe.toString());
				}
			}

		}
	}

	/**
	 * Persists the state for one section or, with "Done", finalizes the audit. In edit mode only
	 * the result and comments are posted. In local mode the info file is rewritten and, for
	 * "Done", the defect, picture, comments and action-plan files are stamped. The returned JSON
	 * carries a defect count that onPostExecute uses to choose the next screen.
	 */
	private class SavePhotos extends AsyncTask<String, Void, String>
	{
		/**
		 * Set only when the argument is "Done"; both doInBackground and onPostExecute read it.
		 */
		boolean isDone = false;

		@Override
		protected String doInBackground(String... params)
		{
			SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dtFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
			String sNow = dtFormat.format(new Date());

			String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
			File fAuditFolder = new File(sAuditDir);

			// This local sType holds the argument and hides the field; picture entries use the
			// field through AuditAttachments.this.sType.
			String sType = params[0];

			if(sType.equalsIgnoreCase("Done"))
				isDone = true;

			// Edit mode posts only the result and comments; the defect count returned is the
			// length of the server defect array in sJsonDefects.
			if(sEdit.equalsIgnoreCase("Y"))
			{
				try
				{
					// The defect JSON is parsed before the POST, so unparsable defect text returns
					// the error response without posting anything.
					JSONArray jaFindings = new JSONArray(sJsonDefects);

					ContentValues cvResult = new ContentValues();
					cvResult.put("AuditCode", sAuditCode);
					cvResult.put("AuditResult", sAuditResult);
					cvResult.put("Comments", sMainComments);

					String sResponse = API.POST("quonda2/save-result.php", cvResult, false);

					try
					{
						JSONObject joResponse = new JSONObject(sResponse);
						if(joResponse.getString("Status").equalsIgnoreCase("OK"))
							return "{'Status':'OK','Defects':'"+jaFindings.length()+"','Message':'Audit Comments Saved Successfully!'}";
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}

			try
			{
				File fNfoFile = new File(sAuditDir, "attachments-images.txt");
				JSONObject joInfo = null;
				// An existing info file is loaded so that keys for the other sections are kept
				// when one section is rewritten.
				if(fNfoFile.exists())
				{
					StringBuilder sInfo = new StringBuilder();
					BufferedReader bi = new BufferedReader(new FileReader(fNfoFile));
					String sLine = "";
					while((sLine = bi.readLine()) != null)
						sInfo.append(sLine);
					bi.close();

					joInfo = new JSONObject(sInfo.toString());
				}

				// The section's array is rebuilt from the current list and replaces the previous
				// one, so removals are saved too; each entry gets the field sType as its Type.
				if(sType.equalsIgnoreCase("Pack"))
				{
					JSONArray jaPicturesPack = new JSONArray();

					for(int i = 0; i<sPicturesPacking.size(); i++)
					{
						JSONObject joPicturePack = new JSONObject();
						joPicturePack.put("Picture", sPicturesPacking.get(i).sValue);
						joPicturePack.put("Type", AuditAttachments.this.sType);
						jaPicturesPack.put(joPicturePack);
					}

					// joInfo is non-null only when the file existed, so the second branch updates
					// user, code and time on the loaded object while keeping its other keys.
					if(joInfo == null)
					{
						SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						String sUser = mPrefs.getString("User", "");

						joInfo = new JSONObject();
						joInfo.put("User", sUser);
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesPacking", jaPicturesPack);
					}
					else if(fNfoFile.exists())
					{
						joInfo.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesPacking", jaPicturesPack);
					}
				}
				else if(sType.equalsIgnoreCase("Lab"))
				{
					JSONArray jaPicturesLab = new JSONArray();

					for(int i = 0; i<sPicturesLab.size(); i++)
					{
						JSONObject joPictureLab = new JSONObject();
						joPictureLab.put("Picture", sPicturesLab.get(i).sValue);
						joPictureLab.put("Type", AuditAttachments.this.sType);
						jaPicturesLab.put(joPictureLab);
					}

					if(joInfo == null)
					{
						SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						String sUser = mPrefs.getString("User", "");

						joInfo = new JSONObject();
						joInfo.put("User", sUser);
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesLab", jaPicturesLab);
					}
					else if(fNfoFile.exists())
					{
						joInfo.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesLab", jaPicturesLab);
					}
				}
				else if(sType.equalsIgnoreCase("Misc"))
				{
					JSONArray jaPicturesMisc = new JSONArray();

					for(int i = 0; i<sPicturesMisc.size(); i++)
					{
						JSONObject joPictureMisc = new JSONObject();
						joPictureMisc.put("Picture", sPicturesMisc.get(i).sValue);
						joPictureMisc.put("Type", AuditAttachments.this.sType);
						jaPicturesMisc.put(joPictureMisc);
					}

					if(joInfo == null)
					{
						SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						String sUser = mPrefs.getString("User", "");

						joInfo = new JSONObject();
						joInfo.put("User", sUser);
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesMisc", jaPicturesMisc);
					}
					else if(fNfoFile.exists())
					{
						joInfo.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("PicturesMisc", jaPicturesMisc);
					}
				}
				else if(sType.equalsIgnoreCase("Done"))
				{
					if(joInfo == null)
					{
						SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						String sUser = mPrefs.getString("User", "");

						joInfo = new JSONObject();
						joInfo.put("User", sUser);
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("Done", "Done");
					}
					else if(fNfoFile.exists())
					{
						joInfo.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));
						joInfo.put("AuditCode", sAuditCode);
						joInfo.put("DateTime", sNow);
						joInfo.put("Done", "Done");
					}
				}

				// The whole object is written back, replacing the file's previous contents.
				BufferedWriter bwInfo = new BufferedWriter(new FileWriter(fNfoFile));
				bwInfo.write(joInfo.toString());
				bwInfo.close();

				if(isDone)
				{
					// Only a finished audit writes completed.txt with the user, time and App
					// location values, and marks the audit code as "C" in preferences; commit
					// writes that mark synchronously.
					if(isFinished)
					{
						try
						{
							fAuditFolder.mkdirs();
							File fDoneFile = new File(sAuditDir, "completed.txt");

							JSONObject joCompleted = new JSONObject();
							joCompleted.put("User", App.sUser);
							joCompleted.put("AuditCode", sAuditCode);
							joCompleted.put("DateTime", sNow);
							joCompleted.put("Latitude", App.LATITUDE);
							joCompleted.put("Longitude", App.LONGITUDE);

							BufferedWriter bw = new BufferedWriter(new FileWriter(fDoneFile));
							bw.write(joCompleted.toString());
							bw.close();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(sAuditCode, "C");
						editor.commit();
					}

					// Every defect file gets the current user and, for a finished audit, Final
					// "Y"; the picture named by its "Pic" key is deleted from the audit directory.
					String[] sFiles = fAuditFolder.list(new FilenameFilter()
					{
						@Override
						public boolean accept(File dir, String name)
						{
							return name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt");
						}
					});

					for(int i = 0; i<sFiles.length; i++)
					{
						JSONObject joDefect = new JSONObject();
						File fFile = new File(sAuditDir, sFiles[i]);
						StringBuilder sContent = new StringBuilder();
						try
						{
							if(fFile.exists())
							{
								BufferedReader br = new BufferedReader(new FileReader(fFile));
								String sLine = "";
								while((sLine = br.readLine()) != null)
									sContent.append(sLine);
								br.close();

								if(!sContent.toString().equalsIgnoreCase(""))
								{
									joDefect = new JSONObject(sContent.toString());
									if(isFinished)
										joDefect.put("Final", "Y");

									String sAuditDir1 = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
									// A defect without a "Pic" key throws here; the catch skips
									// that file and moves on to the next.
									File fDefectPicture = new File(sAuditDir1, joDefect.getString("Pic"));
									if(fDefectPicture.exists())
										fDefectPicture.delete();

									joDefect.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

									BufferedWriter writer = new BufferedWriter(new FileWriter(fFile));
									writer.write(joDefect.toString());
									writer.close();
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.e("defectEx", e.toString());
						}
					}

					// All picture-*.txt entries are marked Final "Y" on Done, whether or not the
					// audit is finished.
					String[] sFiles1 = fAuditFolder.list(new FilenameFilter()
					{
						@Override
						public boolean accept(File dir, String name)
						{
							return name.toLowerCase().startsWith("picture-") && name.toLowerCase().endsWith(".txt");
						}
					});

					for(int i = 0; i<sFiles1.length; i++)
					{
						JSONObject joPicture = new JSONObject();
						File fFile = new File(sAuditDir, sFiles1[i]);
						StringBuilder sContent = new StringBuilder();
						try
						{
							if(fFile.exists())
							{
								BufferedReader br = new BufferedReader(new FileReader(fFile));
								String sLine = "";
								while((sLine = br.readLine()) != null)
									sContent.append(sLine);
								br.close();

								if(!sContent.toString().equalsIgnoreCase(""))
								{
									joPicture = new JSONObject(sContent.toString());
									joPicture.put("Final", "Y");

									joPicture.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

									BufferedWriter writer = new BufferedWriter(new FileWriter(fFile));
									writer.write(joPicture.toString());
									writer.close();
								}
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.e("picEx", e.toString());
						}
					}

					// comments.txt is updated only when it exists and is not empty, gaining the
					// comments, the result and, for a finished audit, Done "Y".
					File fComFile = new File(sAuditDir, "comments.txt");
					StringBuilder sContent = new StringBuilder();
					JSONObject joCom = new JSONObject();
					if(fComFile.exists())
					{
						try
						{
							BufferedReader br = new BufferedReader(new FileReader(fComFile));
							String sLine = "";
							while((sLine = br.readLine()) != null)
								sContent.append(sLine);
							br.close();
							Log.e("AuditResult", sAuditResult);
							if(!sContent.toString().equalsIgnoreCase(""))
							{
								joCom = new JSONObject(sContent.toString());
								joCom.put("Comments", sMainComments);
								joCom.put("AuditResult", sAuditResult);
								if(isFinished)
									joCom.put("Done", "Y");

								Log.e("sAuditResult", sAuditResult);

								joCom.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

								BufferedWriter writer = new BufferedWriter(new FileWriter(fComFile));
								writer.write(joCom.toString());
								writer.close();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.e("picEx", e.toString());
						}
					}

					// action-plan.txt keeps its contents and only gains the current user.
					File fPlanFile = new File(sAuditDir, "action-plan.txt");
					StringBuilder sPlanContent = new StringBuilder();
					JSONObject joPlan = new JSONObject();
					if(fPlanFile.exists())
					{
						try
						{
							BufferedReader br = new BufferedReader(new FileReader(fPlanFile));
							String sLine = "";
							while((sLine = br.readLine()) != null)
								sPlanContent.append(sLine);
							br.close();

							if(!sPlanContent.toString().equalsIgnoreCase(""))
							{
								joPlan = new JSONObject(sPlanContent.toString());

								joPlan.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

								BufferedWriter writer = new BufferedWriter(new FileWriter(fPlanFile));
								writer.write(joPlan.toString());
								writer.close();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							Log.e("picEx", e.toString());
						}
					}
				}

				// The defect count is the length of the array in defects.txt and stays 0 when that
				// file is missing or unparsable; this count is reported for every argument, not
				// only "Done".
				File fDefectsFile = new File(sAuditDir, "defects.txt");
				int defects = 0;
				if(fDefectsFile.exists())
				{
					try
					{
						StringBuilder sContent = new StringBuilder();
						BufferedReader br = new BufferedReader(new FileReader(fDefectsFile));
						String sLine = "";
						while((sLine = br.readLine()) != null)
							sContent.append(sLine);
						br.close();

						JSONArray jaDefects = new JSONArray(sContent.toString());
						defects = jaDefects.length();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				return "{'Status':'OK','Defects':'"+defects+"','Message':'Audit Comments Saved Successfully!'}";
			}
			catch(Exception e)
			{
				// Any failure in the local steps, including writing the info file, reports an
				// error so the screen stays open.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		/**
		 * Updates the three section counters after any save. After a successful "Done" it opens
		 * the action plan when defects remain, or writes sync.txt and returns to AuditorMode when
		 * there are none. Any error shows a message.
		 */
		@Override
		protected void onPostExecute(String sResponse)
		{
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				((TextView)findViewById(R.id.tvMiscSize)).setText(String.valueOf(sPicturesMisc.size()));
				((TextView)findViewById(R.id.tvPackingSize)).setText(String.valueOf(sPicturesPacking.size()));
				((TextView)findViewById(R.id.tvLabSize)).setText(String.valueOf(sPicturesLab.size()));

				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					if(isDone)
					{
						Spinner spnrAuditResult = (Spinner)findViewById(R.id.spnrAuditResult);
						KeyValue kvAuditResult = aaAuditResult.getItem(spnrAuditResult.getSelectedItemPosition());

						// Defects is compared as text. Example: "3" opens ActionPlan with the
						// selected result key, while "0" takes the finishing branch.
						if(!joResponse.getString("Defects").equalsIgnoreCase("0"))
						{
							Intent intent = new Intent(getApplicationContext(), ActionPlan.class);

							intent.putExtra("AuditCode", sAuditCode);
							intent.putExtra("ReportId", sReportId);
							intent.putExtra("AuditStage", sAuditStage);
							intent.putExtra("AuditDate", sAuditDate);
							intent.putExtra("AuditResult", kvAuditResult.getKey());
							intent.putExtra("Color", sColor);
							intent.putExtra("Edit", sEdit);
							intent.putExtra("SampleSize", iSampleSize);
							intent.putExtra("Checked", iChecked);
							intent.putExtra("DefectsAllowed", iDefectsAllowed);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
						else
						{
							String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
							try
							{
								// sync.txt is written empty; only its existence carries meaning
								// here.
								File fFile = new File(sAuditDir, "sync.txt");
								BufferedWriter bi = new BufferedWriter(new FileWriter(fFile));
								bi.write("");
								bi.close();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

							SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor = mPrefs.edit();
							// Stores the current API call count for this audit under "<audit
							// code>ApiCallsCount".
							editor.putString(sAuditCode+"ApiCallsCount", String.valueOf(Common.getApiCallsCount(getApplicationContext(), sAuditCode)));
							editor.apply();
							Log.e("apiCallsCount3", Common.getApiCallsCount(getApplicationContext(), sAuditCode)+":");

							Intent intent = new Intent(AuditAttachments.this, AuditorMode.class);
							// setFlags replaces any earlier flags, then CLEAR_TOP is added.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
				}
				else
				{
					Log.e("Picture", "3");
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException e)
			{
				Toast.makeText(getBaseContext(), "ERROR occurred, please re-try!", Toast.LENGTH_LONG).show();
			}

			// The box is dismissed after every result; failures, for example when no box was shown
			// for a section save, are caught.
			try
			{
				pbLoading.dismiss();
				pbLoading.hide();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the three child views of a grid cell on first use and keeps them, so recycled cells
	 * skip repeated findViewById calls.
	 */
	private class ViewHolder
	{
		private View vGridItem;
		private ImageView ivPicture = null;
		private ImageView ivRemove = null;
		private TextView tvName = null;


		public ViewHolder(View vGridItem)
		{
			this.vGridItem = vGridItem;
		}

		public ImageView getPicture()
		{
			if(ivPicture == null)
				ivPicture = (ImageView)vGridItem.findViewById(R.id.ivPicture);
			return ivPicture;
		}

		public ImageView getRemoveIcon()
		{
			if(ivRemove == null)
				ivRemove = (ImageView)vGridItem.findViewById(R.id.ivRemove);
			return ivRemove;
		}

		public TextView getName()
		{
			if(tvName == null)
				tvName = (TextView)vGridItem.findViewById(R.id.tvName);
			return tvName;
		}
	}

	/**
	 * Reads the locally stored auditor schedule and returns the AuditView object of the entry
	 * whose AuditCode matches this audit, ignoring case, wrapped as {'Status':'OK','Audit':...};
	 * otherwise an error JSON.
	 */
	private class GetAuditDetails extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String sAppDir = Common.getAppDir(AuditAttachments.this);
			File fAppDir = new File(sAppDir);
			File fAuditSchedule = new File(sAppDir, "auditor-schedule.txt");
			try
			{
				StringBuilder sContent = new StringBuilder();
				try
				{
					// When the schedule file cannot be read the content stays empty, parsing then
					// throws, and the error JSON is returned.
					BufferedReader br = new BufferedReader(new FileReader(fAuditSchedule));
					String sLine = "";
					while((sLine = br.readLine()) != null)
						sContent.append(sLine);
					br.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				JSONObject joSchedule = new JSONObject(sContent.toString());
				if(joSchedule.getString("Status").equalsIgnoreCase("OK"))
				{
					JSONArray jaAudits = joSchedule.getJSONArray("Audits");
					for(int i = 0; i<jaAudits.length(); i++)
					{
						// This local sAuditCode hides the field, so the comparison goes through
						// AuditAttachments.this for the screen's own code.
						String sAuditCode = jaAudits.getJSONObject(i).getString("AuditCode");
						String sAudit = jaAudits.getJSONObject(i).getJSONObject("AuditView").toString();
						// The audit object's JSON text is spliced into the response, so
						// onPostExecute can read it back with getJSONObject.
						if(AuditAttachments.this.sAuditCode.equalsIgnoreCase(sAuditCode))
							return "{'Status':'OK','Audit':"+sAudit+"}";
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return "{'Status':'ERROR','Message':'No Schedule Details Found!'}";
		}

		/**
		 * Fills the detail labels from the matched schedule entry and sets up the sample-size
		 * controls.
		 */
		@Override
		protected void onPostExecute(String sResponse)
		{
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					JSONObject joAudit = joResponse.getJSONObject("Audit");
					String sStyle = joAudit.getString("Style");
					String sPo = joAudit.getString("Po");
					String sBrand = joAudit.getString("Brand");
					String sSeason = joAudit.getString("Season");
					String sEtd = joAudit.getString("EtdRequired");
					String sSampleSize = joAudit.getString("SampleSize");
					String sVendor = joAudit.getString("Vendor");
					String sOrderQty = joAudit.getString("OrderQty");

					List<KeyValue> jaSizes = KeyValue.list(joAudit.getJSONObject("Sizes").toString());

					List<KeyValue> jaColors = KeyValue.list(joAudit.getJSONObject("Colors").toString());

					// Values are joined with ", " in list order. Example: sizes S and M give "S,
					// M".
					String sSizes = "";
					for(int i = 0; i<jaSizes.size(); i++)
						sSizes += (i>0 ? ", " : "")+jaSizes.get(i).sValue;

					String sColors = "";
					for(int i = 0; i<jaColors.size(); i++)
						sColors += (i>0 ? ", " : "")+jaColors.get(i).sValue;

					((TextView)findViewById(R.id.tvPo)).setText(sPo);
					((TextView)findViewById(R.id.tvBrand)).setText(sBrand);
					((TextView)findViewById(R.id.tvVendor)).setText(sVendor);
					((TextView)findViewById(R.id.tvStyle)).setText(sStyle);
					((TextView)findViewById(R.id.tvSeason)).setText(sSeason);
					((TextView)findViewById(R.id.tvEtdRequired)).setText(sEtd);
					((TextView)findViewById(R.id.tvOrderQty)).setText(sOrderQty);
					((TextView)findViewById(R.id.tvSampleSize)).setText(sSampleSize);
					((TextView)findViewById(R.id.tvSizes)).setText(sSizes);
					((TextView)findViewById(R.id.tvColors)).setText(sColors);

					// No fixed sample size: let the auditor enter the number of samples checked
					if(sSampleSize.equalsIgnoreCase("0"))
					{
						findViewById(R.id.trTvSampleSize).setVisibility(View.GONE);
						findViewById(R.id.trEtSampleSize).setVisibility(View.VISIBLE);

						// Prefills the three sample-size views from progress.txt when
						// SampleChecked is present; a missing or invalid file is only logged.
						try
						{
							String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
							File fFile = new File(sAuditDir, "progress.txt");

							StringBuilder sContent = new StringBuilder();
							BufferedReader br = new BufferedReader(new FileReader(fFile));
							String sLine = "";
							while((sLine = br.readLine()) != null)
								sContent.append(sLine);
							br.close();

							JSONObject joProgress = new JSONObject(sContent.toString());
							if(joProgress.has("SampleChecked"))
							{
								((TextView)findViewById(R.id.tvSampleSize)).setText(joProgress.getString("SampleChecked"));
								((EditText)findViewById(R.id.etSampleSize)).setText(joProgress.getString("SampleChecked"));
								((TextView)findViewById(R.id.tvSampleSize2)).setText(joProgress.getString("SampleChecked"));
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						try
						{
							String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
							File fFile = new File(sAuditDir, "defects.txt");

							StringBuilder sContent = new StringBuilder();
							BufferedReader br = new BufferedReader(new FileReader(fFile));
							String sLine = "";
							while((sLine = br.readLine()) != null)
								sContent.append(sLine);
							br.close();

							// Collects every SampleNo in defects.txt and keeps the largest.
							// Example: 3, 7 and 5 give 7. An empty array makes Collections.max
							// throw, which is caught, and the bound stays 0.
							ArrayList<Integer> alSampleNos = new ArrayList<Integer>();
							JSONArray jaDefects = new JSONArray(sContent.toString());
							for(int i = 0; i<jaDefects.length(); i++)
								alSampleNos.add(Integer.valueOf(jaDefects.getJSONObject(i).getString("SampleNo")));

							iLastDefectOnSampleNo = Collections.max(alSampleNos);
							Log.e("lastDefectSample", iLastDefectOnSampleNo+" : ");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						findViewById(R.id.trTvSampleSize).setVisibility(View.VISIBLE);
						findViewById(R.id.trEtSampleSize).setVisibility(View.GONE);
					}
				}
				else
				{
					Log.e("Picture", "6");
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException e)
			{
				Log.e("JSONException", e.toString());
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
			}

			// pbLoading may never have been shown on this path; any failure while hiding it is
			// caught.
			try
			{
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the audit from the server and replaces the screen's data: labels, result spinner,
	 * comments, defect JSON, limits and all three section lists. Edit mode runs it on resume,
	 * after a server delete and after uploads empty the audit directory.
	 */
	private class GetAuditDetailsServer extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			ContentValues cvData = new ContentValues();
			cvData.put("AuditCode", sAuditCode);

			return API.POST("quonda2/audit-details.php", cvData, false);
		}

		@Override
		protected void onPostExecute(String sResponse)
		{
			Log.e("Response", sResponse);
			try
			{
				JSONObject joResponse = new JSONObject(sResponse);
				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					JSONObject joAudit = joResponse.getJSONObject("Audit");
					String sStyle = joAudit.getString("Style");
					String sPo = joAudit.getString("Po");
					String sBrand = joAudit.getString("Brand");
					String sSeason = joAudit.getString("Season");
					String sEtd = joAudit.getString("EtdRequired");
					String sSampleSize = joAudit.getString("SampleSize");
					String sVendor = joAudit.getString("Vendor");
					String sOrderQty = joAudit.getString("OrderQty");
					String sDefectsAllowed = joAudit.getString("DefectsAllowed");
					sJsonDefects = joAudit.getString("Defects");
					String sFiles = joAudit.getString("Files");

					// The Save label depends on whether the server still lists defects.
					JSONArray jaDefects = new JSONArray(sJsonDefects);
					if(jaDefects.length()>0)
					{
						((Button)findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					}
					else
					{
						((Button)findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					}

					sAuditResult = joAudit.getString("AuditResult");

					sMainComments = joAudit.getString("Comments");

					// The sample size and defect limit from the server replace the values received
					// by intent.
					iSampleSize = Integer.valueOf(sSampleSize);
					iDefectsAllowed = Integer.valueOf(sDefectsAllowed);

					List<KeyValue> jaSizes = KeyValue.list(joAudit.getJSONObject("Sizes").toString());

					List<KeyValue> jaColors = KeyValue.list(joAudit.getJSONObject("Colors").toString());

					String sSizes = "";
					for(int i = 0; i<jaSizes.size(); i++)
						sSizes += (i>0 ? ", " : "")+jaSizes.get(i).sValue;

					String sColors = "";
					for(int i = 0; i<jaColors.size(); i++)
						sColors += (i>0 ? ", " : "")+jaColors.get(i).sValue;

					((TextView)findViewById(R.id.tvPo)).setText(sPo);
					((TextView)findViewById(R.id.tvBrand)).setText(sBrand);
					((TextView)findViewById(R.id.tvVendor)).setText(sVendor);
					((TextView)findViewById(R.id.tvStyle)).setText(sStyle);
					((TextView)findViewById(R.id.tvSeason)).setText(sSeason);
					((TextView)findViewById(R.id.tvEtdRequired)).setText(sEtd);
					((TextView)findViewById(R.id.tvOrderQty)).setText(sOrderQty);
					((TextView)findViewById(R.id.tvSampleSize)).setText(sSampleSize);
					((TextView)findViewById(R.id.tvSizes)).setText(sSizes);
					((TextView)findViewById(R.id.tvColors)).setText(sColors);

					// Rebuilds the result adapter as onResume does, so the selection can be set
					// from the server's result.
					aaAuditResult = new ArrayAdapter<KeyValue>(AuditAttachments.this, android.R.layout.simple_spinner_item);
					aaAuditResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
					String sAuditResults = mPrefs.getString("Results", "");
					aaAuditResult.add(new KeyValue("", "Select Audit Result"));
					aaAuditResult.addAll(KeyValue.list(sAuditResults));

					// Only the labels for keys "P" and "F" are replaced, with "Accepted" and
					// "Rejected".
					for(int i=0; i < aaAuditResult.getCount(); i++)
					{

						if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase("P"))
							aaAuditResult.getItem(i).setValue("Accepted");
						else if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase("F"))
							aaAuditResult.getItem(i).setValue("Rejected");
					}

					spnrAuditResult.setAdapter(aaAuditResult);

					// An empty result leaves the placeholder selected; otherwise the first item
					// whose key matches, ignoring case, is selected.
					if(!sAuditResult.equalsIgnoreCase(""))
						for(int i = 0; i<aaAuditResult.getCount(); i++)
							if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase(sAuditResult))
							{
								spnrAuditResult.setSelection(i);
								break;
							}

					etComments.setText(sMainComments);

					// Both lists of every section are cleared together so they stay aligned before
					// refilling.
					sPicturesLab.clear();
					sPicturesMisc.clear();
					sPicturesPacking.clear();
					sPicturesLab1.clear();
					sPicturesMisc1.clear();
					sPicturesPacking1.clear();

					Log.e("Pictures", sFiles);

					JSONArray jaPictures = new JSONArray(sFiles);
					for(int i = 0; i<jaPictures.length(); i++)
					{
						String sPictureUrl = jaPictures.getJSONObject(i).getString("Picture");
						String sPictureFile = jaPictures.getJSONObject(i).getString("PictureName");
						String pictureType = jaPictures.getJSONObject(i).getString("Type");


						Log.e("PictureUrl", sPictureUrl);

						// Type "M", "L" and "P" route to misc, lab and packing; any other type is
						// dropped.
						if(pictureType.equalsIgnoreCase("M"))
						{
							sPicturesMisc.add(new KeyValue(sPictureFile, sPictureUrl));
							sPicturesMisc1.add(sPictureUrl);
						}

						if(pictureType.equalsIgnoreCase("L"))
						{
							sPicturesLab.add(new KeyValue(sPictureFile, sPictureUrl));
							sPicturesLab1.add(sPictureUrl);
						}

						if(pictureType.equalsIgnoreCase("P"))
						{
							sPicturesPacking.add(new KeyValue(sPictureFile, sPictureUrl));
							sPicturesPacking1.add(sPictureUrl);
						}
					}
					caAdapterLab.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);

					caAdapterPacking.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsPacking, llPackingPictures, sPicturesPacking);

					caAdapterMisc.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsMisc, llMiscPictures, sPicturesMisc);

					((TextView)findViewById(R.id.tvMiscSize)).setText(String.valueOf(sPicturesMisc.size()));
					((TextView)findViewById(R.id.tvPackingSize)).setText(String.valueOf(sPicturesPacking.size()));
					((TextView)findViewById(R.id.tvLabSize)).setText(String.valueOf(sPicturesLab.size()));
				}
				else
				{
					// A non-OK server status shows its message and closes the screen.
					Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
					finish();
				}
			}
			catch(JSONException e)
			{
				Log.e("JSONException", e.toString());
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
			}

			// Both progress boxes are closed, since this task is started from onResume
			// (pbLoading1) and from delete or upload flows (pbLoading).
			try
			{
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch(Exception e)
			{
				Log.e("pbException2", e.toString());
				e.printStackTrace();
			}

			try
			{
				pbLoading1.hide();
				pbLoading1.dismiss();
			}
			catch(Exception e)
			{
				Log.e("pbException2", e.toString());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads attachments-images.txt and rebuilds the three sections from its arrays. A missing file
	 * yields the error JSON, which has no picture keys, so the lists end up empty.
	 */
	private class GetImages extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params)
		{
			String sJson = "{'Status':'ERROR','Message':'ERROR occurred, please re-try!'}";
			String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
			File fAuditDir = new File(sAuditDir);
			try
			{
				File fNfoFile = new File(sAuditDir, "attachments-images.txt");
				if(fNfoFile.exists())
				{
					StringBuilder sInfo = new StringBuilder();
					BufferedReader bi = new BufferedReader(new FileReader(fNfoFile));
					String sLine = "";
					while((sLine = bi.readLine()) != null)
						sInfo.append(sLine);
					bi.close();
					sJson = sInfo.toString();
				}
			}
			catch(Exception e)
			{

			}

			return sJson;
		}

		@Override
		protected void onPostExecute(String sResponse)
		{
			try
			{
				// Any parsable response clears all six lists first, so sections absent from the
				// file show as empty.
				JSONObject joResponse = new JSONObject(sResponse);
				sPicturesLab.clear();
				sPicturesPacking.clear();
				sPicturesMisc.clear();
				sPicturesLab1.clear();
				sPicturesPacking1.clear();
				sPicturesMisc1.clear();

				if(joResponse.has("PicturesPacking"))
				{
					JSONArray jaPicturesPack = joResponse.getJSONArray("PicturesPacking");
					for(int i = 0; i<jaPicturesPack.length(); i++)
					{
						// The key is the file's name and the value its full stored path, matching
						// how local captures are added.
						String sFileName = jaPicturesPack.getJSONObject(i).getString("Picture");
						File file = new File(sFileName);
						sPicturesPacking.add(new KeyValue(file.getName(), sFileName));
						sPicturesPacking1.add(sFileName);
					}

					caAdapterPacking.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsPacking, llPackingPictures, sPicturesPacking);
				}

				if(joResponse.has("PicturesLab"))
				{
					JSONArray jaPicturesLab = joResponse.getJSONArray("PicturesLab");
					for(int i = 0; i<jaPicturesLab.length(); i++)
					{
						String sFileName = jaPicturesLab.getJSONObject(i).getString("Picture");
						File file = new File(sFileName);
						sPicturesLab.add(new KeyValue(file.getName(), sFileName));
						sPicturesLab1.add(sFileName);
					}

					caAdapterLab.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsLab, llLabPictures, sPicturesLab);
				}

				if(joResponse.has("PicturesMisc"))
				{
					JSONArray jaPicturesMisc = joResponse.getJSONArray("PicturesMisc");
					for(int i = 0; i<jaPicturesMisc.length(); i++)
					{
						String sFileName = jaPicturesMisc.getJSONObject(i).getString("Picture");
						File file = new File(sFileName);
						sPicturesMisc.add(new KeyValue(file.getName(), sFileName));
						sPicturesMisc1.add(sFileName);
					}

					caAdapterMisc.notifyDataSetChanged();
					refreshPicturesGrid(gvAttachmentsMisc, llMiscPictures, sPicturesMisc);
				}

				((TextView)findViewById(R.id.tvMiscSize)).setText(String.valueOf(sPicturesMisc.size()));
				((TextView)findViewById(R.id.tvPackingSize)).setText(String.valueOf(sPicturesPacking.size()));
				((TextView)findViewById(R.id.tvLabSize)).setText(String.valueOf(sPicturesLab.size()));

			}
			catch(JSONException e)
			{
				Log.e("Exception", e.toString());
			}
		}
	}
	/**
	 * Asks for confirmation; Yes shows the progress box and starts the server delete with the file
	 * name and section, and No only closes the dialog.
	 */
	public void dialog(Context ctx,String types , String image){
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.file_remove_dialog);
		// requireNonNull throws if the dialog has no window, so the transparent background is only
		// set on a real window.
		Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView tv =  dialog.findViewById(R.id.tvText);
		tv.setText("Are you sure you want to delete this file?");
		dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pbLoading = ProgressBox.show(ctx);
				new deletePicture().execute(image,types);
				dialog.dismiss();
			}
		});

		dialog.show();


	}
	/**
	 * Posts the audit code, file name and section name to the delete endpoint. On success it
	 * reloads from the server, which also closes the progress box; on failure it shows the message
	 * and closes the box itself.
	 */
	class deletePicture extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... Value)
		{

			Log.e("sResponse", Value[0]+" "+Value[1]);

			ContentValues cvData = new ContentValues();
			cvData.put("AuditCode", sAuditCode);
			cvData.put("File", Value[0]);
			cvData.put("Type", Value[1]);

			String sResponse = "";
			sResponse = API.POST("quonda2/delete-picture.php", cvData, false);
			return sResponse;
		}

		@Override
		protected void onPostExecute(String sResponse)
		{
			try
			{

				JSONObject joResponse = new JSONObject(sResponse);

				if(joResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					Log.e("Picture", "4");
					Toast.makeText(AuditAttachments.this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show();
					new GetAuditDetailsServer().execute();
				}
				else
				{
					Log.e("Picture", "5");
					Toast.makeText(AuditAttachments.this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show();
					try
					{
						pbLoading.dismiss();
						pbLoading.hide();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shows the full-size image in the zoom overlay, dropping "thumbs/" from the URL. Example:
	 * ".../thumbs/a.jpg" loads ".../a.jpg". The progress box closes when Glide succeeds or fails.
	 */
	public void zoomPicture(View v, String url, String fileName)
	{
		LinearLayout llZoom = (LinearLayout)findViewById(R.id.llZoom);
		TouchImageView ivZoom = (TouchImageView)findViewById(R.id.ivZoom);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		// An empty listener makes the title clickable, so taps on it do not fall through to views
		// beneath the overlay.
		tvTitle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});
		// The title is read as HTML; the only caller passes the plain word "Image".
		tvTitle.setText(Html.fromHtml(fileName));

		ivZoom.setImageResource(android.R.color.transparent);
		pbLoading = ProgressBox.show(AuditAttachments.this, true);
		Glide.with(AuditAttachments.this)
				.load(url.replace("thumbs/", ""))
				.signature(new ObjectKey(url.replace("thumbs/", "")))
				.placeholder(R.mipmap.no_image)
				.transition(DrawableTransitionOptions.withCrossFade())
				.listener(new RequestListener<Drawable>()
				{
					@Override
					public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource)
					{
						try
						{
							pbLoading.hide();
							pbLoading.dismiss();
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
						}
						// Returning false lets Glide apply its own handling, setting the error or
						// placeholder drawable.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
					{
						try
						{
							pbLoading.hide();
							pbLoading.dismiss();
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
						}
						return false;
					}
				})
				.into(ivZoom);

		llZoom.setVisibility(View.VISIBLE);
	}

	/**
	 * Back closes the zoom overlay first and leaves the screen only when the overlay is hidden.
	 */
	@Override
	public void onBackPressed()
	{
		if(findViewById(R.id.llZoom).getVisibility() == View.VISIBLE)
			findViewById(R.id.llZoom).setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	/**
	 * Pairs a picked file's path (item1) with its cleaned name (item2); equality and hash use both
	 * fields, so two picks of the same file count as duplicates.
	 */
	public static class Custom{

		public final String item1, item2;

		public Custom(final String item1, final String item2) {
			this.item1 = item1;
			this.item2 = item2;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Custom custom = (Custom) o;

			if (!item1.equals(custom.item1)) return false;
			return item2.equals(custom.item2);
		}

		@Override
		public int hashCode() {
			int result = item1.hashCode();
			// Combines the two hashes with the usual factor of 31, keeping hashCode consistent
			// with equals.
			result = 31 * result + item2.hashCode();
			return result;
		}
	}

	/**
	 * Runs on every return to the screen. Local mode recomputes defects and the result with
	 * getDefects; edit mode shows pbLoading1 and reloads from the server. The result spinner is
	 * then rebuilt with the current sAuditResult selected.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		String sAuditDir = Common.getAuditDir(AuditAttachments.this, sAuditCode, true);
		// Set before any capture button can be used, which relies on fAppDir.
		fAppDir = new File(sAuditDir);
		if(!sEdit.equalsIgnoreCase("Y"))
			getDefects();
		else
		{
			pbLoading1 = ProgressBox.show(AuditAttachments.this);
			new GetAuditDetailsServer().execute();
		}

		aaAuditResult = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item);
		aaAuditResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		String sAuditResults = mPrefs.getString("Results", "");
		aaAuditResult.add(new KeyValue("", "Select Audit Result"));
		aaAuditResult.addAll(KeyValue.list(sAuditResults));

		// Only keys "P" and "F" get their display text replaced, with "Accepted" and "Rejected";
		// other keys keep their stored labels.
		for(int i=0; i < aaAuditResult.getCount(); i++)
		{
			if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase("P"))
				aaAuditResult.getItem(i).setValue("Accepted");
			else if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase("F"))
				aaAuditResult.getItem(i).setValue("Rejected");
		}

		spnrAuditResult.setAdapter(aaAuditResult);

		// In edit mode this selection uses the intent's result until the server reload sets the
		// adapter and selection again.
		if(!sAuditResult.equalsIgnoreCase(""))
			for(int i = 0; i<aaAuditResult.getCount(); i++)
				if(aaAuditResult.getItem(i).getKey().equalsIgnoreCase(sAuditResult))
				{
					spnrAuditResult.setSelection(i);
					break;
				}

	}

}
