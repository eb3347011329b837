/*
 * Shows the signed-in auditor's audits for one chosen date as colored buttons in twelve time-slot
 * grids. It also shows today's counters and a five-day strip that flips between past-day summaries
 * and planned days. onResume, daySchedule and the publish menu action each show a shared progress
 * box and start an AsyncTask. GetSchedule posts the date in sAuditsDate, or reads a cached reply
 * when offline, fills jaSummary and jaPlanned, and rebuilds every button, while PublishReport
 * posts one audit code. A completed audit's button carries an Audit tag that its long-press menu
 * copies into objSelectedAudit, and the menu actions and onActivityResult read that field, so the
 * menu must be opened first.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuditorMode extends HeaderFooter {
    // Local Data
    private ProgressBox pbLoading;                  // Loading
    /**
     * Built in onCreate as year-month-day and compared with sAuditsDate, so buttons blink only
     * while today's schedule is on screen.
     */
    private String sToday = "";                 // Today's Date
    /**
     * The date GetSchedule requests. It starts as today and daySchedule replaces it with the date
     * held by a tapped day cell, so every later reload, onResume included, keeps that day.
     */
    private String sAuditsDate = "";            // Audit Schedule Date
    /**
     * Set only in onCreateContextMenu from the long-pressed button's tag, which is the same
     * object, so PublishReport's markPublished call also changes that tag.
     */
    private Audit objSelectedAudit;             // Selected Audit Info
    /**
     * Request code 111 for the image picker started by "Add Defect"; onActivityResult matches it
     * to pass the picked image on to AddDefect.
     */
    private int DEFECT_PICTURE = 111;           // Add Defect
    /**
     * Rebuilt from the "Day-1" to "Day-5" objects on each GetSchedule result; toggleSchedule
     * redraws the strip from it without a new request.
     */
    private JSONArray jaSummary = null;         // 5 Days Summary
    /**
     * Rebuilt from the "Day+1" to "Day+5" objects on each GetSchedule result and read by
     * toggleSchedule when it shows planned days.
     */
    private JSONArray jaPlanned = null;         // 5 Days Planned
    /**
     * Holds the result of isDone(String), which resets it to false at the start of each call.
     */
    boolean isDone = false;


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        //////////////////////////////
        setContentView (R.layout.auditor_mode);
        //////////////////////////////

        // Check if user was not set correctly
        if (App.sUser.equalsIgnoreCase ("")) {
            finish();
        }
        //////////////////////////////
        ImageView iv;
        iv = findViewById(R.id.ivAuditorMode);
        iv.setImageResource(R.mipmap.auditor_mode2);
        //////////////////////////////
        // Sync audits
        Common.syncAudits(getBaseContext(), this);
        //////////////////////////////
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1, and month and day are zero-padded; for
        // example, month index 2 and day 5 give "...-03-05".
        sToday = cal.get(Calendar.YEAR) + "-" +
                String.format("%02d", cal.get(Calendar.MONTH)+1) + "-" +
                String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        // The first schedule request is for today; the load itself starts in onResume, which
        // always follows onCreate.
        sAuditsDate = sToday;
        //////////////////////////////
        findViewById(R.id.ivSyncStatus).setOnClickListener(view -> {
            // The sync-status icon opens SyncStatus; with CLEAR_TOP, an instance already in the
            // task is brought forward and the activities above it are closed.
            Intent i = new Intent(getApplicationContext(), SyncStatus.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        });
    } // onCreate


    @Override
    protected void onResume() {
        super.onResume();
        //////////////////////////////
        // Check if user was not set correctly
        if (App.sUser.equalsIgnoreCase ("")) {
            finish();
        }
        //////////////////////////////
        if (pbLoading == null || pbLoading.isShowing() == false){
            // A box that is already showing is reused so that quick repeat loads don't stack
            // dialogs; GetSchedule.onPostExecute hides and dismisses it.
            pbLoading = ProgressBox.show (this);
        }
        // The schedule reloads whenever the screen returns to the front, so changes made in
        // activities started from here appear. It reloads sAuditsDate, so the chosen day stays
        // selected.
        new GetSchedule().execute();
    } // onResume


    // Switch between Manager/Auditor
    public void switchMode (View v) {
        // Whether user is Audits Manager or not.
        SharedPreferences prefs = getSharedPreferences ("MgfInfo", MODE_PRIVATE);
        // The manager flag is read from the "MgfInfo" preferences; only "Y", in any letter case,
        // switches modes, and any other or missing value leaves the user here.
        String sAuditsManager = prefs.getString ("AuditsManager", "");

        if (sAuditsManager.equalsIgnoreCase ("Y")) {
            Intent i = new Intent (getApplicationContext(), ManagerMode.class);
            i.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (i);
            // Closing this screen after starting ManagerMode keeps Back from returning to auditor
            // mode.
            finish();
        }
    } // switchMode


    // Toggle between past days summary and planned days
    public void toggleSchedule (View v) {
        // The toggle's own text is its state. ">" means summaries are shown and a tap shows
        // planned days, "<" means the reverse, and any other text, such as the empty text
        // GetSchedule sets when nothing is planned, makes the tap do nothing.
        TextView tv = (TextView) v;

        // Show planned days
        if (tv.getText ().toString().equals (">")) {
            tv.setText ("<");
            try {
                // All five cells are blanked first because the other list may hold fewer than five
                // days, and its leftover text would otherwise stay on screen.
                for (int i=1; i<=5; ++i) {
                    // Cells are found by resource name ("tvDay1" to "tvDay5", "tvStats1" to
                    // "tvStats5"), so the layout must keep those ids.
                    int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                    int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                    ((TextView) findViewById(iResIdDay)).setText ("");
                    ((TextView) findViewById(iResIdStats)).setText ("");
                }
                // New 5 days planned
                for (int i=1; i<=jaPlanned.length(); ++i) {
                    // List position i-1 goes to cell i, so a list of three days fills cells 1 to 3
                    // and leaves 4 and 5 blank.
                    JSONObject joSchedule = (JSONObject) jaPlanned.get (i-1);
                    String sDay = joSchedule.getString ("Day");
                    String sDate = joSchedule.getString ("Date");
                    JSONArray jaStats = joSchedule.getJSONArray ("Stats");
                    String sStats = "";
                    // Each stats line is the Audits value, a space, then the Stage value; two
                    // entries (3, "X") and (1, "Y") give "3 X\n1 Y\n".
                    for (int j=0; j<jaStats.length(); ++j) {
                        sStats += jaStats.getJSONObject (j).getString ("Audits") + " " +
                                        jaStats.getJSONObject (j).getString ("Stage") + "\n";
                    }
                    ////////////////
                    int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                    int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                    ((TextView) findViewById(iResIdDay)).setText (sDay);
                    // The date is stored in the content description of both cells, where
                    // daySchedule and dayAudits read it back on a tap.
                    findViewById(iResIdDay).setContentDescription(sDate);
                    ((TextView) findViewById(iResIdStats)).setText (sStats);
                    findViewById(iResIdStats).setContentDescription(sDate);
                }
            } catch (JSONException e) {
                // A malformed entry stops the fill at that cell, and the toggle text has already
                // flipped by then.
                e.printStackTrace();
            }
        } // if
        // Show past days summary
        else if (tv.getText ().toString().equals ("<")) {
            // Returns to the past-day summaries, with the same cell-naming and position rules as
            // the planned view.
            tv.setText (">");
            try {
                for (int i=1; i<=5; ++i) {
                    int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                    int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                    ((TextView) findViewById(iResIdDay)).setText ("");
                    ((TextView) findViewById(iResIdStats)).setText ("");
                }
                // New 5 days summary
                for (int i=1; i<=jaSummary.length(); ++i) {
                    // The summary list here is packed, so its days land in cells 1 onward even if
                    // the original key numbers skipped some.
                    JSONObject joSchedule = (JSONObject) jaSummary.get (i-1);
                    String sDay = joSchedule.getString ("Day");
                    String sDate = joSchedule.getString ("Date");
                    JSONArray jaStats = joSchedule.getJSONArray ("Stats");
                    String sStats = "";
                    for (int j=0; j<jaStats.length(); ++j) {
                        sStats += jaStats.getJSONObject (j).getString ("Audits") + " " +
                                jaStats.getJSONObject (j).getString ("Stage") + "\n";
                    }
                    ////////////////
                    int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                    int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                    ((TextView) findViewById(iResIdDay)).setText (sDay);
                    findViewById(iResIdDay).setContentDescription(sDate);
                    ((TextView) findViewById(iResIdStats)).setText (sStats);
                    findViewById(iResIdStats).setContentDescription(sDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } // else if
    } // toggleSchedule


    // Show on Particular Day
    public void daySchedule (View v) {
        TextView tv = (TextView) v;
        // Only cells that a schedule load filled carry a date; a tap on a cell with an empty
        // description is ignored.
        if (tv.getContentDescription().toString().equalsIgnoreCase("") == false) {
            // Toggle intended date
            sAuditsDate = tv.getContentDescription().toString();
            //////////////////////////////
            if (pbLoading == null || pbLoading.isShowing() == false){
                pbLoading = ProgressBox.show (this);
            }
            // Reloads for the tapped date, with the day's buttons blinking only if that date is
            // today.
            new GetSchedule().execute();
        }
    } // daySchedule


    // Show Accumulative Day Audits
    public void dayAudits (View v) {
        TextView tv = (TextView) v;
        // Opens Dashboard for that single day, with FromDate equal to ToDate, limited to the
        // current user as the auditor.
        if (tv.getContentDescription().toString().equalsIgnoreCase("") == false) {
            //////////////////////////////
            Intent i = new Intent (getApplicationContext(), Dashboard.class);
            i.putExtra("FromDate", tv.getContentDescription().toString());
            i.putExtra("ToDate", tv.getContentDescription().toString());
            i.putExtra("AuditorId", App.sUser);
            startActivity (i);
        }
    } // dayAudits


    /**
     * Returns true when the audit folder has no "attachments-images.txt", or when the file's JSON
     * object has a "Done" key. It returns false when the key is absent or when reading or parsing
     * throws; that exception is only logged.
     */
    public boolean isDone(String auditCode) {
        String fileDirectory = Common.getAuditDir(this, auditCode, false);
        StringBuilder stringBuilder;
        isDone = false;
        try {
            //////////////////////////////
            File jsonFile = new File(fileDirectory, "attachments-images.txt");
            if (!jsonFile.exists()) {
                // A missing attachments file counts as done.
                return true;
            }

            // Lines are joined without separators, which keeps the JSON valid because newlines in
            // it are only whitespace.
            stringBuilder= new StringBuilder();
            String json;
            BufferedReader reader = new BufferedReader(new FileReader(jsonFile));
            while ((json = reader.readLine()) != null) {
                stringBuilder.append(json);
            }
            reader.close();

            //////////////////////////////
            JSONObject joAttachments = new JSONObject(stringBuilder.toString());
            // Only the presence of "Done" matters; its value is never read.
            if (joAttachments.has("Done")) {
                isDone = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDone;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        //////////////////////////////
        Audit tag = (Audit) v.getTag();
        // A menu is built only for buttons that carry an Audit tag, which GetSchedule gives only
        // to completed audits, and only while online; otherwise no items are added.
        if (tag != null && Common.checkInternetConnection (getBaseContext())) {
            // Kept in a field because onContextItemSelected and onActivityResult no longer have
            // the pressed view.
            objSelectedAudit = tag;
            menu.setHeaderTitle ("Audit Code: "+objSelectedAudit.sAuditCode);
            //////////////
            if (objSelectedAudit.sPublished.equalsIgnoreCase ("Y") == false) {
                // Unpublished reports get the editing items, and "Publish Report" also needs a
                // result other than "H"; email and download are offered in every case.
                menu.add(0, v.getId(), 0, "Edit Report");
                menu.add(0, v.getId(), 0, "Add Defect");
                menu.add(0, v.getId(), 0, "Delete Defects/Images");
                if (objSelectedAudit.sAuditResult.equalsIgnoreCase ("H") == false) {
                    menu.add(0, v.getId(), 0, "Publish Report");
                }
            }
            menu.add(0, v.getId(), 0, "Email Report");
            menu.add(0, v.getId(), 0, "Download Report");
        }
    } // onCreateContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by title, ignoring case, because every item shares the view's id; each
        // title here must match the one added in onCreateContextMenu.
        if(item.getTitle().toString().equalsIgnoreCase("Download Report")) {
            downloadReport (objSelectedAudit.sAuditCode);
        }
        else if(item.getTitle().toString().equalsIgnoreCase("Email Report")) {
            Intent i = new Intent (getApplicationContext(), EmailReport.class);
            i.putExtra ("AuditCode", objSelectedAudit.sAuditCode);
            i.addFlags (Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (i);
        }
        else if(item.getTitle().toString().equalsIgnoreCase("Edit Report")) {
            // Opens AuditComments in edit mode with the selected audit's fields.
            Intent i = new Intent (getApplicationContext(), AuditComments.class);
            i.putExtra ("AuditCode", objSelectedAudit.sAuditCode);                                 // Audit Code
            i.putExtra ("ReportId", objSelectedAudit.sReportId);                                   // Report Id
            i.putExtra ("AuditStage", objSelectedAudit.sAuditStage);                               // Audit Stage
            i.putExtra ("AuditDate", objSelectedAudit.sAuditDate);                                 // Audit Date
            i.putExtra ("Color", objSelectedAudit.sColor);                                         // Color
            i.putExtra ("AuditResult", objSelectedAudit.sAuditResult);                             // Audit Result
            i.putExtra ("Edit", "Y");                                                              // Edit Comments
            startActivity (i);
        }
        else if (item.getTitle ().toString().equalsIgnoreCase ("Add Defect")) {
            // Picks a single image from external media through a chooser; the result comes back to
            // onActivityResult under DEFECT_PICTURE.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            //////////////////////////////
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), DEFECT_PICTURE);
        }
        else if (item.getTitle ().toString().equalsIgnoreCase ("Delete Defects/Images")) {
            Intent i = new Intent (getApplicationContext(), DefectImages.class);
            i.putExtra ("AuditCode", objSelectedAudit.sAuditCode);
            // The range is written as "start:end", here with the audit date at both ends, so it
            // covers that one day.
            i.putExtra ("DateRange", objSelectedAudit.sAuditDate + ":" + objSelectedAudit.sAuditDate);
            i.putExtra ("Delete", "Y");     // Delete from here
            startActivity (i);
        }
        else if(item.getTitle ().toString().equalsIgnoreCase ("Publish Report")) {
            //////////////////////////////
            if (pbLoading == null || pbLoading.isShowing() == false){
                pbLoading = ProgressBox.show (this);
            }
            // objSelectedAudit is marked published only when the server replies OK, in
            // onPostExecute.
            new PublishReport().execute (objSelectedAudit.sAuditCode);
        }
        return true;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        //////////////////////////////
        if (resultCode == RESULT_OK) {
            // Cancelled picks and other request codes fall through and do nothing.
            if (requestCode == DEFECT_PICTURE) {
                //////////////////////////////
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                // String from picture path
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                //////////////////////////////
                cursor.moveToFirst();
                String sPicturePath = cursor.getString(columnIndex);
                // Only the first row is read, and the cursor is closed before the activity starts.
                cursor.close();
                File imgFile = new File(sPicturePath);
                //////////////////////////////
                Intent i = new Intent (getApplicationContext(), AddDefect.class);
                i.putExtra ("AuditCode", objSelectedAudit.sAuditCode);
                i.putExtra ("Picture", imgFile.getAbsolutePath());
                i.putExtra ("AuditStage", objSelectedAudit.sAuditStage);
                i.putExtra ("AuditDate", objSelectedAudit.sAuditDate);
                i.putExtra ("Color", objSelectedAudit.sColor);
                i.putExtra ("SampleSize", objSelectedAudit.sSampleSize);
                i.putExtra ("ReportId", objSelectedAudit.sReportId);
                startActivity (i);
            }
        }
    } // onActivityResult


    /**
     * Publishes one audit code in the background. Offline, doInBackground returns an empty string,
     * which fails JSON parsing and shows the generic error toast.
     */
    private class PublishReport extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground (String... params) {
            String sResponse = "";

            //////////////////////////////
            if (Common.checkInternetConnection(getBaseContext())) {
                ContentValues values = new ContentValues ();
                values.put ("AuditCode", params[0]);
                ////////////////////////////////
                sResponse = API.POST ("quonda2/publish-report.php", values, false);
            }
            return sResponse;
        } // doInBackground

        @Override
        protected void onPostExecute (String sResponse) {
            JSONObject jo;
            try {
                jo = new JSONObject (sResponse);
                if (jo.getString ("Status").equalsIgnoreCase ("OK")) {
                    // Marking the shared tag object means the next long press hides the edit and
                    // publish items without waiting for a reload.
                    objSelectedAudit.markPublished();
                    Toast.makeText (getBaseContext(), jo.getString ("Message"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText (getBaseContext(), jo.getString ("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText (getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            }
            //////////////////////////////
            try {
                // Hide and dismiss run inside a try because the box may already be gone; failures
                // are only logged.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace ();
            }
        } // onPostExecute
    } // PublishReport







    // Audit
    private class Audit {
        /**
         * Values copied from one schedule entry when its button is built. sAuditStage gets the
         * stage text rather than the stage code, and sAuditDate gets the requested schedule date.
         */
        protected String sAuditCode;                                // Audit Code
        protected String sAuditStage;                               // Audit Stage
        protected String sAuditResult;                              // Audit Result
        protected String sAuditDate;                                // Audit Date
        protected String sColor;                                    // Background Color
        protected String sReportId;                                 // Report Id
        protected String sSampleSize;                               // Sample Size
        /**
         * "Y" once published, compared without regard to case; only markPublished changes it after
         * construction.
         */
        protected String sPublished;                                // Report Published

        // Constructor
        protected Audit (String sAuditCode, String sAuditStage, String sAuditResult, String sAuditDate, String sColor, String sReportId, String sSampleSize, String sPublished) {
            this.sAuditCode = sAuditCode;
            this.sAuditStage = sAuditStage;
            this.sAuditResult = sAuditResult;
            this.sAuditDate = sAuditDate;
            this.sColor = sColor;
            this.sReportId = sReportId;
            this.sSampleSize = sSampleSize;
            this.sPublished = sPublished;
        } // Constructor

        @Override
        public String toString() {
            // The audit prints as its code.
            return sAuditCode;
        }

        public void markPublished(){
            // Called only after the publish endpoint replies with Status OK.
            this.sPublished = "Y";
        }
    } // Audit


    /**
     * Fetches the schedule for sAuditsDate, or the cached reply when offline, then rebuilds the
     * counters, the day strip and every audit button from it.
     */
    private class GetSchedule extends AsyncTask<Void, String, String> {


        @Override
        protected String doInBackground(Void... params) {
            String sResponse = "";
            String sFolder = Common.getAppDir (AuditorMode.this);
            File f = new File (sFolder);
            // A single cache file is rewritten for whichever date is requested, so offline the
            // screen shows the last date fetched with success, which may not be sAuditsDate.
            File fSchedule = new File (sFolder, "auditor-schedule.txt");

            if (Common.checkInternetConnection (getBaseContext()) == false) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(fSchedule));
                    String sReadLine;
                    StringBuilder stringBuilder;
                    //////////////////////////////
                    // read cached schedule from file
                    stringBuilder= new StringBuilder();
                    while ((sReadLine = br.readLine()) != null) {
                        stringBuilder.append(sReadLine);
                    }
                    br.close();
                    sResponse = stringBuilder.toString();
                } catch (Exception e) {
                    e.printStackTrace ();
                    // With no readable cache, an error object is returned instead; org.json
                    // accepts single-quoted strings, so onPostExecute shows its Message as a
                    // toast.
                    sResponse = "{'Status':'ERROR','Message':'No Audit Schedule Found!'}";
                }
            } else {
                ContentValues values = new ContentValues ();
                values.put ("Date", sAuditsDate);
                // Only this date is sent; the reply carries the counters, the day lists and the
                // audits for it.
                sResponse = API.POST ("quonda2/auditor-schedule.php", values, false);

                try {
                    JSONObject jo = new JSONObject (sResponse);
                    // Only OK replies overwrite the cache, so an error reply never replaces the
                    // last good schedule; parse or write failures are logged, and the reply is
                    // still returned.
                    if (jo.getString ("Status").equalsIgnoreCase ("OK")) {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(fSchedule));
                        bw.write (sResponse);
                        bw.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace ();
                }
            }
            return sResponse;
        } // doInBackground


        @Override
        protected void onPostExecute (String sResponse) {
            try {
                JSONObject jo = new JSONObject (sResponse);
                if (jo.getString ("Status").equalsIgnoreCase ("OK")) {
                    //////////////////////////////
                    JSONObject joToday = jo.getJSONObject ("Today");
                    String sDay = joToday.getString ("Day");
                    String sPlanned = joToday.getString ("Planned");
                    String sCompletedToday = joToday.getString ("Completed");
                    String sPending = joToday.getString ("Pending");
                    //////////////////////////////
                    ((TextView)findViewById (R.id.tvToday)).setText (sDay);
                    ((TextView)findViewById (R.id.tvPlanned)).setText (sPlanned);
                    ((TextView)findViewById (R.id.tvCompleted)).setText (sCompletedToday);
                    ((TextView)findViewById (R.id.tvPending)).setText (sPending);
                    //////////////////////////////
                    try {
                        // The strip is cleared first so that days missing from this reply don't
                        // keep old text.
                        for (int i=1; i<=5; ++i) {
                            int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                            int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                            ((TextView) findViewById(iResIdDay)).setText ("");
                            ((TextView) findViewById(iResIdStats)).setText ("");
                        }
                        // New 5 days summary
                        jaSummary = new JSONArray();
                        // Both lists restart empty on every load, so days from an earlier reply
                        // never carry over.
                        jaPlanned = new JSONArray();
                        for (int i=1; i<=5; ++i) {
                            // Past days are keyed "Day-1" to "Day-5" and go to the cell with the
                            // same number, so a missing "Day-2" leaves cell 2 blank while
                            // jaSummary stays packed.
                            if (jo.has ("Day-"+i)) {
                                jaSummary.put (jo.getJSONObject ("Day-"+i));
                                JSONObject joSummary = jo.getJSONObject ("Day-"+i);
                                String sDay1 = joSummary.getString ("Day");
                                String sDate1 = joSummary.getString ("Date");
                                JSONArray jaStats = joSummary.getJSONArray ("Stats");
                                String sStats = "";
                                for (int j=0; j<jaStats.length(); ++j) {
                                    sStats += jaStats.getJSONObject (j).getString ("Audits") + " " +
                                            jaStats.getJSONObject (j).getString ("Stage") + "\n";
                                }
                                ////////////////
                                int iResIdDay = getResources().getIdentifier("tvDay"+i, "id", getPackageName());
                                int iResIdStats = getResources().getIdentifier("tvStats"+i, "id", getPackageName());
                                ((TextView) findViewById(iResIdDay)).setText (sDay1);
                                findViewById(iResIdDay).setContentDescription(sDate1);
                                ((TextView) findViewById(iResIdStats)).setText (sStats);
                                findViewById(iResIdStats).setContentDescription(sDate1);
                            }
                        } // for loop

                        // Becomes true when a planned day's Date equals sAuditsDate, meaning the
                        // user opened a planned day, so the strip should switch to planned days.
                        boolean bLoaded = false;
                        if (!bLoaded) {
                            // New 5 days schedule
                            for (int i = 1; i <= 5; ++i) {
                                if (jo.has ("Day+" + i)) {
                                    jaPlanned.put (jo.getJSONObject ("Day+" + i));
                                    if (jo.getJSONObject ("Day+" + i).getString ("Date").equalsIgnoreCase (sAuditsDate))
                                        bLoaded = true;
                                }
                            } // for loop

                            // With no planned days the toggle is blanked, so toggleSchedule
                            // ignores taps and the summary stays on screen.
                            if (jaPlanned.length () == 0)
                                ((TextView) findViewById (R.id.tvDay6)).setText ("");

                            else if (bLoaded) {
                                ((TextView) findViewById (R.id.tvDay6)).setText (bLoaded ? ">" : "<");
                                // The toggle is set to ">" and toggleSchedule flips it to "<" and
                                // draws jaPlanned; in the else branch it reads ">" and the
                                // summaries drawn above stay.
                                toggleSchedule (findViewById (R.id.tvDay6));
                            } else {
                                ((TextView) findViewById (R.id.tvDay6)).setText (bLoaded ? "<" : ">");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace ();
                    }
                    /////////////////////////////////////////////////////////
                    try {
                        // Clear all grid layouts
                        ArrayList<GridLayout> alGrid = new ArrayList<GridLayout> (12);
                        alGrid.clear();
                        // List order must match each audit's "Block" value: index 0 is gl12am, 1
                        // is gl02am, on to 11, which is gl10pm.
                        alGrid.add ((GridLayout) findViewById (R.id.gl12am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl02am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl04am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl06am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl08am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl10am));
                        alGrid.add ((GridLayout) findViewById (R.id.gl12pm));
                        alGrid.add ((GridLayout) findViewById (R.id.gl02pm));
                        alGrid.add ((GridLayout) findViewById (R.id.gl04pm));
                        alGrid.add ((GridLayout) findViewById (R.id.gl06pm));
                        alGrid.add ((GridLayout) findViewById (R.id.gl08pm));
                        alGrid.add ((GridLayout) findViewById (R.id.gl10pm));
                        // Running animations are cleared before the views are removed, so old
                        // blinking buttons stop; each grid is then emptied and refilled below.
                        for (int i=0; i<12; ++i) {
                            int iChildCount = alGrid.get (i).getChildCount();
                            for (int j=0; j<iChildCount; ++j) {
                                alGrid.get (i).getChildAt (j).clearAnimation();
                            }
                            alGrid.get (i).removeAllViews();
                        }
                        ///////////////////////////////////////////////////////////
                        int iPadding = 11; int iPaddingV = 3; int iMargin = 5; int iTextSize = 15;
                        int[] iSettings = Common.getSettings (getBaseContext());
                        // The third settings value picks the sizes. At most 600 gives padding 9/2,
                        // margin 3 and text 12; at least 900 keeps padding 11/3 and margin 5 with
                        // text 14; 700 keeps every default, including text 15.
                        if (iSettings[2] <= 600) {
                            iPadding = 9; iPaddingV = 2; iMargin = 3; iTextSize = 12;
                        }
                        if (iSettings[2] >= 900) {
                            iTextSize = 14;
                        }
                        //////////////////////////////////////////////
                        // Audit Button Animation
                        AlphaAnimation blinkAnimation= new AlphaAnimation(1.0f, 0.0f);
                        // One shared animation fades alpha from 1 to 0 over 600 ms and reverses
                        // without end, so each fade out and back in takes 1200 ms.
                        blinkAnimation.setDuration(600);
                        blinkAnimation.setInterpolator(new LinearInterpolator());
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        //////////////////////////////////////////////
                        // Check if same device
                        String deviceId = Common.getDeviceId(AuditorMode.this);
                        // Per-audit preference keys: the audit code maps to its local status, and
                        // the code plus "Started" maps to "Y" when the audit was started on this
                        // device.
                        SharedPreferences prefs = getSharedPreferences ("MgfInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit ();
                        //////////////////////////////////////////////
                        JSONArray jaAudits = jo.getJSONArray ("Audits");
                        for (int i=0; i < jaAudits.length(); ++i) {
                            // DeviceId names the device that began the audit; with Completed, it
                            // decides below whether this phone may open it.
                            String sDeviceId = jaAudits.getJSONObject(i).getString("DeviceId");
                            String sAuditCode = jaAudits.getJSONObject(i).getString("AuditCode");
                            String sStyleId = jaAudits.getJSONObject(i).getString("StyleId");
                            String sAuditStage = jaAudits.getJSONObject(i).getString("AuditStage");
                            String sAuditStageText = jaAudits.getJSONObject(i).getString("AuditStageText");
                            String sAuditResult = jaAudits.getJSONObject(i).getString("AuditResult");
                            String sReportId = jaAudits.getJSONObject(i).getString("ReportId");
                            String sOnGoing = jaAudits.getJSONObject(i).getString("OnGoing");
                            String sColor = jaAudits.getJSONObject(i).getString("Color");
                            String sBlock = jaAudits.getJSONObject(i).getString("Block");
                            String sCompleted = jaAudits.getJSONObject(i).getString("Completed");
                            String sSampleSize = jaAudits.getJSONObject(i).getString("SampleSize");
                            String sPublished = jaAudits.getJSONObject(i).getString("Published");
                            //////////////////////////////////////////////
                            // Locally stored audit status
                            String sAuditStatus = prefs.getString(sAuditCode, "");
                            // Defaults to "N", so an audit never started here does not blink for
                            // this reason.
                            String sAuditStartedOnDevice = prefs.getString(sAuditCode+"Started", "N");

                            //////////////////////////////////////////////
                            // Audit already has a result
                            if (sAuditResult.equalsIgnoreCase ("") == false) {
                                // An audit with a result drops its on-going and local flags, so it
                                // never blinks and its border follows the result rather than the
                                // on-going gray.
                                sOnGoing = "";
                                sAuditStartedOnDevice = "";
                                sAuditStatus = "";
                            }

                            /////////////////////////////////
                            Button bt = new Button(AuditorMode.this);

                            // Gray text for FI, ST, S, I and OF stages
                            if (sAuditStage.equalsIgnoreCase("FI") || sAuditStage.equalsIgnoreCase("ST") ||
                                sAuditStage.equalsIgnoreCase("S") || sAuditStage.equalsIgnoreCase("I")|| sAuditStage.equalsIgnoreCase("OF")) {
                                // Text color: gray for the listed stages, darker gray for an empty
                                // stage and white for any other stage.
                                bt.setTextColor(Color.parseColor("#666666"));
                            } else {
                                // check if audit has a blank stage
                                if( sAuditStage.equalsIgnoreCase("") == true) {
                                    bt.setTextColor(Color.parseColor("#444444"));
                                } else {
                                    bt.setTextColor(Color.parseColor("#ffffff"));
                                }
                            }
                            /////////////////////////////////
                            bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, iTextSize);
                            bt.setText (sAuditCode);
                            bt.setPadding (iPadding, iPaddingV, iPadding, iPaddingV);
                            // The content description tells the tap handler what to do: "Y" opens
                            // KpiMode, "D" (set below) blocks the audit, and any other value is
                            // the style id passed to AuditView.
                            bt.setContentDescription (sCompleted.equalsIgnoreCase ("Y") ? "Y" : sStyleId);
                            //////////////////////////////////////////////
                            // if current device is not the same with device which has already started this audit and this audit has not been completed, then disabled this button
                            if(!sDeviceId.equalsIgnoreCase("") && sDeviceId.equalsIgnoreCase(deviceId) == false && sCompleted.equalsIgnoreCase("Y") == false) {
                                // A non-empty DeviceId that differs from this device, ignoring
                                // case, blocks an audit that is not yet completed.
                                bt.setContentDescription ("D");
                            }
                            //////////////////////////////////////////////

                            Log.e("sOnGoing", sAuditCode+" : "+sOnGoing+" : "+sAuditResult);
                            // The 3 px border is gray while on-going, green for "P", red for "F",
                            // and otherwise the fill color, so it does not show.
                            GradientDrawable drawable = new GradientDrawable ();
                            drawable.setColor (Color.parseColor (sColor));
                            if (sOnGoing.equalsIgnoreCase ("Y")) {
                                drawable.setStroke(3, Color.parseColor ("#777777"));
                            } else {
                                if (sAuditResult.equalsIgnoreCase ("P")) {
                                    drawable.setStroke(3, Color.parseColor ("#83ae00"));
                                } else if (sAuditResult.equalsIgnoreCase ("F")) {
                                    drawable.setStroke(3, Color.parseColor ("#fc0307"));
                                } else {
                                    drawable.setStroke(3, Color.parseColor (sColor));
                                }
                            }
                            bt.setBackgroundColor (Color.parseColor (sColor));
                            // The drawable replaces the plain background color set just above, so
                            // the drawable's own fill is what shows.
                            bt.setBackgroundDrawable (drawable);

                            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                            param.setMargins (iMargin, iMargin, iMargin, iMargin);
                            // Block picks the time-slot grid; for example, Block "4" places the
                            // button in gl08am.
                            alGrid.get (Integer.valueOf (sBlock)).addView (bt, param);
                            //////////////////////////////////
                            if (sAuditsDate.equalsIgnoreCase (sToday) && (sOnGoing.equalsIgnoreCase ("Y") || sAuditStatus.equalsIgnoreCase ("C") || sAuditStartedOnDevice.equalsIgnoreCase ("Y"))) {
                                // Blinks only on today's schedule, and only when the audit is
                                // on-going, locally marked "C", or started on this device.
                                bt.startAnimation (blinkAnimation);
                            }
                            //////////////////////////////////
                            if (sCompleted.equalsIgnoreCase ("Y")) {
                                // Only completed audits get a tag and a long-press.
                                // registerForContextMenu followed by openContextMenu calls
                                // onCreateContextMenu with this button.
                                bt.setTag (new Audit (sAuditCode, sAuditStageText, sAuditResult, sAuditsDate, sColor, sReportId, sSampleSize, sPublished));
                                bt.setOnLongClickListener( v->{
                                    registerForContextMenu (v);
                                    openContextMenu (v);
                                    //////////////
                                    return true;
                                });
                            }
                            // Taps are checked in order: the "D" device block, then the local
                            // status read from preferences at tap time, then completed versus not.
                            bt.setOnClickListener(view -> {
                                Button button = (Button) view;
                                String sAuditCode1 = button.getText ().toString();
                                // Text after " (" is cut off before the lookup, so "AB12 (2)"
                                // becomes "AB12"; text without that marker is used as it is.
                                if (sAuditCode1.contains(" (")) {
                                    sAuditCode1 = sAuditCode1.substring (0, sAuditCode1.indexOf (" ("));
                                }
                                //////////////////////////////////////////////
                                String sAuditStatus1 = prefs.getString(sAuditCode1, "");
                                Log.e("sAuditStatus", sAuditStatus1);
                                //////////////////////////////////////////////
                                if (button.getContentDescription().toString().equalsIgnoreCase("D")) {
                                    Toast.makeText(getBaseContext(), "Sorry, You cannot conduct selected Audit on this Phone. Please use same phone which is used for Scheduling.", Toast.LENGTH_LONG).show();
                                } else if (sAuditStatus1.equalsIgnoreCase ("S") || sAuditStatus1.equalsIgnoreCase ("C")) {
                                    // A local status of "S" or "C" blocks reopening, even when the
                                    // reply already holds a result for this audit.
                                    Toast.makeText (getBaseContext(), "Audit completed, wait for report sync.", Toast.LENGTH_LONG).show();
                                } else {
                                    /////////////////////////////////////////////////////////////////////////////////////////////////////
                                    // If audit has been completed, show KPI mode. otherwise show audit view
                                    if (button.getContentDescription().toString().equalsIgnoreCase("Y")) {
                                        // KpiMode gets the full button text, not the cut-down
                                        // code.
                                        Intent intent = new Intent(getApplicationContext(), KpiMode.class);
                                        intent.putExtra("AuditCode", button.getText().toString());
                                        startActivity(intent);
                                    } else {
                                        // if there are some pending images of the current audit
                                        if(!isDone(sAuditCode)) {
                                            // AuditView gets the cut-down code, the schedule date
                                            // and the style id; isDone is called with the code
                                            // captured when the button was built.
                                            Intent intent = new Intent(getApplicationContext(), AuditView.class);
                                            intent.putExtra("AuditCode", sAuditCode1);
                                            intent.putExtra("AuditDate", sAuditsDate);
                                            intent.putExtra("StyleId", button.getContentDescription().toString());
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(getApplicationContext(), AuditView.class);
                                            intent.putExtra("AuditCode", sAuditCode1);
                                            intent.putExtra("AuditDate", sAuditsDate);
                                            intent.putExtra("StyleId", button.getContentDescription().toString());
                                            startActivity(intent);
                                        }
                                    }
                                }

                            });
                        } // for loop
                        //////////////////////////////////////////////

                        // Move to specific spot
                        ScrollView svSchedule = findViewById (R.id.svSchedule);

                        // Scrolls to the parent of the fifth grid, gl08am, so the list opens at
                        // that slot; that parent must be a FrameLayout or the cast fails.
                        FrameLayout flBlock = (FrameLayout) alGrid.get (4).getParent();
                        svSchedule.smoothScrollTo (0, flBlock.getTop());

                    } catch (JSONException e) {
                        // A missing field in an audit entry stops the button build there and shows
                        // this toast; buttons already added stay.
                        Toast.makeText (getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A reply whose Status is not OK, including the offline no-cache object, shows
                    // the server's Message.
                    Toast.makeText (getBaseContext(), jo.getString ("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText (getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            //////////////////////////////
            try {
                // Runs after success and failure alike, closing the box shown by onResume or
                // daySchedule.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace ();
            }
        } // onPostExecute
    } // GetSchedule

} // AuditorMode
