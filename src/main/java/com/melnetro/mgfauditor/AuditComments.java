/*
 * Collects the closing part of an audit: the pass or fail result, free-text comments, production
 * percentages, quantities, checklist flags and photo or PDF attachments. It then either posts them
 * to the server or queues them as JSON files in the audit's local folder. The sEdit flag chooses
 * the path. "Y" edits an existing audit online and preloads its values through GetAuditDetails.
 * Any other value writes comments.txt and file-N.txt files into the audit folder. The attachment
 * buttons set the shared fields sAttachment, sType, sPicture, sPictures and sFile;
 * onActivityResult fills them, the upload tasks read them, and resetAttachments clears them. A
 * successful save opens AuditAttachments with the same audit extras.
 */
package com.melnetro.mgfauditor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen instance serves one audit, identified by sAuditCode. The background tasks are inner
 * classes, so they read and write this activity's fields directly rather than getting them as
 * parameters.
 */
public class AuditComments extends HeaderFooter {

    /**
     * Grid that shows several gallery pictures side by side. setGridLayout sizes it so that each
     * picture has its own column.
     */
    private GridView gvAttachments;
    /**
     * Created again on every getUserLocation call from onResume. onPause relies on it being set by
     * then.
     */
    private LocationManager objLocationManager;
    /**
     * Local folder of this audit. It holds camera photos, temporary resized copies, progress.txt,
     * comments.txt, defect-*.txt and the queued file-N.txt uploads.
     */
    private File fAuditDir;
    /**
     * Opened just before a background task starts. That task's onPostExecute hides and dismisses
     * it inside a try block.
     */
    private ProgressBox pbLoading;
    /**
     * sEdit is "Y" for online editing and anything else for local saving. sPicture is a name
     * inside fAuditDir or a path from the gallery. sType ("PACK", "LAB", "MISC" or "") tags
     * uploads, and sAttachment is the label that getFileName and SaveAuditImage branch on.
     */
    private String sAuditCode, sAuditStage, sAuditDate, sReportId, sColor, sAuditResult, sPicture, sAttachment = "", sType = "", sEdit = "N", sFile;
    /**
     * Becomes 1 once GetAuditDetails has filled the form, so later onStart calls do not reload it
     * over the user's edits.
     */
    private int iLoaded = 0;
    /**
     * Set only after a save returns OK; onDestroy then shows the saved toast.
     */
    private boolean bCompleted = false;
    /**
     * Holds the pending pictures as paths or file URIs. It is also the backing list given to
     * GridAdapter, so removing entries changes what the grid shows.
     */
    private ArrayList<String> sPictures = new ArrayList<>();
    /**
     * Labels of the dialog currently shown. The click handler looks up the tapped index here.
     */
    private String[] sOptions = {};
    /**
     * Request codes that onActivityResult matches to tell camera, gallery and PDF results apart.
     */
    private int CAMERA_PHOTO = 1001, CHOOSE_FILES = 1002, PDF_FILES = 1003;
    /**
     * Result choices with a blank placeholder at index 0. save reads the key of the selected
     * entry.
     */
    private ArrayAdapter<KeyValue> aaAuditResult;
    /**
     * Created only when more than one gallery picture is chosen. The remove icon notifies it.
     */
    private GridAdapter caAdapter;
    /**
     * These values are taken from the intent or bundle and passed on unchanged to
     * AuditAttachments; getDefects also compares against iDefectsAllowed.
     */
    private int iSampleSize = 0, iChecked = 0, iDefectsAllowed = 0;

    /**
     * Recomputes sAuditResult from the defect-*.txt files in the audit folder by reading the
     * "Nature" value of each file. Example: with iDefectsAllowed 2, three nature-1 files and no
     * nature-2 file give "F", while two give "P".
     */
    public void getDefects() {
        String sAuditDir = Common.getAuditDir(this, sAuditCode, true);

        // The name filter ignores case, so "Defect-3.TXT" matches as well as "defect-3.txt".
        String[] files = new File(sAuditDir).list((dir, name) -> name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt"));
        int iDefects = 0, iCritical = 0;
        for (String file : files) {
            try {
                File f = new File(sAuditDir, file);
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                // An empty file is skipped without being counted.
                if (!text.toString().equalsIgnoreCase("")) {
                    JSONObject jD = new JSONObject(text.toString());
                    // getString throws when "Nature" is missing; the catch below then skips that
                    // file. Natures other than "1" and "2" count as neither defect nor critical.
                    String sNature = jD.getString("Nature");

                    // iCritical is a flag, not a count: one nature-2 defect or ten give the same result.
                    if (sNature.equalsIgnoreCase("2")) {
                        iCritical = 1;
                    } else if (sNature.equalsIgnoreCase("1")) {
                        ++iDefects;
                    }
                }
            } catch (Exception e) {
                // A file that cannot be read or parsed is left out of the count, and the other
                // files are still processed.
                e.printStackTrace();
            }
        }

        //Any nature-2 defect, or too many nature-1 defects, fails the audit
        if (iCritical > 0)
            sAuditResult = "F";
        else {
            // The comparison is strictly greater, so exactly iDefectsAllowed defects still passes.
            if (iDefects > iDefectsAllowed)
                sAuditResult = "F";
            else
                sAuditResult = "P";
        }
    }

    /**
     * Reads the "Defects" count from progress.txt off the main thread, and relabels the save
     * button when it is zero.
     */
    private class CheckDefects extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            String sDir = Common.getAuditDir(AuditComments.this, sAuditCode, true);
            File fAuditDir = new File(sDir);
            // Parsed as JSON whose "Defects" value is held as a string.
            File mFile = new File(sDir, "progress.txt");
            int iDefects = 0;
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(mFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                JSONObject jAudit = new JSONObject(text.toString());
                if (jAudit.has("Defects")) {
                    // A missing file, bad JSON or a non-numeric value is caught, leaving the count
                    // at 0.
                    iDefects = Integer.valueOf(jAudit.getString("Defects"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return iDefects;
        }

        @Override
        protected void onPostExecute(Integer iDefects) {
            // A zero count, including the fallback after a read failure, switches the label to
            // "SAVE & FINISH".
            if (iDefects == 0) {
                Button btnSave = findViewById(R.id.btnSave);
                btnSave.setText("SAVE & FINISH");
            }
        }
    }

    /**
     * Restores state from the bundle when recreated, otherwise from the intent, then builds the
     * result spinner and checkbox styles and starts the first background check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_comments);

        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        ImageView ivAuditorMode = findViewById(R.id.ivAuditorMode);
        ivAuditorMode.setImageResource(R.mipmap.auditor_mode2);

        if (savedInstanceState != null) {
            // The audit code is read first because the audit directory derived from it is needed
            // to resolve restored picture and file names.
            sAuditCode = savedInstanceState.getString("AuditCode");
        } else {
            sAuditCode = getIntent().getStringExtra("AuditCode");
        }

        String sAuditDir = Common.getAuditDir(this, sAuditCode, true);
        fAuditDir = new File(sAuditDir);

        // Restores the pending attachment as well, so a picture or PDF chosen before a rotation is
        // still shown and uploadable.
        if (savedInstanceState != null) {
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
            // A picture takes priority over a file; only one of the two is restored.
            if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                findViewById(R.id.llAttachment).setVisibility(View.VISIBLE);

                TextView tvAttachment = findViewById(R.id.tvAttachment);
                tvAttachment.setText(sAttachment);

                findViewById(R.id.hsvAttachment).setVisibility(View.GONE);

                findViewById(R.id.ivAttachment).setVisibility(View.VISIBLE);
                File fPicture = new File(fAuditDir, sPicture);
                if (fPicture.exists()) {
                    loadImage(Uri.fromFile(fPicture).toString(), (ImageView) findViewById(R.id.ivAttachment));
                }

                // The restored picture becomes the single entry in sPictures, so upload sends just
                // this one.
                sPictures.clear();
                sPictures.add(Uri.fromFile(fPicture).toString());
            } else if (sFile != null && !sFile.equalsIgnoreCase("")) {
                File fFile;
                // Two or more slashes are taken as an absolute path, otherwise the name is
                // resolved inside the audit folder. Example: "/sd/a.pdf" is used as is, while
                // "a.pdf" becomes fAuditDir/a.pdf.
                if (sFile.contains("/") && sFile.indexOf("/") != sFile.lastIndexOf("/")) {
                    fFile = new File(sFile);
                } else {
                    fFile = new File(fAuditDir, sFile);
                }
                findViewById(R.id.llFile).setVisibility(View.VISIBLE);
                TextView tvFile = findViewById(R.id.tvFile);
                tvFile.setText(fFile.getName());
                // Normalised to an absolute path, which is what SaveAuditFile opens.
                sFile = fFile.getAbsolutePath();
            }
        } else {
            // On a fresh start the Edit extra may be absent. It is null-checked below before any
            // string comparison.
            Intent intent = getIntent();
            sAuditStage = intent.getStringExtra("AuditStage");
            sAuditDate = intent.getStringExtra("AuditDate");
            sReportId = intent.getStringExtra("ReportId");
            sColor = intent.getStringExtra("Color");
            sAuditResult = intent.getStringExtra("AuditResult");
            sEdit = intent.getStringExtra("Edit");
            iSampleSize = intent.getIntExtra("SampleSize", 0);
            iChecked = intent.getIntExtra("Checked", 0);
            iDefectsAllowed = intent.getIntExtra("DefectsAllowed", 0);
        }

        // Runs after sAuditResult is read, so the pass or fail computed from local defect files
        // replaces the value passed in. The spinner below preselects that computed key.
        getDefects();

        // The empty string also enables the CheckDefects call at the end of onCreate.
        if (sEdit == null)
            sEdit = "";

        Log.e("Edit", sEdit);

        TextView tvAuditCode = findViewById(R.id.tvAuditCode);
        tvAuditCode.setText(sAuditCode);

        TextView tvAuditStage = findViewById(R.id.tvAuditStage);
        tvAuditStage.setText(sAuditStage.toUpperCase());
        // Color.parseColor throws IllegalArgumentException unless sColor is a colour string such
        // as "#RRGGBB".
        findViewById(R.id.tvAuditStage).setBackgroundColor(Color.parseColor(sColor));

        // Only the FINAL stage shows the carton rows; the other stages show the final audit date
        // row instead. save validates the cartons only for FINAL.
        if (sAuditStage.toUpperCase().equalsIgnoreCase("FINAL")) {
            findViewById(R.id.trCartonsInspected).setVisibility(View.VISIBLE);
            findViewById(R.id.trCartonsShipped).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.trFinalAuditDate).setVisibility(View.VISIBLE);


        // Spinner items are KeyValue objects, so the spinner displays their text and save reads
        // their keys.
        aaAuditResult = new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_item);
        aaAuditResult.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The result list comes from the "Results" preference of "MgfInfo" and is parsed by
        // KeyValue.list.
        String sResults = getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("Results", "");

        // A blank key at index 0 makes "nothing chosen" detectable: save refuses an empty key
        // while the spinner is visible.
        aaAuditResult.add(new KeyValue("", "Select Audit Result"));
        aaAuditResult.addAll(KeyValue.list(sResults));


        // Only the display text of the "P" and "F" entries changes, so the keys sent to the server
        // stay "P" and "F".
        for (int i = 0; i < aaAuditResult.getCount(); i++) {
            if (aaAuditResult.getItem(i).getKey().equalsIgnoreCase("P"))
                aaAuditResult.getItem(i).setValue("Accepted");
            else if (aaAuditResult.getItem(i).getKey().equalsIgnoreCase("F"))
                aaAuditResult.getItem(i).setValue("Rejected");
        }

        Spinner spnrAuditResult = findViewById(R.id.spnrAuditResult);
        spnrAuditResult.setAdapter(aaAuditResult);
        // Preselects the entry whose key equals sAuditResult, ignoring case; when nothing matches,
        // the placeholder stays selected.
        if (!sAuditResult.equalsIgnoreCase("")) {
            for (int i = 0; i < aaAuditResult.getCount(); i++) {
                if (aaAuditResult.getItem(i).getKey().equalsIgnoreCase(sAuditResult)) {
                    spnrAuditResult.setSelection(i);
                    break;
                }
            }
        }

        //Keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Change Checkbox Color
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

        ((CheckBox) findViewById(R.id.cbReInspection)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbApprovedSample)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbShippingMark)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbPackingCheck)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbGarmentTest)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbShadeBand)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbFabricTest)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbQaFile)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbPpMeeting)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbFittingTorque)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbColorCheck)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbAccessoriesCheck)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbMeasurementCheck)).setButtonDrawable(resId);

        // Kept in a field because setGridLayout and the onActivityResult gallery branch resize it
        // and set its adapter later.
        gvAttachments = findViewById(R.id.gvAttachments);

        // The defect check runs only when Edit is empty, not when it is "Y" or another value.
        if (sEdit.equalsIgnoreCase("")) {
            new CheckDefects().execute();
        }
    }

    /**
     * The keys must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("AuditCode", sAuditCode);
        savedInstanceState.putString("AuditStage", sAuditStage);
        savedInstanceState.putString("AuditDate", sAuditDate);
        savedInstanceState.putString("ReportId", sReportId);
        savedInstanceState.putString("Color", sColor);
        savedInstanceState.putString("AuditResult", sAuditResult);
        savedInstanceState.putString("Picture", sPicture);
        savedInstanceState.putString("File", sFile);
        savedInstanceState.putString("Attachment", sAttachment);
        savedInstanceState.putString("Type", sType);
        savedInstanceState.putString("Edit", sEdit);
        savedInstanceState.putInt("SampleSize", iSampleSize);
        savedInstanceState.putInt("Checked", iChecked);
        savedInstanceState.putInt("DefectsAllowed", iDefectsAllowed);

        // The values are put before the super call, alongside the view state that the superclass
        // saves.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // bCompleted is true only after SaveReport received an OK status, so a cancelled screen
        // shows no toast.
        if (bCompleted) {
            Toast.makeText(getBaseContext(), "Audit Status/Comments Saved Successfully", Toast.LENGTH_LONG).show();
        }

        String sDir = Common.getAuditDir(this, sAuditCode, true);
        File fAuditDir = new File(sDir);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again after returning from the camera or gallery, and iLoaded keeps the
        // form from being reloaded over user input each time.
        if (iLoaded == 0 && sEdit.equalsIgnoreCase("Y")) {
            pbLoading = ProgressBox.show(this);
            new GetAuditDetails().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // Only warns. The online tasks repeat their own connection check before posting.
        if (!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y")) {
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
        }

        // Location is requested on every resume so that App.LATITUDE and App.LONGITUDE are fresh
        // when SaveReport sends them.
        getUserLocation();
    }

    // onResume asks for the location again.
    @Override
    protected void onPause() {
        super.onPause();
        // onResume always runs before onPause, so objLocationManager has been assigned here.
        objLocationManager.removeUpdates(objLocationListner);
    }

    /**
     * Fetches the stored comments and checklist of the audit from the server and fills the form
     * with them; used only when Edit is "Y".
     */
    private class GetAuditDetails extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                // org.json accepts single-quoted strings, so onPostExecute parses this offline
                // result like a server reply and shows its Message.
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            String sResponse = "";

            ContentValues cValues = new ContentValues();
            cValues.put("AuditCode", sAuditCode);

            // The response is returned raw and parsed on the main thread in onPostExecute.
            sResponse = API.POST("quonda2/audit-comments.php", cValues, false);

            return sResponse;
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                // Every key below is read with getString, so one missing field throws
                // JSONException and the catch closes the screen.
                JSONObject jData = new JSONObject(sResponse);
                if (jData.getString("Status").equalsIgnoreCase("OK")) {
                    String sComments = jData.getJSONObject("Audit").getString("Comments");
                    String sAuditResult = jData.getJSONObject("Audit").getString("AuditResult");
                    String sReInspection = jData.getJSONObject("Audit").getString("ReInspection");
                    String sCartonNo = jData.getJSONObject("Audit").getString("CartonNo");
                    String sMeasurementSampleQty = jData.getJSONObject("Audit").getString("MeasurementSampleQty");
                    String sMeasurementDefectQty = jData.getJSONObject("Audit").getString("MeasurementDefectQty");
                    String sShipQty = jData.getJSONObject("Audit").getString("ShipQty");
                    String sCutting = jData.getJSONObject("Audit").getString("Cutting");
                    String sSewing = jData.getJSONObject("Audit").getString("Sewing");
                    String sFinishing = jData.getJSONObject("Audit").getString("Finishing");
                    String sPacking = jData.getJSONObject("Audit").getString("Packing");
                    String sFinalAuditDate = jData.getJSONObject("Audit").getString("FinalAuditDate");
                    String sTotalCartons = jData.getJSONObject("Audit").getString("TotalCartons");
                    String sCartonsShipped = jData.getJSONObject("Audit").getString("CartonsShipped");
                    String sGarmentTest = jData.getJSONObject("Audit").getString("GarmentTest");
                    String sShadeBand = jData.getJSONObject("Audit").getString("ShadeBand");
                    String sFabricTest = jData.getJSONObject("Audit").getString("FabricTest");
                    String sQaFile = jData.getJSONObject("Audit").getString("QaFile");
                    String sPpMeeting = jData.getJSONObject("Audit").getString("PpMeeting");
                    String sFittingTorque = jData.getJSONObject("Audit").getString("FittingTorque");
                    String sColorCheck = jData.getJSONObject("Audit").getString("ColorCheck");
                    String sAccessoriesCheck = jData.getJSONObject("Audit").getString("AccessoriesCheck");
                    String sMeasurementCheck = jData.getJSONObject("Audit").getString("MeasurementCheck");
                    String sApprovedSample = jData.getJSONObject("Audit").getString("ApprovedSample");
                    String sShippingMark = jData.getJSONObject("Audit").getString("ShippingMark");
                    String sPackingCheck = jData.getJSONObject("Audit").getString("PackingCheck");

                    EditText etCartonNo = findViewById(R.id.etCartonNo);
                    etCartonNo.setText(sCartonNo);

                    EditText etMeasurementSampleQty = findViewById(R.id.etMeasurementSampleQty);
                    etMeasurementSampleQty.setText(sMeasurementSampleQty);

                    EditText etMeasurementDefectQty = findViewById(R.id.etMeasurementDefectQty);
                    etMeasurementDefectQty.setText(sMeasurementDefectQty);

                    EditText etShipQty = findViewById(R.id.etShipQty);
                    etShipQty.setText(sShipQty);

                    EditText etCutting = findViewById(R.id.etCutting);
                    etCutting.setText(sCutting);

                    EditText etSewing = findViewById(R.id.etSewing);
                    etSewing.setText(sSewing);

                    EditText etFinishing = findViewById(R.id.etFinishing);
                    etFinishing.setText(sFinishing);

                    EditText etPacking = findViewById(R.id.etPacking);
                    etPacking.setText(sPacking);

                    EditText etCartonsInspected = findViewById(R.id.etCartonsInspected);
                    etCartonsInspected.setText(sTotalCartons);

                    EditText etCartonsShipped = findViewById(R.id.etCartonsShipped);
                    etCartonsShipped.setText(sCartonsShipped);

                    Button btnFinalAuditDate = findViewById(R.id.btnFinalAuditDate);
                    btnFinalAuditDate.setText(sFinalAuditDate);

                    // Flags only ever get checked here, never unchecked; a box already ticked
                    // stays ticked when the server says otherwise.
                    if (sReInspection.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbReInspection)).setChecked(true);

                    if (sGarmentTest.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbGarmentTest)).setChecked(true);

                    if (sShadeBand.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbShadeBand)).setChecked(true);

                    if (sQaFile.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbQaFile)).setChecked(true);

                    if (sFabricTest.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbFabricTest)).setChecked(true);

                    if (sPpMeeting.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbPpMeeting)).setChecked(true);

                    if (sFittingTorque.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbFittingTorque)).setChecked(true);

                    if (sColorCheck.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbColorCheck)).setChecked(true);

                    if (sAccessoriesCheck.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbAccessoriesCheck)).setChecked(true);

                    if (sMeasurementCheck.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbMeasurementCheck)).setChecked(true);

                    // Both "Y" and "Yes" are accepted because save writes this flag as "Yes" or
                    // "No", unlike the other flags.
                    if (sApprovedSample.equalsIgnoreCase("Y") || sApprovedSample.equalsIgnoreCase("Yes"))
                        ((CheckBox) findViewById(R.id.cbApprovedSample)).setChecked(true);

                    if (sShippingMark.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbShippingMark)).setChecked(true);

                    if (sPackingCheck.equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbPackingCheck)).setChecked(true);

                    // The local sAuditResult from the server shadows the field, so the field
                    // computed by getDefects is left unchanged.
                    for (int i = 0; i < aaAuditResult.getCount(); i++) {
                        if (aaAuditResult.getItem(i).getKey().equalsIgnoreCase(sAuditResult)) {
                            Spinner spnrAuditResult = findViewById(R.id.spnrAuditResult);
                            spnrAuditResult.setSelection(i);
                            break;
                        }
                    }

                    EditText etComments = findViewById(R.id.etComments);
                    // "N/A" is what save sends for empty comments, so it is shown as an empty box
                    // rather than as text.
                    etComments.setText(sComments.equalsIgnoreCase("N/A") ? "" : sComments);

                    // Set only after the whole form was filled, so a failed load closes the screen
                    // instead of marking it loaded.
                    iLoaded = 1;
                } else {
                    // A non-OK status closes the screen after the toast; editing cannot continue
                    // without the stored values.
                    Toast.makeText(AuditComments.this.getBaseContext(), jData.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException e) {
                Toast.makeText(AuditComments.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }
            // Runs after both the success and the failure branch, so the progress box never stays
            // open.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the first fix and then unregisters, so at most one update is used per request.
     */
    private final LocationListener objLocationListner = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Kept as strings in App; SaveReport sends them as the Latitude and Longitude fields.
            App.LATITUDE = String.valueOf(location.getLatitude());
            App.LONGITUDE = String.valueOf(location.getLongitude());

            // Unregistering here stops the zero-interval, zero-distance updates requested in
            // getUserLocation.
            objLocationManager.removeUpdates(objLocationListner);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Requests updates from GPS when enabled, otherwise from the network provider. With neither
     * enabled nothing is requested, and the previous App coordinates stay in place.
     */
    public void getUserLocation() {
        objLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            if (objLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                objLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, objLocationListner);
            } else if (objLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                objLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, objLocationListner);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each attachment button sets the label that getFileName and SaveAuditImage branch on, plus
     * the type tag that is sent and used in camera file names.
     */
    public void packing(View v) {
        sAttachment = "Packing Images";
        sType = "PACK";
        showTakeSelectOptions("Add Packing Images");
    }

    public void lab(View v) {
        sAttachment = "Lab Report / Specs Sheet";
        sType = "LAB";
        showTakeSelectOptions("Add Lab Report / Specs Sheet");
    }

    //File Attachments
    public void misc(View v) {
        sAttachment = "Misc Images";
        sType = "MISC";
        showTakeSelectOptions("Add Misc Images");
    }

    /**
     * Builds the take/choose dialog. Only the LAB type adds a PDF option.
     */
    void showTakeSelectOptions(String sTitle) {
        sOptions = new String[]{"Take Photo", "Choose Photo"};

        if (sType.equalsIgnoreCase("LAB")) {
            sOptions = new String[]{"Take Photo", "Choose Photo", "Choose PDF File"};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sTitle);
        // Dispatches on the label text at the tapped index, so the labels here must match the
        // strings compared below.
        builder.setItems(sOptions, (dialog, which) -> {
            if (sOptions[which].equals("Take Photo")) {
                takePhoto();
            } else if (sOptions[which].equals("Choose Photo")) {
                // The gallery screen is expected to return its selection as a "Pictures" string
                // list, which onActivityResult reads.
                Intent intent = new Intent(getApplicationContext(), GalleryImages.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, CHOOSE_FILES);
            } else if (sOptions[which].equals("Choose PDF File")) {
                ArrayList<String> fileExtension = new ArrayList<>();
                fileExtension.add(".pdf");

                // The picker is limited to ".pdf" files and returns the chosen file in the
                // "file_path" extra.
                Intent intent = new Intent(getApplicationContext(), FilePicker.class);
                intent.putExtra("show_hidden_files", false);
                intent.putExtra("accepted_file_extensions", fileExtension);
                startActivityForResult(intent, PDF_FILES);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and unrelated request codes leave the current attachment untouched.
        if (resultCode == RESULT_OK && (requestCode == CAMERA_PHOTO || requestCode == CHOOSE_FILES || requestCode == PDF_FILES)) {
            // The attachment panels are first hidden, then the branch below shows the single
            // image, the grid or the file row.
            findViewById(R.id.llAttachment).setVisibility(View.VISIBLE);

            TextView tvAttachment = findViewById(R.id.tvAttachment);
            tvAttachment.setText(sAttachment);

            findViewById(R.id.hsvAttachment).setVisibility(View.GONE);
            findViewById(R.id.ivAttachment).setVisibility(View.GONE);

            findViewById(R.id.llFile).setVisibility(View.GONE);

            if (requestCode == CAMERA_PHOTO) {
                // sPicture was set by takePhoto before the camera started, and the camera wrote
                // into that file.
                if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                    File mFile = new File(fAuditDir, sPicture);

                    try {
                        ExifInterface exif = new ExifInterface(mFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // The EXIF orientation is passed to Common.rotateImage as 90, 180 or 270
                        // degrees. Normal, undefined and mirrored orientations leave the file as
                        // it is.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                Common.rotateImage(mFile, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                Common.rotateImage(mFile, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                Common.rotateImage(mFile, 270);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mFile.exists()) {
                        loadImage(Uri.fromFile(mFile).toString(), (ImageView) findViewById(R.id.ivAttachment));
                    }

                    // The photo becomes the only pending picture and replaces any earlier gallery
                    // choice.
                    sPictures.clear();
                    sPictures.add(Uri.fromFile(mFile).toString());

                    findViewById(R.id.ivAttachment).setVisibility(View.VISIBLE);
                }
            } else if (requestCode == CHOOSE_FILES) {
                // The gallery screen returns paths or URIs of the chosen pictures.
                ArrayList<String> sTmpPictures = data.getStringArrayListExtra("Pictures");
                if (data != null && sTmpPictures != null) {
                    sPictures.clear();

                    for (int i = 0; i < sTmpPictures.size(); i++) {
                        // The first pick becomes sPicture, which is shown when only one was chosen
                        // and is what onCreate restores.
                        if (i == 0) {
                            sPicture = sTmpPictures.get(i);
                        }
                        sPictures.add(sTmpPictures.get(i));
                    }

                    // One picture uses the large image view; more than one uses the horizontally
                    // scrolling grid.
                    if (sPictures.size() == 1) {
                        loadImage(sPicture, (ImageView) findViewById(R.id.ivAttachment));
                        findViewById(R.id.ivAttachment).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.hsvAttachment).setVisibility(View.VISIBLE);

                        setGridLayout();

                        caAdapter = new GridAdapter(this, R.layout.audit_comments_grid_view, R.id.ivPicture, sPictures);
                        gvAttachments.setAdapter(caAdapter);
                    }
                }
            } else if (requestCode == PDF_FILES) {
                // Without a "file_path" extra, the panels stay hidden and the previous sFile stays
                // set.
                if (data.hasExtra("file_path")) {
                    File mFile = new File(data.getStringExtra("file_path"));

                    findViewById(R.id.llFile).setVisibility(View.VISIBLE);
                    TextView tvFile = findViewById(R.id.tvFile);
                    tvFile.setText(mFile.getName());
                    sFile = mFile.getAbsolutePath();
                }
            }
        }
    }

    /**
     * Width is 150 dp per picture in a single row. Example: 3 pictures at density 2.0 give 3 × 150
     * × 2 = 900 px and 3 columns.
     */
    public void setGridLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int iWidth = (int) (sPictures.size() * 150 * displayMetrics.density);

        float density = displayMetrics.density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gvAttachments.setLayoutParams(params);
        gvAttachments.setNumColumns(sPictures.size());
    }

    /**
     * Names the photo after the audit, the type tag and the seconds since midnight, then asks a
     * camera app to write the full image into that file in the audit folder.
     */
    public void takePhoto() {
        if (fAuditDir.exists()) {
            Date dt = new Date();
            // Example: at 14:05:09 this gives 14 × 3600 + 5 × 60 + 9 = 50709, so a packing photo
            // becomes "<code>_PACK_50709.jpg".
            long iTimestamp = dt.getHours() * 60 * 60 + dt.getMinutes() * 60 + dt.getSeconds();
            if (!sType.equalsIgnoreCase("")) {
                sPicture = sAuditCode + "_" + sType + "_" + iTimestamp + ".jpg";
            } else {
                sPicture = sAuditCode + "_" + iTimestamp + ".jpg";
            }

            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(this, "com.melnetro.mgfauditor.fileprovider", new File(fAuditDir, sPicture));

            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The grant flags let the camera app write through the content URI.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(cameraIntent, CAMERA_PHOTO);
        }
    }

    /**
     * Finds each child view on first use and caches it, so recycled grid cells skip repeated
     * findViewById calls.
     */
    private class ViewHolder {
        private View vGridItem = null;
        private ImageView ivPicture = null, ivRemove = null;

        public ViewHolder(View v) {
            this.vGridItem = v;
        }

        public ImageView getPicture() {
            if (null == ivPicture) {
                ivPicture = (ImageView) vGridItem.findViewById(R.id.ivPicture);
            }

            return ivPicture;
        }

        public ImageView getRemoveIcon() {
            if (null == ivRemove) {
                ivRemove = (ImageView) vGridItem.findViewById(R.id.ivRemove);
            }

            return ivRemove;
        }
    }

    /**
     * Shows the pictures of sPictures in the grid, each with a remove icon.
     */
    public class GridAdapter extends ArrayAdapter<String> {
        private Context mContext;

        public GridAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> files) {
            super(context, resource, textViewResourceId, files);

            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;

            // A new cell is inflated only when there is nothing to recycle; otherwise its cached
            // holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.audit_comments_grid_view, null);

                mHolder = new ViewHolder(convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            ImageView ivPicture = mHolder.getPicture();
            // The placeholder is set first so that a recycled cell does not show the previous
            // picture while Glide loads.
            ivPicture.setImageResource(R.mipmap.no_image);

            // The position is stored in the views so that the click handler reads the current
            // index from the view.
            ivPicture.setContentDescription(String.valueOf(position));

            Glide.with(AuditComments.this)
                    .load(sPictures.get(position))
                    .signature(new ObjectKey(sPictures.get(position)))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            ImageView ivRemove = mHolder.getRemoveIcon();
            ivRemove.setContentDescription(String.valueOf(position));

            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the tapped picture from the shared list, refreshes the grid and
                    // shrinks its width to match.
                    int iPosition = Integer.valueOf(v.getContentDescription().toString());

                    sPictures.remove(iPosition);

                    caAdapter.notifyDataSetChanged();

                    setGridLayout();

                    if (sPictures.size() == 0) {
                        // Removing the last picture clears the whole attachment state through
                        // cancel.
                        cancel(null);
                    }
                }
            });

            return (convertView);
        }
    }

    /**
     * Sends what was picked last: the PDF shown in llFile, otherwise the pictures.
     */
    public void upload(View v) {
        // The chosen task dismisses this progress box in its onPostExecute.
        pbLoading = ProgressBox.show(this);

        if (findViewById(R.id.llFile).getVisibility() == View.VISIBLE) {
            new SaveAuditFile().execute();
        } else {
            new SaveAuditImage().execute();
        }
    }

    /**
     * Keying the Glide signature on the path caches each picture separately. The 0.2 thumbnail
     * shows a smaller version first.
     */
    public void loadImage(String sPath, ImageView ivImage) {
        Glide.with(this)
                .load(sPath)
                .signature(new ObjectKey(sPath))
                .thumbnail(0.2f)
                .placeholder(R.mipmap.no_image)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivImage);
    }

    /**
     * Builds the upload name: upper-cases it, prefixes the audit code when missing, and removes
     * "_00_" and "_001_". It then forces the tag of the current attachment type and strips the
     * other two. Example with code "AB12", Packing Images and "img_00_5.jpg": "AB12_IMG_00_5.JPG",
     * then "AB12_IMG_5.JPG", then "AB12_PACK__IMG_5.JPG", and finally "AB12_PACK_IMG_5.JPG".
     */
    public String getFileName(String sFileName) {
        sFileName = sFileName.toUpperCase();

        if (!sFileName.contains(sAuditCode)) {
            sFileName = sAuditCode + "_" + sFileName;
        }

        if (sFileName.contains("_00_")) {
            sFileName = sFileName.replace("_00_", "_");
        }

        if (sFileName.contains("_001_")) {
            sFileName = sFileName.replace("_001_", "_");
        }

        // The tag is inserted by replacing the audit code, so every occurrence of the code in the
        // name gets the tag appended.
        if (sAttachment.equalsIgnoreCase("Packing Images")) {
            if (!sFileName.contains("_PACK_")) {
                sFileName = sFileName.replace(sAuditCode, sAuditCode + "_PACK_");
            }
            if (sFileName.contains("_MISC_")) {
                sFileName = sFileName.replace("_MISC_", "_");
            }
            if (sFileName.contains("_LAB_")) {
                sFileName = sFileName.replace("_LAB_", "_");
            }
        } else if (sAttachment.equalsIgnoreCase("Lab Report / Specs Sheet")) {
            if (!sFileName.contains("_LAB_")) {
                sFileName = sFileName.replace(sAuditCode, sAuditCode + "_LAB_");
            }
            if (sFileName.contains("_PACK_")) {
                sFileName = sFileName.replace("_PACK_", "_");
            }
            if (sFileName.contains("_MISC_")) {
                sFileName = sFileName.replace("_MISC_", "_");
            }
        } else if (sAttachment.equalsIgnoreCase("Misc Images")) {
            if (!sFileName.contains("_MISC_")) {
                sFileName = sFileName.replace(sAuditCode, sAuditCode + "_MISC_");
            }
            if (sFileName.contains("_PACK_")) {
                sFileName = sFileName.replace("_PACK_", "_");
            }
            if (sFileName.contains("_LAB_")) {
                sFileName = sFileName.replace("_LAB_", "_");
            }
        } else {
            if (sFileName.contains("_PACK_")) {
                sFileName = sFileName.replace("_PACK_", "_");
            }
            if (sFileName.contains("_LAB_")) {
                sFileName = sFileName.replace("_LAB_", "_");
            }
            if (sFileName.contains("_MISC_")) {
                sFileName = sFileName.replace("_MISC_", "_");
            }
        }

        // Collapses the double underscore left by inserting a tag after the code; only one pass is
        // made.
        sFileName = sFileName.replace("__", "_");

        return sFileName;
    }

    /**
     * Clears the pending attachment, hides the attachment panels and scrolls back to the top. The
     * toast appears only for a non-empty message.
     */
    public void resetAttachments(String sMessage) {
        ScrollView svMain = findViewById(R.id.svContents);
        // All of this runs 250 ms later on the scroll view's queue rather than immediately.
        svMain.postDelayed(new Runnable() {
            public void run() {
                ScrollView svMain = findViewById(R.id.svContents);
                svMain.smoothScrollTo(0, 0);

                sType = "";
                sFile = "";
                sAttachment = "";
                sPicture = "";
                sPictures.clear();

                ImageView ivAttachment = findViewById(R.id.ivAttachment);
                ivAttachment.setImageResource(R.mipmap.no_image);

                findViewById(R.id.llAttachment).setVisibility(View.GONE);
                findViewById(R.id.llFile).setVisibility(View.GONE);

                TextView tvFile = findViewById(R.id.tvFile);
                tvFile.setText("");

                if (!sMessage.equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
                }
            }
        }, 250);
    }

    /**
     * Sends the chosen PDF online in edit mode, or queues it as a file-N.txt JSON in the audit
     * folder.
     */
    private class SaveAuditFile extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Without a connection only the online mode stops; local mode still writes the queue
            // file.
            if (!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y")) {
                return "Internet required to perform this Action";
            }

            if (sFile.startsWith("file:/")) {
                sFile = sFile.replace("file:///", "/");
                sFile = sFile.replace("file:/", "/");
            }

            File mFile = new File(sFile);

            //Next free file-N.txt in the audit folder
            String sNewFile = "file-" + 1 + ".txt";
            File mNewFile = new File(fAuditDir, sNewFile);

            // Example: if file-1.txt and file-2.txt exist, i = 1 finds file-2 taken and i = 2
            // settles on file-3.txt.
            for (int i = 1; mNewFile.exists(); ++i) {
                sNewFile = "file-" + (i + 1) + ".txt";
                mNewFile = new File(fAuditDir, sNewFile);
            }

            String sName = getFileName(mFile.getName());
            String sData = Common.getFileData(mFile.getAbsolutePath());

            // Only LAB names change: the current Unix time in seconds goes straight after "_LAB_"
            // with no separator, such as "AB12_LAB_<seconds>SPEC.PDF".
            String sFileName = sName.replace(sAuditCode + "_LAB_", sAuditCode + "_LAB_" + (System.currentTimeMillis() / 1000));

            // Online mode posts the file contents straight away; otherwise the same fields are
            // written to the queue file together with the user.
            if (sEdit.equalsIgnoreCase("Y")) {
                ContentValues cValues = new ContentValues();

                cValues.put("AuditCode", sAuditCode);
                cValues.put("Type", sType);
                cValues.put("FileName", sFileName);
                cValues.put("FileData", sData);

                String sResponse = API.POST("quonda2/save-audit-file.php", cValues, false);

                try {
                    JSONObject jResponse = new JSONObject(sResponse);
                    if (!jResponse.getString("Status").equalsIgnoreCase("OK")) {
                        return jResponse.getString("Message");
                    }
                } catch (JSONException e) {
                    return "An Error occurred while saving the Attachment.";
                }
            } else {
                try {
                    JSONObject jTmpFile = new JSONObject();

                    jTmpFile.put("AuditCode", sAuditCode);
                    jTmpFile.put("Type", sType);
                    jTmpFile.put("FileName", sFileName);
                    jTmpFile.put("FileData", sData);
                    // The user comes from the "MgfInfo" preferences, empty when not stored.
                    jTmpFile.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

                    BufferedWriter fWriter = new BufferedWriter(new FileWriter(mNewFile));
                    fWriter.write(jTmpFile.toString());
                    fWriter.close();
                } catch (Exception e) {
                    return "An ERROR occurred while saving Attachment.";
                }
            }

            return "The Attachment has been Saved successfully.";
        }

        @Override
        protected void onPostExecute(String sMessage) {
            // Success is recognised by the word "success" in the message, so the success strings
            // returned above must keep it.
            if (sMessage.contains("success")) {
                resetAttachments(sMessage);
            } else {
                Toast.makeText(AuditComments.this.getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processes each pending picture: resizes a temporary copy, then posts it or queues it as
     * file-N.txt. Originals inside the audit folder are deleted afterwards.
     */
    private class SaveAuditImage extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            if (!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y")) {
                return "Internet required to perform this Action";
            }

            ArrayList<String> sTmpFiles = new ArrayList<String>();

            for (int i = 0; i < sPictures.size(); ++i) {
                String sPicture = sPictures.get(i);
                if (sPicture.startsWith("file:/")) {
                    sPicture = sPicture.replace("file:///", "/");
                    sPicture = sPicture.replace("file:/", "/");
                }

                // A value that is not an existing absolute path is treated as a name inside the
                // audit folder, which is how camera photos are stored.
                File mFile = new File(sPicture);
                if (!mFile.exists()) {
                    mFile = new File(fAuditDir, sPicture);
                }

                // The resized copy gets a "TMP-" prefix in the audit folder so the original stays
                // intact until everything succeeds.
                File mFinalFile = new File(fAuditDir, "TMP-" + mFile.getName());

                int iNewWidth = 800;
                int iQuality = 90;

                // Packing and lab images keep more detail: 1600 px at quality 80, against 800 px
                // at quality 90 for the others.
                if (sAttachment.equalsIgnoreCase("Packing Images") || sAttachment.equalsIgnoreCase("Lab Report / Specs Sheet")) {
                    iNewWidth = 1600;
                    iQuality = 80;
                }

                boolean bResized = Common.resizeImage(mFile, mFinalFile, iNewWidth, iQuality);
                // When resizing fails, the original file is sent unchanged.
                if (!bResized) {
                    mFinalFile = mFile;
                }

                //Next free file-N.txt in the audit folder
                String sNewFile = "file-" + 1 + ".txt";
                File mNewFile = new File(fAuditDir, sNewFile);

                // The search runs again for every picture; in local mode the previous picture's
                // queue file already exists, so each gets a new number.
                for (int k = 1; mNewFile.exists(); ++k) {
                    sNewFile = "file-" + (k + 1) + ".txt";
                    mNewFile = new File(fAuditDir, sNewFile);
                }

                // The name comes from the original file, not the "TMP-" copy, so the prefix never
                // reaches the server.
                String sName = getFileName(mFile.getName());
                String sData = Common.getFileData(mFinalFile.getAbsolutePath());

                if (sEdit.equalsIgnoreCase("Y")) {
                    ContentValues cValues = new ContentValues();

                    cValues.put("AuditCode", sAuditCode);
                    cValues.put("Type", sType);
                    cValues.put("FileName", sName);
                    cValues.put("FileData", sData);

                    String sResponse = API.POST("quonda2/save-audit-file.php", cValues, false);

                    try {
                        JSONObject jResponse = new JSONObject(sResponse);
                        if (!jResponse.getString("Status").equalsIgnoreCase("OK")) {
                            return jResponse.getString("Message");
                        }
                    } catch (JSONException e) {
                        return "An Error occurred while saving the Attachment.";
                    }
                } else {
                    try {
                        JSONObject jTmpFile = new JSONObject();

                        jTmpFile.put("AuditCode", sAuditCode);
                        jTmpFile.put("Type", sType);
                        jTmpFile.put("FileName", sName);
                        jTmpFile.put("FileData", sData);
                        jTmpFile.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

                        BufferedWriter fWriter = new BufferedWriter(new FileWriter(mNewFile));
                        fWriter.write(jTmpFile.toString());
                        fWriter.close();
                    } catch (Exception e) {
                        return "An ERROR occurred while saving Attachment.";
                    }
                }

                // The copy is deleted only when it was created; otherwise mFinalFile is the
                // original and must be kept for now.
                if (bResized) {
                    mFinalFile.delete();
                }

                // Only pictures inside the audit folder, such as camera photos, are queued for
                // deletion; gallery files elsewhere are left in place.
                if (mFile.getAbsolutePath().contains(fAuditDir.getAbsolutePath())) {
                    sTmpFiles.add(mFile.getAbsolutePath());
                }
            }

            // Any failure above returns early, so originals are deleted only after all pictures
            // were sent or queued. Pictures handled before a failure are already sent.
            for (int i = 0; i < sTmpFiles.size(); ++i) {
                new File(sTmpFiles.get(i)).delete();
            }

            // The plural "s" is added for any count other than one.
            return "The Attachment" + (sPictures.size() == 1 ? "" : "s") + " have been Saved successfully.";
        }

        @Override
        protected void onPostExecute(String sMessage) {
            if (sMessage.contains("success")) {
                resetAttachments(sMessage);
            } else {
                Toast.makeText(AuditComments.this.getBaseContext(), sMessage, Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the view and from the grid when its last picture is removed.
     */
    public void cancel(View v) {
        resetAttachments("");
    }

    /**
     * Reads the whole form, stops at the first missing required field and focuses it, then
     * disables the button and runs SaveReport.
     */
    public void save(View v) {
        Spinner spnrAuditResult = findViewById(R.id.spnrAuditResult);
        // The placeholder at position 0 has an empty key, which the check further down rejects
        // while the spinner is visible.
        String sAuditResult = aaAuditResult.getItem(spnrAuditResult.getSelectedItemPosition()).getKey();

        EditText etComments = findViewById(R.id.etComments);
        String sComments = etComments.getText().toString();

        EditText etShipQty = findViewById(R.id.etShipQty);
        String sShipQty = etShipQty.getText().toString();

        EditText etCartonsInspected = findViewById(R.id.etCartonsInspected);
        String sCartonsInspected = etCartonsInspected.getText().toString();

        EditText etCartonsShipped = findViewById(R.id.etCartonsShipped);
        String sCartonsShipped = etCartonsShipped.getText().toString();

        EditText etCutting = findViewById(R.id.etCutting);
        String sCutting = etCutting.getText().toString();

        EditText etSewing = findViewById(R.id.etSewing);
        String sSewing = etSewing.getText().toString();

        EditText etFinishing = findViewById(R.id.etFinishing);
        String sFinishing = etFinishing.getText().toString();

        EditText etPacking = findViewById(R.id.etPacking);
        String sPacking = etPacking.getText().toString();

        Button btnFinalAuditDate = findViewById(R.id.btnFinalAuditDate);
        String sFinalAuditDate = btnFinalAuditDate.getText().toString();

        EditText etCartonNo = findViewById(R.id.etCartonNo);
        String sCartonNo = etCartonNo.getText().toString();

        EditText etMeasurementSampleQty = findViewById(R.id.etMeasurementSampleQty);
        String sMeasurementSampleQty = etMeasurementSampleQty.getText().toString();

        EditText etMeasurementDefectQty = findViewById(R.id.etMeasurementDefectQty);
        String sMeasurementDefectQty = etMeasurementDefectQty.getText().toString();

        // Most checklist flags are sent as "Y" or "", while approved sample uses "Yes"/"No" and
        // shipping mark and packing check use "Y"/"N".
        String sReInspection = "";
        if (((CheckBox) findViewById(R.id.cbReInspection)).isChecked()) {
            sReInspection = "Y";
        }

        String sGarmentTest = "";
        if (((CheckBox) findViewById(R.id.cbGarmentTest)).isChecked()) {
            sGarmentTest = "Y";
        }

        String sShadeBand = "";
        if (((CheckBox) findViewById(R.id.cbShadeBand)).isChecked()) {
            sShadeBand = "Y";
        }

        String sQaFile = "";
        if (((CheckBox) findViewById(R.id.cbQaFile)).isChecked()) {
            sQaFile = "Y";
        }

        String sFabricTest = "";
        if (((CheckBox) findViewById(R.id.cbFabricTest)).isChecked()) {
            sFabricTest = "Y";
        }

        String sPpMeeting = "";
        if (((CheckBox) findViewById(R.id.cbPpMeeting)).isChecked()) {
            sPpMeeting = "Y";
        }

        String sFittingTorque = "";
        if (((CheckBox) findViewById(R.id.cbFittingTorque)).isChecked()) {
            sFittingTorque = "Y";
        }

        String sColorCheck = "";
        if (((CheckBox) findViewById(R.id.cbColorCheck)).isChecked()) {
            sColorCheck = "Y";
        }

        String sAccessoriesCheck = "";
        if (((CheckBox) findViewById(R.id.cbAccessoriesCheck)).isChecked()) {
            sAccessoriesCheck = "Y";
        }

        String sMeasurementCheck = "";
        if (((CheckBox) findViewById(R.id.cbMeasurementCheck)).isChecked()) {
            sMeasurementCheck = "Y";
        }

        String sApprovedSample = "No";
        if (((CheckBox) findViewById(R.id.cbApprovedSample)).isChecked()) {
            sApprovedSample = "Yes";
        }

        String sShippingMark = "N";
        if (((CheckBox) findViewById(R.id.cbShippingMark)).isChecked()) {
            sShippingMark = "Y";
        }

        String sPackingCheck = "N";
        if (((CheckBox) findViewById(R.id.cbPackingCheck)).isChecked()) {
            sPackingCheck = "Y";
        }

        // Fields are checked in this order and only the first empty one is reported.
        if (sMeasurementSampleQty.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the Measurement Inspected Qty.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etMeasurementSampleQty).requestFocus();

            return;
        }

        if (sMeasurementDefectQty.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the Measurement Defective Qty.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etMeasurementDefectQty).requestFocus();

            return;
        }

        if (sShipQty.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the Ship Qty.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etShipQty).requestFocus();

            return;
        }

        // The carton fields are required only for the FINAL stage, the only stage that shows them.
        if (sAuditStage.toUpperCase().equalsIgnoreCase("FINAL")) {
            if (sCartonsInspected.equalsIgnoreCase("")) {
                Toast.makeText(this.getBaseContext(), "Please enter the Cartons Inspected.", Toast.LENGTH_SHORT).show();
                findViewById(R.id.etCartonsInspected).requestFocus();

                return;
            }

            if (sCartonsShipped.equalsIgnoreCase("")) {
                Toast.makeText(this.getBaseContext(), "Please enter the Cartons Shipped.", Toast.LENGTH_SHORT).show();
                findViewById(R.id.etCartonsShipped).requestFocus();

                return;
            }
        }

        if (sCutting.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the % Cutting / Knitting.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etCutting).requestFocus();

            return;
        }

        if (sSewing.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the % Sewing / Linking.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etSewing).requestFocus();

            return;
        }

        if (sFinishing.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the % Finishing.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etFinishing).requestFocus();

            return;
        }

        if (sPacking.equalsIgnoreCase("")) {
            Toast.makeText(this.getBaseContext(), "Please enter the % Packed.", Toast.LENGTH_SHORT).show();
            findViewById(R.id.etPacking).requestFocus();

            return;
        }

        // A hidden spinner lets the save go ahead with an empty result.
        if (sAuditResult.equalsIgnoreCase("") && spnrAuditResult.getVisibility()== View.VISIBLE) {
            Toast.makeText(this.getBaseContext(), "Please select the Audit Result.", Toast.LENGTH_SHORT).show();
            spnrAuditResult.requestFocus();

            return;
        }

        // Empty comments are sent as "N/A"; GetAuditDetails turns that back into an empty box.
        if (sComments.equalsIgnoreCase("")) {
            sComments = "N/A";
        }

        // Disabled until SaveReport finishes, so repeated taps cannot start a second save; both
        // failure paths enable it again.
        findViewById(R.id.btnSave).setEnabled(false);
        pbLoading = ProgressBox.show(this);

        // Argument order must match the params indexes 0 to 25 read in SaveReport.
        new SaveReport().execute(sAuditResult, sComments, sShipQty, sReInspection, sCartonNo, sMeasurementSampleQty, sMeasurementDefectQty, sGarmentTest, sShadeBand, sQaFile, sFabricTest, sPpMeeting, sFittingTorque, sColorCheck, sAccessoriesCheck, sMeasurementCheck, sCutting, sSewing, sFinishing, sPacking, sFinalAuditDate, sApprovedSample, sShippingMark, sPackingCheck, sCartonsInspected, sCartonsShipped);
    }

    /**
     * Sends the comments online in edit mode. Otherwise it writes them to comments.txt, with a
     * reply built here carrying the local defect count; onPostExecute treats both replies the same
     * way.
     */
    private class SaveReport extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String sResponse = "";

            ContentValues cValues = new ContentValues();

            cValues.put("AuditCode", sAuditCode);
            cValues.put("Latitude", App.LATITUDE);
            cValues.put("Longitude", App.LONGITUDE);
            cValues.put("AuditResult", params[0]);
            cValues.put("Comments", params[1]);
            cValues.put("ShipQty", params[2]);
            cValues.put("ReInspection", params[3]);
            cValues.put("CartonNo", params[4]);
            cValues.put("MeasurementSampleQty", params[5]);
            cValues.put("MeasurementDefectQty", params[6]);
            cValues.put("GarmentTest", params[7]);
            cValues.put("ShadeBand", params[8]);
            cValues.put("QaFile", params[9]);
            cValues.put("FabricTest", params[10]);
            cValues.put("PpMeeting", params[11]);
            cValues.put("FittingTorque", params[12]);
            cValues.put("ColorCheck", params[13]);
            cValues.put("AccessoriesCheck", params[14]);
            cValues.put("MeasurementCheck", params[15]);
            cValues.put("Cutting", params[16]);
            cValues.put("Sewing", params[17]);
            cValues.put("Finishing", params[18]);
            cValues.put("Packing", params[19]);
            cValues.put("FinalAuditDate", params[20]);
            cValues.put("ApprovedSample", params[21]);
            cValues.put("ShippingMark", params[22]);
            cValues.put("PackingCheck", params[23]);
            cValues.put("CartonsInspected", params[24]);
            cValues.put("CartonsShipped", params[25]);

            // Only the local path gets a DateTime, formatted at the fixed offset GMT+05:00
            // whatever the device zone.
            if (!sEdit.equalsIgnoreCase("Y")) {
                final SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));

                final String sDate = dFormat.format(new Date());
                cValues.put("DateTime", sDate);
            }

            if (!sEdit.equalsIgnoreCase("Y")) {
                String sDir = Common.getAuditDir(AuditComments.this, sAuditCode, true);

                File fAuditDir = new File(sDir);
                File mFile = new File(sDir, "progress.txt");
                // The count read from progress.txt goes into the synthetic reply; a read or parse
                // failure leaves it at 0.
                int iDefects = 0;
                try {
                    StringBuilder text = new StringBuilder();
                    BufferedReader br = new BufferedReader(new FileReader(mFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();

                    JSONObject jAudit = new JSONObject(text.toString());
                    if (jAudit.has("Defects")) {
                        iDefects = Integer.valueOf(jAudit.getString("Defects"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jData = new JSONObject();
                    // Every field collected above, DateTime included, is copied into the JSON as a
                    // string.
                    for (Map.Entry<String, Object> s : cValues.valueSet()) {
                        jData.put(s.getKey(), s.getValue().toString());
                    }

                    // comments.txt is overwritten on each save, so only the latest comments are
                    // kept.
                    File fComments = new File(sDir, "comments.txt");
                    //Get User
                    jData.put("User", getSharedPreferences("MgfInfo", MODE_PRIVATE).getString("User", ""));

                    BufferedWriter fWriter = new BufferedWriter(new FileWriter(fComments));
                    fWriter.write(jData.toString());
                    fWriter.close();
                } catch (Exception e) {
                    // Built in the same single-quoted form as the server reply, so onPostExecute
                    // can parse it.
                    return "{'Status':'ERROR','Defects':'" + iDefects + "','Message':'An ERROR occurred while saving data!'}";
                }

                return "{'Status':'OK','Defects':'" + iDefects + "','Message':'Audit Comments Saved Successfully!'}";
            }

            // In edit mode the reply must contain Status and, when Status is OK, Defects; a
            // missing key ends in the JSONException branch.
            sResponse = API.POST("quonda2/save-comments.php", cValues, false);

            return sResponse;
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject jReport = new JSONObject(sResponse);
                if (jReport.getString("Status").equalsIgnoreCase("OK")) {
                    // Makes onDestroy show the saved toast once finish closes this screen.
                    bCompleted = true;

                    Spinner spnrAuditResult = findViewById(R.id.spnrAuditResult);
                    KeyValue mAuditResult = aaAuditResult.getItem(spnrAuditResult.getSelectedItemPosition());

                    // Both branches open AuditAttachments with the same extras. The non-zero
                    // branch takes AuditResult from the spinner's selected key, while the zero
                    // branch takes the sAuditResult field.
                    if (!jReport.getString("Defects").equalsIgnoreCase("0")) {
                        Intent intent = new Intent(getApplicationContext(), AuditAttachments.class);
                        intent.putExtra("AuditCode", sAuditCode);
                        intent.putExtra("ReportId", sReportId);
                        intent.putExtra("AuditStage", sAuditStage);
                        intent.putExtra("AuditDate", sAuditDate);
                        intent.putExtra("AuditResult", mAuditResult.getKey());
                        intent.putExtra("Color", sColor);
                        intent.putExtra("Edit", sEdit);
                        intent.putExtra("SampleSize", iSampleSize);
                        intent.putExtra("Checked", iChecked);
                        intent.putExtra("DefectsAllowed", iDefectsAllowed);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);

                        finish();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), AuditAttachments.class);
                        intent.putExtra("AuditCode", sAuditCode);
                        intent.putExtra("AuditStage", sAuditStage);
                        intent.putExtra("AuditDate", sAuditDate);
                        intent.putExtra("ReportId", sReportId);
                        intent.putExtra("Color", sColor);
                        intent.putExtra("Edit", sEdit);
                        intent.putExtra("AuditResult", sAuditResult);
                        intent.putExtra("SampleSize", iSampleSize);
                        intent.putExtra("Checked", iChecked);
                        intent.putExtra("DefectsAllowed", iDefectsAllowed);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);

                        finish();
                    }
                } else {
                    // On failure the button is enabled again and the screen stays open for another
                    // try.
                    findViewById(R.id.btnSave).setEnabled(true);
                    Toast.makeText(AuditComments.this.getBaseContext(), jReport.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                findViewById(R.id.btnSave).setEnabled(true);
                Toast.makeText(AuditComments.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a date picker seeded with the button's current text. The "FinalAuditDate" tag tells
     * onDateSet which button to update.
     */
    public void selectFinalAuditDate(View v) {
        DatePickerFragment dFinalAuditDateFragment = new DatePickerFragment();

        Bundle bData = new Bundle();

        Button btnFinalAuditDate = findViewById(R.id.btnFinalAuditDate);
        bData.putString("Date", btnFinalAuditDate.getText().toString());
        dFinalAuditDateFragment.setArguments(bData);

        dFinalAuditDateFragment.show(getSupportFragmentManager(), "FinalAuditDate");
    }

    /**
     * Date dialog that reads its start date from the "Date" argument and writes the picked date
     * back to the activity's button as yyyy-MM-dd.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (!getArguments().getString("Date").equalsIgnoreCase("")) {
                String sSelectedDate = getArguments().getString("Date");
                // The text is split on "-" into year, month and day. DatePickerDialog months are
                // zero-based, hence the minus one.
                String[] sDate = sSelectedDate.split("-");

                // Below API 23 the default dialog theme is used; from API 23 on, the app's
                // DatePickerDialog style is applied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return new DatePickerDialog(getActivity(), this, Integer.valueOf(sDate[0]), Integer.valueOf(sDate[1]) - 1, Integer.valueOf(sDate[2]));
                } else {
                    return new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, Integer.valueOf(sDate[0]), Integer.valueOf(sDate[1]) - 1, Integer.valueOf(sDate[2]));
                }
            } else {
                // An empty button text starts the picker on today's date.
                final Calendar c = Calendar.getInstance();
                int iYear = c.get(Calendar.YEAR);
                int iMonth = c.get(Calendar.MONTH);
                int iDay = c.get(Calendar.DAY_OF_MONTH);

                return new DatePickerDialog(getActivity(), this, iYear, iMonth, iDay);
            }
        }

        /**
         * Adds one to the zero-based month and zero-pads month and day; for example, month index 2
         * and day 7 give "-03-07".
         */
        public void onDateSet(DatePicker view, int iYear, int iMonth, int iDay) {
            if (getTag().equalsIgnoreCase("FinalAuditDate")) {
                Button btnFinalAuditDate = getActivity().findViewById(R.id.btnFinalAuditDate);
                btnFinalAuditDate.setText(iYear + "-" + String.format("%02d", iMonth + 1) + "-" + String.format("%02d", iDay));
            }
        }
    }
}
