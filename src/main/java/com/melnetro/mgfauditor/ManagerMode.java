/*
 * Shows a day's audit schedule for managers as colored buttons placed in twelve two-hour grid
 * blocks, filtered by auditor and vendor. Each refresh runs GetSchedule. When online, it posts the
 * two filter keys to the schedule endpoint and caches any OK response in manager-schedule.txt.
 * When offline, it reads that cache instead. onPostExecute then rebuilds the day summary, the
 * blocks and both spinner lists from the JSON. Each button carries an AuditClickListener that
 * fills and shows the llDetails overlay. The two spinner listeners share the loaded flags, so
 * their first selection events only arm the flags and leave the fetching to onResume.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerMode extends HeaderFooter {
    /**
     * Progress dialog shown before each GetSchedule run and closed at the end of its
     * onPostExecute; every new request replaces the reference.
     */
    private ProgressBox pbLoading;
    /**
     * Vendor filter list; index 0 is always an "All" entry with an empty key, and that empty key
     * is what asks the server for every vendor.
     */
    private ArrayAdapter<KeyValue> aaVendor;
    private ArrayAdapter<KeyValue> aaAuditor;
    /**
     * Each flag stays false until its spinner's first onItemSelected call. A request is sent only
     * after both flags are true, so the initial selections don't add requests on top of the one
     * onResume starts.
     */
    private boolean bVendorLoaded = false;
    private boolean bAuditorLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_mode);

        // An empty App.sUser means nobody is signed in, so the activity is closed.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.mipmap.auditor_mode2);

        //Vendors
        aaVendor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        // Layout used for the open drop-down rows; R.layout.spinner styles the closed spinner.
        aaVendor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The empty key is sent as the Vendor parameter, meaning no vendor filter.
        aaVendor.add(new KeyValue("", "All Vendors"));

        Spinner spnrVendor = (Spinner) findViewById(R.id.spnrVendor);
        spnrVendor.setAdapter(aaVendor);
        spnrVendor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // The auditor key is read from the other spinner's current position, so every
                // request carries both filters together.
                String sVendor = aaVendor.getItem(position).getKey();
                String sAuditor = aaAuditor.getItem(((Spinner) findViewById(R.id.spnrAuditor)).getSelectedItemPosition()).getKey();

                if (bAuditorLoaded && bVendorLoaded) {
                    // Connectivity is checked before showing the dialog, so offline selections
                    // never start a task.
                    if (Common.checkInternetConnection(getBaseContext())) {
                        pbLoading = ProgressBox.show(ManagerMode.this);
                        new GetSchedule().execute(sAuditor, sVendor);
                    } else {
                        ((Spinner) findViewById(R.id.spnrVendor)).setSelection(0);

                        Toast.makeText(ManagerMode.this, "You are in Offline Mode!", Toast.LENGTH_LONG).show();
                    }
                }

                // Set after the check, so the very first selection event only arms the flag.
                bVendorLoaded = true;
            }

            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        //Auditors
        aaAuditor = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAuditor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // This label is replaced by "All Auditors" once the first successful load rebuilds the
        // list.
        aaAuditor.add(new KeyValue("", " All Auditors"));

        Spinner spnrAuditor = (Spinner) findViewById(R.id.spnrAuditor);
        spnrAuditor.setAdapter(aaAuditor);
        spnrAuditor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Mirrors the vendor listener: the auditor key comes from this selection and the
                // vendor key from the vendor spinner's current position.
                String sAuditor = aaAuditor.getItem(position).getKey();
                String sVendor = aaVendor.getItem(((Spinner) findViewById(R.id.spnrVendor)).getSelectedItemPosition()).getKey();

                if (bAuditorLoaded && bVendorLoaded) {
                    if (Common.checkInternetConnection(getBaseContext())) {
                        pbLoading = ProgressBox.show(ManagerMode.this);
                        new GetSchedule().execute(sAuditor, sVendor);
                    } else {
                        ((Spinner) findViewById(R.id.spnrAuditor)).setSelection(0);

                        Toast.makeText(ManagerMode.this, "You are in Offline Mode!", Toast.LENGTH_LONG).show();
                    }
                }

                // Same arming as bVendorLoaded; both flags together gate requests.
                bAuditorLoaded = true;
            }

            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        // Tapping anywhere on the details overlay hides it.
        findViewById(R.id.llDetails).setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.llDetails).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the details overlay first; only when the overlay is hidden does it leave the
        // activity.
        LinearLayout llDetails = (LinearLayout) findViewById(R.id.llDetails);

        if (llDetails.getVisibility() == View.VISIBLE) {
            llDetails.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checked on every return to the foreground, since the user may have signed out
        // elsewhere.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // Hides any overlay left open, so old details aren't shown over the freshly loaded
        // schedule.
        findViewById(R.id.llDetails).setVisibility(View.GONE);

        //Refresh Schedule
        pbLoading = ProgressBox.show(ManagerMode.this);
        // Each resume loads the unfiltered schedule, with empty auditor and vendor keys.
        new GetSchedule().execute("","");
    }

    /**
     * Opens AuditorMode without a transition. CLEAR_TOP removes any activities stacked above an
     * existing AuditorMode, and finishing this one means Back won't return to manager mode.
     */
    public void switchMode(View view) {
        Intent i = new Intent(getApplicationContext(), AuditorMode.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        //Finish the Manager Mode Activity
        finish();
    }

    /**
     * Display Audit Details
     */
    public class AuditClickListener implements View.OnClickListener {
        /**
         * Snapshot of one audit's values taken when its button is built, so the overlay can be
         * filled later without the JSON.
         */
        String sAuditCode;
        String sAuditor;
        String sGroup;
        String sVendor;
        String sBrand;
        String sPo;
        String sStyle;
        String sSeason;
        String sEtdRequired;
        String sReportType;
        /**
         * Receives the audit's AuditStageText, not the short AuditStage code shown on the button.
         */
        String sAuditStage;
        String sAuditTime;
        String sSampleSize;
        String sLine;
        String sDefects;
        String sAuditResult;
        String sPicture;

        /**
         * Stores the values as given. sGroup and sAuditResult are used with equalsIgnoreCase in
         * onClick, so callers must pass non-null strings, as the JSON getString values are.
         */
        public AuditClickListener(String sAuditCode,
                                  String sAuditor,
                                  String sGroup,
                                  String sVendor,
                                  String sBrand,
                                  String sPo,
                                  String sStyle,
                                  String sSeason,
                                  String sEtdRequired,
                                  String sReportType,
                                  String sAuditStage,
                                  String sAuditTime,
                                  String sSampleSize,
                                  String sLine,
                                  String sDefects,
                                  String sAuditResult,
                                  String sPicture) {
            //Init
            this.sAuditCode = sAuditCode;
            this.sAuditor = sAuditor;
            this.sGroup = sGroup;
            this.sVendor = sVendor;
            this.sBrand = sBrand;
            this.sPo = sPo;
            this.sStyle = sStyle;
            this.sSeason = sSeason;
            this.sEtdRequired = sEtdRequired;
            this.sReportType = sReportType;
            this.sAuditStage = sAuditStage;
            this.sAuditTime = sAuditTime;
            this.sSampleSize = sSampleSize;
            this.sLine = sLine;
            this.sDefects = sDefects;
            this.sAuditResult = sAuditResult;
            this.sPicture = sPicture;
        }

        /**
         * Copies every value into the overlay's TextViews, then sets the picture and the result
         * color, and shows the overlay last. The group is appended on its own line only when
         * non-empty. For example, auditor "A" with group "B" displays as "A", then "(Group: B)".
         */
        @Override
        public void onClick(View v) {
            ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
            ((TextView) findViewById(R.id.tvAuditor)).setText(sAuditor + (sGroup.equalsIgnoreCase("") ? "" : "\r\n(Group: " + sGroup + ")"));
            ((TextView) findViewById(R.id.tvVendor)).setText(sVendor);
            ((TextView) findViewById(R.id.tvBrand)).setText(sBrand);
            ((TextView) findViewById(R.id.tvPo)).setText(sPo);
            ((TextView) findViewById(R.id.tvStyle)).setText(sStyle);
            ((TextView) findViewById(R.id.tvSeason)).setText(sSeason);
            ((TextView) findViewById(R.id.tvEtdRequired)).setText(sEtdRequired);
            ((TextView) findViewById(R.id.tvReportType)).setText(sReportType);
            ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage);
            ((TextView) findViewById(R.id.tvAuditTime)).setText(sAuditTime);
            ((TextView) findViewById(R.id.tvSampleSize)).setText(sSampleSize);
            ((TextView) findViewById(R.id.tvLine)).setText(sLine);
            ((TextView) findViewById(R.id.tvDefects)).setText(sDefects);
            ((TextView) findViewById(R.id.tvAuditResult)).setText(sAuditResult);

            //Picture
            ((ImageView) findViewById(R.id.ivPicture)).setImageResource(R.mipmap.no_image);
            ((ImageView) findViewById(R.id.ivPicture)).setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The no_image reset above runs first, so a previous audit's picture never lingers
            // while loading or when this audit has none. Glide is called only for a non-empty
            // picture string. ObjectKey keys its cache to that string, and thumbnail(0.2f) shows a
            // 20% size preview first.
            if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
                ImageView ivPicture = ((ImageView) findViewById(R.id.ivPicture));

                Glide.with(ManagerMode.this).load(sPicture)
                        .signature(new ObjectKey(sPicture))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.no_image)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPicture);
            }

            // Pass shows green and Fail shows red, matching the button borders; any other result,
            // including empty, shows orange.
            if (sAuditResult.equalsIgnoreCase("Pass")) {
                ((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#83ae00"));
            } else if (sAuditResult.equalsIgnoreCase("Fail")) {
                ((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#fc0307"));
            } else {
                ((TextView) findViewById(R.id.tvAuditResult)).setTextColor(Color.parseColor("#fa9900"));
            }

            //Show Details
            findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes params[0] as the auditor key and params[1] as the vendor key; an empty key means all.
     * It returns the raw JSON text for onPostExecute.
     */
    private class GetSchedule extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            String sResponse;

            String sFilePath = Common.getAppDir(ManagerMode.this);
            File dir = new File(sFilePath);

            // One cache file regardless of filters, so the offline view shows the last successful
            // fetch, whatever it was filtered by.
            File jsonFile = new File(sFilePath, "manager-schedule.txt");
            // Connectivity is checked again on the background thread; the result picks network or
            // cache.
            if (Common.checkInternetConnection(getBaseContext())) {
                ContentValues values = new ContentValues();
                values.put("Auditor", params[0]);
                values.put("Vendor", params[1]);

                sResponse = API.POST("quonda2/auditors-schedule.php", values, false /*Show Popup*/);

                // Only responses parsed with Status OK overwrite the cache, so error replies keep
                // the previous copy. Exceptions are only logged, and the raw response is still
                // returned.
                try {
                    JSONObject joJson = new JSONObject(sResponse);

                    String sStatus = joJson.getString("Status");
                    if (sStatus.equalsIgnoreCase("OK")) {
                        BufferedWriter buf = new BufferedWriter(new FileWriter(jsonFile));
                        buf.write(sResponse);
                        buf.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Offline path: rebuilds the last cached response from the file.
                sResponse = "";

                try {
                    BufferedReader reader = new BufferedReader(new FileReader(jsonFile));
                    String sLine = "";
                    StringBuilder buf = new StringBuilder();

                    // readLine drops line breaks and the lines are joined directly. JSON tolerates
                    // this when the breaks fall between tokens.
                    while ((sLine = reader.readLine()) != null) {
                        buf.append(sLine);
                    }

                    reader.close();

                    sResponse = buf.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing or unreadable cache becomes an ERROR reply, so onPostExecute shows
                    // this message as a toast. org.json's lenient parser accepts the single
                    // quotes.
                    sResponse = "{'Status':'ERROR','Message':'No Auditors Schedule Found!'}";
                }
            }

            return sResponse;
        }

        /**
         * Runs on the UI thread. Only a Status of OK touches the schedule views; any other status
         * just shows the reply's Message.
         */
        protected void onPostExecute(String sResult) {
            JSONObject joJson;
            try {
                joJson = new JSONObject(sResult);

                String sStatus = joJson.getString("Status");
                if (sStatus.equalsIgnoreCase("OK")) {
                    //Today
                    JSONObject joToday = joJson.getJSONObject("Today");

                    // The day label and the three counts are shown exactly as the server sends
                    // them.
                    String sDay = joToday.getString("Day");
                    String sPlanned = joToday.getString("Planned");
                    String sCompleted = joToday.getString("Completed");
                    String sPending = joToday.getString("Pending");

                    ((TextView) findViewById(R.id.tvToday)).setText(sDay);
                    ((TextView) findViewById(R.id.tvPlanned)).setText(sPlanned);
                    ((TextView) findViewById(R.id.tvCompleted)).setText(sCompleted);
                    ((TextView) findViewById(R.id.tvPending)).setText(sPending);

                    //Prepare Blocks
                    List<GridLayout> glBlocks = new ArrayList<GridLayout>(12);

                    // Index i is the two-hour block starting at 2·i o'clock, with 12am at 0. Each
                    // audit's "Block" value indexes this list, so "4" lands in gl08am, which is
                    // also the block the view scrolls to after loading.
                    glBlocks.clear();
                    glBlocks.add((GridLayout) findViewById(R.id.gl12am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl02am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl04am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl06am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl08am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl10am));
                    glBlocks.add((GridLayout) findViewById(R.id.gl12pm));
                    glBlocks.add((GridLayout) findViewById(R.id.gl02pm));
                    glBlocks.add((GridLayout) findViewById(R.id.gl04pm));
                    glBlocks.add((GridLayout) findViewById(R.id.gl06pm));
                    glBlocks.add((GridLayout) findViewById(R.id.gl08pm));
                    glBlocks.add((GridLayout) findViewById(R.id.gl10pm));

                    //Remove Audits from Blocks
                    for (int i = 0; i < 12; i++) {
                        int iChildCount = glBlocks.get(i).getChildCount();
                        for (int j = 0; j < iChildCount; j++) {
                            glBlocks.get(i).getChildAt(j).clearAnimation();
                        }

                        glBlocks.get(i).removeAllViews();
                    }

                    //Audits
                    int iPadding = 7;
                    int iPaddingHorizontal = 17;
                    int iPaddingVertical = 6;
                    int iFontSize = 17;

                    //Set Font and Padding based on the Screen Layout
                    int[] iSettings = Common.getSettings(getBaseContext());
                    // Index 2 of Common.getSettings is compared as a screen size: 600 or less uses
                    // the small set, 900 or more the large set, and anything between keeps the
                    // defaults. A value of 720, for example, keeps 7/17/6 and font 17. Large
                    // screens keep font 17.
                    if (iSettings[2] <= 600) {
                        //Small Screens
                        iPadding = 4;
                        iPaddingHorizontal = 11;
                        iPaddingVertical = 4;
                        iFontSize = 14;
                    }
                    if (iSettings[2] >= 900) {
                        //Large Screens
                        iPadding = 8;
                        iPaddingHorizontal = 18;
                        iPaddingVertical = 6;
                    }

                    //Blinking Animation
                    AlphaAnimation animBlinking = new AlphaAnimation(1.0f, 0.0f);
                    animBlinking.setDuration(600);
                    animBlinking.setInterpolator(new LinearInterpolator());
                    animBlinking.setRepeatMode(Animation.REVERSE);
                    animBlinking.setRepeatCount(Animation.INFINITE);

                    // Every audit entry must contain all these keys, because getString throws
                    // JSONException when one is missing. That jumps to the generic error toast,
                    // leaving buttons from earlier entries already placed.
                    JSONArray jaAudits = joJson.getJSONArray("Audits");
                    for (int i = 0; i < jaAudits.length(); i++) {
                        String sAuditCode = jaAudits.getJSONObject(i).getString("AuditCode");
                        String sVendor = jaAudits.getJSONObject(i).getString("Vendor");
                        String sBrand = jaAudits.getJSONObject(i).getString("Brand");
                        String sPo = jaAudits.getJSONObject(i).getString("Po");
                        String sStyle = jaAudits.getJSONObject(i).getString("Style");
                        String sSeason = jaAudits.getJSONObject(i).getString("Season");
                        String sEtdRequired = jaAudits.getJSONObject(i).getString("EtdRequired");

                        String sReportType = jaAudits.getJSONObject(i).getString("ReportType");
                        String sAuditStage = jaAudits.getJSONObject(i).getString("AuditStage");
                        String sAuditStageText = jaAudits.getJSONObject(i).getString("AuditStageText");

                        String sAuditTime = jaAudits.getJSONObject(i).getString("AuditTime");
                        String sSampleSize = jaAudits.getJSONObject(i).getString("SampleSize");
                        String sLine = jaAudits.getJSONObject(i).getString("Line");
                        String sDefects = jaAudits.getJSONObject(i).getString("Defects");
                        String sAuditResult = jaAudits.getJSONObject(i).getString("AuditResult");
                        String sPicture = jaAudits.getJSONObject(i).getString("Picture");
                        String sColor = jaAudits.getJSONObject(i).getString("Color");
                        String sBlock = jaAudits.getJSONObject(i).getString("Block");
                        String sOnGoing = jaAudits.getJSONObject(i).getString("OnGoing");

                        String sAuditor = jaAudits.getJSONObject(i).getString("Auditor");
                        String sGroup = jaAudits.getJSONObject(i).getString("Group");

                        Button btnAudit = new Button(ManagerMode.this);
                        btnAudit.setTextColor(Color.parseColor("#ffffff"));
                        btnAudit.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFontSize);
                        // The button shows the short stage code; the overlay gets the longer stage
                        // text.
                        btnAudit.setText(sAuditStage);

                        btnAudit.setPadding(iPaddingHorizontal, iPaddingVertical, iPaddingHorizontal, iPaddingVertical);
                        // The audit code is used as the accessibility description.
                        btnAudit.setContentDescription(sAuditCode);

                        //Default Audit Button Styling (Normal Border)
                        GradientDrawable gd = new GradientDrawable();
                        gd.setColor(Color.parseColor(sColor));

                        if (sAuditResult.equalsIgnoreCase("Pass")) {
                            //Pass (Green Audit Button Border)
                            gd.setStroke(3, Color.parseColor("#83ae00"));
                        } else if (sAuditResult.equalsIgnoreCase("Fail")) {
                            //Fail (Red Audit Button Border)
                            gd.setStroke(3, Color.parseColor("#fc0307"));
                        } else {
                            if (sOnGoing.equalsIgnoreCase("Y")) {
                                //Grey Audit Border for currently ongoing Audit
                                gd.setStroke(3, Color.parseColor("#777777"));
                            } else {
                                gd.setStroke(3, Color.parseColor(sColor));
                            }
                        }

                        // setBackgroundDrawable replaces this plain color right away, so the
                        // bordered GradientDrawable is what appears.
                        btnAudit.setBackgroundColor(Color.parseColor(sColor));
                        btnAudit.setBackgroundDrawable(gd);

                        //Add the Audit into the Schedule
                        GridLayout.LayoutParams glpBtnSize = new GridLayout.LayoutParams();
                        glpBtnSize.setMargins(iPadding, iPadding, iPadding, iPadding);
                        // sBlock must parse to an integer from 0 to 11 to pick one of the twelve
                        // blocks.
                        glBlocks.get(Integer.valueOf(sBlock)).addView(btnAudit, glpBtnSize);

                        btnAudit.setOnClickListener(new AuditClickListener(
                                sAuditCode,
                                sAuditor,
                                sGroup,
                                sVendor,
                                sBrand,
                                sPo,
                                sStyle,
                                sSeason,
                                sEtdRequired,
                                sReportType,
                                sAuditStageText,
                                sAuditTime,
                                sSampleSize,
                                sLine,
                                sDefects,
                                sAuditResult,
                                sPicture));

                        //Animate the current Audit Button
                        if (sOnGoing.equalsIgnoreCase("Y")) {
                            // Only ongoing audits blink. Their stroke is grey unless a Pass or
                            // Fail result came first.
                            btnAudit.startAnimation(animBlinking);
                        }
                    }

                    //Auto scroll to Audit Block
                    FrameLayout flAuditBlock = (FrameLayout) glBlocks.get(4).getParent();
                    ((ScrollView) findViewById(R.id.svSchedule)).smoothScrollTo(0, flAuditBlock.getTop());

                    //Auditors
                    aaAuditor.clear();
                    // Both lists are rebuilt from each successful reply: the "All" entry first,
                    // then the entries KeyValue.sort builds from the Auditors or Vendors string.
                    aaAuditor.add(new KeyValue("", "All Auditors"));
                    aaAuditor.addAll(KeyValue.sort(joJson.getString("Auditors")));

                    //Vendors
                    aaVendor.clear();
                    // Rebuilt the same way as the auditor list, with "All Vendors" at index 0 and
                    // the sorted server entries after it.
                    aaVendor.add(new KeyValue("", "All Vendors"));
                    aaVendor.addAll(KeyValue.sort(joJson.getString("Vendors")));
                } else {
                    //Error
                    Toast.makeText(getBaseContext(), joJson.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException je) {
                // A malformed reply or any missing key lands here; the grid may be left partly
                // rebuilt.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            //Done
            try {
                // The dialog is closed after every outcome. Any exception here is only logged.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
