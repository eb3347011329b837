/*
 * Records one defect found on an audit sample: it shows the defect photo and lets the user pick
 * nature, type, code and area. Edits go to the server; everything else is written to the audit's
 * local files. onCreate reads the audit context from saved state or the intent. It filters the
 * defect types, codes and areas stored as JSON in the MgfInfo preferences by report id and stage
 * code, and checks that the picture is present. Each picker button keeps its selected key in its
 * content description and its label in its text; SearchableList choices come back through
 * onActivityResult, where a type choice rebuilds the code list. save checks these keys, then
 * starts SaveDefect, which updates defects.txt, a defect-S-I.txt, a picture-S-I.txt and
 * progress.txt, or updateDefect, which posts to save-defect.php.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class DefectDetails extends HeaderFooter {
	private String sAuditCode;
	private String sReportId;
	private String sColor;
	/**
	 * File name of the current defect photo inside the audit directory; in edit mode, when no such
	 * file exists, the same string is handed to Glide directly as the image source.
	 */
	private String sPicture;
	/**
	 * Name of the file the camera writes to on retake; it becomes sPicture only after the capture
	 * returns RESULT_OK.
	 */
	private String sPictureNew;
	private String sAuditStage;
	private String sAuditDate;
	/**
	 * Built by save from the code label, area key and time of day, and stored as the Picture value
	 * of a defect saved locally.
	 */
	private String sDefectFile;
	private int iSampleSize = 0;
	/**
	 * Count of samples already checked; a new defect is stored under sample number iChecked + 1,
	 * and that number also names its per-defect files.
	 */
	private int iChecked = 0;
	/**
	 * 0 Minor, 1 Major, 2 Critical, as set by the nature options; -1 from the intent shows the
	 * nature chooser, and save refuses to continue while it stays -1.
	 */
	private int iNature;
	/**
	 * Set only when SaveDefect finishes a normal save, so onDestroy can still show the saved toast
	 * after the activity has finished.
	 */
	private boolean bUploaded = false;
	/**
	 * Request code for the retake camera intent, checked first in onActivityResult.
	 */
	private int DEFECT_PICTURE = 111;

	private ArrayList<KeyValue> alDefectTypes = new ArrayList<>();
	private ArrayList<KeyValue> alDefectAreas = new ArrayList<>();
	/**
	 * Keys here are type id, a dash and code id, so the codes of one type can be picked out by
	 * prefix.
	 */
	private ArrayList<KeyValue> alDefectCodes = new ArrayList<>();
	/**
	 * Codes of the selected type with the type prefix removed; the first entry has key 0 and the
	 * type's label, acting as the unselected choice.
	 */
	private ArrayList<KeyValue> alDefectTypeCodes = new ArrayList<>();
	ExpandableLayout expandableLayout;
	ImageView ivDelete, ivDropDown;

	/**
	 * One-element array so the click lambdas can change it; it keeps the panel state and the arrow
	 * rotation in step.
	 */
	final boolean[] bNatureExpanded = {false};

	private ProgressBox pbLoading;
	/**
	 * Request codes that tell SearchableList results apart in onActivityResult.
	 */
	private static int SELECT_DEFECT_TYPE=1111;
	private static int SELECT_DEFECT_CODE=2222;
	private static int SELECT_DEFECT_AREA=3333;

	/**
	 * Set by the delete icon and cleared by a successful retake; while set and the retake icon is
	 * visible, save asks for a new image.
	 */
	boolean bPictureDeleted=false;

	/**
	 * sEdit equal to Y selects the server update path; a non-empty sAddDefect adds AddDefect True
	 * to the saved defect.
	 */
	String sEdit = "", sAddDefect = "";

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defect_details);

		// finish only schedules closing, so the rest of onCreate still runs after this check.
		if(App.sUser.equalsIgnoreCase(""))
			finish();

		((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.mipmap.auditor_mode2);

		// After recreation the saved bundle replaces the intent extras; sEdit is read only from
		// the intent.
		if(savedInstanceState!=null) {
			sAuditCode = savedInstanceState.getString("AuditCode");
			sReportId = savedInstanceState.getString("ReportId");
			sAuditStage = savedInstanceState.getString("AuditStage");
			sAuditDate = savedInstanceState.getString("AuditDate");
			sColor = savedInstanceState.getString("Color");
			iSampleSize = savedInstanceState.getInt("SampleSize", 0);
			iChecked = savedInstanceState.getInt("Checked", 0);
			iNature = savedInstanceState.getInt("Nature", 0);
			sPicture = savedInstanceState.getString("Picture");
		}
		else {
			Intent intent = getIntent();
			sAuditCode = intent.getStringExtra("AuditCode");
			sReportId = intent.getStringExtra("ReportId");
			iNature = intent.getIntExtra("Nature", 0);
			sPicture = intent.getStringExtra("Picture");
			sAuditStage = intent.getStringExtra("AuditStage");
			sAuditDate = intent.getStringExtra("AuditDate");
			sColor = intent.getStringExtra("Color");
			iSampleSize = intent.getIntExtra("SampleSize", 0);
			iChecked = intent.getIntExtra("Checked", 0);
			sEdit = intent.getStringExtra("Edit");
		}

		Log.e("iSampleSize",iSampleSize+" : "+iChecked);

		// getStringExtra gives null when the Edit extra is absent, and sEdit is later compared
		// with equalsIgnoreCase, which needs a non-null receiver.
		if(sEdit==null) sEdit = "";

		expandableLayout = findViewById(R.id.expandable_layout);
		ivDropDown = findViewById(R.id.ivArrow);
		ivDropDown.animate().rotation(0).start();

		ivDelete = findViewById(R.id.ivDelete);
		// Each tap flips the nature panel, rotating the arrow to 180 when it opens and back to 0
		// when it closes.
		findViewById(R.id.btnNature).setOnClickListener(view -> {
			if(!bNatureExpanded[0]) {
				ivDropDown.animate().rotation(180).start();
				expandableLayout.expand(true);
				bNatureExpanded[0] = true;
			}
			else
			{
				ivDropDown.animate().rotation(0).start();
				expandableLayout.collapse(true);
				bNatureExpanded[0] = false;
			}
		});

		// Nature -1 means none chosen yet, so the current-sample row is hidden and the nature
		// chooser shown.
		if(iNature==-1) {
			findViewById(R.id.tvCurrently).setVisibility(GONE);
			findViewById(R.id.tlCurrently).setVisibility(GONE);
			findViewById(R.id.llNature).setVisibility(VISIBLE);
		}
		else
			findViewById(R.id.llNature).setVisibility(GONE);

		if (getIntent().hasExtra("AddDefect"))
			sAddDefect = getIntent().getStringExtra("AddDefect");

		// For an added defect with no checked samples and no Workmanship extra, the current-sample
		// row is hidden as well.
		if(iChecked<=0 && !getIntent().hasExtra("Workmanship") && !sAddDefect.equalsIgnoreCase(""))
			findViewById(R.id.tlCurrently).setVisibility(GONE);

		// The three nature options differ only in the code and label they set; each also closes
		// the panel and resets the arrow.
		findViewById(R.id.tvMinor).setOnClickListener(view -> {
			ivDropDown.animate().rotation(0).start();
			expandableLayout.collapse(true);
			bNatureExpanded[0] = false;

			iNature = 0;
			((Button)findViewById(R.id.btnNature)).setText("Minor");
		});

		findViewById(R.id.tvMajor).setOnClickListener(view -> {
			ivDropDown.animate().rotation(0).start();
			expandableLayout.collapse(true);
			bNatureExpanded[0] = false;

			iNature = 1;
			((Button)findViewById(R.id.btnNature)).setText("Major");
		});

		findViewById(R.id.tvCritical).setOnClickListener(view -> {
			ivDropDown.animate().rotation(0).start();
			expandableLayout.collapse(true);
			bNatureExpanded[0] = false;

			iNature = 2;
			((Button)findViewById(R.id.btnNature)).setText("Critical");
		});

		// Deleting only swaps the preview for the placeholder and sets the flag; the file stays on
		// disk until a retake replaces and deletes it.
		ivDelete.setOnClickListener(view -> {
			ivDelete.setVisibility(GONE);
			bPictureDeleted=true;
			Glide.with(this).load(R.mipmap.no_image).thumbnail(0.2f)
					.placeholder(R.mipmap.no_image).transition(withCrossFade()).into(((ImageView) findViewById(R.id.ivPicture)));
		});

		// Selected keys live in the content descriptions: 0 for type and code and 999 for area
		// mean nothing picked, matching the placeholder entries added to the lists below.
		findViewById(R.id.btnDefectType).setContentDescription("0");
		findViewById(R.id.btnDefectCode).setContentDescription("0");
		findViewById(R.id.btnDefectArea).setContentDescription("999");

		// The audit stage name is mapped to its code through the Stages list so the defect lists
		// can be filtered by stage code; if no name matches, sStageCode stays empty, and entries
		// whose stages field is empty still pass.
		SharedPreferences sharedPreferences = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		String sStages = sharedPreferences.getString("Stages", "");
		ArrayList<KeyValue> alStages = new ArrayList<>(KeyValue.sort(sStages));

		String sStageCode="";
		for(int i=0; i<alStages.size(); i++) {
			if (alStages.get(i).getValue().equalsIgnoreCase(sAuditStage)) {
				sStageCode = alStages.get(i).getKey();
				break;
			}
		}

		((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);
		// In edit mode iChecked is shown as is; otherwise the next sample is shown, so 4 checked
		// shows sample 5. A sample size of 0 is shown as CUSTOM.
		if(sEdit.equalsIgnoreCase("Y"))
			((TextView)findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked));
		else
			((TextView)findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked+1));
		((TextView)findViewById(R.id.tvSampleSize)).setText(iSampleSize == 0 ?  "CUSTOM" : String.valueOf(iSampleSize));
		((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
		findViewById(R.id.tvAuditStage).setBackgroundColor(Color.parseColor(sColor));

		// An existing photo file is passed to Common.rotateImage with 90, 180 or 270 degrees
		// according to its EXIF orientation tag before it is shown; any other tag value leaves the
		// file untouched.
		String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
		File fPicture = new File(sAuditDir, sPicture);
		if (fPicture.exists()) {
			try {
				ExifInterface exif = new ExifInterface(fPicture.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				switch (orientation) {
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
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The Glide signature is the file URI, so each file name gets its own cache entry.
			Glide.with(this).load(Uri.fromFile(fPicture).toString())
					.signature(new ObjectKey(Uri.fromFile(fPicture).toString())).thumbnail(0.2f)
					.placeholder(R.mipmap.no_image).transition(withCrossFade()).into(((ImageView) findViewById(R.id.ivPicture)));
		} else {
			// Without a local file, edit mode loads sPicture directly, while a new defect is
			// rejected with a toast and the screen closes.
			if(sEdit.equalsIgnoreCase("Y"))
			{
				Glide.with(this).load(sPicture)
						.signature(new ObjectKey(sPicture)).thumbnail(0.2f)
						.placeholder(R.mipmap.no_image).transition(withCrossFade()).into(((ImageView) findViewById(R.id.ivPicture)));
			}
			else {
				Toast.makeText(this.getBaseContext(), "Please select a Defect Picture", Toast.LENGTH_LONG).show();

				finish();
			}
		}

		// Placeholder entries go in first so every picker opens with the unselected choice on top;
		// the filtered entries are appended after them.
		alDefectTypes.add(new KeyValue("0", "Select Defect Type"));
		alDefectAreas.add(new KeyValue("999", "Select Defect Area"));
		String sDefectTypes = sharedPreferences.getString("DefectTypes", "");
		String sDefectCodes = sharedPreferences.getString("DefectCodes", "");
		String sDefectAreas = sharedPreferences.getString("DefectAreas", "");

		ArrayList<information> defectTypes = new ArrayList<>();

		// A type is kept when its reports list contains sReportId and its stages list contains
		// sStageCode or is empty; unlike areas, an empty reports field matches no non-empty report
		// id.
		try {
			JSONArray joDefectTypes = new JSONArray(sDefectTypes);
			ArrayList<KeyValue> alTemp = new ArrayList<>();

			for (int i=0; i<joDefectTypes.length(); i++) {
				String id = joDefectTypes.getJSONObject(i).getString("id");
				String sType = joDefectTypes.getJSONObject(i).getString("name");
				String sPosition = joDefectTypes.getJSONObject(i).getString("position");

				String stages = joDefectTypes.getJSONObject(i).getString("stages");
				String reports = joDefectTypes.getJSONObject(i).getString("reports");
				String sStage[] = stages.split(",");
				String sReport[] = reports.split(",");

				boolean bStage = false, bReport = false;

				if(!stages.equalsIgnoreCase("")) {
					for (String value : sStage) {
						if (value.equalsIgnoreCase(sStageCode)) {
							bStage = true;

							break;
						}
					}
				}
				else
					bStage = true;

				for (String s : sReport) {
					if (s.equalsIgnoreCase(sReportId)) {
						bReport = true;

						break;
					}
				}

				if(bReport && bStage) {
					try {
						sType = new String((sType).getBytes(), StandardCharsets.UTF_8);
					} catch (Exception e) {
						e.printStackTrace();
					}

					information info=new information();
					info.setDefectType(sType);
					info.setId(id);
					info.setPosition(sPosition);

					defectTypes.add(info);

					alTemp.add(new KeyValue(id, sType));
				}
			}

			// Types are ordered by their position field compared as numbers, so positions 10, 2, 9
			// come out as 2, 9, 10.
			Collections.sort(defectTypes,(s1,s2)->Integer.valueOf(s1.getPosition()).compareTo(Integer.valueOf(s2.getPosition())));

			for(int i=0; i<defectTypes.size(); i++)
			{
				Log.e("defectTypes",defectTypes.get(i).getId()+" : "+defectTypes.get(i).getDefectType()+" : "+defectTypes.get(i).getPosition());

				alDefectTypes.add(new KeyValue(defectTypes.get(i).getId(),defectTypes.get(i).getDefectType()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Codes are grouped by report; in the group whose report equals sReportId, each code whose
		// stages match is stored under type, dash, id, so type 4 with id 12 gives key 4-12.
		try {
			JSONArray joDefectCodes = new JSONArray(sDefectCodes);

			for(int i = 0; i < joDefectCodes.length(); i++) {
				String reportCode = joDefectCodes.getJSONObject(i).getString("report");

				if(!reportCode.equalsIgnoreCase(sReportId))
					continue;

				JSONArray joCodes = joDefectCodes.getJSONObject(i).getJSONArray("codes");

				for(int j = 0; j < joCodes.length(); j++) {
					String id = joCodes.getJSONObject(j).getString("id");
					String sType = joCodes.getJSONObject(j).getString("type");
					String sCode = joCodes.getJSONObject(j).getString("defect");

					String stages = joCodes.getJSONObject(j).getString("stages");
					String sStage[] = stages.split(",");

					boolean bStage = false;

					if(!stages.equalsIgnoreCase("")) {
						for (String value : sStage) {
							if (value.equalsIgnoreCase(sStageCode)) {
								bStage = true;

								break;
							}
						}
					}
					else
						bStage = true;

					if(bStage) {
						try {
							sCode = new String((sCode).getBytes(), StandardCharsets.UTF_8);
						} catch (Exception e) {
							e.printStackTrace();
						}

						alDefectCodes.add(new KeyValue(sType + "-" + id, sCode));
					}
				}

				// only the first matching report is used
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// An area is kept when its reports list contains sReportId or is empty; the kept areas are
		// sorted by KeyValue's own ordering and appended after the placeholder.
		try {
			JSONArray joDefectAreas = new JSONArray(sDefectAreas);
			ArrayList<KeyValue> alTemp = new ArrayList<>();

			for(int i = 0; i < joDefectAreas.length(); i++)
			{
				String id = joDefectAreas.getJSONObject(i).getString("id");
				String sArea = joDefectAreas.getJSONObject(i).getString("name");

				String reports = joDefectAreas.getJSONObject(i).getString("reports");
				String sReport[] = reports.split(",");

				boolean bReport = false;

				if(!reports.equalsIgnoreCase("")) {
					for (String s : sReport) {
						if (s.equalsIgnoreCase(sReportId)) {
							bReport = true;

							break;
						}
					}
				}
				else
					bReport = true;

				if(bReport)
					alTemp.add(new KeyValue(id,sArea));
			}

			Collections.sort(alTemp);

			//noinspection unchecked
			alDefectAreas.addAll(new ArrayList(alTemp));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The keyboard stays hidden since every input on this screen is a picker or a button.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The Check extra opens an existing defect: retake, delete and nature controls appear, the
		// sample label changes, and the pickers are filled from the intent's keys and labels.
		if(getIntent().hasExtra("Check"))
		{
			findViewById(R.id.ivReTake).setVisibility(VISIBLE);
			findViewById(R.id.ivDelete).setVisibility(VISIBLE);
			findViewById(R.id.llNature).setVisibility(VISIBLE);
			findViewById(R.id.tvSampleSize).setVisibility(GONE);
			findViewById(R.id.tvOf).setVisibility(GONE);
			((TextView)findViewById(R.id.tvCurrently)).setText("Sample No: ");

			if(iNature==0)
				((Button)findViewById(R.id.btnNature)).setText("Minor");
			else if(iNature==1)
				((Button)findViewById(R.id.btnNature)).setText("Major");
			else if(iNature==2)
				((Button)findViewById(R.id.btnNature)).setText("Critical");

			((Button)findViewById(R.id.btnDefectType)).setText(getIntent().getStringExtra("DefectTypeL"));
			findViewById(R.id.btnDefectType).setContentDescription(getIntent().getStringExtra("DefectType"));

			// The code list for the given type is built as it is after picking a type, so
			// selectDefectCode works without a new type choice.
			ArrayList<KeyValue> alTemp= new ArrayList<>();
			alDefectTypeCodes.clear();
			alDefectTypeCodes.add(new KeyValue("0", getIntent().getStringExtra("DefectTypeL")));

			for(int i=0; i < alDefectCodes.size(); i++)
				if(alDefectCodes.get(i).getKey().startsWith(getIntent().getStringExtra("DefectType")+"-"))
					alTemp.add(new KeyValue(alDefectCodes.get(i).getKey().replace(getIntent().getStringExtra("DefectType")+"-", ""), alDefectCodes.get(i).getValue()));

			Collections.sort(alTemp);

			alDefectTypeCodes.addAll(alTemp);

			((Button)findViewById(R.id.btnDefectCode)).setText(getIntent().getStringExtra("DefectCodeL"));
			findViewById(R.id.btnDefectCode).setContentDescription(getIntent().getStringExtra("DefectCode"));

			// Area keys 0 and 999 both mean no area and are shown as a dash instead of a label.
			if(getIntent().getStringExtra("DefectArea").equalsIgnoreCase("0") || getIntent().getStringExtra("DefectArea").equalsIgnoreCase("999"))
				((Button)findViewById(R.id.btnDefectArea)).setText("-");
			else
				((Button)findViewById(R.id.btnDefectArea)).setText(getIntent().getStringExtra("DefectAreaL"));

			findViewById(R.id.btnDefectArea).setContentDescription(getIntent().getStringExtra("DefectArea"));

			// A retake names the new file from the audit code and seconds since midnight, and the
			// camera writes it through a FileProvider URI granted read and write access.
			findViewById(R.id.ivReTake).setOnClickListener(view -> {
				String sAuditDir1 = Common.getAuditDir(this, sAuditCode, true);
				File fDir = new File(sAuditDir1);
				if(fDir.exists()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						try {
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Date date = new Date();
					// Seconds since midnight, e.g. 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
					long iDate = (date.getHours() * 60 * 60) + (date.getMinutes() * 60) + date.getSeconds();

					sPictureNew = sAuditCode + "_" + iDate + ".jpg";

					File file = new File(fDir, sPictureNew);

					Uri contentUri = FileProvider.getUriForFile(this, "com.melnetro.mgfauditor.fileprovider", file);

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intent, DEFECT_PICTURE);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the same keys that onCreate reads back when the activity is recreated.
		savedInstanceState.putString("AuditCode", sAuditCode);
		savedInstanceState.putString("ReportId", sReportId);
		savedInstanceState.putString("AuditStage", sAuditStage);
		savedInstanceState.putString("AuditDate", sAuditDate);
		savedInstanceState.putString("Color", sColor);
		savedInstanceState.putInt("SampleSize", iSampleSize);
		savedInstanceState.putInt("Checked", iChecked);
		savedInstanceState.putString("Picture", sPicture);
		savedInstanceState.putInt("Nature", iNature);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Backing out of a new defect (no Check extra) deletes its picture file, so a discarded
		// defect leaves no photo in the audit directory.
		if(!getIntent().hasExtra("Check") && sPicture!=null && !sPicture.equalsIgnoreCase("")) {
			String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
			@SuppressWarnings("ConstantConditions") File fPicture = new File(sAuditDir, sPicture);
			fPicture.delete();
		}

		Intent output = new Intent();
		setResult(RESULT_CANCELED, output);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(bUploaded)
			Toast.makeText(DefectDetails.this.getBaseContext(), "Defect Saved Successfully", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repeats the login check each time the screen returns to the foreground.
		if(App.sUser.equalsIgnoreCase(""))
			finish();
	}

	/**
	 * SearchableList gets the full list and the current key; the choice returns in
	 * onActivityResult under SELECT_DEFECT_TYPE.
	 */
	public void selectDefectType(View view) {
		Intent intent = new Intent(getApplicationContext(), SearchableList.class);
		intent.putParcelableArrayListExtra("List", alDefectTypes);
		intent.putExtra("Selected", findViewById(R.id.btnDefectType).getContentDescription().toString());
		startActivityForResult(intent, SELECT_DEFECT_TYPE);
	}

	public void selectDefectCode(View view) {
		// alDefectTypeCodes stays empty until a type is chosen or the Check path fills it, so a
		// code cannot be picked before a type.
		if(alDefectTypeCodes.size()==0) {
			Toast.makeText(this, "Please select Defect Type first", Toast.LENGTH_SHORT).show();

			return;
		}

		Intent intent = new Intent(getApplicationContext(), SearchableList.class);
		intent.putParcelableArrayListExtra("List", alDefectTypeCodes);
		intent.putExtra("Selected", findViewById(R.id.btnDefectCode).getContentDescription().toString());
		startActivityForResult(intent, SELECT_DEFECT_CODE);
	}

	public void selectDefectArea(View view) {
		Intent intent = new Intent(getApplicationContext(), SearchableList.class);
		intent.putParcelableArrayListExtra("List", alDefectAreas);
		intent.putExtra("Selected", findViewById(R.id.btnDefectArea).getContentDescription().toString());
		startActivityForResult(intent, SELECT_DEFECT_AREA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK is handled; a cancelled camera or list leaves the selections and the
		// picture as they were.
		if(resultCode == RESULT_OK)
		{
			// After a retake the old file is deleted, the new one becomes sPicture and is rotated
			// and shown, then the per-defect files are refreshed.
			if (requestCode == DEFECT_PICTURE) {
				String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
				File fPictureNew = new File(sAuditDir, sPictureNew);
				File fPicture = new File(sAuditDir, sPicture);
				if(fPicture.exists()) {
					fPicture.delete();
				}

				sPicture = sPictureNew;

				ivDelete.setVisibility(VISIBLE);
				bPictureDeleted=false;

				if (fPictureNew.exists()) {
					try {
						ExifInterface exif = new ExifInterface(fPictureNew.getAbsolutePath());
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90: Common.rotateImage(fPictureNew, 90); break;
							case ExifInterface.ORIENTATION_ROTATE_180: Common.rotateImage(fPictureNew, 180); break;
							case ExifInterface.ORIENTATION_ROTATE_270: Common.rotateImage(fPictureNew, 270); break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Glide.with(this).load(Uri.fromFile(fPictureNew).toString())
							.signature(new ObjectKey(Uri.fromFile(fPictureNew).toString())).thumbnail(0.2f)
							.placeholder(R.mipmap.no_image).transition(withCrossFade()).into(((ImageView) findViewById(R.id.ivPicture)));
				}

				/*** Update the Defect File and refresh the Picture File ***/

				String sAuditDir2 = Common.getAuditDir(this, sAuditCode, true);

				// Per-defect files are named with S = iChecked + 1 and I = the DefectIndex extra
				// or 1; iChecked 2 with index 7 gives defect-3-7.txt.
				String sfileName = "defect-" + (iChecked + 1) + "-" + 1 + ".txt";

				File file = new File(sAuditDir2, sfileName);

				int iIndex = 1;
				if (getIntent().hasExtra("DefectIndex")) {
					iIndex = Integer.valueOf(getIntent().getStringExtra("DefectIndex"));

					sfileName = "defect-" + (iChecked + 1) + "-" + iIndex + ".txt";

					file = new File(sAuditDir2, sfileName);
				}

				StringBuilder text = new StringBuilder();
				JSONObject joDefect = new JSONObject();

				// Pic is pointed at the new file, and Updated becomes Y only when the stored copy
				// was already synced; a missing Synced key throws and is only logged.
				if (file.exists()) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(file));
						String line;

						while ((line = br.readLine()) != null) text.append(line);
						br.close();

						if (!text.toString().equalsIgnoreCase(""))
							joDefect = new JSONObject(text.toString());

						joDefect.put("Pic", sPicture);

						if(joDefect.getString("Synced").equalsIgnoreCase("Y"))
							joDefect.put("Updated", "Y");
						else
							joDefect.put("Updated", "N");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The picture is resized into a TMP- file with 800 as the size argument; when
				// resizeImage returns false the original is read instead, and the temp file is
				// removed either way.
				File fTmpFile = new File(sAuditDir2, "TMP-" + fPictureNew.getName());

				String sPictureData = "";
				if(!Common.resizeImage(fPictureNew,fTmpFile,800))
					sPictureData = Common.getFileData(fPictureNew.getAbsolutePath());
				else
					sPictureData = Common.getFileData(fTmpFile.getAbsolutePath());

				if(fTmpFile.exists())
					fTmpFile.delete();

				String sPictureFile1 = "picture-" + (iChecked + 1) + "-" + iIndex + ".txt";
				File fPictureFile1 = new File(sAuditDir2, sPictureFile1);

				StringBuilder sbText1 = new StringBuilder();
				JSONObject joPicture1 = new JSONObject();

				// The picture file gets the new image data and the user, and the defect JSON read
				// above is written in this same block, so neither file is rewritten when
				// picture-S-I.txt does not exist.
				if (fPictureFile1.exists()) {
					try {
						BufferedReader br1 = new BufferedReader(new FileReader(fPictureFile1));
						String line1;

						while ((line1 = br1.readLine()) != null) sbText1.append(line1);
						br1.close();

						if (!sbText1.toString().equalsIgnoreCase("")) joPicture1 = new JSONObject(sbText1.toString());

						joPicture1.put("PictureData", sPictureData);

						if (joPicture1.getString("Synced").equalsIgnoreCase("Y"))
							joPicture1.put("Updated", "Y");
						else
							joPicture1.put("Updated", "N");

						SharedPreferences sharedPreferences = getSharedPreferences("MgfInfo", MODE_PRIVATE);
						String user = sharedPreferences.getString("User", "");
						joPicture1.put("User", user);

						BufferedWriter bw1 = new BufferedWriter(new FileWriter(fPictureFile1));
						bw1.write(joPicture1.toString());
						bw1.close();

						joDefect.put("User", user);

						BufferedWriter bw = new BufferedWriter(new FileWriter(file));
						bw.write(joDefect.toString());
						bw.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// save(null) reruns the save path with a null view marking a picture update: a
				// local defect keeps the screen open with a toast, while edit mode posts through
				// updateDefect.
				save(null);
			}
			else if (requestCode == SELECT_DEFECT_TYPE)
			{
				String sKey = data.getStringExtra("Key");
				String sValue = data.getStringExtra("Value");

				// An empty key or key 0 is ignored, so choosing the placeholder keeps the earlier
				// selection. A new type rebuilds the code list from keys starting with type and
				// dash, so type 4 keeps 4-12 as 12 but not 14-3, and resets the code to
				// unselected.
				if(!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
					((Button)findViewById(R.id.btnDefectType)).setText(sValue);
					findViewById(R.id.btnDefectType).setContentDescription(sKey);

					ArrayList<KeyValue> alTemp= new ArrayList<>();

					for(int i=0; i < alDefectCodes.size(); i++)
						if(alDefectCodes.get(i).getKey().startsWith(sKey+"-"))
							alTemp.add(new KeyValue(alDefectCodes.get(i).getKey().replace(sKey+"-", ""),alDefectCodes.get(i).getValue()));

					alDefectTypeCodes.clear();
					String sDefectType = ((Button)findViewById(R.id.btnDefectType)).getText().toString();
					alDefectTypeCodes.add(new KeyValue("0", sDefectType));

					Collections.sort(alTemp);

					alDefectTypeCodes.addAll(alTemp);

					((Button)findViewById(R.id.btnDefectCode)).setText("Select Defect Code");
					findViewById(R.id.btnDefectCode).setContentDescription("0");
				}
			}
			else if (requestCode == SELECT_DEFECT_CODE)
			{
				String sKey = data.getStringExtra("Key");
				String sValue = data.getStringExtra("Value");

				// A chosen code shows its label and stores its key without the type prefix, which
				// SaveDefect writes as DefectCode.
				if(!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
					((Button)findViewById(R.id.btnDefectCode)).setText(sValue);
					findViewById(R.id.btnDefectCode).setContentDescription(sKey);
				}
			}
			else if (requestCode == SELECT_DEFECT_AREA)
			{
				String sKey = data.getStringExtra("Key");
				String sValue = data.getStringExtra("Value");

				// Only key 0 is skipped here, so choosing the area placeholder stores 999 again.
				if(!sKey.equalsIgnoreCase("") && !sKey.equalsIgnoreCase("0")) {
					((Button)findViewById(R.id.btnDefectArea)).setText(sValue);
					findViewById(R.id.btnDefectArea).setContentDescription(sKey);
				}
			}
		}
	}

	/**
	 * Keys come from the content descriptions and labels from the button text; the part of the
	 * code label before " - " names the saved picture.
	 */
	public void save(View view) {
		String sDefectType = findViewById(R.id.btnDefectType).getContentDescription().toString();
		String sDefectCode = findViewById(R.id.btnDefectCode).getContentDescription().toString();
		String sDefectArea = findViewById(R.id.btnDefectArea).getContentDescription().toString();

		String sDefectTypeLabel = ((Button)findViewById(R.id.btnDefectType)).getText().toString();
		String sDefectCodeLabel = ((Button)findViewById(R.id.btnDefectCode)).getText().toString();
		String sDefectAreaLabel = ((Button)findViewById(R.id.btnDefectArea)).getText().toString();

		String sDefectCode1[] = ((Button)findViewById(R.id.btnDefectCode)).getText().toString().split(" - ");

		// While the retake icon is visible, a deleted picture must be replaced before saving.
		if(findViewById(R.id.ivReTake).getVisibility()==VISIBLE && bPictureDeleted) {
			Toast.makeText(getBaseContext(), "Please take the image.", Toast.LENGTH_SHORT).show();

			return;
		}

		// The nature check applies only while the chooser is visible; once a nature is tapped,
		// iNature is 0 to 2.
		if(findViewById(R.id.llNature).getVisibility()==VISIBLE && iNature==-1) {
			Toast.makeText(getBaseContext(), "Please select the Defect Nature.", Toast.LENGTH_SHORT).show();

			findViewById(R.id.btnNature).requestFocus();
			return;
		}

		// Type and code are required, while the area may stay at its placeholder key.
		if(sDefectType.equalsIgnoreCase("0")) {
			Toast.makeText(getBaseContext(), "Please select the Defect Type.", Toast.LENGTH_SHORT).show();

			findViewById(R.id.btnDefectType).requestFocus();
			return;
		}

		if(sDefectCode.equalsIgnoreCase("0")) {
			Toast.makeText(getBaseContext(), "Please select the Defect Code.", Toast.LENGTH_SHORT).show();

			findViewById(R.id.btnDefectCode).requestFocus();
			return;
		}

		Date date = new Date();
		long iDate = (date.getHours() * 60 * 60) + (date.getMinutes() * 60) + date.getSeconds();

		// Picture name is audit code, code prefix, area key with a 0 added to a single character,
		// and seconds since midnight; AC1, label D12 - Stitch, area 7 at 14:05:30 give
		// AC1_D12_07_50730.jpg.
		sDefectFile = sAuditCode + "_" + sDefectCode1[0] + "_" + (sDefectArea.length()==1 ? "0" : "") + sDefectArea + "_" + iDate + ".jpg";

		// Save stays disabled until onPostExecute re-enables it or the screen finishes, so one tap
		// starts one task.
		findViewById(R.id.btnSave).setEnabled(false);

		pbLoading = ProgressBox.show(this);

		// Edit mode sends only the three keys; the local save also gets the picture name, the
		// three labels and a flag that is "null" for a picture refresh and empty for a tap.
		if(sEdit.equalsIgnoreCase("Y")) {
			new updateDefect().execute(sDefectType, sDefectCode, sDefectArea);
		}
		else {
			if(view==null)
				new SaveDefect().execute(sDefectType, sDefectCode, sDefectArea, sDefectFile, sDefectTypeLabel, sDefectCodeLabel, sDefectAreaLabel, "null");
			else
				new SaveDefect().execute(sDefectType, sDefectCode, sDefectArea, sDefectFile, sDefectTypeLabel, sDefectCodeLabel, sDefectAreaLabel, "");
		}
	}

	/**
	 * Writes one defect to the audit's local files on a background thread and returns a JSON
	 * status string that onPostExecute parses.
	 */
	private class SaveDefect extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) {
			// Timestamps use a fixed GMT+05:00 offset whatever the device's time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
			String sDateTime = sdf.format(new Date());

			String sAuditDir = Common.getAuditDir(DefectDetails.this, sAuditCode, true);

			String sfileName = "defects.txt";

			File file1 = new File(sAuditDir, sfileName);

			File fPicture = new File(sAuditDir, sPicture);

			StringBuilder text = new StringBuilder();
			JSONArray joDefects = new JSONArray();

			// defects.txt holds a JSON array of the audit's defects; an unreadable or invalid file
			// ends the task with an error before anything is written.
			if (file1.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(file1));
					String line;

					while ((line = br.readLine()) != null) text.append(line);
					br.close();

					if(!text.toString().equalsIgnoreCase(""))
						joDefects = new JSONArray(text.toString());
				} catch (Exception e) {
					Log.e("exception1",e.toString());
					return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
				}
			}

			// A new defect is indexed by the current Unix second, so iChecked 2 at 1700000000
			// gives defect-3-1700000000.txt; with DefectIndex the existing files are overwritten.
			long iIndex = System.currentTimeMillis() / 1000;

			String sfileName1 = "defect-" + (iChecked + 1) + "-" + iIndex + ".txt";

			File file = new File(sAuditDir, sfileName1);

			Intent intent = getIntent();
			if (intent.hasExtra("DefectIndex")) {
				iIndex = Integer.valueOf(getIntent().getStringExtra("DefectIndex"));

				sfileName1 = "defect-" + (iChecked + 1) + "-" + iIndex + ".txt";

				file = new File(sAuditDir, sfileName1);
			}

			int iDefective = 0;

			try {
				File fTmpFile = new File(sAuditDir, "TMP-" + fPicture.getName());

				String sPictureData = "";
				if(!Common.resizeImage(fPicture,fTmpFile,800))
					sPictureData = Common.getFileData(fPicture.getAbsolutePath());
				else
					sPictureData = Common.getFileData(fTmpFile.getAbsolutePath());

				if(fTmpFile.exists())
					fTmpFile.delete();

				StringBuilder sbText = new StringBuilder();
				JSONObject joStoredDefect = new JSONObject();

				// The stored copy is read only to carry its DefectId and sync state into the new
				// object.
				if (file.exists()) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(file));
						String line;

						while ((line = br.readLine()) != null) sbText.append(line);
						br.close();

						if (!sbText.toString().equalsIgnoreCase("")) joStoredDefect = new JSONObject(sbText.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				/******** Create Defect File for Each Defect ********/
				JSONObject joDefect = new JSONObject();

				joDefect.put("AuditCode", sAuditCode);
				joDefect.put("ReportId", sReportId);
				joDefect.put("Nature", iNature);
				joDefect.put("SampleNo", iChecked + 1);
				joDefect.put("DefectType", params[0]);
				joDefect.put("DefectCode", params[1]);
				joDefect.put("DefectArea", params[2]);
				joDefect.put("DefectIndex", String.valueOf(iIndex));
				joDefect.put("Picture", params[3]);
				joDefect.put("Pic", sPicture);
				joDefect.put("DateTime", sDateTime);

				// DefectId is kept from the stored copy or set to 0. Synced always resets to N,
				// and Updated is Y only when the stored copy was synced, marking a change to an
				// already synced defect.
				if (joStoredDefect.has("DefectId")) joDefect.put("DefectId", joStoredDefect.getString("DefectId"));
				else joDefect.put("DefectId", "0");

				if(joStoredDefect.has("Synced"))
				{
					if(joStoredDefect.getString("Synced").equalsIgnoreCase("Y")) {
						joDefect.put("Updated", "Y");
						joDefect.put("Synced", "N");
					}
					else {
						joDefect.put("Updated", "N");
						joDefect.put("Synced", "N");
					}
				} else {
					joDefect.put("Synced", "N");
					joDefect.put("Updated", "N");
				}

				joDefect.put("Final", "N");

				Log.e("joDefect",joDefect.toString());

				joDefect.put("DefectTypeLabel", params[4]);
				joDefect.put("DefectCodeLabel", params[5]);
				joDefect.put("DefectAreaLabel", params[6]);

				// AddDefect is written only when the intent carried a non-empty AddDefect extra.
				if(!sAddDefect.equalsIgnoreCase(""))
					joDefect.put("AddDefect", "True");

				// With DefectIndex, each array entry with that index is updated in place with the
				// same fields; otherwise the new object is appended, and if no entry matches the
				// array is left as it was.
				if (getIntent().hasExtra("DefectIndex")) {
					for (int i=0; i<joDefects.length(); i++) {
						if(joDefects.getJSONObject(i).getString("DefectIndex").equalsIgnoreCase(String.valueOf(iIndex))) {
							joDefects.getJSONObject(i).put("AuditCode", sAuditCode);
							joDefects.getJSONObject(i).put("ReportId", sReportId);
							joDefects.getJSONObject(i).put("Nature", iNature);
							joDefects.getJSONObject(i).put("SampleNo", iChecked + 1);
							joDefects.getJSONObject(i).put("DefectType", params[0]);
							joDefects.getJSONObject(i).put("DefectCode", params[1]);
							joDefects.getJSONObject(i).put("DefectArea", params[2]);
							joDefects.getJSONObject(i).put("DefectIndex", String.valueOf(iIndex));
							joDefects.getJSONObject(i).put("Picture", params[3]);
							joDefects.getJSONObject(i).put("Pic", sPicture);
							joDefects.getJSONObject(i).put("DateTime", sDateTime);

							if (joStoredDefect.has("DefectId"))
								joDefects.getJSONObject(i).put("DefectId", joStoredDefect.getString("DefectId"));
							else
								joDefects.getJSONObject(i).put("DefectId", "0");

							if(joStoredDefect.has("Synced"))
							{
								if(joStoredDefect.getString("Synced").equalsIgnoreCase("Y")) {
									joDefects.getJSONObject(i).put("Updated", "Y");
									joDefects.getJSONObject(i).put("Synced", "N");
								}
								else {
									joDefects.getJSONObject(i).put("Updated", "N");
									joDefects.getJSONObject(i).put("Synced", "N");
								}
							} else {
								joDefects.getJSONObject(i).put("Synced", "N");
								joDefects.getJSONObject(i).put("Updated", "N");
							}

							joDefects.getJSONObject(i).put("Final", "N");

							joDefects.getJSONObject(i).put("DefectTypeLabel", params[4]);
							joDefects.getJSONObject(i).put("DefectCodeLabel", params[5]);
							joDefects.getJSONObject(i).put("DefectAreaLabel", params[6]);
						}
					}
				} else
					joDefects.put(joDefect);

				SharedPreferences sharedPreferences = getSharedPreferences("MgfInfo", MODE_PRIVATE);
				String user = sharedPreferences.getString("User", "");

				// User is added after the object was appended; the array holds that same object,
				// so a new defect also carries User into defects.txt.
				joDefect.put("User", user);

				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(joDefect.toString());
				bw.close();

				/******** Create Defect Picture File for Each Defect ********/
				String sfileName2 = "picture-" + (iChecked + 1) + "-" + iIndex + ".txt";

				File file2 = new File(sAuditDir, sfileName2);

				StringBuilder sbText1 = new StringBuilder();
				JSONObject joStoredPicture = new JSONObject();

				if (file2.exists()) {
					try {
						BufferedReader br = new BufferedReader(new FileReader(file2));
						String line;

						while ((line = br.readLine()) != null) sbText1.append(line);
						br.close();

						if (!sbText1.toString().equalsIgnoreCase("")) joStoredPicture = new JSONObject(sbText1.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The picture object repeats the defect's sync fields, with Nature and SampleNo
				// stored as strings, and holds the resized image data.
				JSONObject joPicture = new JSONObject();

				joPicture.put("AuditCode", sAuditCode);
				joPicture.put("ReportId", sReportId);
				joPicture.put("Nature", String.valueOf(iNature));
				joPicture.put("SampleNo", String.valueOf(iChecked + 1));
				joPicture.put("DateTime", sDateTime);

				if (joStoredPicture.has("DefectId")) joPicture.put("DefectId", joStoredPicture.getString("DefectId"));
				else joPicture.put("DefectId", "0");

				if(joStoredPicture.has("Synced"))
				{
					if(joStoredPicture.getString("Synced").equalsIgnoreCase("Y")) {
						joPicture.put("Updated", "Y");
						joPicture.put("Synced", "N");
					}
					else {
						joPicture.put("Updated", "N");
						joPicture.put("Synced", "N");
					}
				} else {
					joPicture.put("Synced", "N");
					joPicture.put("Updated", "N");
				}

				joPicture.put("Final", "N");

				Log.e("joPicture",joPicture.toString());

				joPicture.put("Picture", params[3]);
				joPicture.put("PictureData", sPictureData);

				joPicture.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

				BufferedWriter bw1 = new BufferedWriter(new FileWriter(file2));
				bw1.write(joPicture.toString());
				bw1.close();

				// defects.txt is written after the two per-defect files.
				BufferedWriter bw0 = new BufferedWriter(new FileWriter(file1));
				bw0.write(joDefects.toString());
				bw0.close();

				/********* Defects Calculation *********/

				ArrayList<Integer> tempSamples= new ArrayList<>();

				// Defective counts distinct samples holding at least one Major or Critical defect;
				// samples 1 Major, 1 Critical, 2 Minor, 3 Major give 2.
				for (int i=0; i<joDefects.length(); i++) {
					if(!tempSamples.contains(joDefects.getJSONObject(i).getInt("SampleNo"))) {
						if(joDefects.getJSONObject(i).getInt("Nature")>0) {
							tempSamples.add(joDefects.getJSONObject(i).getInt("SampleNo"));

							iDefective++;
						}
					}
				}
			} catch (Exception e) {
				Log.e("exception2",e.toString());

				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}

			// progress.txt must exist; if it cannot be read, the new defect file is deleted and an
			// error is returned.
			String sfileName3 = "progress.txt";

			File file3 = new File(sAuditDir, sfileName3);

			StringBuilder text1 = new StringBuilder();

			try {
				BufferedReader br = new BufferedReader(new FileReader(file3));
				String line;

				while ((line = br.readLine()) != null) text1.append(line);
				br.close();
			} catch (Exception e) {
				file.delete();
				Log.e("exception3",e.toString());
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}

			try {
				JSONObject joDefectList = new JSONObject(text1.toString());

				float fDr = Float.valueOf(joDefectList.getString("Dr"));
				String sResult = joDefectList.getString("AuditResult");
				String sStartDateTime = joDefectList.getString("StartDateTime");
				String sEndDateTime = joDefectList.getString("EndDateTime");
				int iDefects = joDefectList.getInt("Defects");
				int iCritical = joDefectList.getInt("Critical");
				int iMajor = joDefectList.getInt("Major");
				int iMinor = joDefectList.getInt("Minor");

				// Each save adds one to Defects and one to the counter of its nature; nature -1
				// adds to none of the three.
				iDefects = iDefects + 1;

				if (iNature == 2) iCritical = iCritical + 1;
				else if (iNature == 1) iMajor = iMajor + 1;
				else if (iNature == 0) iMinor = iMinor + 1;

				// Dr is recomputed only for a fixed sample size, e.g. 3 defective of 20 gives
				// 15.0; a custom size of 0 keeps the stored Dr.
				if (iSampleSize > 0)
					fDr = ((float) iDefective / iSampleSize) * 100;

				JSONObject joCount = new JSONObject();

				joCount.put("Critical", iCritical);
				joCount.put("Major", iMajor);
				joCount.put("Minor", iMinor);
				joCount.put("Defects", iDefects);
				joCount.put("Defective", iDefective);
				joCount.put("AuditResult", sResult);
				joCount.put("SampleChecked", iChecked);
				joCount.put("Dr", fDr);
				joCount.put("StartDateTime", sStartDateTime);
				joCount.put("EndDateTime", sEndDateTime);
				joCount.put("ReportId", sReportId);

				if (intent.hasExtra("Check")) Log.e("TotalDefects", "false");
				else Log.e("TotalDefects", "true");

				Log.e("TotalDefects", iDefects + " " + iChecked);

				// progress.txt is rewritten only for a defect opened without Check and with
				// iChecked at least 0; otherwise the computed counts are dropped.
				if (!intent.hasExtra("Check") && iChecked >= 0) {
					Log.e("TotalDefects", iDefects + " " + iChecked);

					joCount.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

					BufferedWriter bw2 = new BufferedWriter(new FileWriter(file3));
					bw2.write(joCount.toString());
					bw2.close();
				}

				// The word Picture in the message is what onPostExecute uses to keep the screen
				// open after a refresh.
				if(params[7].equalsIgnoreCase("null"))
					return "{'Status':'OK','Message':'Picture Updated Successfully!'}";
				else
					return "{'Status':'OK','Message':'Defect Saved Successfully!'}";
			} catch (JSONException e) {
				// A missing field or bad value in progress.txt deletes the defect file and falls
				// through to the error status.
				file.delete();
			} catch (Exception e) {
				file.delete();
			}

			return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
		}

		@Override
		protected void onPostExecute(String result) {
			// OK with Picture in the message keeps the screen open and re-enables Save; any other
			// OK sets RESULT_OK and finishes, and an error re-enables Save with the message.
			try {
				JSONObject joResp = new JSONObject(result);

				if(joResp.getString("Status").equalsIgnoreCase("OK"))
				{
					if(joResp.getString("Message").contains("Picture")) {
						Toast.makeText(DefectDetails.this.getBaseContext(), joResp.getString("Message"), Toast.LENGTH_LONG).show();

						findViewById(R.id.btnSave).setEnabled(true);
					}
					else {
						bUploaded = true;

						Intent intent = new Intent();

						setResult(RESULT_OK, intent);

						finish();
					}
				}
				else
				{
					Toast.makeText(DefectDetails.this.getBaseContext(), joResp.getString("Message"), Toast.LENGTH_LONG).show();

					findViewById(R.id.btnSave).setEnabled(true);
				}
			} catch (JSONException e) {
				Log.e("exception4",e.toString());

				Toast.makeText(DefectDetails.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();

				findViewById(R.id.btnSave).setEnabled(true);
			}

			// The progress box is closed whatever the result; a failure while closing it is only
			// logged.
			try
			{
				pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Sends an edited defect to the server instead of the local files: keys, nature, sample number
	 * and resized picture data are posted to save-defect.php, and an OK reply deletes the local
	 * picture file.
	 */
	class updateDefect extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... arrays) {
			String sAuditDir = Common.getAuditDir(DefectDetails.this, sAuditCode, true);
			File fPicture = new File(sAuditDir, sPicture);

			// A resize or read failure is only logged, leaving PictureData empty in the request.
			String sPictureData="";
			try {
				File fTmpFile = new File(sAuditDir, "TMP-" + fPicture.getName());

				if(!Common.resizeImage(fPicture,fTmpFile,800))
					sPictureData=Common.getFileData(fPicture.getAbsolutePath());
				else
					sPictureData=Common.getFileData(fTmpFile.getAbsolutePath());

				if(fTmpFile.exists())
					fTmpFile.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
			String sDateTime = sdf.format(new Date());

			ContentValues params2 = new ContentValues();

			params2.put("AuditCode", sAuditCode);
			params2.put("ReportId", sReportId);
			params2.put("Nature", iNature);
			// A defect of the list (Check) comes with its own SampleNo as Checked in edit mode.
			params2.put("SampleNo", getIntent().hasExtra("Check") ? iChecked : iChecked + 1);
			params2.put("DefectType", arrays[0]);
			params2.put("DefectCode", arrays[1]);
			params2.put("DefectArea", arrays[2]);
			params2.put("Picture", fPicture.getName());
			params2.put("PictureData", sPictureData);
			params2.put("DateTime", sDateTime);

			// The DefectIndex extra, when present, is sent as DefectId so the server updates that
			// defect.
			if(getIntent().hasExtra("DefectIndex"))
				params2.put("DefectId", getIntent().getStringExtra("DefectIndex"));

			String result = API.POST("quonda2/save-defect.php", params2, false);

			try {
				JSONObject joResp = new JSONObject(result);

				// The local photo is deleted only after the server answers OK, so a failed post
				// keeps the picture for another try.
				if (joResp.getString("Status").equalsIgnoreCase("OK")) {
					if(fPicture.exists())
						fPicture.delete();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				JSONObject joResp = new JSONObject(response);

				// On any other status the screen stays open with the server's message, and Save can
				// be tapped again.
				if(joResp.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(DefectDetails.this, "Defect updated successfully!", Toast.LENGTH_SHORT).show();

					Intent intent = new Intent();

					setResult(RESULT_OK, intent);

					finish();
				}
				else {
					findViewById(R.id.btnSave).setEnabled(true);
					Toast.makeText(DefectDetails.this, joResp.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				findViewById(R.id.btnSave).setEnabled(true);
				Toast.makeText(DefectDetails.this, "An ERROR occurred, please re-try.", Toast.LENGTH_SHORT).show();
			}

			// Closes the progress box after either outcome; an exception while closing is only
			// logged.
			try
			{
				pbLoading.dismiss();
				pbLoading.hide();
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}
}
