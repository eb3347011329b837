/*
 * Runs a form for scheduling a production audit: the user picks a report type, audit stage, brand,
 * vendor, PO numbers, style, colors, sizes, sample size, inspection level, AQL, date and start and
 * end times, and the choices are posted to the server. Report types, stages, brands and vendors
 * come from the "MgfInfo" shared preferences read in onCreate, while POs and the styles, colors
 * and sizes of the chosen POs are fetched by the GetPos and GetPoStyles background tasks. Choices
 * cascade: a new report type narrows the brands and stages, a new brand narrows the vendors, and
 * brand, vendor or PO changes clear the style, color and size choices below them. The selected
 * brand and vendor ids live in the content descriptions of their buttons, and the date and times
 * live in static fields so the static picker fragments can write them. schedule() checks the
 * fields in a fixed order and hands them to ScheduleProductionAudit, which returns to AuditorMode
 * when the server answers OK.
 */
package com.melnetro.mgfauditor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAudit extends HeaderFooter {
    /**
     * Static so that the static DatePickerFragment and TimePickerFragment classes can write them;
     * onCreate overwrites the initial values with the current date and time before any picker can
     * open.
     */
    private static String sAuditStages = "", sAuditDate = "0000-00-00", sStartTime = "00:00", sEndTime = "00:00";
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell a vendor pick
     * from a brand pick.
     */
    private static int SELECT_VENDOR = 22222, SELECT_BRAND = 33333;
    private ProgressBox pbLoading;
    private MultiAutoCompleteTextView mactvPos;
    private ArrayAdapter<String> aaPos;
    /**
     * Both lists keep a placeholder with key "0" at index 0; alVendors is rebuilt whenever the
     * brand changes and is the list handed to the vendor picker.
     */
    private ArrayList<KeyValue> alVendors = new ArrayList<KeyValue>(), alBrands = new ArrayList<KeyValue>();
    /**
     * Key is the PO id and value is the PO number as typed; it is matched against the PO text
     * field to build the id lists sent to the server.
     */
    private List<KeyValue> alAllPos = new ArrayList<KeyValue>();
    /**
     * Suggestion strings backing aaPos, rebuilt from alAllPos whenever that list changes.
     */
    private String[] sAllPos = new String[0];
    /**
     * aaAllColors keys have the form "styleKey-colorCode", covering every style of the chosen POs;
     * aaColor holds only the colors of the selected style, keyed by the part after the dash.
     */
    private ArrayList<KeyValue> aaColor = new ArrayList<KeyValue>(), aaAllColors = new ArrayList<KeyValue>(), aaSizes = new ArrayList<KeyValue>();
    /**
     * Hold the display values, not the keys, of the checked sizes and colors; schedule() maps them
     * back to keys.
     */
    private ArrayList<String> sSizes = new ArrayList<String>(), sColors = new ArrayList<String>();
    /**
     * Full sorted vendor list from preferences; the vendors for a brand are taken from it with
     * KeyValue.filter.
     */
    private List<KeyValue> lBrandVendors = new ArrayList<>();
    /**
     * alReportsStages and alReportsBrands are keyed by report id with a comma-separated list of
     * stage codes or brand ids as value; an empty value means no restriction.
     */
    private ArrayList<KeyValue> alBrandVendors = new ArrayList<>(), alAuditStages = new ArrayList<>(), alReportsStages = new ArrayList<>(), alReportsBrands = new ArrayList<>(), alReportTypes = new ArrayList<>();
    /**
     * Brands allowed for the current report type, with the placeholder first; it is the list shown
     * by the brand picker.
     */
    ArrayList<KeyValue> alReportFilterBrands = new ArrayList<>();
    /**
     * Stage codes, names and positions, sorted ascending by position, which sets the order of the
     * stage spinner.
     */
    private List<AuditStage> lAuditStages = new ArrayList<AuditStage>();
    private ArrayAdapter<KeyValue> aaReportType, aaAuditStage, aaAql, aaInspectionLevel;
    private ArrayAdapter<KeyValue> aaStylePicker, aaSampleSize;
    /**
     * This is the sorted index of report type "14" plus one, counting the placeholder at position 0.
     * It stays 0 when that report type is absent.
     */
    private int mgfReport = 0;

    /**
     * Builds the spinners from the cached preference data, wires the cascading listeners, fills
     * the date and time buttons with the current moment and, when there is one report type or a
     * report "14", selects it up front.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_audit);

        // finish() only marks the activity for closing; the rest of onCreate still runs.
        if (App.sUser.equalsIgnoreCase(""))
            super.finish();

        ((ImageView) findViewById(R.id.ivScheduleAudit)).setImageResource(R.mipmap.schedule_audit2);

        Spinner spinnerReportType = (Spinner) findViewById(R.id.spnrReportType);
        Spinner spinnerAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        Spinner spinnerStyle = (Spinner) findViewById(R.id.spnrStyle);
        Spinner spinnerSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
        Spinner spinnerInspectionLevel = (Spinner) findViewById(R.id.spnrInspectionLevel);
        Spinner spinnerAql = (Spinner) findViewById(R.id.spnrAql);

        // Every adapter uses the custom spinner layout for the closed view and the platform
        // dropdown layout for the open list.
        aaStylePicker = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaStylePicker.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaReportType = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaReportType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaSampleSize = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaSampleSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditStage = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAuditStage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaInspectionLevel = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaInspectionLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAql = new ArrayAdapter<KeyValue>(this, R.layout.spinner);
        aaAql.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Any missing key reads as an empty string, which later leaves the
        // matching list holding only its placeholder.
        SharedPreferences mgfInfo = getSharedPreferences("MgfInfo", MODE_PRIVATE);
        String paramVendors = mgfInfo.getString("Vendors", "");
        String paramBrands = mgfInfo.getString("Brands", "");
        String paramBrandVendors = mgfInfo.getString("BrandVendors", "");
        String paramReports = mgfInfo.getString("Reports", "");
        String paramAuditStages = mgfInfo.getString("AuditStages", "");
        // "Stages" gives the code and name list, while "AuditStages" holds the same stages with
        // positions as JSON; resetStagesList shows a stage only when it appears in both.
        sAuditStages = mgfInfo.getString("Stages", "");

        // Placeholder first, so position 0 always means nothing chosen in every list built here.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.addAll(KeyValue.sort(paramBrands));
        // Kept in input order because it is only searched by key, never displayed.
        alBrandVendors.addAll(KeyValue.list(paramBrandVendors));

        // The vendor picker list starts with only its placeholder until a brand is chosen.
        lBrandVendors = KeyValue.sort(paramVendors);
        alVendors.add(new KeyValue("0", "Select Vendor"));

        aaStylePicker.add(new KeyValue("0", "Select Style #"));
        aaReportType.add(new KeyValue("0", "Select Report Type"));
        aaAuditStage.add(new KeyValue("0", "Select Stage"));
        // Both the placeholder and "Custom Sample Size" carry key "0"; the sample size listener
        // tells them apart by display text, and schedule() rejects only position 0, so a custom
        // size is posted as "0".
        aaSampleSize.add(new KeyValue("0", "Select Sample Size"));
        aaSampleSize.add(new KeyValue("0", "Custom Sample Size"));
        aaSampleSize.add(new KeyValue("2", "2"));
        aaSampleSize.add(new KeyValue("3", "3"));
        aaSampleSize.add(new KeyValue("5", "5"));
        aaSampleSize.add(new KeyValue("8", "8"));
        aaSampleSize.add(new KeyValue("13", "13"));
        aaSampleSize.add(new KeyValue("20", "20"));
        aaSampleSize.add(new KeyValue("32", "32"));
        aaSampleSize.add(new KeyValue("50", "50"));
        aaSampleSize.add(new KeyValue("80", "80"));
        aaSampleSize.add(new KeyValue("125", "125"));
        aaSampleSize.add(new KeyValue("200", "200"));
        aaSampleSize.add(new KeyValue("315", "315"));
        aaSampleSize.add(new KeyValue("500", "500"));
        aaSampleSize.add(new KeyValue("800", "800"));
        aaSampleSize.add(new KeyValue("1250", "1250"));
        aaInspectionLevel.add(new KeyValue("0", "Select Inspection Level"));
        // Keys 1 to 7 are what schedule() posts for the inspection level; the labels are only for
        // display.
        aaInspectionLevel.add(new KeyValue("1", "Level I"));
        aaInspectionLevel.add(new KeyValue("2", "Level II"));
        aaInspectionLevel.add(new KeyValue("3", "Level III"));
        aaInspectionLevel.add(new KeyValue("4", "Level S-1"));
        aaInspectionLevel.add(new KeyValue("5", "Level S-2"));
        aaInspectionLevel.add(new KeyValue("6", "Level S-3"));
        aaInspectionLevel.add(new KeyValue("7", "Level S-4"));
        aaAql.add(new KeyValue("0", "Select AQL"));
        // AQL keys are the decimal strings themselves and are posted unchanged.
        aaAql.add(new KeyValue("1.0", "1.0"));
        aaAql.add(new KeyValue("1.5", "1.5"));
        aaAql.add(new KeyValue("2.5", "2.5"));
        aaAql.add(new KeyValue("4.0", "4.0"));
        aaAql.add(new KeyValue("6.5", "6.5"));

        // Produce the list of Audit Stages
        alAuditStages.addAll(KeyValue.sort(sAuditStages));

        // Produce the Audit Stages ordered by their position
        try {
            // An error in any entry ends the loop and skips the sort, leaving the stages read so
            // far in input order; missing or unparseable JSON leaves the list empty.
            JSONArray jsaAuditStges = new JSONArray(paramAuditStages);
            for (int i = 0; i < jsaAuditStges.length(); i++) {
                String sCode = jsaAuditStges.getJSONObject(i).getString("code"), sName = jsaAuditStges.getJSONObject(i).getString("name");
                int iPosition = jsaAuditStges.getJSONObject(i).getInt("position");
                lAuditStages.add(new AuditStage(sCode, sName, iPosition));
            }

            Collections.sort(lAuditStages);
        } catch (JSONException jsone) {

        }
        // Produce the list of Report Types & related Audit Stages and Brands
        try {
            JSONArray jsaReports = new JSONArray(paramReports);
            for (int i = 0; i < jsaReports.length(); i++) {
                // The three lists are filled in step from the same entry, so they share report
                // ids; only alReportTypes is sorted afterwards.
                String sId = jsaReports.getJSONObject(i).getString("id"), sName = jsaReports.getJSONObject(i).getString("name");
                String sStages = jsaReports.getJSONObject(i).getString("stages");
                String sBrands = jsaReports.getJSONObject(i).getString("brands");
                alReportTypes.add(new KeyValue(sId, sName));
                alReportsStages.add(new KeyValue(sId, sStages));
                alReportsBrands.add(new KeyValue(sId, sBrands));
            }

            Collections.sort(alReportTypes);
            aaReportType.addAll(alReportTypes);

            // This index is taken after the sort, so it is the spinner position of report "14".
            for (int i = 0; i < alReportTypes.size(); i++)
                if (alReportTypes.get(i).getKey().equalsIgnoreCase("14"))
                    mgfReport = i + 1;
        } catch (JSONException jsone) {
        }

        // Set values to the Spinners
        spinnerStyle.setAdapter(aaStylePicker);
        spinnerReportType.setAdapter(aaReportType);
        spinnerSampleSize.setAdapter(aaSampleSize);
        spinnerAuditStage.setAdapter(aaAuditStage);
        spinnerInspectionLevel.setAdapter(aaInspectionLevel);
        spinnerAql.setAdapter(aaAql);

        mactvPos = (MultiAutoCompleteTextView) findViewById(R.id.mactvPos);
        // Suggestions appear after two typed characters, and the comma tokenizer lets several POs
        // be entered in one field, each finished by a comma.
        mactvPos.setThreshold(2);
        mactvPos.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Starts with an empty suggestion array; GetPos and GetPoStyles replace the adapter once
        // POs are known.
        aaPos = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, sAllPos);
        mactvPos.setAdapter(aaPos);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Fires on every report type selection, including the one made by setSelection at the end
        // of onCreate, and rebuilds everything that depends on the report type.
        spinnerReportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                KeyValue key = (KeyValue) adapterView.getItemAtPosition(pos);
                // Brand and vendor ids are read before the buttons are cleared below, so the PO
                // fetch further down uses the selection made before this change.
                String bid = findViewById(R.id.btnBrand).getContentDescription().toString(),
                        vid = findViewById(R.id.btnVendor).getContentDescription().toString();
                KeyValue reportBrands = KeyValue.findByKey(key.getKey(), alReportsBrands);
                alReportFilterBrands.clear();
                alReportFilterBrands.add(new KeyValue("0", "Select Brand"));
                if (reportBrands != null) {
                    // An empty brand string means the report allows all brands, so every brand
                    // after the placeholder is copied; otherwise only listed ids that exist in
                    // alBrands are kept, in the listed order.
                    String[] brands = reportBrands.getValue().split(",");
                    if (reportBrands.getValue().equalsIgnoreCase("")) alReportFilterBrands.addAll(alBrands.subList(1, alBrands.size()));
                    else {
                        for (String brand : brands) {
                            KeyValue brandExists = KeyValue.findByKey(brand, alBrands);
                            if (brandExists != null)
                                alReportFilterBrands.add(brandExists);
                        }
                    }
                }

                findViewById(R.id.btnBrand).setContentDescription("");
                ((Button) findViewById(R.id.btnBrand)).setText("Select Brand");

                alAllPos.clear();
                mactvPos.setText("");
                aaStylePicker.clear();
                aaStylePicker.add(new KeyValue("0", "Select Style #"));
                ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
                sColors.clear();
                aaColor.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
                findViewById(R.id.btnVendor).setContentDescription("");

                alVendors.clear();
                alVendors.add(new KeyValue("0", "Select Vendor"));
                // A size of 2 means exactly one allowed brand besides the placeholder, so it is
                // selected on the user's behalf and its vendors are loaded at once; for example a
                // report listing only brand "7" shows that brand already chosen.
                if (alReportFilterBrands.size() == 2) {
                    findViewById(R.id.btnBrand).setContentDescription(alReportFilterBrands.get(1).sKey);
                    ((Button) findViewById(R.id.btnBrand)).setText(alReportFilterBrands.get(1).sValue);

                    KeyValue brandVendors = KeyValue.findByKey(alReportFilterBrands.get(1).sKey, alBrandVendors);
                    if (brandVendors != null) {
                        alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendors.getValue()));
                    }
                }

                // POs depend on vendor, brand and report type together, so they are fetched again
                // only when all three are known.
                if (!bid.equalsIgnoreCase("") && !vid.equalsIgnoreCase("") && !key.getKey().equalsIgnoreCase("")) {
                    if (!pbLoading.isShowing())
                        pbLoading = ProgressBox.show(ScheduleAudit.this);

                    new GetPos().execute(vid, bid, key.getKey());
                }

                // The stage list depends on the report type as well, so it is rebuilt after the
                // brand and vendor reset.
                resetStagesList(key.getKey());
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Derives the color list for the chosen style from aaAllColors, which GetPoStyles filled
        // for all styles of the typed POs.
        spinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Color
                aaColor.clear();
                sColors.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                // Position 0 is the placeholder, so choosing it leaves the color list empty.
                if (pos > 0) {
                    Spinner spinnerStyle = (Spinner) findViewById(R.id.spnrStyle);
                    KeyValue style = aaStylePicker.getItem(spinnerStyle.getSelectedItemPosition());

                    // Loop through All the Colors
                    for (int i = 0; i < aaAllColors.size(); i++) {
                        // The trailing dash keeps style "17" from matching keys of style "170";
                        // for style "17" the key "17-204" with value "Navy" becomes the color
                        // entry key "204", value "Navy".
                        if (aaAllColors.get(i).getKey().startsWith(style.getKey() + "-")) {
                            String sColorCode = aaAllColors.get(i).getKey();
                            // Only the segment between the first and second dash is kept as the
                            // color code.
                            sColorCode = sColorCode.split("-")[1];
                            boolean bColorExists = false;
                            // Colors are de-duplicated by display name, case-insensitively, so the
                            // first code seen for a name wins.
                            for (int j = 0; j < aaColor.size(); j++) {
                                if (aaColor.get(j).getValue().equalsIgnoreCase(aaAllColors.get(i).getValue())) {
                                    bColorExists = true;
                                    break;
                                }
                            }
                            if (!bColorExists)
                                aaColor.add(new KeyValue(sColorCode, aaAllColors.get(i).getValue()));
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Moves the chosen suggestion to the end of the list and removes any earlier copy, then
        // asks for the styles of the updated PO list.
        mactvPos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sTypedPos = mactvPos.getText().toString().trim(), sNewPos = parent.getItemAtPosition(position).toString();
                // Spaces after commas are dropped and a leading comma is added so every PO is
                // wrapped in commas; for ",PO1,PO2," with PO2 picked, removing ",PO2," gives
                // ",PO1,", the leading comma is cut and PO2 appended, giving "PO1,PO2" and then
                // "PO1,PO2," below.
                sTypedPos = ("," + sTypedPos.replace(", ", ",")).replace("," + sNewPos + ",", ",").substring(1) + sNewPos;
                sTypedPos += ",";
                mactvPos.setText(sTypedPos);
                mactvPos.setSelection(sTypedPos.length());

                getStyles();
            }
        });
        // Enter hides the soft keyboard and is consumed so it is not typed into the field.
        mactvPos.setOnKeyListener(new MultiAutoCompleteTextView.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;
                } else
                    return false;
            }
        });

        // Estimates the end time from the start time: two minutes per sampled piece, or thirty
        // minutes for a custom size.
        spinnerSampleSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
                    KeyValue sampleSize = aaSampleSize.getItem(spnrSampleSize.getSelectedItemPosition());
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date dtStartTime = sdf.parse(sStartTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dtStartTime);
                    // Example: start 09:00 with sample size 13 adds 26 minutes, giving 09:26; the
                    // placeholder has key "0" and leaves the end time equal to the start. Times
                    // wrap past midnight, so 23:50 plus 26 minutes gives 00:16, which schedule()
                    // then rejects as not after the start.
                    if (sampleSize.sValue.equalsIgnoreCase("Custom Sample Size"))
                        cal.add(Calendar.MINUTE, 30);
                    else
                        cal.add(Calendar.MINUTE, Integer.valueOf(sampleSize.getKey()) * 2);
                    // Only a sample size change recomputes the end time; picking a new start time
                    // later leaves it as it was.
                    sEndTime = sdf.format(cal.getTime());
                    ((Button) findViewById(R.id.btnEndTime)).setText(sEndTime);
                } catch (ParseException pex) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Add a Listener to the PO TextField
        mactvPos.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was just before the current change, so onTextChanged can tell
            // whether anything actually changed.
            String sFieldValue = "";

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                sFieldValue = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String sBrandId = findViewById(R.id.btnBrand).getContentDescription().toString(), sVendorId = findViewById(R.id.btnVendor).getContentDescription().toString();

                if (!sBrandId.equalsIgnoreCase("") && !sVendorId.equalsIgnoreCase("")) {
                    // Text not ending in a comma means a PO is still being typed, so the dependent
                    // style, color and size choices are cleared; text ending in a comma means a PO
                    // was just finished.
                    if (!s.toString().endsWith(",") || s.toString().equalsIgnoreCase(sFieldValue)) {
                        // Reset all the fields
                        aaStylePicker.clear();
                        aaStylePicker.add(new KeyValue("0", "Select Style #"));
                        ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
                        sColors.clear();
                        aaColor.clear();
                        ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                        sSizes.clear();
                        aaSizes.clear();
                        ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
                    } else {
                        // The de-duplication runs 50 ms later on this thread's looper instead of
                        // inside the watcher, so the field text is not replaced while it is still
                        // being changed.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                String sPos = mactvPos.getText().toString().trim(), sNewPos = "";
                                String[] sTypedPos = sPos.split(",");
                                for (int i = 0; i < sTypedPos.length; i++) {
                                    // Keeps the first copy of each PO, ignoring case; for "A,B,a,"
                                    // the split gives A, B and a, and the result is "A,B,".
                                    if (!("," + sNewPos.toLowerCase()).contains("," + sTypedPos[i].toLowerCase() + ","))
                                        sNewPos += sTypedPos[i] + ",";
                                }
                                // This setText fires the watcher again. If the text is unchanged,
                                // the reset branch above stops the cycle.
                                mactvPos.setText(sNewPos);
                                mactvPos.setSelection(sNewPos.length());

                                getStyles();
                            }
                        }, 50);
                    }
                }
            }
        });

        Calendar c = Calendar.getInstance();
        // Month is zero-based in Calendar, hence the plus one; the format is "yyyy-MM-dd", which
        // DatePickerFragment splits on dashes.
        sAuditDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", (c.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", (c.get(Calendar.DAY_OF_MONTH)));
        // Stored as zero-padded "HH:mm", the form that TimePickerFragment and the end time check
        // parse.
        sStartTime = String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
        sEndTime = sStartTime;

        ((Button) findViewById(R.id.btnAuditDate)).setText(sAuditDate);
        ((Button) findViewById(R.id.btnStartTime)).setText(sStartTime);
        ((Button) findViewById(R.id.btnEndTime)).setText(sEndTime);
        // A count of 2 is the placeholder plus a single report type, so the report row is hidden
        // and that type is chosen.
        if(aaReportType.getCount() == 2) {
            ((LinearLayout) findViewById(R.id.tvReportType).getParent()).setVisibility(View.GONE);
            spinnerReportType.setSelection(1);
            resetStagesList(aaReportType.getItem(spinnerReportType.getSelectedItemPosition()).getKey());
        } else if(mgfReport > 0){
            // mgfReport is already the spinner position, because it counts the placeholder.
            spinnerReportType.setSelection(mgfReport);
            resetStagesList(aaReportType.getItem(spinnerReportType.getSelectedItemPosition()).getKey());
        }
    }

    /**
     * Rebuilds the stage spinner for a report type, keeping the stages allowed by that report in
     * position order and reselecting the previous stage when it is still allowed.
     */
    public void resetStagesList(String reportType) {
        Spinner spinnerAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        // The key of the current stage is saved before the list is cleared so it can be restored
        // at the end.
        KeyValue selectedStage = aaAuditStage.getItem(spinnerAuditStage.getSelectedItemPosition());
        String stageSelected = "";
        if(selectedStage != null)
            stageSelected = selectedStage.getKey();
        aaAuditStage.clear();
        aaAuditStage.add(new KeyValue("0", "Select Stage"));
        spinnerAuditStage.setSelection(0);

        // An unknown report type, including the placeholder, leaves only "Select Stage" in the
        // spinner.
        KeyValue reportStages = KeyValue.findByKey(reportType, alReportsStages);
        if (reportStages != null) {
            String[] arrStages = reportStages.getValue().split(",");

            ArrayList<KeyValue> alStages = new ArrayList<KeyValue>();
            // An empty stage list on the report means every stage is allowed.
            if (reportStages.getValue().equalsIgnoreCase("")) alStages.addAll(alAuditStages);
            else
                for (int i = 0; i < arrStages.length; i++) {
                    KeyValue stage = KeyValue.findByKey(arrStages[i], alAuditStages);
                    if (stage != null)
                        alStages.add(stage);
                }

            // Add Stages in the proper order
            for (int i = 0; i < lAuditStages.size(); i++) {
                for (int j = 0; j < alStages.size(); j++) {
                    if (alStages.get(j).getKey().equalsIgnoreCase(lAuditStages.get(i).getCode())) {
                        aaAuditStage.add(new KeyValue(lAuditStages.get(i).getCode(), lAuditStages.get(i).getName()));
                        break;
                    }
                }
            }
            // Starts at 1 so a previous placeholder selection with key "0" does not need matching.
            for (int i = 1; i < aaAuditStage.getCount(); i++) {
                if (aaAuditStage.getItem(i).getKey().equalsIgnoreCase(stageSelected)) {
                    spinnerAuditStage.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Opens the searchable brand list limited to the brands the current report type allows, with
     * the current brand id passed for highlighting; the result arrives in onActivityResult.
     */
    public void selectBrand(View view) {
        Spinner spinnerReportType = (Spinner) findViewById(R.id.spnrReportType);
        KeyValue reportType = aaReportType.getItem(spinnerReportType.getSelectedItemPosition());

        Intent brandIntent = new Intent(getApplicationContext(), SearchableList.class);
        brandIntent.putParcelableArrayListExtra("List", alReportFilterBrands);
        brandIntent.putExtra("Selected", findViewById(R.id.btnBrand).getContentDescription().toString());
        startActivityForResult(brandIntent, SELECT_BRAND);
    }

    /**
     * Vendors depend on the brand, so the picker opens only once a brand id other than "0" is set.
     */
    public void selectVendor(View view) {
        String sBrandId = findViewById(R.id.btnBrand).getContentDescription().toString();
        if (sBrandId.equalsIgnoreCase("") || sBrandId.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select a Brand first", Toast.LENGTH_LONG).show();
        } else {
            Intent vendorIntent = new Intent(getApplicationContext(), SearchableList.class);
            vendorIntent.putParcelableArrayListExtra("List", alVendors);
            vendorIntent.putExtra("Selected", findViewById(R.id.btnVendor).getContentDescription().toString());
            startActivityForResult(vendorIntent, SELECT_VENDOR);
        }
    }

    /**
     * Receives the Key and Value extras from the searchable list; a result of "" or "0" is ignored
     * and leaves every field as it was.
     */
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VENDOR) {
                // A new vendor invalidates the typed POs and everything derived from them, so
                // those are cleared before the new POs are fetched.
                String vendorId = data.getStringExtra("Key"), vendorName = data.getStringExtra("Value");
                if (!vendorId.equalsIgnoreCase("") && !vendorId.equalsIgnoreCase("0")) {
                    ((Button) findViewById(R.id.btnVendor)).setText(vendorName);
                    findViewById(R.id.btnVendor).setContentDescription(vendorId);

                    Spinner spinnerReportType = (Spinner) findViewById(R.id.spnrReportType);
                    KeyValue reportType = aaReportType.getItem(spinnerReportType.getSelectedItemPosition());

                    alAllPos.clear();
                    mactvPos.setText("");
                    aaStylePicker.clear();
                    aaStylePicker.add(new KeyValue("0", "Select Style #"));
                    ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
                    sColors.clear();
                    aaColor.clear();
                    ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                    sSizes.clear();
                    aaSizes.clear();
                    ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                    // The progress box is shown before the fetch; GetPos dismisses it when its
                    // result arrives.
                    pbLoading = ProgressBox.show(this);

                    String sBrandId = findViewById(R.id.btnBrand).getContentDescription().toString(), sVendorId = findViewById(R.id.btnVendor).getContentDescription().toString();
                    new GetPos().execute(sVendorId, sBrandId, reportType.getKey(), "N");
                }
            } else if (requestCode == SELECT_BRAND) {
                // A new brand clears the vendor as well as the POs and below, because the vendor
                // list is brand-specific.
                String brandId = data.getStringExtra("Key"), brandName = data.getStringExtra("Value");
                Log.e("BrandId",brandId + " : " + brandName);
                if (!brandId.equalsIgnoreCase("") && !brandId.equalsIgnoreCase("0")) {
                    ((Button) findViewById(R.id.btnBrand)).setText(brandName);
                    findViewById(R.id.btnBrand).setContentDescription(brandId);

                    alAllPos.clear();
                    mactvPos.setText("");
                    aaStylePicker.clear();
                    aaStylePicker.add(new KeyValue("0", "Select Style #"));
                    ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
                    sColors.clear();
                    aaColor.clear();
                    ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                    sSizes.clear();
                    aaSizes.clear();
                    ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                    ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
                    findViewById(R.id.btnVendor).setContentDescription("");

                    alVendors.clear();
                    alVendors.add(new KeyValue("0", "Select Vendor"));

                    // The vendor list is rebuilt for the new brand; with no brand entry in
                    // alBrandVendors it keeps only its placeholder.
                    KeyValue brandVendors = KeyValue.findByKey(brandId, alBrandVendors);
                    if (brandVendors != null) {
                        alVendors.addAll(KeyValue.filter(lBrandVendors, brandVendors.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Clears the style, color and size choices and, when the PO text holds something the server
     * can look up, starts GetPoStyles to reload them.
     */
    public void getStyles() {
        // While another request is in flight this returns early, leaving the current choices
        // untouched.
        if (pbLoading.isShowing()) return;
        
        aaStylePicker.clear();
        aaStylePicker.add(new KeyValue("0", "Select Style #"));
        ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
        sColors.clear();
        aaColor.clear();
        ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
        sSizes.clear();
        aaSizes.clear();
        ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

        // sPoIds starts with "0" so a comma-led list of matched ids can be appended; a typed
        // "PO1,PO2," with both known gives "0,id1,id2". This match is case-sensitive.
        String sTypedPo = mactvPos.getText().toString().trim(), sPoIds = "0";
        for (int i = 0; i < alAllPos.size(); i++) {
            if (("," + sTypedPo.replace(", ", ",")).contains("," + alAllPos.get(i).getValue() + ",")) {
                sPoIds += ",";
                sPoIds += alAllPos.get(i).getKey();
            }
        }

        // Runs when at least one known PO matched, or when the text is a single PO ending in its
        // only comma, such as "AB12,", which the server can look up by number.
        if (!sPoIds.equalsIgnoreCase("0") || (sTypedPo.endsWith(",") && sTypedPo.indexOf(",") == sTypedPo.lastIndexOf(","))) {
            String sBrandId = findViewById(R.id.btnBrand).getContentDescription().toString(),
                    sVendorId = findViewById(R.id.btnVendor).getContentDescription().toString();

            pbLoading = ProgressBox.show(this);
            // The PO text is sent with its last character cut, which is the trailing comma when
            // present, so "AB12," is sent as "AB12".
            new GetPoStyles().execute(sPoIds, sTypedPo.substring(0, sTypedPo.length() - 1), sBrandId, sVendorId);
        }
    }

    /**
     * Shows a multi-choice dialog of the available sizes, pre-checked from sSizes, and keeps
     * sSizes and the button label in step with each tap.
     */
    public void selectSizes(View view) {
        hideKeyboard();

        final boolean[] bChecked = new boolean[aaSizes.size()];
        final String[] sListSizes = new String[aaSizes.size()];
        for (int i = 0; i < aaSizes.size(); i++) {
            if (sSizes.contains(aaSizes.get(i).sValue))
                bChecked[i] = true;
            else
                bChecked[i] = false;
            sListSizes[i] = aaSizes.get(i).sValue;
        }

        // Each tap updates sSizes at once, so closing the dialog by any means keeps the choices
        // made so far.
        DialogInterface.OnMultiChoiceClickListener multichoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    sSizes.add(aaSizes.get(which).sValue);
                } else {
                    // Removal is by display value, so with two sizes of the same name only the
                    // first copy is removed.
                    sSizes.remove(aaSizes.get(which).sValue);
                }

                changeSizes();
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeSizes();
            }
        };

        // "Select ALL" rebuilds sSizes from scratch in list order and ticks every row so the open
        // list matches.
        DialogInterface.OnClickListener allListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sSizes.clear();
                for (int i = 0; i < aaSizes.size(); i++) {
                    sSizes.add(aaSizes.get(i).sValue);
                    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                }

                changeSizes();
            }
        };

        final Context themeContext = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
        builder.setTitle("Select Size(s)");
        builder.setMultiChoiceItems(sListSizes, bChecked, multichoiceListener);
        // The buttons are added only when there is more than one size; with a single size the list
        // alone is shown.
        if (aaSizes.size() > 1) {
            builder.setPositiveButton("Select ALL", allListener);
            builder.setNegativeButton("OK", okListener);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the chosen sizes on the button as a comma-joined list in the order they were picked,
     * or the prompt when none are chosen.
     */
    protected void changeSizes() {
        StringBuilder sbSizes = new StringBuilder();
        for (int i = 0; i < sSizes.size(); i++) {
            sbSizes.append(sSizes.get(i));
            if (i < sSizes.size() - 1) {
                sbSizes.append(",");
            }
        }

        if (sSizes.size() == 0)
            ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
        else
            ((Button) findViewById(R.id.btnSizes)).setText(sbSizes.toString());
    }

    /**
     * Same flow as selectSizes, working on aaColor and sColors for the colors of the selected
     * style.
     */
    public void selectColors(View view) {
        hideKeyboard();

        final boolean[] bChecked = new boolean[aaColor.size()];
        final String[] sListColors = new String[aaColor.size()];
        for (int i = 0; i < aaColor.size(); i++) {
            if (sColors.contains(aaColor.get(i).sValue))
                bChecked[i] = true;
            else
                bChecked[i] = false;
            sListColors[i] = aaColor.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener multichoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    sColors.add(aaColor.get(which).sValue);
                } else {
                    sColors.remove(aaColor.get(which).sValue);
                }

                changeColors();
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeColors();
            }
        };

        DialogInterface.OnClickListener allListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sColors.clear();
                for (int i = 0; i < aaColor.size(); i++) {
                    sColors.add(aaColor.get(i).sValue);
                    ((AlertDialog) dialog).getListView().setItemChecked(i, true);
                }

                changeColors();
            }
        };

        final Context themeContext = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
        builder.setTitle("Select Color(s)");
        builder.setMultiChoiceItems(sListColors, bChecked, multichoiceListener);
        if (aaColor.size() > 1) {
            builder.setPositiveButton("Select ALL", allListener);
            builder.setNegativeButton("OK", okListener);
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as changeSizes, for the color button.
     */
    protected void changeColors() {
        StringBuilder sbColors = new StringBuilder();
        for (int i = 0; i < sColors.size(); i++) {
            sbColors.append(sColors.get(i));
            if (i < sColors.size() - 1) {
                sbColors.append(",");
            }
        }

        if (sColors.size() == 0)
            ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
        else
            ((Button) findViewById(R.id.btnColors)).setText(sbColors.toString());
    }

    /**
     * The current audit date is passed as the argument so the picker opens on it; the tag
     * "AuditDate" routes the result in onDateSet.
     */
    public void selectAuditDate(View view) {
        hideKeyboard();

        DatePickerFragment auditDateSelector = new DatePickerFragment();
        Bundle date = new Bundle();
        date.putString("Date", sAuditDate);
        auditDateSelector.setArguments(date);
        auditDateSelector.show(getSupportFragmentManager(), "AuditDate");
    }

    /**
     * A static nested class cannot reach the activity's instance fields, so it writes the static
     * sAuditDate and finds the button through getActivity().
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Expects "yyyy-MM-dd"; the month is lowered by one because DatePickerDialog counts
            // months from zero.
            String[] setDate = getArguments().getString("Date").split("-");

            // From Android M on, the dialog is built with the app's DatePickerDialog style; older
            // versions use the default theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return new DatePickerDialog(getActivity(), this, Integer.valueOf(setDate[0]), Integer.valueOf(setDate[1]) - 1, Integer.valueOf(setDate[2]));
            } else {
                return new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, Integer.valueOf(setDate[0]), Integer.valueOf(setDate[1]) - 1, Integer.valueOf(setDate[2]));
            }
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (getTag().equalsIgnoreCase("AuditDate")) {
                // Month is raised by one and day and month are zero-padded, so the stored date
                // keeps the "yyyy-MM-dd" form the next opening parses.
                sAuditDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
                ((Button) getActivity().findViewById(R.id.btnAuditDate)).setText(sAuditDate);
            }
        }
    }

    /**
     * The tag "StartTime" tells onTimeSet which static field and button to update.
     */
    public void selectStartTime(View view) {
        hideKeyboard();

        TimePickerFragment startTimeSelector = new TimePickerFragment();
        Bundle time = new Bundle();
        time.putString("Time", sStartTime);
        startTimeSelector.setArguments(time);
        startTimeSelector.show(getSupportFragmentManager(), "StartTime");
    }

    public void selectEndTime(View view) {
        hideKeyboard();

        TimePickerFragment endTimeSelector = new TimePickerFragment();
        Bundle time = new Bundle();
        time.putString("Time", sEndTime);
        endTimeSelector.setArguments(time);
        endTimeSelector.show(getSupportFragmentManager(), "EndTime");
    }

    /**
     * Shared by the start and end pickers; the fragment tag chooses which time onTimeSet writes.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] setTime = getArguments().getString("Time").split(":");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The last argument false opens the picker in 12-hour mode, while the stored value
                // stays 24-hour "HH:mm".
                return new TimePickerDialog(getActivity(), this, Integer.valueOf(setTime[0]), Integer.valueOf(setTime[1]), false);
            } else {
                return new TimePickerDialog(getActivity(), R.style.TimePickerDialog, this, Integer.valueOf(setTime[0]), Integer.valueOf(setTime[1]), false);
            }

        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            if (getTag().equalsIgnoreCase("StartTime")) {
                // Zero-padding keeps the "HH:mm" form that the end time check and later openings
                // parse; for example hour 9, minute 5 gives "09:05".
                sStartTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                ((Button) getActivity().findViewById(R.id.btnStartTime)).setText(sStartTime);
            } else if (getTag().equalsIgnoreCase("EndTime")) {
                sEndTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                ((Button) getActivity().findViewById(R.id.btnEndTime)).setText(sEndTime);
            }
        }
    }

    /**
     * Checks each field in form order, showing the first problem and stopping there, then posts
     * the audit through ScheduleProductionAudit.
     */
    public void schedule(View view) {
        hideKeyboard();

        if (!Common.checkInternetConnection(getBaseContext()))
            return;

        Button schedule = (Button) findViewById(R.id.btnSchedule);
        // The button is disabled against double submission; every early return below enables it
        // again, and ScheduleProductionAudit enables it when the server refuses.
        schedule.setEnabled(false);

        Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
        KeyValue reportType = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

        if (spnrReportType.getSelectedItemPosition() == 0) {
            spnrReportType.requestFocus();
            Toast.makeText(getBaseContext(), "Please select a Report Type", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        KeyValue auditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
        if (spnrAuditStage.getSelectedItemPosition() == 0) {
            spnrAuditStage.requestFocus();
            Toast.makeText(getBaseContext(), "Please select an Audit Stage", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString(), sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();
        if (sBrand.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select Brand", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }
        if (sVendor.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select a Vendor", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        String sTypedPos = mactvPos.getText().toString().trim(), sPosIds = "";
        Spinner style = (Spinner) findViewById(R.id.spnrStyle);
        KeyValue selStyle = aaStylePicker.getItem(style.getSelectedItemPosition());
        for (int i = 0; i < alAllPos.size(); i++) {
            // Unlike getStyles(), this match ignores case, and ids are joined without the leading
            // "0"; "po1, PO2," with both known gives "id1,id2".
            if (("," + sTypedPos.replace(", ", ",")).toUpperCase().contains("," + alAllPos.get(i).getValue().toUpperCase() + ",")) {
                if (sPosIds.length() > 0) sPosIds += ",";
                sPosIds += alAllPos.get(i).getKey();
            }
        }

        // Every aaColor entry whose name matches a chosen name contributes its key, so a repeated
        // name would add several ids.
        String sColorIds = "";
        for (int i = 0; i < sColors.size(); i++) {
            for (int j = 0; j < aaColor.size(); j++) {
                if (aaColor.get(j).getValue().equalsIgnoreCase(sColors.get(i))) {
                    if (!sColorIds.equalsIgnoreCase("")) sColorIds += ",";
                    sColorIds += aaColor.get(j).getKey();
                }
            }
        }

        // Text with no known PO is refused even if typed, because only ids from alAllPos are
        // posted.
        if (sTypedPos.length() == 0 || sPosIds.equalsIgnoreCase("")) {
            mactvPos.requestFocus();
            Toast.makeText(getBaseContext(), "Please enter/select the PO(s)", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }
        if (style.getSelectedItemPosition() == 0) {
            style.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Style #", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }
        if (sColorIds.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Color(s)", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        // Get the Sizes Ids
        String sSizeIds = "";
        // Sizes are mapped back to their keys the same way as colors.
        for (int i = 0; i < sSizes.size(); i++) {
            for (int j = 0; j < aaSizes.size(); j++) {
                if (aaSizes.get(j).getValue().equalsIgnoreCase(sSizes.get(i))) {
                    if (!sSizeIds.equalsIgnoreCase("")) sSizeIds += ",";
                    sSizeIds += aaSizes.get(j).getKey();
                }
            }
        }

        if (sSizeIds.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Size(s)", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
        String sSampleSize = aaSampleSize.getItem(spnrSampleSize.getSelectedItemPosition()).getKey();
        Spinner spnrInspectionLevel = (Spinner) findViewById(R.id.spnrInspectionLevel);
        String sInspectionLevel = aaInspectionLevel.getItem(spnrInspectionLevel.getSelectedItemPosition()).getKey();
        Spinner spnrAql = (Spinner) findViewById(R.id.spnrAql);
        String sAql = aaAql.getItem(spnrAql.getSelectedItemPosition()).getKey();

        // Position 0 is the placeholder; "Custom Sample Size" at position 1 passes and posts key
        // "0".
        if (spnrSampleSize.getSelectedItemPosition() == 0) {
            spnrSampleSize.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Sample Size", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }
        if (spnrInspectionLevel.getSelectedItemPosition() == 0) {
            spnrInspectionLevel.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Inspection Level", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }
        if (spnrAql.getSelectedItemPosition() == 0) {
            spnrAql.requestFocus();
            Toast.makeText(getBaseContext(), "Please select AQL", Toast.LENGTH_LONG).show();
            schedule.setEnabled(true);
            return;
        }

        // Times are compared as same-day "HH:mm" values, so 09:00 to 09:00 and an end that wraps
        // past midnight both fail.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            Date dtStartTime = sdf.parse(sStartTime), dtEndTime = sdf.parse(sEndTime);
            // If either time cannot be parsed the check is skipped and scheduling goes ahead.
            if (!dtEndTime.after(dtStartTime)) {
                Toast.makeText(getBaseContext(), "Please select a valid End Time", Toast.LENGTH_LONG).show();
                schedule.setEnabled(true);
                return;
            }
        } catch (ParseException pex) {
        }

        String sStyleId = selStyle.getKey();
        pbLoading = ProgressBox.show(this);
        // Argument order must match the args indexes read by
        // ScheduleProductionAudit.doInBackground.
        new ScheduleProductionAudit().execute(reportType.getKey(), auditStage.getKey(), sBrand, sVendor, sPosIds, sStyleId, sColorIds, sSizeIds, sSampleSize, sAuditDate, sStartTime, sEndTime, sInspectionLevel, sAql);
    }

    /**
     * Fetches the POs for a vendor, brand and report type and replaces alAllPos and the suggestion
     * adapter with them.
     */
    private class GetPos extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                // A single-quoted JSON string, which org.json accepts, so onPostExecute shows this
                // message through its usual non-OK path.
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            ContentValues postData = new ContentValues();
            postData.put("Vendor", args[0]);
            postData.put("Brand", args[1]);
            postData.put("ReportType", args[2]);
            return API.POST("quonda2/vendor-pos.php", postData, false);
        }

        protected void onPostExecute(String sResult) {
            try {
                JSONObject resultObject = new JSONObject(sResult);
                if (resultObject.getString("Status").equalsIgnoreCase("OK")) {
                    // The list is replaced, not merged, so POs from an earlier vendor or brand no
                    // longer match.
                    alAllPos = KeyValue.sort(resultObject.getString("Pos"));

                    sAllPos = new String[alAllPos.size()];
                    for (int i = 0; i < alAllPos.size(); i++)
                        sAllPos[i] = alAllPos.get(i).getValue();

                    // A new adapter is built because the suggestion array was replaced; the old
                    // adapter still points at the old array.
                    aaPos = new ArrayAdapter<String>(ScheduleAudit.this, android.R.layout.simple_dropdown_item_1line, sAllPos);
                    mactvPos.setAdapter(aaPos);
                } else {
                    Toast.makeText(getBaseContext(), resultObject.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException jsone) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Runs on every outcome so the progress box does not stay on screen; exceptions while
            // closing it are ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception fex) {
            }
        }
    }

    /**
     * Fetches the styles, colors and sizes for the typed POs and adds any POs the server returns
     * to the known list.
     */
    private class GetPoStyles extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            ContentValues postData = new ContentValues();
            // "Pos" carries the comma list of known PO ids starting with "0", and "Po" the raw
            // typed text minus its last character.
            postData.put("Pos", args[0]);
            postData.put("Po", args[1]);
            postData.put("Brand", args[2]);
            postData.put("Vendor", args[3]);
            return API.POST("quonda2/po-styles.php", postData, false);
        }

        protected void onPostExecute(String sResult) {
            // Leaving this block still hides the progress box below
            handleResult:
            try {
                JSONObject resultObject = new JSONObject(sResult);
                // A non-OK status shows the server message and leaves the current choices in
                // place.
                if (!resultObject.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), resultObject.getString("Message"), Toast.LENGTH_LONG).show();
                    break handleResult;
                }

                // aaAllColors is cleared here as well, so colors from earlier POs cannot match the
                // new styles.
                aaStylePicker.clear();
                aaStylePicker.add(new KeyValue("0", "Select Style #"));
                ((Spinner) findViewById(R.id.spnrStyle)).setSelection(0);
                sColors.clear();
                aaColor.clear();
                aaAllColors.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");
                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                // An OK reply with a message is treated as a notice with no data: the lists stay
                // empty after the reset above.
                if (!resultObject.getString("Message").equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), resultObject.getString("Message"), Toast.LENGTH_LONG).show();

                    Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
                    KeyValue reportType = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

                    break handleResult;
                }

                aaStylePicker.addAll(KeyValue.sort(resultObject.getString("Styles")));
                aaAllColors.addAll(KeyValue.sort(resultObject.getString("StyleColors")));
                aaSizes.addAll(KeyValue.sort(resultObject.getString("Sizes")));

                // A count of 2 means one style plus the placeholder, so it is selected, which
                // triggers the style listener to fill the colors.
                if (aaStylePicker.getCount() == 2)
                    ((Spinner) findViewById(R.id.spnrStyle)).setSelection(1);

                try {
                    // POs are added to alAllPos, not replaced, so a PO typed without a suggestion
                    // can still be matched by getStyles() and schedule(); a PO already listed is
                    // not added again. A missing "Pos" leaves the list as it was.
                    JSONArray jsaPos = resultObject.getJSONArray("Pos");
                    for (int i = 0; i < jsaPos.length(); i++) {
                        if (KeyValue.findByKey(jsaPos.getJSONObject(i).getString("id"), alAllPos) == null)
                            alAllPos.add(new KeyValue(jsaPos.getJSONObject(i).getString("id"), jsaPos.getJSONObject(i).getString("po")));
                    }
                    sAllPos = new String[alAllPos.size()];
                    for (int i = 0; i < alAllPos.size(); i++)
                        sAllPos[i] = alAllPos.get(i).getValue();

                    aaPos = new ArrayAdapter<String>(ScheduleAudit.this, android.R.layout.simple_dropdown_item_1line, sAllPos);
                    mactvPos.setAdapter(aaPos);
                } catch (Exception dex) {
                }
            } catch (JSONException jsone) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception fex) {
            }
        }
    }

    /**
     * Posts the finished audit and, when the server answers OK, returns to AuditorMode and closes
     * this screen.
     */
    private class ScheduleProductionAudit extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... args) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            }

            // The device id is sent with every audit alongside the form fields.
            String sDeviceId = Common.getDeviceId(ScheduleAudit.this);

            ContentValues postData = new ContentValues();
            postData.put("ReportType", args[0]);
            postData.put("AuditStage", args[1]);
            postData.put("Brand", args[2]);
            postData.put("Vendor", args[3]);
            postData.put("Pos", args[4]);
            postData.put("Style", args[5]);
            postData.put("Colors", args[6]);
            postData.put("Sizes", args[7]);
            postData.put("SampleSize", args[8]);
            postData.put("AuditDate", args[9]);
            // The start time is posted under the name "AuditTime".
            postData.put("AuditTime", args[10]);
            postData.put("EndTime", args[11]);
            postData.put("InspectionLevel", args[12]);
            postData.put("Aql", args[13]);
            postData.put("DeviceId", sDeviceId);
            return API.POST("quonda2/schedule-audit.php", postData, false);
        }

        protected void onPostExecute(String sResult) {
            try {
                JSONObject resultObject = new JSONObject(sResult);
                // CLEAR_TOP returns to an existing AuditorMode instead of stacking a new one, and
                // finish() removes this form from the back stack.
                if (resultObject.getString("Status").equalsIgnoreCase("OK")) {
                    Intent homeIntent = new Intent(getApplicationContext(), AuditorMode.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeIntent);
                    finish();
                } else {
                    // Only a refusal re-enables the button; success leaves it disabled while the
                    // screen closes.
                    findViewById(R.id.btnSchedule).setEnabled(true);
                }

                // The server message is shown in both outcomes.
                Toast.makeText(getBaseContext(), resultObject.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (JSONException jsone) {
                findViewById(R.id.btnSchedule).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception fex) {
            }
        }
    }

    /**
     * One stage from the "AuditStages" JSON with its code, name and display position;
     * Collections.sort uses compareTo to order stages by position.
     */
    private class AuditStage implements Comparator<AuditStage>, Comparable<AuditStage> {
        protected String sCode, sName;
        protected int iPosition;

        protected AuditStage(String code, String name, int position) {
            sCode = code;
            sName = name;
            iPosition = position;
        }

        /**
         * Returns the code, so the stage shows as its code wherever it is turned into a string.
         */
        public String toString() {
            return sCode;
        }

        public String getCode() {
            return sCode;
        }

        public String getName() {
            return sName;
        }

        /**
         * Ascending by position; stages at equal positions compare as equal and keep their input
         * order under Collections.sort.
         */
        public int compareTo(AuditStage as) {
            if (this.iPosition > as.iPosition)
                return 1;
            else if (this.iPosition < as.iPosition)
                return -1;
            else
                return 0;
        }

        /**
         * Orders by descending position, the reverse of compareTo; for positions 1 and 3 it
         * returns 1.
         */
        public int compare(AuditStage as1, AuditStage as) {
            if (as1.iPosition > as.iPosition)
                return -1;
            else if (as1.iPosition < as.iPosition)
                return 1;
            else
                return 0;
        }
    }
}
