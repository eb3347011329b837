/*
 * Runs the screen where an auditor works through an audit's samples one at a time, approving each
 * one or logging a critical, major or minor defect with a photo. Audit state arrives in the
 * launching Intent, or in the saved instance state, and updateStats draws it as header counters
 * and a progress bar. Sample saves go through the UpdateProgress task, which reads progress.txt in
 * the audit directory, recomputes the defect rate and the pass or fail result, and rewrites the
 * file; when bNext is set it also appends the sample to a sample-N.txt file. Its onPostExecute
 * then advances iChecked and either hands the buttons back or calls finishAudit. A defect tap
 * flows through photo, the camera, gotoDefect, DefectDetails, onActivityResult and approved, with
 * the action buttons disabled while a step is under way. Separately, while the screen is started,
 * location fixes are posted to the server by SaveLocation until one is accepted.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All audit state lives in the fields below and is copied to and from the Intent and the instance
 * Bundle under matching keys, so a new field needs adding to onCreate, onSaveInstanceState and
 * whichever Intents built in gotoDefect and finishAudit should carry it.
 */
public class AuditProgress extends HeaderFooter {

    // Audit Info data
    private String sAuditCode;
    private String sAuditStage;
    private String sAuditDate;
    /**
     * Number of samples to check; 0 means an open-ended audit with no fixed count, which hides the
     * progress area and changes the defect-rate divisor in UpdateProgress.
     */
    private int iSampleSize = 0;
    /**
     * Samples already recorded; the sample on screen is iChecked + 1.
     */
    private int iChecked = 0;
    /**
     * Limit compared against the Major count to choose F or P, and also used as a percentage of
     * the bar width to place the allowed-defects marker.
     */
    private int iDefectsAllowed = 0;
    /**
     * Defect rate in percent, replaced by the Dr value that each successful UpdateProgress
     * returns.
     */
    private float fCurrentDr = 0;
    private float fAql = 0;
    private String sColor;
    /**
     * Defect class picked by the last defect button: 2 critical, 1 major, 0 minor; sent to
     * DefectDetails as Nature.
     */
    private int iNature = 0;
    /**
     * P or F from the latest UpdateProgress, handed on to AuditComments.
     */
    protected String sAuditResult = "";
    private String sSizes;
    private String sColors;
    private String sReportId;

    /**
     * Set when the next save must count the sample on screen as checked; UpdateProgress reads it
     * to append the sample record, and onPostExecute clears it after advancing iChecked.
     */
    private boolean bNext = false;
    /**
     * Only "Y" is tested: updateStats then greys the approve button and uses the NEXT > and FINISH
     * AUDIT labels.
     */
    private String sDefectLogged = "N";

    /**
     * Request codes that tell camera results apart from DefectDetails results in onActivityResult.
     */
    private int DEFECT_PICTURE=111;
    private int DEFECT_DETAILS = 222;

    /**
     * File name of the current defect photo inside the audit directory; kept in the saved state so
     * it is still known if the activity is recreated while the camera is open.
     */
    protected String sPicture;

    /**
     * Loading dialog shown during saves; the paths that close it do so inside try blocks and only
     * log a failure.
     */
    private ProgressBox pbLoading;

    /**
     * Location service and the listener that onStart registers and that onStop, or a saved
     * location, removes.
     */
    protected LocationManager locManager;
    protected LocationListener locListner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_progress);

        // Without a logged-in user the screen is closed; finish() only schedules the close, so the
        // rest of onCreate still runs.
        if(App.sUser.equalsIgnoreCase("")){
            finish();
        }
        ImageView ivAuditorMode = (ImageView)findViewById(R.id.ivAuditorMode);
        ivAuditorMode.setImageResource(R.mipmap.auditor_mode2);

        // Restore the state
        if(savedInstanceState != null){
            sAuditCode = savedInstanceState.getString("AuditCode");
            sReportId = savedInstanceState.getString("ReportId");
            sAuditStage = savedInstanceState.getString("AuditStage");
            sAuditDate = savedInstanceState.getString("AuditDate");
            sColor = savedInstanceState.getString("Color");
            iSampleSize=savedInstanceState.getInt("SampleSize", 0);
            iChecked=savedInstanceState.getInt("Checked", 0);
            iDefectsAllowed=savedInstanceState.getInt("DefectsAllowed", 0);
            fCurrentDr=savedInstanceState.getFloat("Dr", 0);
            fAql=savedInstanceState.getFloat("Aql", 0.0f);
            iNature = savedInstanceState.getInt("Nature",0);
            sPicture = savedInstanceState.getString("Picture");
            sAuditResult = savedInstanceState.getString("AuditResult");
            sSizes = savedInstanceState.getString("Sizes");
            sColors = savedInstanceState.getString("Colors");
            sDefectLogged = savedInstanceState.getString("DefectLogged");
        } else {
            // Get the Intent data
            Intent intent = getIntent();
            // Missing int and float extras fall back to 0, which for SampleSize means an
            // open-ended audit.
            sAuditCode = intent.getStringExtra("AuditCode");
            sReportId = intent.getStringExtra("ReportId");
            sAuditStage = intent.getStringExtra("AuditStage");
            sAuditDate = intent.getStringExtra("AuditDate");
            sColor=intent.getStringExtra("Color");
            iSampleSize=intent.getIntExtra("SampleSize", 0);
            iChecked=intent.getIntExtra("Checked", 0);
            iDefectsAllowed=intent.getIntExtra("DefectsAllowed", 0);
            fCurrentDr=intent.getFloatExtra("Dr", 0);
            fAql=intent.getFloatExtra("Aql", 0.0f);
            iNature = intent.getIntExtra("Nature", 0);
            sAuditResult = intent.getStringExtra("AuditResult");
            sSizes = intent.getStringExtra("Sizes");
            sColors = intent.getStringExtra("Colors");
        }


        TextView tvAuditCode = (TextView)findViewById(R.id.tvAuditCode);
        tvAuditCode.setText(sAuditCode);

        TextView tvCurrentSample = (TextView)findViewById(R.id.tvCurrentSample);
        // The header counts from one, so the sample being checked is shown as iChecked + 1.
        tvCurrentSample.setText(String.valueOf(iChecked + 1));

        TextView tvSampleSize = (TextView)findViewById(R.id.tvSampleSize);
        tvSampleSize.setText(String.valueOf(iSampleSize));

        TextView tvTotal = (TextView)findViewById(R.id.tvTotal);
        tvTotal.setText(String.valueOf(iSampleSize));

        TextView tvAql = (TextView)findViewById(R.id.tvAql);
        tvAql.setText(String.valueOf(fAql));

        TextView tvCurrentDr = (TextView)findViewById(R.id.tvCurrentDr);
        tvCurrentDr.setText(String.valueOf(fCurrentDr));

        TextView tvAuditStage = (TextView)findViewById(R.id.tvAuditStage);
        // sAuditStage must be non-null and sColor a string Color.parseColor accepts, such as
        // #RRGGBB, or these calls throw.
        tvAuditStage.setText(sAuditStage.toUpperCase());
        findViewById(R.id.tvAuditStage).setBackgroundColor(Color.parseColor(sColor));

        Log.e("ColorCode",sColor);

        // If there is no sample size
        if (iSampleSize == 0) {
            findViewById(R.id.tvOf).setVisibility(View.GONE);
            findViewById(R.id.tvSampleSize).setVisibility(View.GONE);
            findViewById(R.id.llProgressArea).setVisibility(View.GONE);
        }

        // Building a VmPolicy with nothing enabled and installing it replaces the process-wide VM
        // policy, so no VM violations are detected after this screen opens.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void onStart(){
        super.onStart();

        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locListner = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix is handed to a new SaveLocation task as a latitude and longitude string
                // pair.
                String[] sLocation = {String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())};
                new AuditProgress.SaveLocation().execute(sLocation);
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Updates are requested only when the GPS provider is on; the network provider is then
        // registered too, both feeding the same listener, using the interval and distance set in
        // App.
        boolean isGPS = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGPS) {
            // Without the location permission, requestLocationUpdates throws SecurityException,
            // which is only logged, and the screen then sends no locations.
            try {
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        App.MINIMUM_TIME_BETWEEN_UPDATES, // 30 minutes
                        App.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, // meter
                        locListner);
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        App.MINIMUM_TIME_BETWEEN_UPDATES, // 30 minutes
                        App.MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, // meter
                        locListner);
            } catch(SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    // onStart asks for the updates again with a new listener, so this one is let go.
    @Override
    public void onStop(){
        super.onStop();
        locManager.removeUpdates(locListner);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState){

        // Save the values
        savedState.putString("AuditCode", sAuditCode);
        savedState.putString("ReportId", sReportId);
        savedState.putString("AuditStage", sAuditStage);
        savedState.putString("AuditDate", sAuditDate);
        savedState.putString("Color", sColor);
        savedState.putInt("SampleSize", iSampleSize);
        savedState.putInt("Checked", iChecked);
        savedState.putInt("DefectsAllowed", iDefectsAllowed);
        savedState.putFloat("Dr", fCurrentDr);
        savedState.putFloat("Aql", fAql);
        savedState.putString("Picture", sPicture);
        savedState.putInt("Nature", iNature);
        savedState.putString("AuditResult", sAuditResult);
        savedState.putString("Sizes", sSizes);
        savedState.putString("Colors", sColors);
        savedState.putString("DefectLogged", sDefectLogged);


        super.onSaveInstanceState(savedState);
    }

    // Sends the location to the server and stops the updates once it is saved
    private class SaveLocation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sLocationArray) {
            // Without a connection the task returns an empty string, which fails to parse in
            // onPostExecute, so updates stay registered and the next fix tries again.
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "";
            }

            ContentValues postData = new ContentValues();

            postData.put("Latitude", sLocationArray[0]);
            postData.put("Longitude", sLocationArray[1]);


            return API.POST("location.php", postData, false);
        }

        @Override
        protected void onPostExecute(String sReadJSON){
            try{
                // A reply with no Status field, or one that is not JSON, lands in the catch and
                // leaves updates running.
                JSONObject jReturnedJSON = new JSONObject(sReadJSON);
                String sStatus = jReturnedJSON.getString("Status");
                if(sStatus.equalsIgnoreCase("OK")) {
                    // Once the server accepts a location, the listener is unregistered, so no
                    // further fixes are sent until the next onStart registers again.
                    locManager.removeUpdates(locListner);
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }




    @Override
    protected void onResume(){
        super.onResume();

        if(App.sUser.equalsIgnoreCase("")){
            finish();
        }
        final LinearLayout llAql = (LinearLayout)findViewById(R.id.llAql);
        // updateStats reads llAql.getWidth(), which is 0 before the first layout pass; the 100 ms
        // delay lets the layout be measured first.
        llAql.postDelayed(new Runnable() {
            public void run() {
                updateStats();
            }
        }, 100);

        // Back from DefectDetails, approved() already runs UpdateProgress with bNext; a second
        // run here would record the same sample again.
        if (bNext) return;

        // A normal resume still runs UpdateProgress with bNext false: it rereads progress.txt,
        // refreshes Dr and the result, and rewrites the file without recording a sample.
        pbLoading = ProgressBox.show(AuditProgress.this);
        new UpdateProgress().execute();
    }

    /**
     * Redraws labels, counters and the progress bar from the fields; it runs after layout from
     * onResume and after each successful save unless a confirmed finish is closing the screen.
     */
    public void updateStats() {

        // Grey when a defect is logged for the sample, green otherwise.
        if (sDefectLogged.equalsIgnoreCase("Y")) findViewById(R.id.btnApproved).setBackgroundColor(Color.parseColor("#888888"));
        else findViewById(R.id.btnApproved).setBackgroundColor(Color.parseColor("#83ae00"));

        if (iSampleSize != 0) {
            // With a fixed sample size, the finish labels are used once every sample is checked,
            // and the per-sample labels before that.
            if (iChecked >= iSampleSize) {
                if (iSampleSize>0&&iChecked >= iSampleSize-1) {
                    if (sDefectLogged.equalsIgnoreCase("Y")) ((Button)findViewById(R.id.btnApproved)).setText("FINISH AUDIT");
                    else ((Button)findViewById(R.id.btnApproved)).setText("APPROVE & FINISH");
                }
            }
            else {
                if (sDefectLogged.equalsIgnoreCase("Y")) ((Button)findViewById(R.id.btnApproved)).setText("NEXT >");
                else ((Button)findViewById(R.id.btnApproved)).setText("APPROVED");
            }
        }
        else {
            if (sDefectLogged.equalsIgnoreCase("Y")) ((Button)findViewById(R.id.btnApproved)).setText("NEXT >");
            else ((Button)findViewById(R.id.btnApproved)).setText("APPROVED");
        }
        ((TextView)findViewById(R.id.tvSampleSize)).setText(String.valueOf(iSampleSize));
        ((TextView)findViewById(R.id.tvTotal)).setText(String.valueOf(iSampleSize));
        if(iSampleSize>0) {
            int iLength[] = Common.getSettings(getBaseContext());

            // Bar width in pixels is the third value from Common.getSettings minus 20 dp.
            float fTotalPx = iLength[2] - Common.dp2px(20, getBaseContext());
            // The allowed-defects marker sits at iDefectsAllowed percent of the bar, e.g. a 1000
            // px bar with 5 allowed gives a 50 px left margin.
            int iAllowedLength = Math.round(fTotalPx / 100f * iDefectsAllowed);
            // Completion is rounded to a whole percent before display, e.g. 10 of 50 checked shows
            // 20.0%.
            float fCompleted = Math.round(iChecked / (float) iSampleSize * 100f);

            ((TextView) findViewById(R.id.tvAllowed)).setText(String.valueOf(iDefectsAllowed));
            ((TextView) findViewById(R.id.tvCompleted)).setText(fCompleted + "%");

            LinearLayout llDefectsAllowed = (LinearLayout) findViewById(R.id.llAql);
            int iDefectsAllowedAreawidth = llDefectsAllowed.getWidth();
            // The marker keeps its current width and only its left margin moves.
            FrameLayout.LayoutParams fLPAql = new FrameLayout.LayoutParams(iDefectsAllowedAreawidth, FrameLayout.LayoutParams.MATCH_PARENT);
            fLPAql.setMargins(iAllowedLength, 0, 0, 0);
            llDefectsAllowed.setLayoutParams(fLPAql);

            // The filled length grows in equal steps per sample, e.g. 1000 px / 50 × 10 = 200 px.
            int iProgressLength = Math.round(fTotalPx / iSampleSize * iChecked);

            LinearLayout progressBar = (LinearLayout) findViewById(R.id.llProgressBar);
            LinearLayout.LayoutParams lpProgressBar = new LinearLayout.LayoutParams(iProgressLength, LinearLayout.LayoutParams.MATCH_PARENT);
            progressBar.setLayoutParams(lpProgressBar);

            // Once all samples are checked the counter stops at the total, e.g. 50 rather than 51.
            if (iChecked < iSampleSize) ((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked + 1));
            else ((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked));

            // Going through Float.toString gives the float's short decimal form before rounding
            // half up to two places, e.g. 6.6666665 becomes 6.67.
            BigDecimal bdCurrentDr = new BigDecimal(Float.toString(fCurrentDr));
            ((TextView) findViewById(R.id.tvCurrentDr)).setText(String.valueOf(bdCurrentDr.setScale(2, BigDecimal.ROUND_HALF_UP)));

            // This runs after the label choice above, so from the last sample on (size 50,
            // iChecked 49 or more) the button reads APPROVE & FINISH whatever sDefectLogged holds.
            if (iChecked >= iSampleSize - 1) ((Button) findViewById(R.id.btnApproved)).setText("APPROVE & FINISH");
        }
        else {
            ((TextView) findViewById(R.id.tvCurrentSample)).setText(String.valueOf(iChecked+1));

            // Open-ended audits show the finish row, since no sample count ends them by itself.
            if (iChecked >= 0) findViewById(R.id.trFinish).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set only by a confirmed finish(View); read and then reset in UpdateProgress.onPostExecute.
     */
    boolean bFinishAudit = false;

    /**
     * Bound from the layout as an overload of Activity.finish(). bFinishAudit stops onPostExecute
     * from redrawing stats while the screen closes, and has it call finishAudit once UpdateProgress
     * has written progress.txt.
     */
    public void finish(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage("Are you sure, You want to Finish the Audit?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    findViewById(R.id.btnApproved).setEnabled(false);
                    findViewById(R.id.btnCritical).setEnabled(false);
                    findViewById(R.id.btnMajor).setEnabled(false);
                    findViewById(R.id.btnMinor).setEnabled(false);
                    findViewById(R.id.btnFinish).setEnabled(false);

                    // With bNext set, this save records the sample on screen as checked before the
                    // audit closes, and sDefectLogged is reset for that sample.
                    bNext = true;
                    bFinishAudit = true;
                    sDefectLogged = "N";
                    pbLoading = ProgressBox.show(AuditProgress.this);
                    new UpdateProgress().execute();
                })
                .setNegativeButton("No", null)
                .show();
    }

    public void approved(View v) {
        // The action buttons stay disabled until UpdateProgress.onPostExecute re-enables them or
        // the screen moves on, so taps are ignored while the save runs.
        findViewById(R.id.btnApproved).setEnabled(false);
        findViewById(R.id.btnCritical).setEnabled(false);
        findViewById(R.id.btnMajor).setEnabled(false);
        findViewById(R.id.btnMinor).setEnabled(false);
        findViewById(R.id.btnFinish).setEnabled(false);

        // Resetting sDefectLogged and setting bNext makes the save count this sample as approved
        // and move on to the next one.
        sDefectLogged = "N";
        bNext = true;
        pbLoading = ProgressBox.show(AuditProgress.this);
        try {
            pbLoading.hide();
            pbLoading.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new UpdateProgress().execute();
    }

    public void critical(View v) {
        findViewById(R.id.btnApproved).setEnabled(false);
        findViewById(R.id.btnCritical).setEnabled(false);
        findViewById(R.id.btnMajor).setEnabled(false);
        findViewById(R.id.btnMinor).setEnabled(false);
        findViewById(R.id.btnFinish).setEnabled(false);
        // When every sample is already checked, a defect tap only reruns the save, whose
        // onPostExecute then calls finishAudit; no photo is taken.
        if (iChecked >= iSampleSize && iSampleSize > 0) {
            pbLoading = ProgressBox.show(AuditProgress.this);
            new UpdateProgress().execute();
        }
        else {
            // Critical defects are nature 2; photo() then opens the camera.
            iNature = 2;
            photo();
        }
    }

    public void major(View v) {
        findViewById(R.id.btnApproved).setEnabled(false);
        findViewById(R.id.btnCritical).setEnabled(false);
        findViewById(R.id.btnMajor).setEnabled(false);
        findViewById(R.id.btnMinor).setEnabled(false);
        findViewById(R.id.btnFinish).setEnabled(false);
        if (iChecked >= iSampleSize && iSampleSize > 0) {
            pbLoading = ProgressBox.show(AuditProgress.this);
            new UpdateProgress().execute();
        }
        else {
            // Same flow as critical, with nature 1 for a major defect.
            iNature = 1;
            photo();
        }
    }

    public void minor(View v) {
        findViewById(R.id.btnApproved).setEnabled(false);
        findViewById(R.id.btnCritical).setEnabled(false);
        findViewById(R.id.btnMajor).setEnabled(false);
        findViewById(R.id.btnMinor).setEnabled(false);
        findViewById(R.id.btnFinish).setEnabled(false);
        if (iChecked >= iSampleSize && iSampleSize > 0) {
            pbLoading = ProgressBox.show(AuditProgress.this);
            new UpdateProgress().execute();
        }
        else {
            // Same flow as critical, with nature 0 for a minor defect.
            iNature = 0;
            photo();
        }
    }

    public void photo() {
        Button btnApprove = (Button) findViewById(R.id.btnApproved);

        // While a defect is open, the greyed approve button reads FINISH on the last sample and
        // NEXT > otherwise.
        if (iSampleSize>0&&iChecked >= iSampleSize-1)
        btnApprove.setText("FINISH");
        else
            btnApprove.setText("NEXT >");

        btnApprove.setBackgroundColor(Color.parseColor("#888888"));

        String cAuditDir = Common.getAuditDir(this, sAuditCode, true);

        File auditDir = new File(cAuditDir);

        // If the audit directory from Common.getAuditDir is missing, no photo is taken and the
        // buttons are handed back.
        if(auditDir.exists()) {
            Date d = new Date();
            // The file name uses seconds since local midnight, e.g. 10:05:07 gives 36307, so the
            // name is sAuditCode followed by _36307.jpg.
            long lSeconds = d.getHours()*60*60+d.getMinutes()*60+d.getSeconds();

            sPicture = sAuditCode + "_" + lSeconds + ".jpg";
            // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with
            // this authority is registered and covers the audit directory.
            Uri uriSaveImage = FileProvider.getUriForFile(this, "com.melnetro.mgfauditor.fileprovider",new File(auditDir, sPicture));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriSaveImage);
            // The camera app writes through the content URI, so these flags grant it write and
            // read access.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The result comes back to onActivityResult under DEFECT_PICTURE.
            startActivityForResult(intent, DEFECT_PICTURE);
        }
        else {
            findViewById(R.id.btnApproved).setEnabled(true);
            findViewById(R.id.btnCritical).setEnabled(true);
            findViewById(R.id.btnMajor).setEnabled(true);
            findViewById(R.id.btnMinor).setEnabled(true);
            findViewById(R.id.btnFinish).setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A taken photo leads on to the details screen; a completed DefectDetails returns here,
        // and approved(null) records the sample and advances.
        if(resultCode == RESULT_OK) {
            if(requestCode == DEFECT_PICTURE){
                gotoDefect();
            } else if (requestCode == DEFECT_DETAILS) {
                approved(null);
            }
        }
        else {
            // On a cancelled capture, the file named for that shot is removed if present.
            if(resultCode == RESULT_CANCELED && requestCode == DEFECT_PICTURE){
                // Delete the picture
                String cAuditDir = Common.getAuditDir(this, sAuditCode, true);
                File auditDir = new File(cAuditDir);
                File sampleImage = new File(auditDir, sPicture);
                if(sampleImage.exists()) sampleImage.delete();
            }

            // Any result that is not OK ends the defect flow and hands the buttons back.
            findViewById(R.id.btnApproved).setEnabled(true);
            findViewById(R.id.btnCritical).setEnabled(true);
            findViewById(R.id.btnMajor).setEnabled(true);
            findViewById(R.id.btnMinor).setEnabled(true);
            findViewById(R.id.btnFinish).setEnabled(true);
        }
    }

    public void gotoDefect(){
        // Only a named photo that exists on disk leads to DefectDetails; otherwise the buttons are
        // re-enabled and no defect is logged.
        if(sPicture != null && !sPicture.equalsIgnoreCase("")){
            String cAuditDir = Common.getAuditDir(this, sAuditCode, true);
            File auditDir = new File(cAuditDir);
            File sampleImage = new File(auditDir, sPicture);

            if(sampleImage.exists()){
                try {

                    // Any loading dialog still open is closed before leaving; a failure here is
                    // only logged.
                    pbLoading.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // DefectDetails gets the audit identity, Checked, the nature and the photo name,
                // and its OK result comes back under DEFECT_DETAILS.
                Intent intent = new Intent(getApplicationContext(), DefectDetails.class);
                intent.putExtra("AuditCode", sAuditCode);
                intent.putExtra("ReportId", sReportId);
                intent.putExtra("AuditStage", sAuditStage);
                intent.putExtra("AuditDate", sAuditDate);
                intent.putExtra("Color", sColor);
                intent.putExtra("SampleSize", iSampleSize);
                intent.putExtra("Checked", iChecked );
                intent.putExtra("Nature",iNature);
                intent.putExtra("Picture", sPicture);
                intent.putExtra("SampleColor", "");
                intent.putExtra("Workmanship", "Workmanship");
                startActivityForResult(intent, DEFECT_DETAILS);
            }
            else {
                findViewById(R.id.btnApproved).setEnabled(true);
                findViewById(R.id.btnCritical).setEnabled(true);
                findViewById(R.id.btnMajor).setEnabled(true);
                findViewById(R.id.btnMinor).setEnabled(true);
                findViewById(R.id.btnFinish).setEnabled(true);
            }
        }
        else {
            findViewById(R.id.btnApproved).setEnabled(true);
            findViewById(R.id.btnCritical).setEnabled(true);
            findViewById(R.id.btnMajor).setEnabled(true);
            findViewById(R.id.btnMinor).setEnabled(true);
            findViewById(R.id.btnFinish).setEnabled(true);
        }
    }

    /**
     * Runs the file work for one save off the main thread and returns a JSON string: Status OK
     * with Dr and AuditResult, or Status ERROR with a Message.
     */
    private class UpdateProgress extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... key) {
            int iCritical=0,iDefects=0,iMajor=0,iMinor=0,iDefective=0,iSampleChecked;
            float fDr;
            String cAuditResult, sEndDateTime, sStartDateTime;

            String cAuditDir = Common.getAuditDir(AuditProgress.this, sAuditCode, true);
            File auditDir = new File(cAuditDir);
            File progressFile = new File(auditDir, "progress.txt");

            // The count tested against the sample size includes the on-screen sample when bNext is
            // set, e.g. iChecked 49 of 50 with bNext gives 50, which completes the audit in this
            // save.
            iSampleChecked = iChecked;
            if (bNext) iSampleChecked++;

            try {
                // Read the existing status file
                StringBuilder json = new StringBuilder();
                // progress.txt holds one JSON object; its defect counters are read here and
                // written back unchanged.
                BufferedReader br = new BufferedReader(new FileReader(progressFile));
                String line;
                while ((line = br.readLine()) != null) json.append(line);
                br.close();

                JSONObject jExistingStatus = new JSONObject(json.toString());

                if (jExistingStatus.has("Defective")) iDefective = jExistingStatus.getInt("Defective");
                if (jExistingStatus.has("Defects")) iDefects = jExistingStatus.getInt("Defects");
                if (jExistingStatus.has("Critical")) iCritical = jExistingStatus.getInt("Critical");
                if (jExistingStatus.has("Major")) iMajor = jExistingStatus.getInt("Major");
                if (jExistingStatus.has("Minor")) iMinor = jExistingStatus.getInt("Minor");
                // An existing non-empty start time is kept, so only the first save of an audit
                // stamps it.
                if (jExistingStatus.has("StartDateTime")&&!jExistingStatus.getString("StartDateTime").equalsIgnoreCase("")) sStartDateTime = jExistingStatus.getString("StartDateTime");
                else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // Timestamps are written in a fixed GMT+05:00 zone rather than the device
                    // zone, as yyyy-MM-dd HH:mm:ss.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                    sStartDateTime = dateFormat.format(new Date());
                }

            } catch (Exception e) {
                // No readable status yet, the audit starts now
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Counters read before the failure keep their values; the rest stay 0.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                sStartDateTime = dateFormat.format(new Date());
            }

            // Defect rate in percent: with a sample size it divides by the full size, e.g. 3
            // defective of 50 gives 6.0; open-ended audits divide by the samples so far including
            // the current one, e.g. 2 defective with iChecked 9 gives 20.0.
            if (iSampleSize > 0) {
                fDr = (iDefective / (float)iSampleSize) * 100f;
            } else {
                fDr = (iDefective / (float)(iChecked + 1)) * 100f;
            }

            // An end time is stamped only when the checked count has reached the sample size;
            // earlier saves and open-ended audits write an empty EndDateTime.
            if (iSampleSize > 0 && iSampleChecked >= iSampleSize) {
                if (iSampleSize > 0) {
                    int iAllowed = iDefectsAllowed;
                }
                else {
                    SharedPreferences sp = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                    String reportsDr = sp.getString("ReportsDr", "");
                    ArrayList<String> arrDr = new ArrayList<>();
                    List<KeyValue> drList = KeyValue.sort(reportsDr);

                    for (int i = 0; i < drList.size(); i++) {
                        if (drList.get(i).getKey().equalsIgnoreCase(sReportId)) {
                            boolean bOverDr = fDr > Float.valueOf(drList.get(i).getValue());
                            break;
                        }
                    }
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                sEndDateTime = dateFormat.format(new Date());
            } else {
                sEndDateTime = "";
            }
            // The audit fails on any critical defect or when Major exceeds iDefectsAllowed, e.g. 3
            // major with 2 allowed gives F; the Minor count is not part of the result.
            if (iCritical > 0 || iMajor > iDefectsAllowed) cAuditResult = "F";
            else cAuditResult = "P";

            try{
                // progress.txt is replaced by this object alone, so keys not listed here, such as
                // WorkmanshipCompleted added in finishAudit, do not survive a later save.
                JSONObject jNewStatus = new JSONObject();
                jNewStatus.put("AuditDate", sAuditDate);
                jNewStatus.put("Critical", iCritical);
                jNewStatus.put("Major", iMajor);
                jNewStatus.put("Minor", iMinor);
                jNewStatus.put("Defects", iDefects);
                jNewStatus.put("Defective", iDefective);
                jNewStatus.put("AuditResult", cAuditResult);
                // SampleChecked counts the on-screen sample when bNext is set.
                jNewStatus.put("SampleChecked", bNext?iChecked+1:iChecked);
                jNewStatus.put("Dr", fDr);
                // SampleSize is written as the checked count once the size is reached, and as 0
                // before that or in open-ended audits.
                jNewStatus.put("SampleSize", iSampleSize>0&&iSampleChecked>=iSampleSize?iSampleChecked:0);
                jNewStatus.put("StartDateTime", sStartDateTime);
                jNewStatus.put("EndDateTime", sEndDateTime);
                jNewStatus.put("ReportId", sReportId);
                SharedPreferences sp = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                // User comes from the MgfInfo preferences and is empty when absent.
                jNewStatus.put("User", sp.getString("User", ""));

                BufferedWriter bwStatus = new BufferedWriter(new FileWriter(progressFile));
                bwStatus.write(jNewStatus.toString());
                bwStatus.close();
            } catch(Exception e) {
                // Any read or write failure becomes an ERROR reply for onPostExecute to show.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            // Update sample file
            if (bNext) {
                // Samples are stored 25 per file, e.g. iChecked 24 goes to sample-1.txt and 25 to
                // sample-2.txt; iChecked 0 and 1 both map to sample-1.txt.
                String cSampleFile = "sample-" + (iChecked > 1 ? iChecked /25 + 1 : 1 ) + ".txt";
                File sampleFile = new File(auditDir, cSampleFile);

                try{
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                    String sSampleDateTime = dateFormat.format(new Date());

                    StringBuilder json = new StringBuilder();
                    if(sampleFile.exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(sampleFile));
                        String line;
                        while ((line = br.readLine()) != null) json.append(line);
                        br.close();
                    }

                    // A missing or empty file starts a new array; each recorded sample appends one
                    // object.
                    JSONArray jaSampleFile = json.toString().equalsIgnoreCase("") ? new JSONArray() : new JSONArray(json.toString());

                    JSONObject jNewSample = new JSONObject();
                    jNewSample.put("AuditCode", sAuditCode);
                    // SampleNo is one-based, matching the header counter.
                    jNewSample.put("SampleNo", String.valueOf(iChecked+1));
                    jNewSample.put("SampleColor","");
                    jNewSample.put("DateTime", sSampleDateTime);

                    SharedPreferences sp = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                    jNewSample.put("User", sp.getString("User", ""));

                    jaSampleFile.put(jNewSample);

                    // Write the new Sample file
                    BufferedWriter bwSample = new BufferedWriter(new FileWriter(sampleFile));
                    bwSample.write(jaSampleFile.toString());
                    bwSample.close();

                } catch(Exception e) {
                    return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                }
            }



            // Success is returned as text so that the success and error paths share one parsing
            // step in onPostExecute.
            return "{'Status':'OK','Dr':'" + fDr + "','AuditResult':'" + cAuditResult + "'}";
        }

        @Override
        protected void onPostExecute(String sReadJSON){

            Button btnApproved = (Button)findViewById(R.id.btnApproved);
            Button btnCritical = (Button)findViewById(R.id.btnCritical);
            Button btnMajor = (Button)findViewById(R.id.btnMajor);
            Button btnMinor = (Button)findViewById(R.id.btnMinor);
            Button btnFinish = (Button)findViewById(R.id.btnFinish);

            try{
                JSONObject jReturnedJSON = new JSONObject(sReadJSON);
                String sStatus = jReturnedJSON.getString("Status");

                if(sStatus.equalsIgnoreCase("OK")) {
                    // Dr travels as a string and is parsed back to a float.
                    fCurrentDr = Float.valueOf(jReturnedJSON.getString("Dr"));
                    sAuditResult=jReturnedJSON.getString("AuditResult");

                    if(bNext){
                        // iChecked advances only while samples remain, or in any open-ended audit,
                        // so this step does not move it past the sample size.
                        if(iSampleSize == 0 || iChecked < iSampleSize) {
                            iChecked++;

                            // A NEXT > label left by the defect flow turns back into the green
                            // APPROVED button for the new sample.
                            if (btnApproved.getText().toString().equalsIgnoreCase("NEXT >")) {
                                btnApproved.setText("APPROVED");
                                btnApproved.setBackgroundColor(Color.parseColor("#83ae00"));
                            }
                        }
                        // On reaching the last sample, e.g. iChecked 49 of 50, the button is
                        // relabelled.
                        if (iSampleSize>0&&iChecked >= iSampleSize-1) btnApproved.setText("APPROVE & FINISH");

                        bNext = false;
                    }
                    // Stats are not redrawn when a confirmed finish is closing the screen.
                    if (!bFinishAudit) updateStats();

                    // A confirmed finish, or reaching the sample size without a separate finish
                    // tap, ends the audit.
                    if (bFinishAudit || iSampleSize>0&&iChecked >= iSampleSize){
                        finishAudit();
                    }
                    else {
                        // Otherwise the buttons come back for the next sample.
                        btnApproved.setEnabled(true);
                        btnCritical.setEnabled(true);
                        btnMajor.setEnabled(true);
                        btnMinor.setEnabled(true);
                        btnFinish.setEnabled(true);
                    }
                }
                else{
                    // An ERROR reply leaves iChecked unchanged, re-enables the buttons and shows
                    // the reply's Message.
                    btnApproved.setEnabled(true);
                    btnCritical.setEnabled(true);
                    btnMajor.setEnabled(true);
                    btnMinor.setEnabled(true);
                    btnFinish.setEnabled(true);
                    Toast.makeText(getBaseContext(), jReturnedJSON.getString("Message"), Toast.LENGTH_LONG).show();
                }

            }catch(JSONException e){
                btnApproved.setEnabled(true);
                btnCritical.setEnabled(true);
                btnMajor.setEnabled(true);
                btnMinor.setEnabled(true);
                btnFinish.setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            } catch(Exception e) {
                btnApproved.setEnabled(true);
                btnCritical.setEnabled(true);
                btnMajor.setEnabled(true);
                btnMinor.setEnabled(true);
                btnFinish.setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            }


            // Cleared on every outcome, so after a failed finish save later saves behave normally.
            bFinishAudit = false;

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locks the buttons, then one second later marks progress.txt with WorkmanshipCompleted Y and
     * opens AuditComments with the final state.
     */
    public void finishAudit() {

        Button btnApproved = (Button)findViewById(R.id.btnApproved);
        Button btnCritical = (Button)findViewById(R.id.btnCritical);
        Button btnMajor = (Button)findViewById(R.id.btnMajor);
        Button btnMinor = (Button)findViewById(R.id.btnMinor);
        Button btnFinish = (Button)findViewById(R.id.btnFinish);

        btnApproved.setEnabled(false);
        btnCritical.setEnabled(false);
        btnMajor.setEnabled(false);
        btnMinor.setEnabled(false);
        btnFinish.setEnabled(false);

        // Everything in this runnable runs on the main thread one second later.
        btnApproved.postDelayed(() -> {

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try{
                String cAuditDir = Common.getAuditDir(AuditProgress.this, sAuditCode, true);
                File auditDir = new File(cAuditDir);
                File progressFile = new File(auditDir, "progress.txt");

                StringBuilder json = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(progressFile));
                String line;
                while ((line = br.readLine()) != null) json.append(line);
                br.close();

                // Unlike UpdateProgress, this edits the existing object, so every saved counter is
                // kept.
                JSONObject jProgressFile = new JSONObject(json.toString());
                jProgressFile.put("WorkmanshipCompleted", "Y");

                SharedPreferences sp = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                String cUser = sp.getString("User", "");
                jProgressFile.put("User", cUser);


                BufferedWriter bw = new BufferedWriter(new FileWriter(progressFile));
                bw.write(jProgressFile.toString());
                bw.close();
            } catch(Exception e) {
                // A failed update is only logged; the audit still moves on to AuditComments.
                e.printStackTrace();
            }

            // AuditComments receives the final result and counts; finish() then removes this
            // screen, so Back from AuditComments does not return to it.
            Intent intent = new Intent(getApplicationContext(), AuditComments.class);
            intent.putExtra("AuditCode", sAuditCode);
            intent.putExtra("AuditStage", sAuditStage);
            intent.putExtra("AuditDate", sAuditDate);
            intent.putExtra("ReportId", sReportId);
            intent.putExtra("Color", sColor);
            intent.putExtra("AuditResult", sAuditResult);
            intent.putExtra("SampleSize", iSampleSize);
            intent.putExtra("Checked", iChecked);
            intent.putExtra("DefectsAllowed", iDefectsAllowed);
            startActivity(intent);
            finish();
        }, 1000);
    }
}
