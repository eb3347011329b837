/*
 * Screen for recording one defect against an audit: it reads the audit and picture details from
 * the launching intent, shows the photo, and fills four spinners from lists cached in the MgfInfo
 * preferences, filtered by the current report and audit stage. Choosing a defect type refills the
 * code spinner from a combined list built in onCreate. save checks each spinner's placeholder,
 * builds a file name, and starts SaveDefect, which resizes and encodes the picture in the
 * background and POSTs it with the chosen values. onPostExecute closes the screen on an OK reply,
 * otherwise shows the server's message and re-enables the Save button.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class AddDefect
 *
 */
public class AddDefect extends HeaderFooter {

    private ArrayAdapter<KeyValue> aaDefectType;
    private ArrayAdapter<KeyValue> aaDefectCode;
    private ArrayAdapter<KeyValue> aaDefectArea;
    private ArrayAdapter<KeyValue> aaDefectNature;      
    /**
     * Holds every code for this report and stage, keyed "typeId-codeId", so the type listener can
     * pick one type's codes by prefix without parsing the JSON again.
     */
    private ArrayList<KeyValue> alDefectCodes;
    /**
     * Set once from the intent extras in onCreate and read again by save and SaveDefect.
     */
    private String sAuditCode, sReportId, sPicture;
    private String sAuditStage, sColor, sSampleSize, sDefectFile = "";
    private boolean bUploaded = false;
    /**
     * Created in save and closed in onPostExecute.
     */
    private ProgressBox pbLoading;


    /**
     * The order matters: adapters and placeholders are created before the JSON lists are added,
     * and the spinners get their adapters only after all lists are filled.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_defect);

        alDefectCodes = new ArrayList<KeyValue>();

        // Closes the screen when no user is logged in.
        if ( App.sUser.equalsIgnoreCase("") ) {
            finish();
        }

        ImageView ivAuditorMode = (ImageView) findViewById(R.id.ivAuditorMode);
                  ivAuditorMode.setImageResource (R.mipmap.auditor_mode2);

        Intent objIntent = getIntent();
        sAuditCode = objIntent.getStringExtra("AuditCode");
        sReportId = objIntent.getStringExtra("ReportId");
        sPicture = objIntent.getStringExtra("Picture");
        sAuditStage = objIntent.getStringExtra("AuditStage");
        sColor = objIntent.getStringExtra("Color");
        sSampleSize = objIntent.getStringExtra("SampleSize");

        SharedPreferences preferences = getSharedPreferences( "MgfInfo", MODE_PRIVATE );

        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        findViewById(R.id.tvAuditStage).setBackgroundColor( Color.parseColor(sColor) );

        File objFile = new File(sPicture);

        // The photo is rotated on disk according to its EXIF orientation before display, so the
        // preview and the later upload see the same turned image; orientations other than 90, 180
        // and 270 leave it as is.
        if ( objFile.exists() ) {

            ExifInterface ei;
            try {
                ei = new ExifInterface(objFile.getAbsolutePath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        Common.rotateImage( objFile , 90 );
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        Common.rotateImage( objFile , 180 );;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        Common.rotateImage( objFile , 270 );
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Loads a 20% thumbnail first and keys the cache on the file URI; nothing is shown if
            // the file does not exist.
            Glide.with(this).load( Uri.fromFile(objFile).toString())
                    .signature( new ObjectKey( Uri.fromFile(objFile).toString() ) )
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(((ImageView) findViewById(R.id.ivPicture)));

        }

        aaDefectType = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
                       aaDefectType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaDefectCode = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
                       aaDefectCode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaDefectArea = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
                       aaDefectArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaDefectNature = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
                         aaDefectNature.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String sDefectTypes = preferences.getString("DefectTypes", "" );
        String sDefectCodes = preferences.getString("DefectCodes", "" );
        String sDefectAreas = preferences.getString("DefectAreas", "" );
        String sStages      = preferences.getString("Stages", "" );
        String sStageId = "";

        ArrayList<KeyValue> objStages = new ArrayList<>();
        objStages.addAll( KeyValue.sort( sStages ) );

        // Maps the stage name from the intent to its id by case-insensitive match on the value; if
        // none matches, sStageId stays empty.
        for ( int i=0; i< objStages.size(); i++ ) {
            if ( objStages.get(i).getValue().equalsIgnoreCase(sAuditStage)  ) {
                sStageId = objStages.get(i).getKey();

                break;
            }
        }

        // Placeholders sit at position 0. save() rejects a type or code whose key is "0", and an
        // area whose key is "999".
        aaDefectType.add( new KeyValue("0", "Select Defect Type") );
        aaDefectCode.add( new KeyValue( "0", "Select Defect Code" ) );
        aaDefectArea.add( new KeyValue( "999", "Select Defect Area" ) );

        try {

            // An empty preference string makes the JSONArray constructor throw, so the spinner
            // then holds only its placeholder; the same holds for codes and areas below.
            JSONArray objDefectTypes = new JSONArray( sDefectTypes );
            ArrayList<KeyValue> objKeyValue = new ArrayList<>();

            for (int i = 0; i < objDefectTypes.length(); i++) {
                String sId         = objDefectTypes.getJSONObject(i).getString("id");
                String sValue      = objDefectTypes.getJSONObject(i).getString("name");
                String sTypeStages = objDefectTypes.getJSONObject(i).getString("stages");
                String sReports    = objDefectTypes.getJSONObject(i).getString("reports");

                String sStageArr[] = sTypeStages.split(",");
                String sReportArr[] =  sReports.split(",");
                boolean bStagesFound = false;

                // An empty stages list means the type applies to every stage; split("") would give
                // one empty element that matches only an empty sStageId, hence the explicit check.
                if ( sTypeStages.equalsIgnoreCase("") ) { bStagesFound = true; }
                for ( int j=0; j<sStageArr.length; j++ ) {
                    if ( sStageArr[j].equalsIgnoreCase( sStageId ) ) {
                        bStagesFound = true;

                        break;
                    }
                }

                boolean bReportFound = false;

                // Unlike stages and areas, an empty reports list is not treated as "all", so a
                // type appears only when it lists this report id.
                for ( int k=0; k<sReportArr.length; k++ ) {
                    if ( sReportArr[k].equalsIgnoreCase( sReportId ) ) {
                        bReportFound = true;

                        break;
                    }
                }

                if ( bReportFound && bStagesFound ) {
                    try {
                        // Re-encodes the name with the platform charset and decodes the bytes as
                        // UTF-8.
                        sValue = new String( sValue.getBytes(), StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    objKeyValue.add( new KeyValue( sId , sValue ) );
                }
            }

            // Sorting happens inside the try, so one malformed entry leaves the type spinner with
            // only its placeholder.
            Collections.sort( objKeyValue );
            aaDefectType.addAll(objKeyValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            JSONArray objDefectCodes = new JSONArray( sDefectCodes );

            for (int i = 0; i < objDefectCodes.length(); i++) {

                // Only the first entry whose report matches is used; the break skips any later
                // entries for the same report.
                if ( objDefectCodes.getJSONObject(i).getString("report").equalsIgnoreCase( sReportId ) ) {

                    JSONArray objCodes = objDefectCodes.getJSONObject(i).getJSONArray("codes");

                    for (int j = 0; j < objCodes.length(); j++) {
                        String sCodeId          = objCodes.getJSONObject(j).getString("id");
                        String sTypeId          = objCodes.getJSONObject(j).getString("type");
                        String sValue           = objCodes.getJSONObject(j).getString("defect");
                        String sCodeStages      = objCodes.getJSONObject(j).getString("stages");

                        String sCodeStageArr[] = sCodeStages.split(",");
                        boolean bStagesFound = false;

                        if ( sCodeStages.equalsIgnoreCase("") ) { bStagesFound = true; }
                        for ( int k=0; k<sCodeStageArr.length; k++ ) {
                            if ( sCodeStageArr[k].equalsIgnoreCase( sStageId ) ) {
                                bStagesFound = true;

                                break;
                            }
                        }

                        if ( bStagesFound ) {
                            try {
                                sValue = new String( sValue.getBytes(), StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Example: type "3", code "17" is stored as "3-17", so the type
                            // listener can find it by the "3-" prefix.
                            alDefectCodes.add( new KeyValue( sTypeId + "-" + sCodeId , sValue ) );
                        }
                    }

                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            JSONArray objDefectAreas = new JSONArray( sDefectAreas );
            ArrayList<KeyValue> objKeyValue = new ArrayList<>();

            for (int i = 0; i < objDefectAreas.length(); i++) {
                String sId = objDefectAreas.getJSONObject(i).getString("id");
                String sValue = objDefectAreas.getJSONObject(i).getString("name");
                String sReportIds = objDefectAreas.getJSONObject(i).getString("reports");

                String sReportIdArr[] = sReportIds.split(",");
                boolean bReportFound = false;

                // Here an empty reports list does mean the area applies to every report.
                if ( sReportIds.equalsIgnoreCase("") ) { bReportFound = true; }
                for ( int j=0; j<sReportIdArr.length; j++ ) {
                    if ( sReportIdArr[j].equalsIgnoreCase( sReportId ) ) {
                        bReportFound = true;

                        break;
                    }
                }

                if ( bReportFound ) {
                    objKeyValue.add( new KeyValue( sId , sValue ) );
                }
            }

            Collections.sort( objKeyValue );
            aaDefectArea.addAll(objKeyValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The placeholder uses an empty key because "0" is a real value (Minor); save tests for
        // the empty key instead.
        aaDefectNature.add( new KeyValue("","Select Defect Nature") );
        aaDefectNature.add( new KeyValue( "2", "Critical" ) );
        aaDefectNature.add( new KeyValue( "1", "Major" ) );
        aaDefectNature.add( new KeyValue( "0", "Minor" ) );

        Spinner spnrDefectType      = (Spinner) findViewById(R.id.spnrDefectType);
            Spinner spnrDefectCode      = (Spinner) findViewById(R.id.spnrDefectCode);
            Spinner spnrDefectArea      = (Spinner) findViewById(R.id.spnrDefectArea);
                Spinner spnrDefectNature    = (Spinner) findViewById(R.id.spnrDefectNature);

        spnrDefectType.setAdapter(aaDefectType);
            spnrDefectCode.setAdapter(aaDefectCode);
            spnrDefectArea.setAdapter(aaDefectArea);
                spnrDefectNature.setAdapter(aaDefectNature);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //To HIDE by default
        // Fires on every selection, including the placeholder: the code list is always reset to
        // its placeholder, and refilled only for a real type.
        spnrDefectType.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {

                aaDefectCode.clear();
                aaDefectCode.add( new KeyValue( "0", "Select Defect Code" ) );

                if (position > 0) {

                    String sTypeId = ((KeyValue) parent.getItemAtPosition(position)).getKey();
                    ArrayList<KeyValue> objKeyValue = new ArrayList<>();

                    for ( int i=0; i<alDefectCodes.size(); i++ ) {

                        // The trailing "-" keeps type "1" from matching "12-7"; with type "1" and
                        // keys "1-4" and "12-7", only "1-4" passes and becomes code "4".
                        if ( alDefectCodes.get(i).getKey().startsWith( sTypeId + "-" ) ) {
                            objKeyValue.add( new KeyValue(
                                    alDefectCodes.get(i).getKey().replace( sTypeId + "-", "" ),
                                    alDefectCodes.get(i).getValue()
                            ) );
                        }
                    }

                    Collections.sort( objKeyValue );
                    aaDefectCode.addAll( objKeyValue );
                    aaDefectCode.notifyDataSetChanged();

                    Spinner spnrDefectCode = (Spinner) findViewById(R.id.spnrDefectCode);
                    // Resets the code choice to the placeholder, so a code from the previous type
                    // cannot stay selected.
                    spnrDefectCode.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    protected void onDestroy() {
        super.onDestroy();

        if ( bUploaded ) {
            Toast.makeText(getBaseContext(),"Defect Saved Successfully",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on every return to the screen; a missing connection only triggers a warning here, and
     * the upload itself checks again.
     */
    protected void onResume() {
        super.onResume();

        if ( App.sUser.equalsIgnoreCase("") ) {
            finish();
        }

        if ( ! Common.checkInternetConnection(getBaseContext()) ) {
            Toast.makeText(getBaseContext(),"Internet Connection Not Available!",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates type, code, area and nature in that order, stopping at the first placeholder with
     * a toast, and starts the upload only when all four hold real values.
     */
    public void save(View v) {

        Spinner spnrDefectType = (Spinner) findViewById(R.id.spnrDefectType);
        Spinner spnrDefectCode = (Spinner) findViewById(R.id.spnrDefectCode);

        KeyValue objDefectType = aaDefectType.getItem(spnrDefectType.getSelectedItemPosition());
        KeyValue objDefectCode = aaDefectCode.getItem(spnrDefectCode.getSelectedItemPosition());

        String sDefectType = objDefectType.getKey();
        String sDefectCode = objDefectCode.getKey();

        // Only the part of the code label before the first " - " goes into the file name; a label
        // such as "D5 - Open seam" gives "D5".
        String sCodeArr[] = objDefectCode.getValue().split(" - ");
        String sDefectArea = "";
        String sDefectNature = "";

        if ( sDefectType.equalsIgnoreCase("0") ) {

            Toast.makeText(getBaseContext(), "Please select the Defect Type.", Toast.LENGTH_SHORT).show();
            spnrDefectType.requestFocus();

            return;
        }

        if ( sDefectCode.equalsIgnoreCase("0") ) {

            Toast.makeText(getBaseContext(), "Please select the Defect Code.", Toast.LENGTH_SHORT).show();
            spnrDefectCode.requestFocus();

            return;
        }

        Spinner spnrDefectArea = (Spinner) findViewById(R.id.spnrDefectArea);
        KeyValue objDefectArea = aaDefectArea.getItem(spnrDefectArea.getSelectedItemPosition());

        sDefectArea = objDefectArea.getKey();

        // "999" marks the area placeholder because real area ids may include "0".
        if ( sDefectArea.equalsIgnoreCase("999") ) {

            Toast.makeText(getBaseContext(), "Please select the Defect Area.", Toast.LENGTH_SHORT).show();
            spnrDefectArea.requestFocus();

            return;
        }

        Spinner spnrDefectNature = (Spinner) findViewById(R.id.spnrDefectNature);
        KeyValue objDefectNature = aaDefectNature.getItem(spnrDefectNature.getSelectedItemPosition());

        sDefectNature = objDefectNature.getKey();

        if ( sDefectNature.equalsIgnoreCase("") ) {

            Toast.makeText(getBaseContext(), "Please select the Defect Nature.", Toast.LENGTH_SHORT).show();
            spnrDefectNature.requestFocus();

            return;
        }

        Date objDate = new Date();
        // Seconds since midnight, used to make the file name unique within a day: 14:05:09 gives
        // 14*3600 + 5*60 + 9 = 50709, so audit "X1", code "D5" and area "7" give
        // "X1_D5_07_50709.jpg", a single-digit area getting a leading zero.
        long sec = objDate.getHours()*60*60 + objDate.getMinutes()*60 + objDate.getSeconds();

        // File name: AUDITCODE_CODE_AREA_SECONDSOFDAY.jpg

        sDefectFile = sAuditCode + "_" + sCodeArr[0] + "_" + ( ( sDefectArea.length() == 1 ) ? ("0") : ("") ) +
                                                                 sDefectArea + "_" + sec + ".jpg" ;

        // Disabling the button stops a second tap from starting another upload; onPostExecute
        // re-enables it only on failure.
        findViewById(R.id.btnSave).setEnabled(false);

        pbLoading = ProgressBox.show(this);
        // doInBackground reads params by position, so this order (code, area, nature, file name)
        // must match its indices.
        new SaveDefect().execute(
            sDefectCode ,
            sDefectArea ,
            sDefectNature ,
            sDefectFile
        );
    }

    /**
     * Runs the picture encoding and the blocking POST off the main thread, then handles the reply
     * on it.
     */
    private class SaveDefect extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {

            String sResponse = "";
            String sSyncDt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // Returning an empty string makes the JSONObject constructor in onPostExecute throw,
            // which shows the retry toast and re-enables Save.
            if ( ! Common.checkInternetConnection(getBaseContext()) ) {
                sResponse = "";

            } else {

                String sFileData = "";
                String sAppDir  = Common.getAppDir( AddDefect.this );
                File objAppDir  = new File( sAppDir );
                File objFile    = new File(sPicture);
                File objTmpFile = new File( sAppDir, "TMP-" + objFile.getName() );

                // Uploads an 800-pixel resized copy when resizing succeeds, otherwise the original
                // file; the temporary copy is removed either way.
                if ( Common.resizeImage( objFile , objTmpFile ,800  ) ) {

                    sFileData = Common.getFileData( objTmpFile.getAbsolutePath() );

                } else {
                    sFileData = Common.getFileData( objFile.getAbsolutePath() );
                }

                if ( objTmpFile.exists() ) {
                    objTmpFile.delete();
                }

                // An empty result means the picture could not be read, so the request is not sent
                // and an error reply is built locally.
                if ( sFileData.equalsIgnoreCase("") ) {
                    sResponse = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                } else {

                    ContentValues objData = new ContentValues();
                    objData.put("AuditCode"   , sAuditCode );
                    objData.put("ReportId"    , sReportId );
                    objData.put("Nature"      , params[2] );
                    objData.put("SampleNo"    , sSampleSize );
                    objData.put("DefectCode"  , params[0] );
                    objData.put("DefectArea"  , params[1] );
                    objData.put("Picture"     , params[3] );
                    objData.put("PictureData" , sFileData );
                    objData.put("DateTime"    , sSyncDt );

                    // bDebug is false, so a failed request comes back with Status ERROR rather
                    // than DERROR.
                    sResponse = API.POST("quonda2/save-defect.php", objData , false);
                }

            }

            return sResponse;
        }

        /**
         * A missing Status or Message key also lands in the JSONException branch, so any
         * unreadable reply leads to the generic retry toast.
         */
        protected void onPostExecute(String sResponse) {

            try {
                JSONObject objResponse = new JSONObject(sResponse);
                if (objResponse.getString("Status").equalsIgnoreCase("OK")) {

                    Toast.makeText( getBaseContext() , "Defect saved successfully", Toast.LENGTH_SHORT ).show();
                    finish();

                } else {

                    Toast.makeText(getBaseContext(), objResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    findViewById(R.id.btnSave).setEnabled(true);
                }

            } catch (JSONException e) {

                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                findViewById(R.id.btnSave).setEnabled(true);
            }

            try {
                // The dialog is closed whatever the outcome; a failure here is only logged.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
