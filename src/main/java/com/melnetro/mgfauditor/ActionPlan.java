/*
 * Shows the defects logged for one audit, collects a corrective action plan (CAP) text for each
 * one, and saves them. onCreate reads the audit details from the intent, shows a progress box and
 * starts GetDefects. When Edit is not "Y", GetDefects builds the defect list from files in the
 * local audit directory; when it is "Y", it posts to the server. It then either fills a table with
 * three rows per defect or, if there are no defects, returns straight to AuditorMode. save() reads
 * the CAP fields back from that table and runs SaveActionPlan, which marks the local audit files
 * final or posts the plan online. The fields sEdit and sAuditCode decide the mode and the
 * directory for every step, and pbLoading is shared by both background tasks.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the audit context received through the intent; the nested GetDefects and
 * SaveActionPlan tasks read these fields from background threads.
 */
public class ActionPlan extends HeaderFooter
{
    /**
     * sEdit equal to "Y" (any case) selects online editing against the server; any other value,
     * including a missing extra, selects the local-file flow. sColor is passed to
     * Color.parseColor, so it must be a colour string that method accepts.
     */
    private String sAuditCode, sAuditStage, sReportId, sColor, sEdit, sAuditResult, sAuditDate;
    private int iSampleSize = 0, iChecked = 0, iDefectsAllowed = 0;
    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_plan);

        // With no logged-in user the screen is closed and nothing below runs.
        if(App.sUser.equalsIgnoreCase("")) {
            finish();
            return;
        }

        ((ImageView)findViewById(R.id.ivAuditorMode)).setImageResource(R.mipmap.auditor_mode2);

        Intent intent = getIntent();
        sAuditCode = intent.getStringExtra("AuditCode");
        sAuditStage = intent.getStringExtra("AuditStage");
        sReportId = intent.getStringExtra("ReportId");
        sColor = intent.getStringExtra("Color");
        sEdit = intent.getStringExtra("Edit");
        iSampleSize = intent.getIntExtra("SampleSize", 0);
        iChecked = intent.getIntExtra("Checked", 0);
        sAuditResult = intent.getStringExtra("AuditResult");
        sAuditDate = intent.getStringExtra("AuditDate");
        iDefectsAllowed = intent.getIntExtra("DefectsAllowed", 0);

        // Turning a missing extra into "" lets every later sEdit.equalsIgnoreCase call run without
        // a null check, and it puts the screen in local-file mode.
        if(sEdit==null) sEdit = "";
        Log.e("Edit", sEdit);

        ((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((TextView)findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView)findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
        // Keeps the keyboard closed when the screen opens, even though the table will contain
        // focusable CAP fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The box shown here is dismissed at the end of GetDefects.onPostExecute, whatever the
        // outcome.
        pbLoading = ProgressBox.show(this);
        new GetDefects().execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // There is no return after finish(), so the internet check below still runs in the same
        // call.
        if(App.sUser.equalsIgnoreCase(""))
            finish();

        // Only online edit mode needs a connection; local mode works from files, so no warning is
        // shown in that case.
        if(!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y"))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs when the save button is pressed. It gathers one {Id, Cap} object per defect into a JSON
     * array and passes it, with the free-text Others field, to SaveActionPlan.
     */
    public void save(View view)
    {
        String sOthers = ((EditText)findViewById(R.id.etOthers)).getText().toString();
        JSONArray jsonDefects = new JSONArray();

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tlDefects);
        // GetDefects appends three rows per defect: name, type, CAP. On an otherwise empty table,
        // the CAP rows are at indices 2, 5, 8 and so on. For example, two defects give six
        // children and the loop visits 2 and 5.
        for(int i=2; i<tableLayout.getChildCount(); i+=3)
        {
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            // Child 0 of a CAP row is the empty spacer LinearLayout, so the EditText is child 1.
            EditText etCap = (EditText) row.getChildAt(1);

            try
            {
                JSONObject jsonDefect = new JSONObject();
                // The content description was set to the defect's Id when the row was built, which
                // ties each CAP back to its defect.
                jsonDefect.put("Id", etCap.getContentDescription().toString());
                jsonDefect.put("Cap", etCap.getText());
                jsonDefects.put(jsonDefect);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Disabling the button stops a second submit while the task runs; onPostExecute enables it
        // again on every failure path.
        findViewById(R.id.btnSave).setEnabled(false);
        pbLoading = ProgressBox.show(ActionPlan.this);
        new SaveActionPlan().execute(sOthers, jsonDefects.toString());
    }

    /**
     * Back is swallowed, so the screen can only be left through a save, a load error, or the
     * automatic return when no defects exist.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Params[0] is the Others text and Params[1] is the CAP JSON array string. The result is
     * always a JSON text with Status and Message, handled by onPostExecute.
     */
    private class SaveActionPlan extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... Params)
        {
            // The canned replies use single quotes, which the org.json parser accepts, so they go
            // through the same parsing as server replies.
            if(!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y"))
                return "{'Status':'ERROR','Message':'Internet is required to perform this action!'}";

            String path = Common.getAuditDir(ActionPlan.this, sAuditCode, true);
            final File mydir = new File(path);
            File myFile;

            // The same values are written to action-plan.txt in local mode or posted to the server
            // in edit mode.
            ContentValues values = new ContentValues();
            values.put("AuditCode", sAuditCode);
            values.put("Others", Params[0]);
            values.put("Cap", Params[1]);
            values.put("Done", "Y");

            // Local mode: it marks every per-audit file as finished, records the plan on disk, and
            // never calls the server.
            if(!sEdit.equalsIgnoreCase("Y"))
            {
                try
                {
                    // The directory is created first so that completed.txt can be written even on
                    // a fresh audit. A failure here is only logged, and saving continues.
                    mydir.mkdirs();
                    myFile = new File(path+"/"+"completed.txt");

                    JSONObject jsonObject = new JSONObject();
                    SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                    jsonObject.put("User", mPrefs .getString("User", ""));
                    jsonObject.put("AuditCode", sAuditCode);
                    jsonObject.put("Latitude", App.LATITUDE);
                    jsonObject.put("Longitude", App.LONGITUDE);

                    BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                    writer.write(jsonObject.toString());
                    writer.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Picks up defect-*.txt files, matching the prefix and suffix in any case.
                String[] listFiles = mydir.list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        if (name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt"))
                            return true;
                        return false;
                    }
                });

                for (int i=0; i<listFiles.length; i++)
                {
                    JSONObject jsonObject = new JSONObject();
                    myFile = new File(path + "/" + listFiles[i]);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    if (myFile.exists())
                    {
                        try
                        {
                            BufferedReader br = new BufferedReader(new FileReader(myFile));
                            while ((line = br.readLine()) != null)
                                sb.append(line);

                            br.close();
                            if(!sb.toString().equalsIgnoreCase(""))
                            {
                                // Each defect record is stamped Final=Y and its picture file,
                                // named by its "Pic" field, is deleted. If "Pic" is missing,
                                // getString throws, and the file is left unstamped because the
                                // exception is only logged.
                                jsonObject = new JSONObject(sb.toString());
                                jsonObject.put("Final", "Y");

                                //Delete the image file
                                String path1 = Common.getAuditDir(ActionPlan.this, sAuditCode, true);
                                File imageFile = new File(path1, jsonObject.getString("Pic"));
                                if(imageFile.exists())
                                    imageFile.delete();

                                // FileWriter truncates the file, so the stamped JSON fully
                                // replaces the old content.
                                BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                                writer.write(jsonObject.toString());
                                writer.close();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("defectEx", e.toString());
                        }
                    }
                }

                // Picture records receive the same Final=Y stamp as defect records, but no image
                // file is removed for them.
                listFiles = mydir.list((dir, name) -> name.toLowerCase().startsWith("picture-") && name.toLowerCase().endsWith(".txt"));
                for (int i=0; i<listFiles.length; i++)
                {
                    JSONObject jsonObject = new JSONObject();
                    myFile = new File(path + "/" + listFiles[i]);

                    StringBuilder sb = new StringBuilder();
                    String line;
                    if (myFile.exists())
                    {
                        try
                        {
                            BufferedReader br = new BufferedReader(new FileReader(myFile));
                            while ((line = br.readLine()) != null)
                                sb.append(line);

                            br.close();
                            if(!sb.toString().equalsIgnoreCase(""))
                            {
                                jsonObject = new JSONObject(sb.toString());
                                jsonObject.put("Final", "Y");

                                BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                                writer.write(jsonObject.toString());
                                writer.close();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Log.e("picEx", e.toString());
                        }
                    }
                }

                // comments.txt, if present and not empty, is rewritten with Done=Y. A missing file
                // is skipped silently.
                File commentsFile = new File(path+"/"+"comments.txt");
                StringBuilder sb = new StringBuilder();
                String line;
                JSONObject jsonObject = new JSONObject();

                if (commentsFile.exists())
                {
                    try
                    {
                        BufferedReader br = new BufferedReader(new FileReader(commentsFile));
                        while ((line = br.readLine()) != null)
                            sb.append(line);

                        br.close();
                        if(!sb.toString().equalsIgnoreCase(""))
                        {
                            jsonObject = new JSONObject(sb.toString());
                            jsonObject.put("Done", "Y");

                            BufferedWriter writer = new BufferedWriter(new FileWriter(commentsFile));
                            writer.write(jsonObject.toString());
                            writer.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("picEx", e.toString());
                    }
                }

                myFile = new File(path+"/"+"action-plan.txt");
                SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                // Stores status "C" under the audit code. commit() writes synchronously, which is
                // acceptable here because this runs off the UI thread.
                prefsEditor.putString(sAuditCode, "C");
                prefsEditor.commit();

                // This repeats the enclosing test, so local saving always returns from inside this
                // block and never reaches the POST below.
                if(!sEdit.equalsIgnoreCase("Y"))
                {
                    File defectsFile = new File(path + "/" + "defects.txt");

                    try
                    {
                        jsonObject = new JSONObject();
                        // Every entry in values (AuditCode, Others, Cap, Done) is copied as a
                        // string, so Cap is stored as the JSON array text, not as a nested array.
                        for (Map.Entry<String, Object> entry : values.valueSet())
                            jsonObject.put(entry.getKey(), entry.getValue().toString());

                        jsonObject.put("User", mPrefs.getString("User", ""));
                        BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                        writer.write(jsonObject.toString());
                        writer.close();

                        // Deleting defects.txt after the plan is written means a later GetDefects
                        // finds no file. It then returns an empty list, and the screen goes
                        // straight back to AuditorMode.
                        if(defectsFile.exists())
                            defectsFile.delete();

                        return "{'Status':'OK','Message':'Corrective Action Plan Saved Successfully!'}";
                    }
                    catch (Exception e)
                    {
                        // Only a failure while writing action-plan.txt produces an error here;
                        // failures on the earlier files were only logged.
                        return "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
                    }
                }
            }

            //Online Mode
            return API.POST("quonda2/save-cap.php", values, false);
        }

        /**
         * On Status OK it shows the message, writes an empty sync.txt in the audit directory,
         * stores the API call count, and opens AuditorMode. On any other status, or an unparseable
         * reply, it re-enables Save so the user can retry.
         */
        @Override
        protected void onPostExecute(String response)
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);
                if(jsonResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();

                    String path = Common.getAuditDir(ActionPlan.this, sAuditCode, true);
                    try
                    {
                        File myFile = new File(path, "sync.txt");
                        BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                        writer.write("");
                        writer.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = mPrefs.edit();
                    // The count is saved as a string under the key audit code + "ApiCallsCount"
                    // before leaving the screen.
                    prefsEditor.putString(sAuditCode+"ApiCallsCount", String.valueOf(Common.getApiCallsCount(getApplicationContext(), sAuditCode)));
                    prefsEditor.apply();
                    Log.e("apiCallsCount2", String.valueOf(Common.getApiCallsCount(getApplicationContext(), sAuditCode))+":");

                    // CLEAR_TASK and CLEAR_TOP are combined because setFlags sets the first and
                    // addFlags adds the second.
                    Intent intent = new Intent(ActionPlan.this, AuditorMode.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    findViewById(R.id.btnSave).setEnabled(true);
                    Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e)
            {
                findViewById(R.id.btnSave).setEnabled(true);
                Toast.makeText(getBaseContext(),"An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try
            {
                // Hiding the progress box is attempted on every path; any exception from it is
                // only printed, so it cannot stop the task from finishing.
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Produces a JSON text with Status, Defects and Others for onPostExecute. Each defect carries
     * Id, Defect, Type, Nature, Count and CAP.
     */
    private class GetDefects extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... Params)
        {
            if(!Common.checkInternetConnection(getBaseContext()) && sEdit.equalsIgnoreCase("Y"))
                return "{'Status':'ERROR','Message':'Internet is required to perform this action!'}";

            if(!sEdit.equalsIgnoreCase("Y")) //Get from local directory
            {
                String path = Common.getAuditDir(ActionPlan.this, sAuditCode, true);
                final File mydir = new File(path);
                String line;
                File myFile;

                // If defects.txt is missing or unreadable, the array stays empty and an OK reply
                // with no defects is returned.
                myFile = new File(path+"/"+"defects.txt");
                JSONArray jsonDefect = new JSONArray();
                if(myFile.exists() && myFile.canRead()) //file exists and is readable
                {
                    try
                    {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new FileReader(myFile));
                        while ((line = br.readLine()) != null)
                            sb.append(line);
                        br.close();

                        if(!sb.toString().equalsIgnoreCase("")) //defects present
                        {
                            // Defect types and codes are read from JSON strings cached in
                            // preferences. An empty cache makes new JSONArray("") throw, which
                            // turns into an error reply.
                            SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                            String defTypes = mPrefs.getString("DefectTypes", "");
                            String defCodes = mPrefs.getString("DefectCodes", "");

                            ArrayList<KeyValue> defectTypes = new ArrayList<>();
                            ArrayList<KeyValue> defectCodes = new ArrayList<>();

                            try //Get defect types
                            {
                                JSONArray resultTypes = new JSONArray(defTypes);
                                for (int i = 0; i < resultTypes.length(); i++)
                                {
                                    String id = resultTypes.getJSONObject(i).getString("id");
                                    String name = resultTypes.getJSONObject(i).getString("name");
                                    String stages = resultTypes.getJSONObject(i).getString("stages");
                                    String reports = resultTypes.getJSONObject(i).getString("reports");

                                    // Splitting "" yields one empty element, which is why an empty
                                    // stages string is handled by the explicit check below rather
                                    // than by the loop.
                                    String[] arrStages = stages.split(",");
                                    String[] arrReports = reports.split(",");

                                    boolean blnStagePresent = false;
                                    boolean blnReportPresent = false;

                                    // A type is kept when its stages list is empty or contains the
                                    // audit stage, and its reports list contains the report id;
                                    // both comparisons ignore case. For example, stages
                                    // "FINAL,INLINE" with stage "final" and reports "3,7" with id
                                    // "7" is kept.
                                    if(!stages.equalsIgnoreCase("")) //stages exist
                                    {
                                        for(int k=0; k<arrStages.length; k++)
                                            if(arrStages[k].equalsIgnoreCase(sAuditStage)) //found in stages
                                            {
                                                blnStagePresent = true;
                                                break;
                                            }
                                    }
                                    else
                                        blnStagePresent = true;

                                    for(int l=0; l<arrReports.length; l++)
                                        if(arrReports[l].equalsIgnoreCase(sReportId)) //found in reports
                                        {
                                            blnReportPresent = true;
                                            break;
                                        }

                                    if(blnReportPresent && blnStagePresent)
                                    {
                                        try
                                        {
                                            name = new String(name.getBytes(), StandardCharsets.UTF_8); //utf8 decode
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        defectTypes.add(new KeyValue(id,name));
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                            }

                            try //get the defect codes
                            {
                                // Codes are grouped by report. Only the first group whose report
                                // matches is read, because the break below stops the outer loop.
                                JSONArray resultCodes = new JSONArray(defCodes);
                                for (int i = 0; i < resultCodes.length(); i++)
                                {
                                    if(resultCodes.getJSONObject(i).getString("report").equalsIgnoreCase(sReportId))
                                    {
                                        JSONArray jsonArrCodes = resultCodes.getJSONObject(i).getJSONArray("codes");
                                        for(int j=0; j<jsonArrCodes.length(); j++)
                                        {
                                            String id = jsonArrCodes.getJSONObject(j).getString("id");
                                            jsonArrCodes.getJSONObject(j).getString("type");
                                            String defect = jsonArrCodes.getJSONObject(j).getString("defect");
                                            String stages = jsonArrCodes.getJSONObject(j).getString("stages");
                                            String[] arrStages = stages.split(",");

                                            boolean blnStagePresent = false;

                                            // The stage rule is the same as for types: an empty
                                            // stages string accepts the code for every stage.
                                            if(!stages.equalsIgnoreCase("")) //stages exist
                                            {
                                                for(int k=0; k<arrStages.length; k++)
                                                    if(arrStages[k].equalsIgnoreCase(sAuditStage)) //found in stages
                                                    {
                                                        blnStagePresent = true;
                                                        break;
                                                    }
                                            }
                                            else
                                                blnStagePresent = true;

                                            if(blnStagePresent)
                                            {
                                                try
                                                {
                                                    defect = new String(defect.getBytes(), StandardCharsets.UTF_8); //utf8 decode
                                                }
                                                catch (Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                                defectCodes.add(new KeyValue(id, defect));
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                            }

                            // Each saved entry in defects.txt supplies Nature, DefectCode,
                            // DefectType and DateTime; a missing key throws and yields the error
                            // reply.
                            JSONArray jsonSaved = new JSONArray(sb.toString());
                            for (int i=0; i<jsonSaved.length(); i++)
                            {
                                String sNature = jsonSaved.getJSONObject(i).getString("Nature");
                                String sDefectCode = jsonSaved.getJSONObject(i).getString("DefectCode");
                                String sDefectType = jsonSaved.getJSONObject(i).getString("DefectType");
                                // Nature "1" becomes Major and "2" becomes Critical; every other
                                // value, such as "0" or "", becomes Minor.
                                sNature = sNature.equalsIgnoreCase("1") ? "Major" : (sNature.equalsIgnoreCase("2") ? "Critical" : "Minor");

                                //Get Defect Code Name from the set
                                for(int k=0; k<defectCodes.size(); k++)
                                {
                                    // When no code matches, sDefectCode keeps the raw id, so
                                    // unmatched defects are shown and de-duplicated by their id.
                                    if(defectCodes.get(k).getKey().equalsIgnoreCase(sDefectCode))
                                    {
                                        sDefectCode = defectCodes.get(k).getValue();
                                        break;
                                    }
                                }

                                //Get Defect Type Name from the set
                                for(int k=0; k<defectTypes.size(); k++)
                                {
                                    if(defectTypes.get(k).getKey().equalsIgnoreCase(sDefectType))
                                    {
                                        sDefectType = defectTypes.get(k).getValue();
                                        break;
                                    }
                                }

                                //Add only if the same type + defect name is not already present
                                boolean blnFlag = false;
                                // Entries are de-duplicated by defect name and type, ignoring
                                // case, and the first one wins. For example, three saved entries
                                // where two share a code and type give two rows. Count is always
                                // "1", and the Id is the first entry's DateTime.
                                for (int j=0; j<jsonDefect.length(); j++)
                                {
                                    if(sDefectCode.equalsIgnoreCase(jsonDefect.getJSONObject(j).getString("Defect")) &&
                                            sDefectType.equalsIgnoreCase(jsonDefect.getJSONObject(j).getString("Type")))
                                    {
                                        blnFlag = true;
                                        break;
                                    }
                                }

                                if(!blnFlag)
                                {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("Id", jsonSaved.getJSONObject(i).getString("DateTime"));
                                    jsonObject.put("Defect", sDefectCode);
                                    jsonObject.put("Type", sDefectType);
                                    jsonObject.put("Nature", sNature);
                                    jsonObject.put("Count", "1");
                                    jsonObject.put("CAP", "");
                                    jsonDefect.put(jsonObject);
                                }
                            }
                        }
                    }catch (Exception e)
                    {
                        return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                    }
                }

                // Local mode has no stored Others text, so it is sent empty and the EditText is
                // left as it is.
                return "{'Status':'OK','Defects':"+jsonDefect.toString()+",'Others':''}";
            }

            //Online Mode
            ContentValues values = new ContentValues();
            values.put("AuditCode", sAuditCode);
            return API.POST("quonda2/audit-defects.php", values, false);
        }

        /**
         * On OK it fills Others and either builds the defect table or, with no defects, leaves at
         * once for AuditorMode. A non-OK status or an unparseable reply shows a message and closes
         * the screen.
         */
        @Override
        protected void onPostExecute(String response)
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);
                Log.e("DefectsResponse", response);

                if(jsonResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    String sOthers = jsonResponse.getString("Others");
                    if(!sOthers.equalsIgnoreCase(""))
                        ((EditText)findViewById(R.id.etOthers)).setText(sOthers);

                    JSONArray jsonDefects = jsonResponse.getJSONArray("Defects");
                    // With nothing to plan, the audit is treated as done: in local mode a sync is
                    // started, sync.txt and the API call count are written as after a save, and
                    // the screen is left without showing the form.
                    if(jsonDefects.length()==0)
                    {
                        if(!sEdit.equalsIgnoreCase("Y"))
                            Common.syncAudits(getBaseContext(), ActionPlan.this);

                        String path = Common.getAuditDir(ActionPlan.this, sAuditCode, true);
                        try
                        {
                            File myFile = new File(path, "sync.txt");
                            BufferedWriter writer = new BufferedWriter(new FileWriter(myFile));
                            writer.write("");
                            writer.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        SharedPreferences mPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                        prefsEditor.putString(sAuditCode+"ApiCallsCount", String.valueOf(Common.getApiCallsCount(getApplicationContext(), sAuditCode)));
                        prefsEditor.apply();
                        Log.e("apiCallsCount1", String.valueOf(Common.getApiCallsCount(getApplicationContext(), sAuditCode))+":");

                        Intent intent = new Intent(ActionPlan.this, AuditorMode.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        // Each defect adds three rows in a fixed order (marker and name, type, CAP
                        // field). save() depends on this order to find the CAP fields.
                        TableLayout tableLayout = (TableLayout) findViewById(R.id.tlDefects);
                        for(int i=0; i<jsonDefects.length(); i++)
                        {
                            TableRow tableRow = new TableRow(getBaseContext());
                            LinearLayout linearLayout = new LinearLayout(getBaseContext());
                            TextView textView = new TextView(getBaseContext());

                            linearLayout.setBackgroundResource(R.drawable.defect_nature);
                            // mutate() gives this view its own copy of the drawable, so colouring
                            // one marker does not recolour the others that share the resource.
                            GradientDrawable gradientDrawableBorder = (GradientDrawable)linearLayout.getBackground().mutate();
                            // Critical is red, Major is orange, and anything else (Minor) is
                            // amber.
                            if(jsonDefects.getJSONObject(i).getString("Nature").equalsIgnoreCase("Critical"))
                                gradientDrawableBorder.setColor(Color.parseColor("#fe0000"));
                            else if(jsonDefects.getJSONObject(i).getString("Nature").equalsIgnoreCase("Major"))
                                gradientDrawableBorder.setColor(Color.parseColor("#ff6600"));
                            else
                                gradientDrawableBorder.setColor(Color.parseColor("#ffb400"));

                            tableRow.addView(linearLayout, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));

                            // A count other than "1" is appended to the name, so Count "3" shows
                            // as "name (3)". Local defects always have Count "1".
                            if(!jsonDefects.getJSONObject(i).getString("Count").equalsIgnoreCase("1"))
                                textView.setText(jsonDefects.getJSONObject(i).getString("Defect")+" ("+jsonDefects.getJSONObject(i).getString("Count")+")");
                            else
                                textView.setText(jsonDefects.getJSONObject(i).getString("Defect"));
                            textView.setTextColor(Color.parseColor("#444444"));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            textView.setPadding(10 , 0, 0, 0);
                            // The weight of 100 lets the text take the width left after the marker
                            // column.
                            tableRow.addView(textView, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100));

                            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100);
                            // The top margin is applied only to the first row of each group, which
                            // visually separates one defect from the next.
                            params.setMargins(0,20,0,0);
                            tableRow.setGravity(Gravity.CENTER_VERTICAL);

                            tableLayout.addView(tableRow, params);
                            tableRow = new TableRow(getBaseContext());

                            textView = new TextView(getBaseContext());
                            linearLayout = new LinearLayout(getBaseContext());
                            linearLayout.setPadding(0, 6, 0, 6);
                            tableRow.addView(linearLayout, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            textView.setText(jsonDefects.getJSONObject(i).getString("Type"));
                            textView.setTextColor(Color.parseColor("#888888"));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            textView.setPadding(10 , 0, 0, 2);
                            tableRow.addView(textView, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100));

                            tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100));
                            tableRow = new TableRow(getBaseContext());

                            EditText editText = new EditText(getBaseContext());
                            linearLayout = new LinearLayout(getBaseContext());
                            linearLayout.setPadding(0, 0, 0, 0);
                            tableRow.addView(linearLayout, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                    TableRow.LayoutParams.WRAP_CONTENT));
                            // The Id is stored here so that save() can read it back with
                            // getContentDescription.
                            editText.setContentDescription(jsonDefects.getJSONObject(i).getString("Id"));
                            editText.setHint("CAP");
                            editText.setCursorVisible(true);
                            editText.setFocusable(true);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setTextColor(Color.parseColor("#333333"));
                            editText.setBackgroundResource(R.drawable.edit_text);
                            // The CAP key must be present in every defect (empty locally),
                            // otherwise getString throws and the screen closes through the
                            // JSONException path.
                            editText.setText(jsonDefects.getJSONObject(i).getString("CAP"));
                            // Limits each CAP to 100 characters.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                            TableRow.LayoutParams capParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100);
                            capParams.setMargins(10 , 0, 0, 0);
                            tableRow.addView(editText, capParams);

                            tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 100));
                        }

                        // Column 0 holds the marker or spacer and keeps its natural width; column
                        // 1, which holds the text and the CAP field, stretches to fill the row.
                        tableLayout.setColumnStretchable(0, false);
                        tableLayout.setColumnStretchable(1, true);
                    }
                }else
                {
                    // Covers the missing-internet reply, local read errors and server errors
                    // alike: the message is shown and the screen closes.
                    Toast.makeText(getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(getBaseContext(),"An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }

            try
            {
                // Dismisses the box shown in onCreate; this also runs when the activity has
                // already called finish() above.
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
