/*
 * Shows the workmanship defects recorded for one audit as a list grouped under defect-type
 * headers, and lets the auditor add, edit and delete them. In edit mode (the "Edit" extra is "Y")
 * the defects come as a JSON array fetched from the server, and deletions are posted there.
 * Otherwise the defects are read from defect-*.txt files in the audit's local folder; deletions
 * remove those files and queue already-synced defects in delete-defect.txt. Adding a defect goes
 * through the camera (photo), then onActivityResult, then gotoDefect, which opens DefectDetails;
 * when that screen closes, onResume reloads the list. Each load also recomputes a pass/fail result
 * from the defect natures and stores it in comments.txt.
 */
package com.melnetro.mgfauditor;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loaded defects are kept in two lists: alDefects holds one entry per defect, and
 * alDefectTypes holds one entry per type label with its total. getList merges them into the
 * header-and-row list the adapter draws.
 */
public class AuditWorkmanshipReview extends HeaderFooter{
    RecyclerView rvDefects;
    TextView tvAddDefect;
    /**
     * sEdit is "Y" for the server-backed mode and is never null once onCreate has run. sPicture is
     * the file name, inside the audit folder, of the photo the camera was last asked to write.
     */
    String sEdit="",sPicture;
    private String sAuditCode,sSampleColor,sReportId,sAuditStage,sAuditDate,sColor;
    /**
     * An iSampleSize of 0 means no sample size was given; the add-defect check then falls back to
     * SampleChecked from progress.txt.
     */
    private int iChecked=0,iSampleSize=0;
    /**
     * Rebuilt from scratch on each getDefects call; each entry carries the per-type running count
     * set there.
     */
    ArrayList<information> alDefects =new ArrayList<>();
    /**
     * One entry per distinct type label, with the number of defects of that type as its count.
     */
    ArrayList<information> alDefectTypes =new ArrayList<>();
    RecyclerAdapter adapter;
    /**
     * Request code for DefectDetails. onActivityResult takes no action for it; onResume reloads
     * the list instead when that screen closes.
     */
    private int DEFECT_DETAILS=222;
    /**
     * Highest number of Major defects for which getDefects still records a pass.
     */
    private int iDefectsAllowed=0;
    /**
     * Flattened header-and-row list handed to the adapter. getList clears and refills this same
     * object on each reload.
     */
    ArrayList<ListItem> arrayList=new ArrayList<>();
    /**
     * Request code for the camera intent. pbLoading is the progress box shown while a server call
     * runs; it is only created in edit mode, so its other uses sit in try blocks or server-only
     * paths.
     */
    private int DEFECT_PICTURE=111; private ProgressBox pbLoading;
    /**
     * JSON array text of the audit's defects. It is set from the intent and replaced by
     * GetAuditDetailsServer after each server fetch, and it is only read in edit mode.
     */
    String sJsonDefects="";

    /**
     * Reads the audit's identity and limits from the launching intent, fills the header views and
     * wires the add-defect button. It does not load the list; onResume, which follows it, does
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_workmanship_review);
        // finish() does not end this method, so the rest of onCreate still runs before the screen
        // closes.
        if(App.sUser.equalsIgnoreCase("")){
            finish();
        }
        Intent i=getIntent();
        sAuditCode=i.getStringExtra("AuditCode");
        sReportId=i.getStringExtra("ReportId");
        sAuditStage=i.getStringExtra("AuditStage");
        sAuditDate=i.getStringExtra("AuditDate");
        sColor=i.getStringExtra("Color");
        sEdit=i.getStringExtra("Edit");
        sJsonDefects=i.getStringExtra("JsonDefects");
        sSampleColor=i.getStringExtra("SampleColor");
        // Missing int extras give 0; for SampleSize that means no sample size.
        iSampleSize=i.getIntExtra("SampleSize",0);
        iChecked=i.getIntExtra("Checked",0);
        iDefectsAllowed=i.getIntExtra("DefectsAllowed",0);
        // The capture's name comes back with a screen recreated while the camera was in front.
        if(savedInstanceState!=null) {sPicture=savedInstanceState.getString("Picture");}
        // Normalised so the many sEdit.equalsIgnoreCase calls never meet null. Any value other
        // than "Y" means local mode.
        if(sEdit==null) {sEdit = "";}

        ((TextView) findViewById(R.id.tvAuditCode)).setText(sAuditCode);
        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.mipmap.auditor_mode2);
        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        // sColor must be a colour string that Color.parseColor accepts, such as "#RRGGBB"; an
        // unparsable value throws here.
        findViewById(R.id.tvAuditStage).setBackgroundColor(Color.parseColor(sColor));

        tvAddDefect = (TextView) findViewById(R.id.tvAddDefect);
        final String auditDir= Common.getAuditDir(AuditWorkmanshipReview.this,sAuditCode,true);
        File fAuditDir=new File(auditDir);
        tvAddDefect.setOnClickListener(v -> {
            // Edit mode works against the server, so the button refuses to start without a
            // connection.
            if(sEdit.equalsIgnoreCase("Y")) {
                boolean bInternetAvailable = Common.checkInternetConnection(AuditWorkmanshipReview.this);
                if (!bInternetAvailable) {
                    Toast.makeText(AuditWorkmanshipReview.this, "No Internet connection found!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            int iCurrentDefectCount = alDefects.size();
            // A non-zero sample size caps the defect count. For example, with iSampleSize 10, a
            // tap with 9 defects listed goes on to add one, and a tap with 10 defects listed only
            // shows the message.
            if((iCurrentDefectCount >= iSampleSize) && (iSampleSize != 0)){
                Toast.makeText(AuditWorkmanshipReview.this, "You can't add defects more than sample size.", Toast.LENGTH_SHORT).show();
            }
            else{
                // Counted as 0 unless progress.txt in the audit folder supplies SampleChecked.
                int iSampleChecked = 0;
                try{
                    JSONObject oResponse;
                    File fProgress = new File(auditDir,"progress.txt");
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(fProgress));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    // progress.txt holds one JSON object, read in full. SampleChecked is stored
                    // there as a string and parsed as an int.
                    oResponse=(new JSONObject(stringBuilder.toString()));
                    if(oResponse.has("SampleChecked")){
                        iSampleChecked = Integer.parseInt(oResponse.getString("SampleChecked"));
                    }
                }
                catch(Exception e){
                    // A missing or unreadable progress.txt, or bad JSON, leaves iSampleChecked at
                    // 0. With no sample size, every add is then refused, because the defect count
                    // is always at least 0.
                    e.printStackTrace();
                }
                // Without a sample size, no more defects than checked samples may be added
                if(iSampleSize == 0 && alDefects.size() >= iSampleChecked){
                    String text = "In the sample size of "+iSampleChecked+", you have already added "+alDefects.size()+" defects, so please edit your sample size and then add more defects";
                    Toast.makeText(AuditWorkmanshipReview.this,text, Toast.LENGTH_SHORT).show();
                }
                else{
                    // Example: with no sample size, SampleChecked 5 and 4 defects listed, this
                    // call is reached. Once a fifth defect exists, the next tap shows the message
                    // instead.
                    photo();
                }
            }
        });
    }

    /**
     * Starts the camera so it writes a full-size photo straight into the audit folder; the result
     * comes back to onActivityResult under DEFECT_PICTURE. If the folder does not exist, nothing
     * happens and no message is shown.
     */
    public void photo() {
        final String auditDir = Common.getAuditDir(AuditWorkmanshipReview.this, sAuditCode, true);
        File fAuditDir = new File(auditDir);
        Uri oOutputFileUri;
        if (fAuditDir.exists()) {
            // From Android N on, StrictMode can end the app when a file URI is passed out of it.
            // The hidden disableDeathOnFileUriExposure method is called by reflection to turn that
            // off, and any failure is only logged.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                try{
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            Date currentTime = new Date();
            // Seconds since midnight by the device clock. At 14:05:09 this is 14*3600 + 5*60 + 9 =
            // 50709, giving a name such as <AuditCode>_50709.jpg.
            long timeInSec = ((currentTime.getHours() * 60 * 60) + (currentTime.getMinutes() * 60) + currentTime.getSeconds());
            sPicture=sAuditCode+"_" + timeInSec + ".jpg";
            // The authority string must match the FileProvider declared for the app, and the
            // folder must be under a path that provider exposes; otherwise getUriForFile throws.
            oOutputFileUri = FileProvider.getUriForFile(this, "com.melnetro.mgfauditor.fileprovider", new File(fAuditDir, sPicture));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, oOutputFileUri);
            // The camera app writes through the URI, so it is granted write access as well as read
            // access.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // sPicture is already set at this point, so onActivityResult and onSaveInstanceState
            // know which file this capture belongs to.
            startActivityForResult(cameraIntent, DEFECT_PICTURE);
        }
    }

    /**
     * Called after the camera reports success. When the named photo file exists in the audit
     * folder, it opens DefectDetails to describe a new defect for that photo. An empty or null
     * sPicture, or a missing file, does nothing.
     */
    public void gotoDefect() {
        File file;
        if (sPicture != null && !sPicture.equalsIgnoreCase("")) {
            String auditDir = Common.getAuditDir(AuditWorkmanshipReview.this, sAuditCode, true);
            auditDir = Common.getAuditDir(AuditWorkmanshipReview.this, sAuditCode, true);
            File fAuditDir = new File(auditDir);
            file = new File(fAuditDir, sPicture);
            if (file.exists()) {
                try{
                    // pbLoading is only created in edit mode; when it is absent or already closed,
                    // the exception is caught and logged.
                    pbLoading.dismiss();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                Intent intent = new Intent(getApplicationContext(), DefectDetails.class);
                intent.putExtra("AuditCode", sAuditCode);
                intent.putExtra("ReportId", sReportId);
                intent.putExtra("AuditStage", sAuditStage);
                intent.putExtra("AuditDate", sAuditDate);
                intent.putExtra("Color", sColor);
                intent.putExtra("SampleSize", iSampleSize);
                // For a new defect, Checked and Nature are -1 and AddDefect is set. The edit path
                // in the adapter sends the stored sample number, nature and labels instead.
                intent.putExtra("Checked", -1);
                intent.putExtra("Nature", -1);
                intent.putExtra("Picture", sPicture);
                intent.putExtra("SampleColor", "");
                intent.putExtra("Edit", sEdit);
                intent.putExtra("AddDefect","AddDefect");
                startActivityForResult(intent, DEFECT_DETAILS);
            }
        }
    }

    /**
     * Rebuilds both defect lists from the current source, counts defects per type label, derives
     * the audit result, writes it into comments.txt and gives rvDefects a new adapter. rvDefects
     * must already have been looked up by onResume. It is called on resume in local mode, after a
     * local delete, and after each server fetch in edit mode.
     */
    void getDefects(){
        final String auditDir= Common.getAuditDir(AuditWorkmanshipReview.this,sAuditCode,true);
        File fAuditdir=new File(auditDir);
        // Only names of the form defect-...txt, in any letter case, count as defect files.
        // File.list returns them in no guaranteed order.
        String[] defectFiles=fAuditdir.list((file, s) -> s.toLowerCase().startsWith("defect-") && s.toLowerCase().endsWith(".txt"));
        alDefects.clear();
        alDefectTypes.clear();
        int iMajor =0,iCritical=0;
        // Maps each type label to the number of defects of that type seen so far. The values are
        // read back through toString and parsed as ints.
        ContentValues cvHashMap = new ContentValues();
        // In edit mode the local defect files are ignored and only sJsonDefects is used.
        if(sEdit.equalsIgnoreCase("Y")){
            // One try covers the whole array, so malformed JSON or a missing key in any entry
            // stops reading at that point. Entries already added stay in the list.
            try{
                JSONArray jaDefects=new JSONArray(sJsonDefects);
                for(int i = 0; i < jaDefects.length(); i++){

                    String sNature = jaDefects.getJSONObject(i).getString("Nature");
                    String sDefectTypeLabel = jaDefects.getJSONObject(i).getString("Type");
                    // The displayed code label is "<Code> - <Defect>"; for example, Code "12" and
                    // Defect "Open seam" give "12 - Open seam".
                    String sDefectCodeLabel = jaDefects.getJSONObject(i).getString("Code") +" - "+ jaDefects.getJSONObject(i).getString("Defect");
                    String sDefectAreaLabel = jaDefects.getJSONObject(i).getString("Area");
                    String sDefectType = jaDefects.getJSONObject(i).getString("TypeId");
                    String sDefectCode = jaDefects.getJSONObject(i).getString("CodeId");
                    String sDefectArea = jaDefects.getJSONObject(i).getString("AreaId");
                    String sPicture = jaDefects.getJSONObject(i).getString("Picture");
                    String sSampleNo = jaDefects.getJSONObject(i).getString("SampleNo");
                    String sDefectIndex = jaDefects.getJSONObject(i).getString("Id");

                    information oInformation=new information();
                    oInformation.setNature(sNature);
                    oInformation.setDefectTypeLabel(sDefectTypeLabel);
                    oInformation.setDefectCodeLabel(sDefectCodeLabel);
                    // Entries with AreaId 999 (no area) show "-" instead of their area label.
                    if(sDefectArea.equalsIgnoreCase("999")){
                        oInformation.setDefectAreaLabel("-");
                    }
                    else{
                        oInformation.setDefectAreaLabel(sDefectAreaLabel);
                    }
                    oInformation.setDefectType(sDefectType);
                    oInformation.setDefectCode(sDefectCode);
                    oInformation.setDefectArea(sDefectArea);
                    oInformation.setPicture(sPicture);
                    oInformation.setSampleNo(sSampleNo);
                    oInformation.setDefectIndex(sDefectIndex);
                    oInformation.setAddDefect("");

                    // count becomes this defect's position within its type: the first defect of a
                    // type gets 1, the second gets 2, and so on. The map entry is then overwritten
                    // with this count, so it ends as the type's total.
                    int count = 1;
                    for (Map.Entry<String, Object> entry : cvHashMap.valueSet()) {
                        String key = entry.getKey();
                        int value = Integer.valueOf(entry.getValue().toString());
                        if(key.equalsIgnoreCase(sDefectTypeLabel)){
                            count = count + value;
                            break;
                        }
                    }
                    // Nature "2" is Critical and "1" is Major. Any critical defect sets iCritical
                    // to 1, majors are counted, and other natures such as "0" do not affect the
                    // result.
                    if(sNature.equalsIgnoreCase("2")){
                        iCritical =1;
                    }
                    else if(sNature.equalsIgnoreCase("1")){
                        iMajor++;
                    }
                    cvHashMap.put(sDefectTypeLabel, count);
                    oInformation.setCount(String.valueOf(count));
                    alDefects.add(oInformation);

                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        else{
            // Each file gets its own try, so a broken or unreadable file is skipped and the rest
            // are still listed.
            for (String sDefectFile : defectFiles) {
                try{
                    JSONObject oDefect = new JSONObject();
                    File fDefect = new File(auditDir, sDefectFile);
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(fDefect));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    // An empty defect file is skipped without adding a row.
                    if (!(stringBuilder.toString()).equalsIgnoreCase("")) {
                        oDefect = (new JSONObject(stringBuilder.toString()));
                    } else {
                        continue;
                    }
                    String sNature = oDefect.getString("Nature");
                    String sDefectTypeLabel = oDefect.getString("DefectTypeLabel");
                    String sDefectCodeLabel = oDefect.getString("DefectCodeLabel");
                    String sDefectAreaLabel = oDefect.getString("DefectAreaLabel");
                    String sDefectType = oDefect.getString("DefectType");
                    String sDefectCode = oDefect.getString("DefectCode");
                    String sDefectArea = oDefect.getString("DefectArea");
                    String sPicture = oDefect.getString("Pic");
                    String sSampleNo = oDefect.getString("SampleNo");
                    String sDefectIndex = oDefect.getString("DefectIndex");
                    String sAddDefect = "";
                    // AddDefect is optional in local files and defaults to the empty string.
                    if (oDefect.has("AddDefect")) {
                        sAddDefect = oDefect.getString("AddDefect");
                    }
                    information oInformation = new information();
                    oInformation.setNature(sNature);
                    oInformation.setAddDefect(sAddDefect);
                    oInformation.setDefectTypeLabel(sDefectTypeLabel);
                    oInformation.setDefectCodeLabel(sDefectCodeLabel);
                    // A stored area label equal to "Select Defect Area" is treated as no area and
                    // shown as "-".
                    if (sDefectAreaLabel.equalsIgnoreCase("Select Defect Area")) {
                        oInformation.setDefectAreaLabel("-");
                    } else {
                        oInformation.setDefectAreaLabel(sDefectAreaLabel);
                    }
                    oInformation.setDefectType(sDefectType);
                    oInformation.setDefectCode(sDefectCode);
                    oInformation.setDefectArea(sDefectArea);
                    oInformation.setPicture(sPicture);
                    oInformation.setSampleNo(sSampleNo);
                    oInformation.setDefectIndex(sDefectIndex);
                    int count = 1;
                    for (Map.Entry<String, Object> entry : cvHashMap.valueSet()) {
                        String key = entry.getKey();
                        int value = Integer.valueOf(entry.getValue().toString());
                        if (key.equalsIgnoreCase(sDefectTypeLabel)) {
                            count = count + value;
                            break;
                        }
                    }
                    if (sNature.equalsIgnoreCase("2")) {
                        iCritical = 1;
                    } else if (sNature.equalsIgnoreCase("1")) {
                        iMajor++;
                    }
                    cvHashMap.put(sDefectTypeLabel, count);
                    oInformation.setCount(String.valueOf(count));
                    alDefects.add(oInformation);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        // The audit passes only when there is no critical defect and at most iDefectsAllowed
        // majors. With 2 allowed, 2 majors give "P" and 3 give "F"; minors never change the
        // result.
        String sAuditResult="F";
        if(iCritical ==0 && iMajor <=iDefectsAllowed) {
            sAuditResult="P";
        }

        // The result, and the user from the MgfInfo preferences, are merged into the existing
        // comments.txt object. The file is left alone when it is missing or empty, and any error
        // is only logged.
        File fComments = new File(auditDir,"comments.txt");
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject oResponse=new JSONObject();
        try{
            if(fComments.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(fComments));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                if (!(stringBuilder.toString()).equalsIgnoreCase("")) {
                    oResponse = (new JSONObject(stringBuilder.toString()));
                    oResponse.put("AuditResult", sAuditResult);
                    oResponse.put("User",getSharedPreferences("MgfInfo",MODE_PRIVATE).getString("User",""));
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fComments));
                    bufferedWriter.write(oResponse.toString());
                    bufferedWriter.close();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e("picEx",e.toString());
        }

        // Builds one type entry per map key, carrying that type's final total.
        for (Map.Entry<String, Object> entry : cvHashMap.valueSet()) {
            String key = entry.getKey();
            int value = Integer.valueOf(entry.getValue().toString());
            information oInfo=new information();
            oInfo.setDefectTypeLabel(key);
            oInfo.setCount(String.valueOf(value));
            alDefectTypes.add(oInfo);
        }
        // Puts the highest running count first. Within one type the counts are distinct, so its
        // rows come out in reverse of reading order: counts 1, 2, 3 are shown as 3, 2, 1.
        Collections.sort(alDefects, (oDefect1, oDefect2) -> Integer.valueOf(oDefect2.getCount()).compareTo(Integer.valueOf(oDefect1.getCount())));
        // Orders types by total, largest first. Collections.sort is stable, so types with equal
        // totals keep the map's iteration order, which is not defined.
        Collections.sort(alDefectTypes, (oType1, oType2) -> Integer.valueOf(oType2.getCount()).compareTo(Integer.valueOf(oType1.getCount())));

        // A new adapter and layout manager are set on every reload rather than refreshing the
        // existing adapter.
        adapter = new RecyclerAdapter(getList(), AuditWorkmanshipReview.this);
        rvDefects.setLayoutManager(new LinearLayoutManager(this));
        rvDefects.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Flattens the lists: for each type, in alDefectTypes order, one Header with its label
     * followed by a ContentItem copy of each defect whose label matches, ignoring case. A type
     * with 3 defects therefore adds 4 entries.
     */
    private ArrayList<ListItem> getList() {
        arrayList.clear();
        for(int i=0;i< alDefectTypes.size();i++){
            Header oHeader=new Header();
            oHeader.setHeader(alDefectTypes.get(i).getDefectTypeLabel());
            arrayList.add(oHeader);
            for(int j=0;j<alDefects.size();j++){
                if(alDefectTypes.get(i).getDefectTypeLabel().equalsIgnoreCase(alDefects.get(j).getDefectTypeLabel())){
                    ContentItem oItem=new ContentItem();
                    oItem.setNature(alDefects.get(j).getNature());
                    oItem.setDefectArea(alDefects.get(j).getDefectArea());
                    oItem.setDefectAreaLabel(alDefects.get(j).getDefectAreaLabel());
                    oItem.setDefectCode(alDefects.get(j).getDefectCode());
                    oItem.setDefectCodeLabel(alDefects.get(j).getDefectCodeLabel());
                    oItem.setDefectType(alDefects.get(j).getDefectType());
                    oItem.setDefectTypeLabel(alDefects.get(j).getDefectTypeLabel());
                    oItem.setDefectIndex(alDefects.get(j).getDefectIndex());
                    oItem.setPicture(alDefects.get(j).getPicture());
                    oItem.setSampleNo(alDefects.get(j).getSampleNo());
                    oItem.setAddDefect(alDefects.get(j).getAddDefect());
                    arrayList.add(oItem);
                }
            }
        }
        return arrayList;
    }

    /**
     * Only camera results are acted on. On success the new photo goes to gotoDefect; on cancel,
     * the file under sPicture is deleted if the camera left one, so no stray photo stays in the
     * audit folder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == DEFECT_PICTURE) {
                gotoDefect();
            }
        }
        else if(resultCode == RESULT_CANCELED){
            if(requestCode==DEFECT_PICTURE){
                final String auditDir = Common.getAuditDir(AuditWorkmanshipReview.this, sAuditCode, true);
                File fAuditDir = new File(auditDir);
                File file = new File(fAuditDir, sPicture);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The "Picture" key must match the one onCreate reads. Without it, gotoDefect and the cancel
     * branch would have no file name after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("Picture", sPicture);
        super.onSaveInstanceState(outState);
    }

    /**
     * Common base for the rows of the flattened list, so headers and defects can share one List.
     * The adapter tells them apart by class, not by these fields.
     */
    public class ListItem {
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        private String name;
        private int id;

    }

    /**
     * Row data for one defect, copied from an information entry by getList. The adapter reads the
     * nature, labels, ids, picture and sample number from it.
     */
    public class ContentItem extends ListItem {
        String nature,defectCode,defectArea,defectType,defectTypeLabel,defectCodeLabel,defectAreaLabel,count,fileName,defectIndex,picture,sampleNo,addDefect;
        private String name,rollnumber;

        public String getAddDefect() {
            return addDefect;
        }

        public void setAddDefect(String addDefect) {
            this.addDefect=addDefect;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        public String getRollnumber() {
            return rollnumber;
        }

        public void setRollnumber(String rollnumber) {
            this.rollnumber = rollnumber;
        }

        public String getNature() {
            return nature;
        }

        public void setNature(String nature) {
            this.nature = nature;
        }

        public String getDefectType() {
            return defectType;
        }

        public void setDefectType(String defectType) {
            this.defectType = defectType;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getDefectIndex() {
            return defectIndex;
        }

        public void setDefectIndex(String defectIndex){
            this.defectIndex=defectIndex;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getDefectCode() {
            return defectCode;
        }

        public void setDefectCode(String defectCode) {
            this.defectCode = defectCode;
        }

        public String getDefectArea() {
            return defectArea;
        }

        public void setDefectArea(String defectArea) {
            this.defectArea = defectArea;
        }

        public String getDefectTypeLabel() {
            return defectTypeLabel;
        }

        public void setDefectTypeLabel(String defectTypeLabel) {
            this.defectTypeLabel = defectTypeLabel;
        }

        public String getDefectCodeLabel() {
            return defectCodeLabel;
        }

        public void setDefectCodeLabel(String defectCodeLabel) {
            this.defectCodeLabel = defectCodeLabel;
        }

        public String getDefectAreaLabel() {
            return defectAreaLabel;
        }

        public void setDefectAreaLabel(String defectAreaLabel) {
            this.defectAreaLabel = defectAreaLabel;
        }


        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getSampleNo() {
            return sampleNo;
        }

        public void setSampleNo(String sampleNo) {
            this.sampleNo = sampleNo;
        }
    }

    /**
     * Row data for a type header; only its label is shown.
     */
    public class Header extends ListItem {
        private String header;
        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header= header;
        }
    }

    /**
     * Draws the flattened list with two view types, header rows and defect rows. It wires each
     * defect row's delete, edit and picture taps back to the activity.
     */
    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        List<ListItem> list;
        Context context;

        public RecyclerAdapter(List<ListItem> list, Context context) {
            this.list = list;
            this.context=context;
        }
        /**
         * Header rows use header_layout and defect rows use header_layout_list; the view type
         * comes from getItemViewType.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_HEADER) {
                final View view = inflater.inflate(R.layout.header_layout, parent, false);
                return new VHHeader(view);
            }
            final View view = inflater.inflate(R.layout.header_layout_list, parent, false);
            return new VHItem(view, context);
        }

        /**
         * The holder type decides the cast, so each position's item class must agree with
         * getItemViewType; isPositionHeader keeps the two in step.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VHHeader) {
                Header currentItem = (Header) list.get(position);
                VHHeader VHheader = (VHHeader) holder;
                VHheader.txtTitle.setText(currentItem.getHeader());
            } else if (holder instanceof VHItem) {
                final ContentItem currentItem = (ContentItem) list.get(position);
                VHItem VHitem = (VHItem) holder;
                // Stripes alternate by absolute position, headers included, so a row's shade
                // depends on how many rows come before it.
                if (position % 2 == 0) {
                    VHitem.parent.setBackgroundColor(Color.parseColor("#EEEEEE"));
                } else {
                    VHitem.parent.setBackgroundColor(Color.parseColor("#E0E0E0"));
                }
                String auditDir = Common.getAuditDir(AuditWorkmanshipReview.this,sAuditCode,true);
                // Natures "0", "1" and "2" are shown as Minor, Major and Critical.
                if (currentItem.getNature().equalsIgnoreCase("0")) {
                    VHitem.tvDefectNature.setText("Minor");
                } else if (currentItem.getNature().equalsIgnoreCase("1")) {
                    VHitem.tvDefectNature.setText("Major");
                } else if (currentItem.getNature().equalsIgnoreCase("2")) {
                    VHitem.tvDefectNature.setText("Critical");
                }
                VHitem.tvDefectCode.setText(currentItem.getDefectCodeLabel());
                VHitem.tvDefectArea.setText(currentItem.getDefectAreaLabel());
                // Delete asks for confirmation in dialog. In edit mode a connection is required
                // first, as it is for adding.
                VHitem.ivDelete.setOnClickListener(v -> {
                    if(sEdit.equalsIgnoreCase("Y")) {
                        boolean bInternetAvailable = Common.checkInternetConnection(context);
                        if (!bInternetAvailable) {
                            Toast.makeText(context, "No Internet connection found!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    dialog(context,currentItem.getDefectIndex(),currentItem.getSampleNo());
                });
                // Edit opens DefectDetails prefilled with this defect's stored values; onResume
                // refreshes the list when that screen closes.
                VHitem.ivEdit.setOnClickListener(v -> {
                    if(sEdit.equalsIgnoreCase("Y")) {
                        boolean bInternetAvailable = Common.checkInternetConnection(context);
                        if (!bInternetAvailable) {
                            Toast.makeText(context, "No Internet connection found!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(), DefectDetails.class);
                    intent.putExtra("AuditCode", sAuditCode);
                    intent.putExtra("ReportId", sReportId);
                    intent.putExtra("AuditStage", sAuditStage);
                    intent.putExtra("AuditDate", sAuditDate);
                    intent.putExtra("Color", sColor);
                    intent.putExtra("Check", "Check");
                    intent.putExtra("SampleSize", iSampleSize);
                    // The checked-sample value differs by mode. Edit mode sends SampleNo as is,
                    // and local mode sends SampleNo - 1, so a local defect on sample 3 opens with
                    // Checked 2. SampleNo must be an integer string, or valueOf throws.
                    if(sEdit.equalsIgnoreCase("Y")) {
                        intent.putExtra("Checked", Integer.valueOf(currentItem.getSampleNo()));
                    }
                    else{
                        intent.putExtra("Checked", Integer.valueOf(currentItem.getSampleNo()) - 1);
                    }
                    // Nature must also be an integer string, or valueOf throws.
                    intent.putExtra("Nature", Integer.valueOf(currentItem.getNature()));
                    intent.putExtra("Picture", currentItem.getPicture());
                    intent.putExtra("SampleColor", "");
                    intent.putExtra("DefectIndex", currentItem.getDefectIndex());
                    intent.putExtra("DefectCode", currentItem.getDefectCode());
                    intent.putExtra("DefectArea", currentItem.getDefectArea());
                    intent.putExtra("DefectType", currentItem.getDefectType());
                    intent.putExtra("DefectCodeL", currentItem.getDefectCodeLabel());
                    intent.putExtra("DefectAreaL", currentItem.getDefectAreaLabel());
                    intent.putExtra("DefectTypeL", currentItem.getDefectTypeLabel());
                    intent.putExtra("Edit", sEdit);
                    intent.putExtra("AddDefect",currentItem.getAddDefect());
                    startActivityForResult(intent, DEFECT_DETAILS);
                });
                Log.e("ZoomPicture",currentItem.getPicture());
                // Tapping the thumbnail opens the full-screen zoom overlay for the same picture
                // value.
                VHitem.ivDefect.setOnClickListener(view -> zoomPicture(view,currentItem.getPicture(),"Image"));
                // A local photo is loaded when a file with the picture's name exists in the audit
                // folder. The file URI also serves as the cache key, and a thumbnail at 20% size
                // is shown while the full image loads.
                final File fDefectPicture=new File(auditDir,currentItem.getPicture());
                if(fDefectPicture.exists()) {
                    Glide.with(context)
                            .load(Uri.fromFile(fDefectPicture).toString())
                            .signature(new ObjectKey(Uri.fromFile(fDefectPicture).toString()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.no_image)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(VHitem.ivDefect);
                }
                // In edit mode the picture value is loaded as given rather than as a local file
                // name. This request replaces any local one started above for the same view.
                if(sEdit.equalsIgnoreCase("Y")) {
                    Glide.with(context)
                            .load(currentItem.getPicture())
                            .signature(new ObjectKey(currentItem.getPicture()))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.no_image)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(VHitem.ivDefect);
                }
            }
        }

        /**
         * Header positions are exactly those that hold a Header object.
         */
        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return list.get(position) instanceof Header;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Holds the views of one defect row; the row layout must contain all these ids.
         */
        class VHItem extends RecyclerView.ViewHolder {
            ImageView ivEdit,ivDefect,ivDelete;
            TextView tvDefectNature,tvDefectCode,tvDefectArea,tvDefectType;
            ArrayList<information> data;
            LinearLayout parent;
            Context context;

            public VHItem(View itemView, Context context) {
                super(itemView);
                this.context=context;
                ivEdit = (ImageView) itemView.findViewById(R.id.ivEdit);
                ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
                tvDefectNature = (TextView) itemView.findViewById(R.id.tvDefectNature);
                tvDefectArea = (TextView) itemView.findViewById(R.id.tvDefectArea);
                tvDefectCode = (TextView) itemView.findViewById(R.id.tvDefectCode);
                tvDefectType = (TextView) itemView.findViewById(R.id.tvDefectType);
                parent=(LinearLayout) itemView.findViewById(R.id.parent);
                ivDefect=(ImageView) itemView.findViewById(R.id.ivDefect);
            }
        }

        /**
         * Holds the title view of one header row.
         */
        class VHHeader extends RecyclerView.ViewHolder {
            TextView txtTitle;

            public VHHeader(View itemView) {
                super(itemView);
                this.txtTitle = (TextView) itemView.findViewById(R.id.txtHeader);
            }
        }
    }
    /**
     * Confirmation dialog for deleting one defect. In edit mode, Yes shows the progress box and
     * posts the index to the server; otherwise it runs the local delete. Either way the dialog
     * closes at once, and the list reloads when the deletion finishes.
     */
    public void dialog(final Context context,String sDefectIndex,String sSampleNo){
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.file_remove_dialog);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView)dialog.findViewById(R.id.tvText)).setText("Are you sure you want to delete this defect?");

        dialog.findViewById(R.id.btnNo).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btnYes).setOnClickListener(view -> {
            if(sEdit.equalsIgnoreCase("Y")) {
                pbLoading = ProgressBox.show(context);
                new deleteDefect().execute(sDefectIndex);
            }
            else{
                deleteDefect(sDefectIndex,sSampleNo);
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Removes one locally stored defect and everything tied to it: its entry in defects.txt, its
     * defect file, the picture that file names, and its picture-*.txt file; then it shows a
     * message and reloads the list. Each step is skipped when its file is missing, and errors are
     * only logged, so the success message appears even if a step failed.
     */
    void deleteDefect(String sDefectIndex,String sSampleNo){
        File fAuditDir = new File(Common.getAuditDir(AuditWorkmanshipReview.this,sAuditCode ,true));
        File fPicture;
        // Files are keyed by sample and index: sample 3 with index 2 gives defect-3-2.txt and
        // picture-3-2.txt.
        String sDefectFileName="defect-"+sSampleNo+"-"+sDefectIndex+".txt";
        String sPictureFileName="picture-"+sSampleNo+"-"+sDefectIndex+".txt";
        File fDefect = new File(fAuditDir, sDefectFileName);
        File fDefects= new File(fAuditDir, "defects.txt");
        File fDeleteDefect= new File(fAuditDir, "delete-defect.txt");
        JSONObject oDefect = new JSONObject();
        try {
            // defects.txt is a JSON array. The first element whose DefectIndex matches is removed
            // and the array is written back; when nothing matches, the file is left untouched.
            if (fDefects.exists()) {
                BufferedReader bufferedReader = null;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    bufferedReader = new BufferedReader(new FileReader(fDefects));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!(stringBuilder.toString()).equalsIgnoreCase("")) {
                    JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                    int iIndex = -1;
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject current = jsonArray.getJSONObject(j);
                        if (current.getString("DefectIndex").equalsIgnoreCase(sDefectIndex)) {
                            iIndex = j;
                            break;
                        }
                    }
                    if (iIndex >= 0) {
                        jsonArray.remove(iIndex);
                        try {
                            BufferedWriter bufferedWriter2 = new BufferedWriter(new FileWriter(fDefects));
                            bufferedWriter2.write(jsonArray.toString());
                            bufferedWriter2.close();
                        } catch (Exception e) {
                            Log.e("JSONException1", e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("JSONException2", e.toString());
            e.printStackTrace();
        }
        if(fDefect.exists()){
            BufferedReader bufferedReader = null;
            StringBuilder stringBuilder = new StringBuilder();
            JSONObject oJsonObject=null;
            try {
                Log.e("FileExist","Exist");
                bufferedReader = new BufferedReader(new FileReader(fDefect));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                if (!(stringBuilder.toString()).equalsIgnoreCase("")) {
                    oJsonObject = (new JSONObject(stringBuilder.toString()));
                    // A defect with a server DefectId (synced, or edited since) also exists on the
                    // server, so its DefectId is queued in delete-defect.txt as {AuditCode,
                    // ReportId, DefectId: [...], User}. An existing queue file is read and its
                    // DefectId array is extended rather than replaced.
                    if (!oJsonObject.getString("DefectId").equalsIgnoreCase("0")) {
                        bufferedReader = null;
                        stringBuilder = new StringBuilder();
                        JSONArray jsonArray = new JSONArray();
                        JSONObject oResponse = new JSONObject();
                        oResponse.put("AuditCode", sAuditCode);
                        oResponse.put("ReportId", sReportId);
                        if (fDeleteDefect.exists()) {
                            bufferedReader = new BufferedReader(new FileReader(fDeleteDefect));
                            line = null;
                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            bufferedReader.close();
                            if (!(stringBuilder.toString()).equalsIgnoreCase("")) {
                                JSONObject oJsonObject1 = (new JSONObject(stringBuilder.toString()));
                                JSONArray jArray = oJsonObject1.getJSONArray("DefectId");
                                jArray.put(oJsonObject.getString("DefectId"));
                                oResponse.put("DefectId", jArray);
                            }
                        } else {
                            jsonArray.put(oJsonObject.getString("DefectId"));
                            oResponse.put("DefectId", jsonArray);
                        }
                        oResponse.put("User",getSharedPreferences("MgfInfo",MODE_PRIVATE).getString("User",""));
                        BufferedWriter bufferedWriter2 = new BufferedWriter(new FileWriter(fDeleteDefect));
                        bufferedWriter2.write(oResponse.toString());
                        bufferedWriter2.close();
                        // After the deletion is queued, the photo named under Pic and the defect
                        // file itself are removed.
                        fPicture = new File(fAuditDir, oJsonObject.getString("Pic"));
                        if (fPicture.exists()) {
                            fPicture.delete();
                        }
                        fDefect.delete();
                    }
                    else {
                        // A DefectId of "0" takes this branch: nothing is queued, and only the
                        // local photo and defect file are removed.
                        fPicture = new File(fAuditDir, oJsonObject.getString("Pic"));
                        if (fPicture.exists()) {
                            fPicture.delete();
                        }
                        fDefect.delete();
                    }
                }
            }
            catch (Exception e) {
                Log.e("JSONException3", e.toString());
                e.printStackTrace();
            }
        }
        // The picture-*.txt file is removed whether or not the defect file existed.
        fPicture = new File(fAuditDir, sPictureFileName);
        if (fPicture.exists()) {
            fPicture.delete();
            Log.e("FileExist","Exist");
        }
        Log.e("FileName",sDefectFileName+" "+sPictureFileName);
        Toast.makeText(AuditWorkmanshipReview.this, "Defect removed successfully!", Toast.LENGTH_SHORT).show();
        // Reloading recomputes the counts and the audit result in comments.txt without the removed
        // defect.
        getDefects();
    }

    /**
     * Server-side delete used in edit mode. It posts the audit code and the defect's index, under
     * "Defects", to quonda2/delete-audit-defect.php. On success the progress box shown by dialog
     * stays up until GetAuditDetailsServer finishes.
     */
    class deleteDefect extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... strings) {
            String sDefectIndex=strings[0];
            ContentValues cvValues = new ContentValues();
            cvValues.put("AuditCode", sAuditCode);
            cvValues.put("Defects", sDefectIndex);
            String sResponse = API.POST("quonda2/delete-audit-defect.php", cvValues, false);
            return sResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            // The response must be a JSON object with a Status field. "OK" triggers a fresh fetch
            // of the audit so the list matches the server; any other status closes the box and
            // shows the server's Message.
            try {
                JSONObject oResponse = new JSONObject(s);
                if (oResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(AuditWorkmanshipReview.this, "Defect removed successfully!", Toast.LENGTH_SHORT).show();

                    new GetAuditDetailsServer().execute();
                }
                else {
                    pbLoading.dismiss();
                    Toast.makeText(AuditWorkmanshipReview.this, oResponse.getString("Message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // On a response that is not valid JSON, the progress box closes and a retry
                // message is shown; the list is left as it was.
                e.printStackTrace();
                pbLoading.dismiss();
                Toast.makeText(AuditWorkmanshipReview.this, "An ERROR occurred, please re-try.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the audit's details from quonda2/audit-details.php. On "OK" it takes Audit.Defects
     * as the new sJsonDefects and rebuilds the list with getDefects.
     */
    private class GetAuditDetailsServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... values) {
            String result = "";
            final ContentValues cvValues = new ContentValues();
            cvValues.put("AuditCode", sAuditCode);
            result = API.POST("quonda2/audit-details.php", cvValues, false);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // The progress box is closed before parsing, so it goes away on every outcome.
                // Each close sits in its own try, so a missing or already-closed box only logs.
                pbLoading.hide();
                pbLoading.dismiss();
            }catch(Exception e){
                Log.e("pbException2",e.toString());
                e.printStackTrace();
            }
            Log.e("Response", result);
            try {
                JSONObject oResponse = new JSONObject(result);
                if (oResponse.getString("Status").equalsIgnoreCase("OK")) {
                    JSONObject oAudit = oResponse.getJSONObject("Audit");
                    // Defects is read as a string holding the JSON array that getDefects parses.
                    sJsonDefects = oAudit.getString("Defects");
                    getDefects();
                } else {
                    Toast.makeText(getBaseContext(), oResponse.getString("Message"), Toast.LENGTH_LONG).show();
                }
                try{
                    pbLoading.hide();
                    pbLoading.dismiss();
                }catch(Exception e){
                    Log.e("pbException1",e.toString());
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                Log.e("JSONException", e.toString());
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            }
            try{
                pbLoading.hide();
                pbLoading.dismiss();
            }catch(Exception e){
                Log.e("pbException2",e.toString());
                e.printStackTrace();
            }
        }
    }
    /**
     * Back first closes the zoom overlay when it is showing, and leaves the screen only when it is
     * not.
     */
    @Override
    public void onBackPressed() {
        if(findViewById(R.id.llZoom).getVisibility()==View.VISIBLE){
            findViewById(R.id.llZoom).setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }
    /**
     * Shows a picture in the full-screen zoom overlay. A name that exists as a file in the audit
     * folder is loaded from there; otherwise the value is loaded as given with every "thumbs/"
     * removed. The cache key always drops "thumbs/", so both paths share a key for the same
     * picture.
     */
    public void zoomPicture(View view, String sUrl, String sTitle){
        Log.e("sUrl",sUrl);
        LinearLayout llZoom=(LinearLayout)findViewById(R.id.llZoom);
        TouchImageView ivZoom=(TouchImageView) findViewById(R.id.ivZoom);
        TextView tvTitle=(TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(Html.fromHtml(sTitle));
        tvTitle.setOnClickListener(view1 -> {

        });
        // The previous picture is cleared first, so the last zoomed image is not shown while the
        // new one loads.
        ivZoom.setImageResource(android.R.color.transparent);

        final String auditDir= Common.getAuditDir(AuditWorkmanshipReview.this,sAuditCode,true);
        File file = new File(auditDir,sUrl);
        if(file.exists()){
            Glide.with(AuditWorkmanshipReview.this)
                    .load(file)
                    .signature(new ObjectKey(sUrl.replace("thumbs/", "")))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // Returning false in these callbacks lets Glide finish the request as
                            // usual.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            return false;
                        }
                    })
                    .into(ivZoom);
        }
        else{
            // With no local file, the value is loaded as a remote or other Glide-loadable source.
            Glide.with(AuditWorkmanshipReview.this)
                    .load(sUrl.replace("thumbs/", ""))
                    .signature(new ObjectKey(sUrl.replace("thumbs/", "")))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            return false;
                        }
                    })
                    .into(ivZoom);
        }
        // The overlay is shown right away; the image fills in when Glide delivers it.
        llZoom.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the list each time the screen comes to the front, including after returning from the
     * camera or DefectDetails, so changes made there appear. Edit mode fetches from the server
     * behind the progress box; local mode reads the audit folder directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // rvDefects is looked up here, before any load, because getDefects sets its adapter and
        // nothing earlier assigns it.
        rvDefects=(RecyclerView)findViewById(R.id.rvDefects);

        if(sEdit.equalsIgnoreCase("Y")){
            pbLoading = ProgressBox.show(AuditWorkmanshipReview.this);
            new GetAuditDetailsServer().execute();
        }
        else{
            getDefects();
        }

        // An empty App.sUser closes the screen; by then the load above has already been started.
        if(App.sUser.equalsIgnoreCase("")){
            finish();
        }
    }
}
