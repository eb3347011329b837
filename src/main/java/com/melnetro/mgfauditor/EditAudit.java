/*
 * Lets a signed-in user change an existing audit schedule, named by the AuditCode intent extra,
 * and send it back to the server. onCreate builds the spinners and option lists from data cached
 * in the MgfInfo preferences, onStart fetches the saved schedule once with GetAuditSchedule and
 * fills the form, and schedule() checks the form and posts it with RescheduleAudit. Choices
 * cascade: report type narrows brands and stages, a brand narrows vendors, brand plus vendor loads
 * POs through GetPos, and entered POs load styles, colors and sizes through GetPoStyles. The
 * chosen brand and vendor keys are kept in those buttons' content descriptions, and iSystemSelect
 * makes the listeners ignore selections made while the form is being filled.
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

public class EditAudit extends HeaderFooter {
    /**
     * Request codes that tell onActivityResult which SearchableList pick came back: SELECT_VENDOR
     * is 22222 and SELECT_BRAND is 22222 + 11111 = 33333.
     */
    private static int SELECT_VENDOR = 22222;
    private static int SELECT_BRAND = SELECT_VENDOR + 11111;

    /**
     * These are static so the static picker fragments below can read and write them without a
     * reference to the activity. Dates are yyyy-MM-dd and times HH:mm; the pickers split on "-"
     * and ":" and schedule() parses HH:mm, so any new value must keep these formats. onCreate
     * overwrites the defaults with the current date and time, and GetAuditSchedule overwrites them
     * again with the saved values.
     */
    private static String sAuditDate = "0000-00-00";
    private static String sStartTime = "00:00";
    private static String sEndTime = "00:00";
    /**
     * Holds the "Stages" preference, which alAuditStages is built from. onCreate also declares a
     * local variable of the same name that holds the "AuditStages" preference, which is why this
     * field is always written as EditAudit.sAuditStages there.
     */
    private static String sAuditStages = "";

    /**
     * Set from the intent extra and sent with both the schedule fetch and the reschedule post.
     */
    private String sAuditCode = "";

    /**
     * Shown around each network call. getStyles also reads it as a busy flag and does nothing
     * while it is showing.
     */
    private ProgressBox pbLoading;

    /**
     * The style, report type, stage and sample size adapters start with a placeholder whose key is
     * "0"; schedule() treats position 0 in those spinners as nothing chosen.
     */
    private ArrayAdapter<KeyValue> aaStyle;
    private ArrayAdapter<KeyValue> aaReportType;
    private ArrayAdapter<KeyValue> aaSampleSize;
    private ArrayAdapter<KeyValue> aaAuditStage;
    private ArrayAdapter<KeyValue> aaInspectionLevel;
    private ArrayAdapter<KeyValue> aaAql;

    /**
     * Becomes 1 only after the saved schedule has been applied. onStart runs again when the user
     * comes back from SearchableList, and this check stops a second fetch from overwriting the
     * choices made since.
     */
    private int iLoaded = 0;
    /**
     * Starts at 1 so the spinner listeners and the PO text watcher ignore the callbacks caused by
     * setAdapter, setSelection and setText while the form is being built and filled.
     * GetAuditSchedule sets it to 0 three seconds after it has applied the saved values.
     */
    private int iSystemSelect = 1;

    /**
     * Vendors offered for the current brand, with the "Select Vendor" placeholder at index 0. It
     * is rebuilt each time the brand changes.
     */
    private ArrayList<KeyValue> alVendors = new ArrayList<>();
    private ArrayList<KeyValue> alBrands = new ArrayList<>();
    /**
     * Known POs: each key is a PO id and each value is the PO number the user types or picks.
     * sAllPos holds the same values in the same order and backs the suggestion adapter.
     */
    private List<KeyValue> alAllPos = new ArrayList<>();
    private String[] sAllPos = {};

    private ArrayAdapter<String> aaPos;
    private MultiAutoCompleteTextView mactvPos;

    /**
     * aaSizes holds the size options for the current POs and style; sSizes holds the labels of the
     * chosen sizes, and schedule() maps them back to keys.
     */
    protected ArrayList<KeyValue> aaSizes = new ArrayList<>();
    protected ArrayList<String> sSizes = new ArrayList<>();

    /**
     * aaAllColors holds color entries whose keys have the form style-color, for every style
     * returned. aaColors holds only those of the selected style, keyed by the color part. sColors
     * holds the chosen labels.
     */
    protected ArrayList<KeyValue> aaAllColors = new ArrayList<>();
    protected ArrayList<KeyValue> aaColors = new ArrayList<>();
    protected ArrayList<String> sColors = new ArrayList<>();

    /**
     * lBrandVendors is the full vendor list from the Vendors preference. alBrandVendors maps each
     * brand key to a value that KeyValue.filter uses to pick that brand's vendors from
     * lBrandVendors.
     */
    private List<KeyValue> lBrandVendors = new ArrayList<>();
    private ArrayList<KeyValue> alBrandVendors = new ArrayList<>();

    /**
     * alAuditStages is the stage list from the Stages preference. alReportStages maps a report id
     * to its comma-separated allowed stage codes. lAuditStages holds code, name and position from
     * the AuditStages preference, sorted by position, and sets the order in which stages are
     * listed.
     */
    private ArrayList<KeyValue> alAuditStages = new ArrayList<>();
    private ArrayList<KeyValue> alReportStages = new ArrayList<>();
    private List<AuditStage> lAuditStages = new ArrayList<>();

    /**
     * Maps a report id to its comma-separated allowed brand keys; an empty value means every brand
     * is allowed.
     */
    private ArrayList<KeyValue> alReportBrands = new ArrayList<>();

    /**
     * Brands offered by selectBrand for the current report type, with a placeholder first. It
     * stays empty until a report type is chosen or loaded.
     */
    ArrayList<KeyValue> alReportFilterBrands = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_audit);

        // finish() only asks for the activity to close; the rest of onCreate still runs.
        if(App.sUser.equalsIgnoreCase("")) finish();

        ImageView ivScheduleAudit = (ImageView) findViewById(R.id.ivScheduleAudit);
        ivScheduleAudit.setImageResource(R.mipmap.schedule_audit2);

        Intent intCreate = getIntent();
        sAuditCode = intCreate.getStringExtra("AuditCode");

        if(sAuditCode.equalsIgnoreCase("")) finish();

        Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
        Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
        Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
        Spinner spnrInspectionLevel = (Spinner) findViewById(R.id.spnrInspectionLevel);
        Spinner spnrAql = (Spinner) findViewById(R.id.spnrAql);

        aaStyle = new ArrayAdapter<>(this, R.layout.spinner);
        aaStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaReportType = new ArrayAdapter<>(this, R.layout.spinner);
        aaReportType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaSampleSize = new ArrayAdapter<>(this, R.layout.spinner);
        aaSampleSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaAuditStage = new ArrayAdapter<>(this, R.layout.spinner);
        aaAuditStage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaInspectionLevel = new ArrayAdapter<>(this, R.layout.spinner);
        aaInspectionLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        aaAql = new ArrayAdapter<>(this, R.layout.spinner);
        aaAql.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The cached lists read here are parsed below, some by KeyValue helpers and two as JSON
        // arrays.
        SharedPreferences SPInfo = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
        String sVendors = SPInfo.getString("Vendors", "");
        String sBrands = SPInfo.getString("Brands", "");
        String sBrandVendors = SPInfo.getString("BrandVendors", "");
        String sReports = SPInfo.getString("Reports", "");
        String sAuditStages = SPInfo.getString("AuditStages", "");
        EditAudit.sAuditStages = SPInfo.getString("Stages", "");

        // The placeholder goes first so that index 0 always means that no brand has been picked.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.addAll(KeyValue.sort(sBrands));

        alBrandVendors.addAll(KeyValue.list(sBrandVendors));

        // The full vendor list is kept apart; alVendors receives only the subset for a chosen
        // brand.
        lBrandVendors = KeyValue.sort(sVendors);

        alVendors.add(new KeyValue("0", "Select Vendor"));

        aaStyle.add(new KeyValue("0", "Select Style #"));

        aaReportType.add(new KeyValue("0", "Select Report Type"));

        aaAuditStage.add(new KeyValue("0", "Select Stage"));

        aaSampleSize.add(new KeyValue("0", "Select Sample Size"));
        // "Custom Sample Size" has key "0", like the placeholder. The sample size listener tells
        // it apart by its label and gives it 30 minutes, and schedule() only rejects position 0,
        // so choosing Custom sends "0" as the sample size.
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

        // Keys 1 to 7 are what gets sent as InspectionLevel; GetAuditSchedule matches the saved
        // level against these keys.
        aaInspectionLevel.add(new KeyValue("1", "Level I"));
        aaInspectionLevel.add(new KeyValue("2", "Level II"));
        aaInspectionLevel.add(new KeyValue("3", "Level III"));
        aaInspectionLevel.add(new KeyValue("4", "Level S-1"));
        aaInspectionLevel.add(new KeyValue("5", "Level S-2"));
        aaInspectionLevel.add(new KeyValue("6", "Level S-3"));
        aaInspectionLevel.add(new KeyValue("7", "Level S-4"));

        // Keys are decimal strings. GetAuditSchedule compares them numerically with the saved
        // value, so a saved "1.50" still selects "1.5".
        aaAql.add(new KeyValue("1.0", "1.0"));
        aaAql.add(new KeyValue("1.5", "1.5"));
        aaAql.add(new KeyValue("2.5", "2.5"));
        aaAql.add(new KeyValue("4.0", "4.0"));
        aaAql.add(new KeyValue("6.5", "6.5"));

        alAuditStages.addAll(KeyValue.sort(EditAudit.sAuditStages));

        // Each element of the AuditStages array needs code, name and position. Collections.sort
        // uses AuditStage.compareTo, so the list ends in ascending position. If parsing fails
        // partway, the stages added before the failure stay in the list and the sort is skipped.
        try {
            JSONArray jaAuditStages = new JSONArray(sAuditStages);
            String sStage;
            String sName;
            int iPos;

            for(int i=0; i < jaAuditStages.length(); i++) {
                sStage = jaAuditStages.getJSONObject(i).getString("code");
                sName = jaAuditStages.getJSONObject(i).getString("name");
                iPos = jaAuditStages.getJSONObject(i).getInt("position");

                lAuditStages.add(new AuditStage(sStage, sName, iPos));
            }

            Collections.sort(lAuditStages);
        } catch (JSONException jeAuditStages) {
            jeAuditStages.printStackTrace();
        }

        // Each report entry needs id, name, stages and brands. The three lists all use the report
        // id as their key, so findByKey can link a chosen report to its stages and brands. If
        // parsing fails, the report spinner keeps only its placeholder, while alReportStages and
        // alReportBrands keep whatever was added before the failure.
        try {
            JSONArray jaReports = new JSONArray(sReports);
            ArrayList<KeyValue> alReports = new ArrayList<>();
            String sReport;
            String sName;
            String sStages;
            String sReportBrands;

            for(int i=0; i < jaReports.length(); i++) {
                sReport = jaReports.getJSONObject(i).getString("id");
                sName = jaReports.getJSONObject(i).getString("name");
                sStages = jaReports.getJSONObject(i).getString("stages");
                sReportBrands = jaReports.getJSONObject(i).getString("brands");

                alReports.add(new KeyValue(sReport, sName));
                alReportStages.add(new KeyValue(sReport, sStages));
                alReportBrands.add(new KeyValue(sReport, sReportBrands));
            }

            Collections.sort(alReports);
            aaReportType.addAll(alReports);
        } catch (JSONException jeReports) {
            jeReports.printStackTrace();
        }

        // Setting the adapters fires the first selection callbacks; these are ignored because
        // iSystemSelect is still 1.
        spnrStyle.setAdapter(aaStyle);
        spnrReportType.setAdapter(aaReportType);
        spnrSampleSize.setAdapter(aaSampleSize);
        spnrAuditStage.setAdapter(aaAuditStage);
        spnrInspectionLevel.setAdapter(aaInspectionLevel);
        // Defaults until a saved schedule is applied: position 1 is Level II here, and position 1
        // is 1.5 for AQL below.
        spnrInspectionLevel.setSelection(1); // Level II
        spnrAql.setAdapter(aaAql);
        spnrAql.setSelection(1); // 1.5

        mactvPos = (MultiAutoCompleteTextView) findViewById(R.id.mactvPos);
        // Suggestions appear once two characters of the current entry have been typed.
        // CommaTokenizer treats each comma-separated piece as its own entry.
        mactvPos.setThreshold(2);
        mactvPos.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        // The adapter is built over a fixed array, so new PO lists are shown by building a new
        // adapter instead of adding items to this one.
        aaPos = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, sAllPos);
        mactvPos.setAdapter(aaPos);

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added: a MONTH of 0 becomes "01". Day, hour and
        // minute are padded to two digits so they match the formats the pickers parse.
        EditAudit.sAuditDate = c.get(Calendar.YEAR) +"-"+ String.format("%02d",(c.get(Calendar.MONTH) + 1)) +"-"+ String.format("%02d",c.get(Calendar.DAY_OF_MONTH));
        EditAudit.sStartTime = String.format("%02d",c.get(Calendar.HOUR_OF_DAY)) +":" + String.format("%02d",c.get(Calendar.MINUTE));
        // End time starts equal to start time, and schedule() rejects an end that is not later, so
        // the user must change it or pick a sample size, which moves it forward.
        EditAudit.sEndTime = String.format("%02d",c.get(Calendar.HOUR_OF_DAY)) +":" + String.format("%02d",c.get(Calendar.MINUTE));

        ((Button) findViewById(R.id.btnAuditDate)).setText(EditAudit.sAuditDate);
        ((Button) findViewById(R.id.btnStartTime)).setText(EditAudit.sStartTime);
        ((Button) findViewById(R.id.btnEndTime)).setText(EditAudit.sEndTime);

        // A count of 2 means the placeholder plus exactly one report type. The row is hidden, that
        // report is selected, and its stages are loaded directly, because the listener ignores
        // this selection while iSystemSelect is 1.
        if(aaReportType.getCount() == 2) {
            LinearLayout parent = (LinearLayout) findViewById(R.id.tvReportType).getParent();
            parent.setVisibility(View.GONE);
            spnrReportType.setSelection(1);
            resetStagesList(aaReportType.getItem(spnrReportType.getSelectedItemPosition()).getKey());
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        spnrReportType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long arg3) {
                // Ignores selections made while the form is being filled; see iSystemSelect.
                if(iSystemSelect == 1) return;

                KeyValue selectedItem = (KeyValue) arg0.getItemAtPosition(iPosition);
                // The brand and vendor keys are read before they are reset below, so the PO reload
                // at the end of this handler uses the values chosen before this report type.
                String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();
                String sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();

                // Rebuilds the brand choices for this report: an empty allowed list adds all of
                // alBrands, and otherwise each listed key is looked up in alBrands, with unknown
                // keys skipped. For example, an allowed list of "4,9" with no brand 9 yields the
                // placeholder plus brand 4.
                KeyValue kvReportBrands = KeyValue.findByKey(selectedItem.getKey(), alReportBrands);

                alReportFilterBrands.clear();
                alReportFilterBrands.add(new KeyValue("0", "Select Brand"));

                if(kvReportBrands != null) {
                    String[] sAllowedBrands = kvReportBrands.getValue().split(",");

                    if(kvReportBrands.getValue().equalsIgnoreCase("")) {
                        alReportFilterBrands.addAll(alBrands);
                    } else {
                        for (String sAllowedBrand : sAllowedBrands) {
                            KeyValue kvBrand = KeyValue.findByKey(sAllowedBrand, alBrands);
                            if (kvBrand != null) alReportFilterBrands.add(kvBrand);
                        }
                    }
                }

                findViewById(R.id.btnBrand).setContentDescription("");
                ((Button) findViewById(R.id.btnBrand)).setText("Select Brand");

                // POs, style, colors, sizes, brand and vendor all depend on the report type, so
                // every one of them is cleared.
                alAllPos.clear();
                mactvPos.setText("");

                aaStyle.clear();
                aaStyle.add(new KeyValue("0", "Select Style #"));

                Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                spnrStyle.setSelection(0);

                sColors.clear();
                aaColors.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
                findViewById(R.id.btnVendor).setContentDescription("");

                alVendors.clear();
                alVendors.add(new KeyValue("0", "Select Vendor"));

                // A size of 2 means one allowed brand besides the placeholder: it is chosen
                // automatically and its vendors are loaded, so the user only has to pick a vendor.
                if(alReportFilterBrands.size() == 2) {
                    findViewById(R.id.btnBrand).setContentDescription(alReportFilterBrands.get(1).sKey);
                    ((Button) findViewById(R.id.btnBrand)).setText(alReportFilterBrands.get(1).sValue);
                    KeyValue kvBrandVendor = KeyValue.findByKey(alReportFilterBrands.get(1).sKey, alBrandVendors);
                    if(kvBrandVendor != null) alVendors.addAll(KeyValue.filter(lBrandVendors, kvBrandVendor.getValue()));
                }

                // POs are fetched again when a brand and a vendor were both set before this
                // change. The progress box is opened only if none is already showing.
                if (!sBrand.equalsIgnoreCase("") && !sVendor.equalsIgnoreCase("") && iSystemSelect == 0) {
                    if(!pbLoading.isShowing()) pbLoading = ProgressBox.show(EditAudit.this);
                    String[] sParams = {sVendor, sBrand, selectedItem.getKey()};
                    (new GetPos()).execute(sParams);
                }

                // resetStagesList keeps the chosen stage when the new report also allows it.
                resetStagesList(selectedItem.getKey());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        spnrStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long arg3) {
                // Ignores selections made while the form is being filled, so the colors
                // GetAuditSchedule built for the saved style are not replaced.
                if(iSystemSelect == 1) return;

                aaColors.clear();

                sColors.clear();

                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                // Position 0 is the placeholder, so colors stay empty until a real style is
                // chosen.
                if (iPosition > 0) {
                    Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                    KeyValue selectedItem = aaStyle.getItem(spnrStyle.getSelectedItemPosition());

                    for (int i = 0; i < aaAllColors.size(); i++) {
                        // Color keys have the form style-color, and the "-" in the prefix stops
                        // style S1 from matching key S12-7. For style S12 and key S12-7, split
                        // gives color key "7". Colors whose label is already listed are skipped,
                        // so the first key for each label is the one kept.
                        if (aaAllColors.get(i).getKey().startsWith(selectedItem.getKey() + "-")) {
                            boolean bExists = false;
                            String[] sColorParts = aaAllColors.get(i).getKey().split("-");

                            for (int j = 0; j < aaColors.size(); j++) {
                                if (aaColors.get(j).getValue().equalsIgnoreCase(aaAllColors.get(i).getValue())) {
                                    bExists = true;
                                    break;
                                }
                            }

                            if (!bExists)
                                aaColors.add(new KeyValue(sColorParts[1], aaAllColors.get(i).getValue()));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        spnrSampleSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int iPosition, long arg3) {
                // Ignores selections made while the form is being filled, so a saved end time is
                // not recalculated.
                if(iSystemSelect == 1) return;

                try {
                    Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
                    KeyValue selectedItem = aaSampleSize.getItem(spnrSampleSize.getSelectedItemPosition());
                    // End time is start time plus 2 minutes per sampled unit, or 30 minutes for
                    // Custom. For example, start 09:00 with size 32 gives 64 minutes, so the end
                    // is 10:04. The placeholder key "0" adds nothing. Only HH:mm is written back,
                    // so times past midnight wrap: 23:00 plus 125 × 2 = 250 minutes gives 03:10,
                    // which schedule() then rejects as not later than the start.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    Date startTime = sdf.parse(EditAudit.sStartTime);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startTime);
                    if(selectedItem.sValue.equalsIgnoreCase("Custom Sample Size")) {
                        calendar.add(Calendar.MINUTE, 30);
                    } else {
                        calendar.add(Calendar.MINUTE, Integer.valueOf(selectedItem.getKey()) * 2);
                    }

                    EditAudit.sEndTime = sdf.format(calendar.getTime());

                    Button btnEndTime = (Button) findViewById(R.id.btnEndTime);
                    btnEndTime.setText(EditAudit.sEndTime);
                } catch (ParseException pe) {}
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Runs after a suggestion has been picked and written into the field.
        mactvPos.setOnItemClickListener((parent, view, position, id) -> {
            String currentText = mactvPos.getText().toString().trim();
            String selected = parent.getItemAtPosition(position).toString();
            // Removes earlier copies of the picked PO and moves it to the end, with a comma after
            // every entry. For text "A1, B2," with B2 picked: ", " becomes "," to give ",A1,B2,",
            // then ",B2," becomes "," to give ",A1,", then the leading comma is dropped to give
            // "A1,", and finally "B2" and "," are appended to give "A1,B2,".
            String updatedText = ("," + currentText.replace(", ", ",")).replace("," + selected + ",", ",").substring(1) + selected;

            updatedText += ",";

            mactvPos.setText(updatedText);
            mactvPos.setSelection(updatedText.length());

            getStyles();
        });


        // Enter hides the keyboard, and returning true consumes the key so no line break reaches
        // the field.
        mactvPos.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        mactvPos.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each change, so that a setText that leaves the text the
            // same is not treated as a newly completed entry.
            String sFieldValue = "";

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                sFieldValue = arg0.toString();
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();
                String sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();

                // Nothing happens until both brand and vendor are chosen and loading has finished.
                if (sBrand.equalsIgnoreCase("") || sVendor.equalsIgnoreCase("") || iSystemSelect == 1) return;

                // A trailing comma marks a finished entry. The clean-up is posted to run 50 ms
                // later, outside this callback, because it edits the field's own text. Any other
                // edit clears styles, colors and sizes, because they belong to the previous PO
                // list.
                if (arg0.toString().endsWith(",") && !arg0.toString().equalsIgnoreCase(sFieldValue)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String sInput = mactvPos.getText().toString().trim();
                            String[] parts = sInput.split(",");
                            String result = "";

                            for (int i = 0; i < parts.length; i++) {
                                // Removes repeated entries, ignoring case, and keeps the first
                                // spelling. For "a1,B2,A1," the parts are a1, B2 and A1; the third
                                // is skipped because ",a1,b2," already contains ",a1,", giving
                                // "a1,B2,". Trailing empty parts are dropped by split.
                                if (!("," + result.toLowerCase()).contains("," + parts[i].toLowerCase() + ",")) {
                                    result += parts[i] + ",";
                                }
                            }

                            // This setText fires the watcher again, and an unchanged text goes to
                            // the clearing branch. getStyles runs after that, so the style list
                            // ends up reloaded.
                            mactvPos.setText(result);
                            mactvPos.setSelection(result.length());

                            Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
                            KeyValue selectedAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());

                            Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
                            KeyValue selectedReportType = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

                            getStyles();
                        }
                    }, 50);
                } else {
                    aaStyle.clear();
                    aaStyle.add(new KeyValue("0", "Select Style #"));

                    Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                    spnrStyle.setSelection(0);

                    sColors.clear();
                    aaColors.clear();
                    ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                    sSizes.clear();
                    aaSizes.clear();
                    ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {}
        });
    }

    /**
     * Rebuilds the stage spinner for a report type. It remembers the chosen stage key, resets the
     * list to the placeholder, takes the report's allowed codes (an empty list means all of
     * alAuditStages), and adds the allowed stages in lAuditStages position order with their names,
     * matching codes without regard to case. For example, allowed "B,A" with A at position 1 and B
     * at position 2 lists the placeholder, A, B. A report with no entry in alReportStages leaves
     * only the placeholder.
     */
    public void resetStagesList(String sReportType) {
        Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        // The spinner always holds at least the placeholder, so this reads the current choice
        // before the list is cleared.
        KeyValue kvItem = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());
        String sSelectedStage = "";

        if(kvItem != null) sSelectedStage = kvItem.getKey();

        aaAuditStage.clear();
        aaAuditStage.add(new KeyValue("0", "Select Stage"));

        spnrAuditStage.setSelection(0);

        KeyValue kvReportStages = KeyValue.findByKey(sReportType, alReportStages);

        if(kvReportStages != null) {
            String[] sAllowedStages = kvReportStages.getValue().split(",");
            ArrayList<KeyValue> alAllowedStages = new ArrayList<>();

            if(kvReportStages.getValue().equalsIgnoreCase("")) {
                alAllowedStages.addAll(alAuditStages);
            } else {
                for (int i = 0; i < sAllowedStages.length; i++) {
                    KeyValue kvStage = KeyValue.findByKey(sAllowedStages[i], alAuditStages);
                    if (kvStage != null) alAllowedStages.add(kvStage);
                }
            }

            // Looping over lAuditStages on the outside makes position order win over the order in
            // the report's list; the break adds each stage at most once.
            for(int i=0; i < lAuditStages.size(); i++) {
                for (int j = 0; j < alAllowedStages.size(); j++) {
                    if (alAllowedStages.get(j).getKey().equalsIgnoreCase(lAuditStages.get(i).getCode())) {
                        aaAuditStage.add(new KeyValue(lAuditStages.get(i).getCode(), lAuditStages.get(i).getName()));
                        break;
                    }
                }
            }

            // Selects the earlier stage again if it is still allowed; otherwise the spinner stays
            // on the placeholder, since that item is also keyed "0".
            for(int i=0; i < aaAuditStage.getCount(); i++) {
                if(aaAuditStage.getItem(i).getKey().equalsIgnoreCase(sSelectedStage)) {
                    spnrAuditStage.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Opens SearchableList with the brands allowed for the current report and the current brand
     * key. The result comes back in onActivityResult under SELECT_BRAND.
     */
    public void selectBrand(View v) {
        Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
        KeyValue selectedItem = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alReportFilterBrands);
        intent.putExtra("Selected", findViewById(R.id.btnBrand).getContentDescription().toString());

        startActivityForResult(intent, SELECT_BRAND);
    }

    /**
     * A vendor can only be picked once a brand is set, because alVendors is built from the brand's
     * vendor mapping.
     */
    public void selectVendor(View v) {
        String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();

        if(sBrand.equalsIgnoreCase("") || sBrand.equalsIgnoreCase("0")) {
            Toast.makeText(getBaseContext(), "Please select a Brand first", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), SearchableList.class);
            intent.putParcelableArrayListExtra("List", alVendors);
            intent.putExtra("Selected", findViewById(R.id.btnVendor).getContentDescription().toString());

            startActivityForResult(intent, SELECT_VENDOR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing.
        if(resultCode == RESULT_OK) {
            if(requestCode == SELECT_VENDOR) {
                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");

                // An empty or placeholder key is ignored and the earlier vendor stays.
                if(sKey.equalsIgnoreCase("") || sKey.equalsIgnoreCase("0")) return;

                Button btnVendor = (Button) findViewById(R.id.btnVendor);
                btnVendor.setText(sValue);
                // The content description holds the vendor key; selectVendor, the listeners,
                // getStyles and schedule() all read the key from here.
                findViewById(R.id.btnVendor).setContentDescription(sKey);

                Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
                KeyValue selectedItem = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

                // A new vendor makes the PO list and everything derived from POs out of date, so
                // these are cleared before the new POs are fetched.
                alAllPos.clear();
                mactvPos.setText("");

                aaStyle.clear();
                aaStyle.add(new KeyValue("0", "Select Style #"));

                Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                spnrStyle.setSelection(0);

                sColors.clear();
                aaColors.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();
                String sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();
                pbLoading = ProgressBox.show(EditAudit.this);
                // The order of vendor, brand and report key must match GetPos. The report key is
                // "0" when no report type has been chosen yet.
                String[] sParams = {sVendor, sBrand, selectedItem.getKey()};
                (new GetPos()).execute(sParams);
            } else if(requestCode == SELECT_BRAND) {
                String sKey = data.getStringExtra("Key");
                String sValue = data.getStringExtra("Value");

                // An empty or placeholder key is ignored and the earlier brand stays.
                if(sKey.equalsIgnoreCase("") || sKey.equalsIgnoreCase("0")) return;

                Button btnBrand = (Button) findViewById(R.id.btnBrand);
                btnBrand.setText(sValue);
                findViewById(R.id.btnBrand).setContentDescription(sKey);

                alAllPos.clear();
                mactvPos.setText("");

                aaStyle.clear();
                aaStyle.add(new KeyValue("0", "Select Style #"));

                Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                spnrStyle.setSelection(0);

                sColors.clear();
                aaColors.clear();
                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
                // A new brand clears the chosen vendor and rebuilds the vendor choices from the
                // brand's mapping. POs are not fetched until a vendor is picked.
                findViewById(R.id.btnVendor).setContentDescription("");

                alVendors.clear();
                alVendors.add(new KeyValue("0", "Select Vendor"));

                KeyValue kvBrandVendor = KeyValue.findByKey(sKey, alBrandVendors);

                if(kvBrandVendor != null) alVendors.addAll(KeyValue.filter(lBrandVendors, kvBrandVendor.getValue()));
            }
        }
    }

    /**
     * Rebuilds the style list from the POs in the field. It clears styles, colors and sizes,
     * gathers the ids of the listed POs that appear in the text, and calls GetPoStyles when it
     * found at least one known PO or when exactly one entry has been typed.
     */
    public void getStyles() {
        // Skipped while another request is still shown as loading.
        if(pbLoading.isShowing()) return;

        aaStyle.clear();
        aaStyle.add(new KeyValue("0", "Select Style #"));

        Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
        spnrStyle.setSelection(0);

        sColors.clear();
        aaColors.clear();
        ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

        sSizes.clear();
        aaSizes.clear();
        ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

        String sInput = mactvPos.getText().toString().trim();
        String sPos = "0";

        // sPos starts as "0", and each PO whose number appears as a whole comma-terminated entry
        // adds ",id". The match is case-sensitive. With POs (11, PO-A) and (12, PO-B) and text
        // "PO-B, PO-A," the result is "0,11,12", in alAllPos order. A last entry with no comma
        // after it is not matched.
        for (int i = 0; i < alAllPos.size(); i++) {
            if (("," + sInput.replace(", ", ",")).contains("," + alAllPos.get(i).getValue() + ",")) {
                sPos += ",";
                sPos += alAllPos.get(i).getKey();
            }
        }

        // Runs when a known PO matched, or when the text holds exactly one comma and it is the
        // last character, as with a single typed entry "PO-X," that is not in the list. The second
        // value sent drops the final character, so "PO-X," becomes "PO-X".
        if (!sPos.equalsIgnoreCase("0") || (sInput.endsWith(",") && sInput.indexOf(",") == sInput.lastIndexOf(","))) {
            String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();
            String sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();
            pbLoading = ProgressBox.show(EditAudit.this);
            // The order must match GetPoStyles: Pos, Po, Brand, Vendor.
            String[] sParams = {sPos, sInput.substring(0, (sInput.length() - 1)), sBrand, sVendor};
            (new GetPoStyles()).execute(sParams);
        }
    }

    public void selectSizes(View v) {
        hideKeyboard();

        // Rows are ticked from sSizes by label, so choices made earlier stay ticked when the
        // dialog is opened again.
        final boolean[] boolSizes = new boolean[aaSizes.size()];
        String[] sItems = new String[aaSizes.size()];

        for(int i=0; i < aaSizes.size(); i++) {
            boolSizes[i] = sSizes.contains(aaSizes.get(i).sValue);
            sItems[i] = aaSizes.get(i).sValue;
        }

        // Each tick adds or removes the label and refreshes the button text straight away, so
        // closing the dialog in any way keeps what was ticked.
        DialogInterface.OnMultiChoiceClickListener dialogOnClickListener = (dialog, which, isChecked) -> {
            if (isChecked) {
                sSizes.add(aaSizes.get(which).sValue);
            } else {
                sSizes.remove(aaSizes.get(which).sValue);
            }

            changeSizes();
        };

        DialogInterface.OnClickListener dialogOnButtonClickListener = (dialog, which) -> changeSizes();

        // sSizes is rebuilt in adapter order and every row is ticked before the button text is
        // refreshed.
        DialogInterface.OnClickListener dialogOnButtonSelectAllListener = (dialog, which) -> {
            sSizes.clear();
            for(int i=0; i < aaSizes.size(); i++) {
                sSizes.add(aaSizes.get(i).sValue);
                ((AlertDialog)dialog).getListView().setItemChecked(i, true);
            }
            changeSizes();
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Size(s)");
        builder.setMultiChoiceItems(sItems, boolSizes, dialogOnClickListener);
        // The buttons are added only when there is more than one size, so a dialog with one size
        // or none has no buttons.
        if(aaSizes.size() > 1) {
            builder.setPositiveButton("Select ALL", dialogOnButtonSelectAllListener);
            builder.setNegativeButton("OK", dialogOnButtonClickListener);
        }

        builder.create().show();
    }

    /**
     * Joins the chosen labels with commas in the order they were ticked: ["M", "S"] gives "M,S".
     * An empty choice puts back the placeholder text.
     */
    protected void changeSizes() {
        StringBuilder sValue = new StringBuilder();

        for(int i=0; i < sSizes.size(); i++) {
            sValue.append(sSizes.get(i));
            if(i < (sSizes.size() - 1)) sValue.append(",");
        }

        if(sSizes.size() == 0) {
            Button btnSizes = (Button) findViewById(R.id.btnSizes);
            btnSizes.setText("Select Size(s)");
        } else {
            Button btnSizes = (Button) findViewById(R.id.btnSizes);
            btnSizes.setText(sValue.toString());
        }
    }

    public void selectColors(View v) {
        hideKeyboard();

        // Rows are ticked from sColors by label, so choices made earlier stay ticked when the
        // dialog is opened again.
        final boolean[] boolColors = new boolean[aaColors.size()];
        String[] sItems = new String[aaColors.size()];

        for(int i=0; i < aaColors.size(); i++) {
            boolColors[i] = sColors.contains(aaColors.get(i).sValue);
            sItems[i] = aaColors.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener dialogOnMultiClickListener = (dialog, which, isChecked) -> {
            if (isChecked) {
                sColors.add(aaColors.get(which).sValue);
            } else {
                sColors.remove(aaColors.get(which).sValue);
            }

            changeColors();
        };

        DialogInterface.OnClickListener dialogOnButtonClickListener = (dialog, which) -> changeColors();

        // sColors is rebuilt in adapter order and every row is ticked before the button text is
        // refreshed.
        DialogInterface.OnClickListener dialogOnButtonSelectAllListener = (dialog, which) -> {
            sColors.clear();
            for(int i=0; i < aaColors.size(); i++) {
                sColors.add(aaColors.get(i).sValue);
                ((AlertDialog)dialog).getListView().setItemChecked(i, true);
            }
            changeColors();
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Color(s)");
        builder.setMultiChoiceItems(sItems, boolColors, dialogOnMultiClickListener);
        // The buttons are added only when there is more than one color.
        if(aaColors.size() > 1) {
            builder.setPositiveButton("Select ALL", dialogOnButtonSelectAllListener);
            builder.setNegativeButton("OK", dialogOnButtonClickListener);
        }

        builder.create().show();
    }

    /**
     * Joins the chosen color labels with commas in the order they were ticked, or puts back the
     * placeholder text when none are chosen.
     */
    protected void changeColors() {
        StringBuilder sValue = new StringBuilder();

        for(int i=0; i < sColors.size(); i++) {
            sValue.append(sColors.get(i));
            if(i < (sColors.size() - 1)) sValue.append(",");
        }

        if(sColors.size() == 0) {
            Button btnColors = (Button) findViewById(R.id.btnColors);
            btnColors.setText("Select Color(s)");
        } else {
            Button btnColors = (Button) findViewById(R.id.btnColors);
            btnColors.setText(sValue.toString());
        }
    }

    public void selectAuditDate(View v) {
        hideKeyboard();

        // The current date goes to the fragment as an argument, and the tag "AuditDate" is the one
        // onDateSet checks before writing the result.
        DialogFragment ndNew = new DatePickerFragment();
        Bundle bAuditDate = new Bundle();
        bAuditDate.putString("Date", EditAudit.sAuditDate);
        ndNew.setArguments(bAuditDate);
        ndNew.show(getSupportFragmentManager(), "AuditDate");
    }

    public void selectStartTime(View v) {
        hideKeyboard();

        // Start and end times share one fragment class; the tag "StartTime" or "EndTime" tells
        // onTimeSet which field to set.
        DialogFragment tdNew = new TimePickerFragment();
        Bundle bStartTime = new Bundle();
        bStartTime.putString("Time", EditAudit.sStartTime);
        tdNew.setArguments(bStartTime);
        tdNew.show(getSupportFragmentManager(), "StartTime");
    }

    public void selectEndTime(View v) {
        hideKeyboard();

        DialogFragment tdNew = new TimePickerFragment();
        Bundle bEndTime = new Bundle();
        bEndTime.putString("Time", EditAudit.sEndTime);
        tdNew.setArguments(bEndTime);
        tdNew.show(getSupportFragmentManager(), "EndTime");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the saved schedule only until it has loaded once; see iLoaded.
        if(iLoaded == 0) {
            pbLoading = ProgressBox.show(EditAudit.this);
            String[] sParams = {sAuditCode};
            (new GetAuditSchedule()).execute(sParams);
        }
    }

    public void schedule(View v) {
        hideKeyboard();

        // Nothing is checked or sent when the connection check fails.
        if (!Common.checkInternetConnection(getBaseContext())) return;

        Button btnSchedule = (Button) findViewById(R.id.btnSchedule);
        // The button is disabled so the form cannot be sent twice; every failed check below turns
        // it back on before returning.
        btnSchedule.setEnabled(false);

        Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
        KeyValue selectedReportType = aaReportType.getItem(spnrReportType.getSelectedItemPosition());

        // Checks run in form order: report type, stage, brand, vendor, POs, style, colors, sizes,
        // sample size, then end time. Only the first problem is shown.
        if (spnrReportType.getSelectedItemPosition() == 0) {
            spnrReportType.requestFocus();
            Toast.makeText(getBaseContext(), "Please select a Report Type", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
        KeyValue selectedAuditStage = aaAuditStage.getItem(spnrAuditStage.getSelectedItemPosition());

        if (spnrAuditStage.getSelectedItemPosition() == 0) {
            spnrAuditStage.requestFocus();
            Toast.makeText(getBaseContext(), "Please select an Audit Stage", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        String sBrand = findViewById(R.id.btnBrand).getContentDescription().toString();
        String sVendor = findViewById(R.id.btnVendor).getContentDescription().toString();

        if (sBrand.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select Brand", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sVendor.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select a Vendor", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        String sInput = mactvPos.getText().toString().trim();
        Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
        KeyValue selectedStyle = aaStyle.getItem(spnrStyle.getSelectedItemPosition());

        String sPos = "";

        // Collects the ids of known POs found in the text as whole comma-terminated entries,
        // ignoring case. For text "po-a, PO-B," the uppercase form ",PO-A,PO-B," contains both
        // ",PO-A," and ",PO-B,", so with ids 11 and 12 sPos becomes "11,12". Typed POs that are
        // not in alAllPos add nothing.
        for (int i = 0; i < alAllPos.size(); i++) {
            if (("," + sInput.replace(", ", ",")).toUpperCase().contains("," + alAllPos.get(i).getValue().toUpperCase() + ",")) {
                if (sPos.length() > 0) sPos += ",";
                sPos += alAllPos.get(i).getKey();
            }
        }

        String sColor = "";

        // Turns each chosen color label into the color key from aaColors, keeping the order in
        // which colors were chosen.
        for (int i = 0; i < sColors.size(); i++) {
            for (int j = 0; j < aaColors.size(); j++) {
                if (aaColors.get(j).getValue().equalsIgnoreCase(sColors.get(i))) {
                    if (!sColor.equalsIgnoreCase("")) sColor += ",";
                    sColor += aaColors.get(j).getKey();
                }
            }
        }

        // The check requires at least one recognised PO, not just some text.
        if (mactvPos.getText().toString().length() == 0 || sPos.equalsIgnoreCase("")) {
            mactvPos.requestFocus();
            Toast.makeText(getBaseContext(), "Please enter/select the PO(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (spnrStyle.getSelectedItemPosition() == 0) {
            spnrStyle.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Style #", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        if (sColor.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Color(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        String sPoSize = "";

        // Turns each chosen size label into its key from aaSizes, for example "M,L" into "3,5".
        for (int i = 0; i < sSizes.size(); i++) {
            for (int j = 0; j < aaSizes.size(); j++) {
                if (aaSizes.get(j).getValue().equalsIgnoreCase(sSizes.get(i))) {
                    if (!sPoSize.equalsIgnoreCase("")) sPoSize += ",";
                    sPoSize += aaSizes.get(j).getKey();
                }
            }
        }

        if (sPoSize.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Size(s)", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
        // The keys are read before the sample size check. Custom has key "0" at position 1, so it
        // passes the check and "0" is sent.
        String sSampleSize = aaSampleSize.getItem(spnrSampleSize.getSelectedItemPosition()).getKey();

        Spinner spnrInspectionLevel = (Spinner) findViewById(R.id.spnrInspectionLevel);
        String sInspectionLevel = aaInspectionLevel.getItem(spnrInspectionLevel.getSelectedItemPosition()).getKey();

        Spinner spnrAql = (Spinner) findViewById(R.id.spnrAql);
        String sAql = aaAql.getItem(spnrAql.getSelectedItemPosition()).getKey();

        if (spnrSampleSize.getSelectedItemPosition() == 0) {
            spnrSampleSize.requestFocus();
            Toast.makeText(getBaseContext(), "Please select Sample Size", Toast.LENGTH_LONG).show();
            btnSchedule.setEnabled(true);
            return;
        }

        // Both times are parsed as HH:mm on the same day, and the end must be strictly later:
        // 10:00 to 10:00 is rejected. If either time cannot be parsed, the check is skipped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        try {
            Date dateStartTime = dateFormat.parse(EditAudit.sStartTime);
            Date dateEndTime = dateFormat.parse(EditAudit.sEndTime);
            if (!dateEndTime.after(dateStartTime)) {
                Toast.makeText(getBaseContext(), "Please select a valid End Time", Toast.LENGTH_LONG).show();
                btnSchedule.setEnabled(true);
                return;
            }
        } catch (ParseException pe) {}

        String sStyle = selectedStyle.getKey();

        pbLoading = ProgressBox.show(EditAudit.this);
        // The order must match the indexes RescheduleAudit reads, 0 to 13.
        String[] sParams = {
                selectedReportType.getKey(),
                selectedAuditStage.getKey(),
                sBrand,
                sVendor,
                sPos,
                sStyle,
                sColor,
                sPoSize,
                sSampleSize,
                EditAudit.sAuditDate,
                EditAudit.sStartTime,
                EditAudit.sEndTime,
                sInspectionLevel,
                sAql,
        };
        (new RescheduleAudit()).execute(sParams);
    }

    /**
     * Leaves without sending anything.
     */
    public void cancel(View v) {
        finish();
    }

    /**
     * Static nested so the system can recreate the fragment without an EditAudit instance. It
     * reads and writes the activity's static time fields, and its tag says which field to use.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bTime = this.getArguments();
            String sTime = bTime.getString("Time");

            // "HH:mm" splits into hour and minute; the false argument shows the picker in 12-hour
            // mode.
            String sTimeParts[] = sTime.split(":");

            TimePickerDialog tdDialog;
            // From API 23 on, the picker uses the app's TimePickerDialog style.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tdDialog = new TimePickerDialog(getActivity(), R.style.TimePickerDialog, this, Integer.valueOf(sTimeParts[0]), Integer.valueOf(sTimeParts[1]), false);
            } else {
                tdDialog = new TimePickerDialog(getActivity(), this, Integer.valueOf(sTimeParts[0]), Integer.valueOf(sTimeParts[1]), false);
            }
            return tdDialog;
        }

        /**
         * Writes the chosen time, padded to HH:mm, and updates the matching button on the hosting
         * activity. An unknown tag changes nothing.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if(this.getTag().equalsIgnoreCase("StartTime")) {
                EditAudit.sStartTime = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute);
                Button btnStartTime = (Button) getActivity().findViewById(R.id.btnStartTime);
                btnStartTime.setText(EditAudit.sStartTime);
            } else if(this.getTag().equalsIgnoreCase("EndTime")) {
                EditAudit.sEndTime = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute);
                Button btnEndTime = (Button) getActivity().findViewById(R.id.btnEndTime);
                btnEndTime.setText(EditAudit.sEndTime);
            }
        }
    }

    /**
     * Static nested for the same reason as TimePickerFragment; it edits the static audit date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bDate = this.getArguments();
            String sDate = bDate.getString("Date");

            // Month is sent to the dialog as 1 less because DatePickerDialog counts months from 0;
            // onDateSet adds the 1 back.
            String sDateParts[] = sDate.split("-");

            DatePickerDialog ddDialog;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ddDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, Integer.valueOf(sDateParts[0]), Integer.valueOf(sDateParts[1]) - 1, Integer.valueOf(sDateParts[2]));
            } else {
                ddDialog = new DatePickerDialog(getActivity(), this, Integer.valueOf(sDateParts[0]), Integer.valueOf(sDateParts[1]) - 1, Integer.valueOf(sDateParts[2]));
            }

            return ddDialog;
        }

        /**
         * Writes the date back as yyyy-MM-dd, so a month of 0 from the picker becomes "01".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(this.getTag().equalsIgnoreCase("AuditDate")) {
                EditAudit.sAuditDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d",day);
                Button btnAuditDate = (Button) getActivity().findViewById(R.id.btnAuditDate);
                btnAuditDate.setText(EditAudit.sAuditDate);
            }
        }
    }

    private class RescheduleAudit extends AsyncTask<String, Void, String> {
        /**
         * params follow the order built in schedule(): report type, stage, brand, vendor, POs,
         * style, colors, sizes, sample size, date, start, end, inspection level, AQL.
         */
        protected String doInBackground(String... params) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                // org.json accepts single-quoted strings, so onPostExecute parses this offline
                // reply like a server reply and shows its message.
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            } else {
                String sURL = "quonda2/re-schedule-audit.php";

                ContentValues cvParams = new ContentValues();
                cvParams.put("AuditCode", sAuditCode);
                cvParams.put("ReportType", params[0]);
                cvParams.put("AuditStage", params[1]);
                cvParams.put("Brand", params[2]);
                cvParams.put("Vendor", params[3]);
                cvParams.put("Pos", params[4]);
                cvParams.put("Style", params[5]);
                cvParams.put("Colors", params[6]);
                cvParams.put("Sizes", params[7]);
                cvParams.put("SampleSize", params[8]);
                cvParams.put("AuditDate", params[9]);
                cvParams.put("StartTime", params[10]);
                cvParams.put("EndTime", params[11]);
                cvParams.put("InspectionLevel", params[12]);
                cvParams.put("Aql", params[13]);

                return API.POST(sURL, cvParams, false);
            }
        }

        /**
         * On OK, AuditorMode is opened with CLEAR_TOP and this screen closes; any other status
         * turns the schedule button back on. The server message is shown in both cases, and a
         * reply that cannot be parsed shows a generic error. The progress box is closed in every
         * case.
         */
        protected void onPostExecute(String result) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    Intent intAuditor = new Intent(getApplicationContext(), AuditorMode.class);
                    intAuditor.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intAuditor.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intAuditor);
                    finish();
                } else {
                    Button btnSchedule = (Button) findViewById(R.id.btnSchedule);
                    btnSchedule.setEnabled(true);
                }

                Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (JSONException jeSchedule) {
                Button btnSchedule = (Button) findViewById(R.id.btnSchedule);
                btnSchedule.setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }

    private class GetAuditSchedule extends AsyncTask<String, Void, String> {
        /**
         * Posts only the audit code; the reply's Schedule object holds both the saved values and
         * the option lists needed to show them.
         */
        protected String doInBackground(String... params) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            } else {
                String sURL = "quonda2/audit-schedule.php";

                ContentValues cvParams = new ContentValues();
                cvParams.put("AuditCode", sAuditCode);

                return API.POST(sURL, cvParams, false);
            }
        }

        /**
         * On OK, fills the option lists first and the selections after them, because each
         * selection is looked up in a list. Any other status, or a reply that cannot be parsed,
         * shows a message and closes the screen. All setSelection and setText calls here are
         * ignored by the listeners, because iSystemSelect is still 1.
         */
        protected void onPostExecute(String result) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    String sStage = jo.getJSONObject("Schedule").getString("AuditStage");
                    String sReport = jo.getJSONObject("Schedule").getString("ReportType");
                    String sBrand = jo.getJSONObject("Schedule").getString("Brand");
                    String sVendor = jo.getJSONObject("Schedule").getString("Vendor");
                    String sPos = jo.getJSONObject("Schedule").getString("Pos");
                    String sStyle = jo.getJSONObject("Schedule").getString("Style");
                    String sColor = jo.getJSONObject("Schedule").getString("Colors");
                    String sSize = jo.getJSONObject("Schedule").getString("Sizes");
                    String sSampleSize = jo.getJSONObject("Schedule").getString("SampleSize");
                    String sInspectionLevel = jo.getJSONObject("Schedule").getString("InspectionLevel");
                    String sAql = jo.getJSONObject("Schedule").getString("Aql");
                    String sPosList = jo.getJSONObject("Schedule").getString("PosList");
                    String sStyles = jo.getJSONObject("Schedule").getString("StylesList");
                    String sSizesList = jo.getJSONObject("Schedule").getString("SizesList");
                    String sStylesColors = jo.getJSONObject("Schedule").getString("StyleColors");

                    Log.e("SizesList", sSizesList);
                    Log.e("sColor", sColor);
                    Log.e("sStylesColors", sStylesColors);

                    String sPoColors = "";

                    if (jo.getJSONObject("Schedule").has("PoColors"))
                        sPoColors = jo.getJSONObject("Schedule").getString("PoColors");

                    // Saved date and times replace the defaults from onCreate. They must be in
                    // yyyy-MM-dd and HH:mm, since the pickers and schedule() split and parse these
                    // fields.
                    EditAudit.sAuditDate = jo.getJSONObject("Schedule").getString("AuditDate");
                    EditAudit.sStartTime = jo.getJSONObject("Schedule").getString("StartTime");
                    EditAudit.sEndTime = jo.getJSONObject("Schedule").getString("EndTime");

                    Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                    Spinner spnrReportType = (Spinner) findViewById(R.id.spnrReportType);
                    Spinner spnrSampleSize = (Spinner) findViewById(R.id.spnrSampleSize);
                    Spinner spnrInspectionLevel = (Spinner) findViewById(R.id.spnrInspectionLevel);
                    Spinner spnrAql = (Spinner) findViewById(R.id.spnrAql);

                    // Styles come from the saved StylesList and replace the placeholder-only list.
                    aaStyle.clear();
                    aaColors.clear();

                    aaStyle.add(new KeyValue("0", "Select Style #"));
                    aaStyle.addAll(KeyValue.sort(sStyles));

                    aaAllColors.addAll(KeyValue.sort(sStylesColors));

                    aaSizes.addAll(KeyValue.sort(sSizesList));

                    // Builds the colors of the saved style the same way the style listener does,
                    // except that duplicates are detected here by color key rather than by label.
                    for (int i = 0; i < aaAllColors.size(); i++) {
                        if (aaAllColors.get(i).getKey().startsWith(sStyle + "-")) {
                            boolean bExists = false;
                            String[] sColorParts = aaAllColors.get(i).getKey().split("-");

                            for (int j = 0; j < aaColors.size(); j++) {
                                if (aaColors.get(j).getKey().equalsIgnoreCase(sColorParts[1])) {
                                    bExists = true;
                                    break;
                                }
                            }

                            if (!bExists)
                                aaColors.add(new KeyValue(sColorParts[1], aaAllColors.get(i).getValue()));
                        }
                    }

                    // The saved PO list replaces alAllPos, and a new suggestion adapter is built
                    // over the new array.
                    alAllPos = KeyValue.sort(sPosList);

                    sAllPos = new String[alAllPos.size()];

                    for (int i = 0; i < alAllPos.size(); i++) {
                        sAllPos[i] = alAllPos.get(i).getValue();
                    }

                    aaPos = new ArrayAdapter<>(EditAudit.this, android.R.layout.simple_dropdown_item_1line, sAllPos);
                    mactvPos.setAdapter(aaPos);

                    String sFreshPos = "";

                    for (int i = 0; i < alAllPos.size(); i++) {
                        // An id matches only as a whole entry of Pos. For example, with Pos "12,15"
                        // both are found, and 2 is not.
                        if (("," + sPos + ",").contains("," + alAllPos.get(i).getKey() + ",")) {
                            if (sFreshPos.length() > 0) sFreshPos += ",";
                            sFreshPos += alAllPos.get(i).getValue();
                        }
                    }

                    // A trailing comma is added so every entry ends with a comma, which is the
                    // form that getStyles and schedule() need to match POs.
                    mactvPos.setText(sFreshPos + ",");

                    // Saved size keys become labels in aaSizes order, trimming spaces. For Sizes
                    // "3, 5" and options (3, M), (5, L), (7, XL), sSizes becomes [M, L] and the
                    // button shows "M,L".
                    String sFreshSize = "";
                    String[] sInfoSize = sSize.split(",");
                    for (int i = 0; i < aaSizes.size(); i++) {
                        for (int j = 0; j < sInfoSize.length; j++) {
                            if (sInfoSize[j].trim().equalsIgnoreCase(aaSizes.get(i).getKey())) {
                                sSizes.add(aaSizes.get(i).getValue());
                                if (sFreshSize.length() > 0) sFreshSize += ",";
                                sFreshSize += aaSizes.get(i).getValue();
                            }
                        }
                    }

                    // Saved color keys are matched against aaColors the same way, filling sColors
                    // and the button text.
                    String sFreshColor = "";
                    String[] sInfoColor = sColor.split(",");
                    for (int i = 0; i < aaColors.size(); i++) {
                        for (int j = 0; j < sInfoColor.length; j++) {
                            if (sInfoColor[j].trim().equalsIgnoreCase(aaColors.get(i).getKey().trim())) {
                                sColors.add(aaColors.get(i).getValue());
                                if (sFreshColor.length() > 0) sFreshColor += ",";
                                sFreshColor += aaColors.get(i).getValue();
                            }
                        }
                    }

                    if (sFreshSize.equalsIgnoreCase("") || sFreshSize.equalsIgnoreCase(",")) {
                        sFreshSize = "Select Size(s)";
                    }

                    if (sFreshColor.equalsIgnoreCase("") || sFreshColor.equalsIgnoreCase(",")) {
                        sFreshColor = "Select Color(s)";
                    }

                    ((Button) findViewById(R.id.btnSizes)).setText(sFreshSize);
                    ((Button) findViewById(R.id.btnColors)).setText(sFreshColor);

                    ((Button) findViewById(R.id.btnAuditDate)).setText(EditAudit.sAuditDate);
                    ((Button) findViewById(R.id.btnStartTime)).setText(EditAudit.sStartTime);
                    ((Button) findViewById(R.id.btnEndTime)).setText(EditAudit.sEndTime);

                    // Starts at 1 to skip the placeholder; an unknown report type leaves the
                    // selection unchanged.
                    for (int i = 1; i < aaReportType.getCount(); i++) {
                        if (aaReportType.getItem(i).getKey().equalsIgnoreCase(sReport)) {
                            spnrReportType.setSelection(i);
                            break;
                        }
                    }

                    // Stages are rebuilt here directly, because the report spinner's listener
                    // ignores this selection.
                    resetStagesList(sReport);

                    KeyValue kvReportBrands = KeyValue.findByKey(sReport, alReportBrands);

                    alReportFilterBrands.clear();
                    alReportFilterBrands.add(new KeyValue("0", "Select Brand"));

                    if(kvReportBrands != null) {
                        String[] sAllowedBrands = kvReportBrands.getValue().split(",");

                        if(kvReportBrands.getValue().equalsIgnoreCase("")) {
                            // subList skips alBrands' own placeholder, since one was already added
                            // above.
                            alReportFilterBrands.addAll(alBrands.subList(1, alBrands.size()));
                        } else {
                            for (String sAllowedBrand : sAllowedBrands) {
                                KeyValue kvBrand = KeyValue.findByKey(sAllowedBrand, alBrands);
                                if (kvBrand != null) alReportFilterBrands.add(kvBrand);
                            }
                        }
                    }

                    Log.e("AuditStage", sStage +" : ");

                    // The saved stage is chosen 250 ms later, in the stage list that
                    // resetStagesList built just above.
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        for (int i = 0; i < aaAuditStage.getCount(); i++) {
                            Log.e("AuditStage", sStage +" : "+ aaAuditStage.getItem(i).getKey() +" : "+ aaAuditStage.getItem(i).getValue());
                            if (aaAuditStage.getItem(i).getKey().equalsIgnoreCase(sStage)) {
                                Spinner spnrAuditStage = (Spinner) findViewById(R.id.spnrAuditStage);
                                spnrAuditStage.setSelection(i);
                                break;
                            }
                        }
                    }, 250);

                    // Sets the saved brand and loads its vendors into alVendors, so the vendor
                    // search below has something to match. The vendor button is reset first and
                    // then set by that search.
                    for (int i = 1; i < alBrands.size(); i++) {
                        if (alBrands.get(i).getKey().equalsIgnoreCase(sBrand)) {
                            ((Button) findViewById(R.id.btnBrand)).setText(alBrands.get(i).getValue());
                            findViewById(R.id.btnBrand).setContentDescription(alBrands.get(i).getKey());

                            KeyValue kvBrandVendor = KeyValue.findByKey(alBrands.get(i).getKey(), alBrandVendors);

                            if(kvBrandVendor != null) {
                                alVendors.addAll(KeyValue.filter(lBrandVendors, kvBrandVendor.getValue()));
                                ((Button) findViewById(R.id.btnVendor)).setText("Select Vendor");
                                findViewById(R.id.btnVendor).setContentDescription("");
                            }

                            break;
                        }
                    }

                    // Starts at 1 to skip the placeholder. A vendor that is not among the brand's
                    // vendors stays unselected.
                    for (int i = 1; i < alVendors.size(); i++) {
                        if (alVendors.get(i).getKey().equalsIgnoreCase(sVendor)) {
                            ((Button) findViewById(R.id.btnVendor)).setText(alVendors.get(i).getValue());
                            findViewById(R.id.btnVendor).setContentDescription(alVendors.get(i).getKey());
                            break;
                        }
                    }

                    // Selecting the saved style does not rebuild colors, because the listener is
                    // ignored; the colors were already built above for this style.
                    for (int i = 1; i < aaStyle.getCount(); i++) {
                        if (aaStyle.getItem(i).getKey().equalsIgnoreCase(sStyle)) {
                            spnrStyle.setSelection(i);
                            break;
                        }
                    }

                    // Starts at 1, so a saved sample size of "0" selects Custom Sample Size at
                    // index 1 rather than the placeholder. This selection does not recalculate the
                    // end time, so the saved end time stays.
                    for (int i = 1; i < aaSampleSize.getCount(); i++) {
                        if (aaSampleSize.getItem(i).getKey().equalsIgnoreCase(sSampleSize)) {
                            spnrSampleSize.setSelection(i);
                            break;
                        }
                    }

                    for (int i = 0; i < aaInspectionLevel.getCount(); i++) {
                        if (aaInspectionLevel.getItem(i).getKey().equalsIgnoreCase(sInspectionLevel)) {
                            spnrInspectionLevel.setSelection(i);
                            break;
                        }
                    }

                    Log.e("sAql", sAql);

                    for (int i = 0; i < aaAql.getCount(); i++) {
                        // The pattern allows digits with an optional decimal point, such as "2",
                        // "1.50" or ".5". "1.50" parses to 1.5 and selects index 1. A value that
                        // does not match leaves the default 1.5 in place.
                        if (sAql.matches("\\d*\\.?\\d+") && Float.parseFloat(aaAql.getItem(i).getKey()) ==  Float.parseFloat(sAql)) {
                            spnrAql.setSelection(i);
                            break;
                        }
                    }

                    final Handler endHandler = new Handler();
                    // Listeners start reacting again 3 seconds later; until then, a user change to
                    // report type, style or sample size is also ignored.
                    endHandler.postDelayed(() -> iSystemSelect = 0, 3000);

                    // Set only on success; a failure closes the screen instead.
                    iLoaded = 1;
                } else {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException jeSchedule) {
                Log.e("Exception", jeSchedule.toString());
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }

            // The progress box closes 1.5 s later, after failure too. Until then getStyles does
            // nothing, because it checks whether the box is showing.
            final Handler endHandler = new Handler();
            endHandler.postDelayed(() -> {
                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1500);
        }
    }

    private class GetPoStyles extends AsyncTask<String, Void, String> {
        /**
         * params follow getStyles: known PO ids, the typed text without its final character, brand
         * key, vendor key.
         */
        protected String doInBackground(String... params) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            } else {
                String sURL = "quonda2/po-styles.php";

                ContentValues cvParams = new ContentValues();
                cvParams.put("Pos", params[0]);
                cvParams.put("Po", params[1]);
                cvParams.put("Brand", params[2]);
                cvParams.put("Vendor", params[3]);

                return API.POST(sURL, cvParams, false);
            }
        }

        /**
         * Styles, colors and sizes are cleared before the reply is parsed, so a failed request
         * leaves them empty with only the style placeholder. Unlike GetAuditSchedule, aaAllColors
         * is cleared too, so only the colors just fetched remain.
         */
        protected void onPostExecute(String result) {
            try {
                aaStyle.clear();
                aaStyle.add(new KeyValue("0", "Select Style #"));

                sColors.clear();
                aaColors.clear();
                aaAllColors.clear();

                ((Button) findViewById(R.id.btnColors)).setText("Select Color(s)");

                sSizes.clear();
                aaSizes.clear();
                ((Button) findViewById(R.id.btnSizes)).setText("Select Size(s)");

                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    aaStyle.addAll(KeyValue.sort(jo.getString("Styles")));
                    aaAllColors.addAll(KeyValue.sort(jo.getString("StyleColors")));
                    aaSizes.addAll(KeyValue.sort(jo.getString("Sizes")));

                    // A count of 2 means exactly one style, which is selected for the user. Once
                    // iSystemSelect is 0, the style listener then fills its colors.
                    if (aaStyle.getCount() == 2) {
                        Spinner spnrStyle = (Spinner) findViewById(R.id.spnrStyle);
                        spnrStyle.setSelection(1);
                    }

                    try {
                        JSONArray jaPos = jo.getJSONArray("Pos");
                        // New POs are added to alAllPos, which still holds earlier entries; a PO
                        // already listed is not added again. Errors in this block leave the PO
                        // suggestions as they were.
                        for (int i = 0; i < jaPos.length(); i++) {
                            if (KeyValue.findByKey(jaPos.getJSONObject(i).getString("id"), alAllPos) == null)
                                alAllPos.add(new KeyValue(jaPos.getJSONObject(i).getString("id"), jaPos.getJSONObject(i).getString("po")));
                        }

                        sAllPos = new String[alAllPos.size()];

                        for (int i = 0; i < alAllPos.size(); i++) {
                            sAllPos[i] = alAllPos.get(i).getValue();
                        }

                        aaPos = new ArrayAdapter<>(EditAudit.this, android.R.layout.simple_dropdown_item_1line, sAllPos);
                        mactvPos.setAdapter(aaPos);
                    } catch (Exception e) {}

                } else {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException jeStyles) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }

    private class GetPos extends AsyncTask<String, Void, String> {
        /**
         * params are vendor key, brand key and report type key, in that order.
         */
        protected String doInBackground(String... params) {
            if (!Common.checkInternetConnection(getBaseContext())) {
                return "{'Status':'ERROR','Message':'No Internet Connection Found!'}";
            } else {
                String sURL = "quonda2/vendor-pos.php";

                ContentValues cvParams = new ContentValues();
                cvParams.put("Vendor", params[0]);
                cvParams.put("Brand", params[1]);
                cvParams.put("ReportType", params[2]);

                return API.POST(sURL, cvParams, false);
            }
        }

        /**
         * On OK, the whole PO list is replaced and the suggestions are rebuilt; the text in the
         * field is not changed. Any other status, or a reply that cannot be parsed, shows a
         * message, and the progress box is closed in every case.
         */
        protected void onPostExecute(String result) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    alAllPos = KeyValue.sort(jo.getString("Pos"));

                    sAllPos = new String[alAllPos.size()];

                    for (int i = 0; i < alAllPos.size(); i++) {
                        sAllPos[i] = alAllPos.get(i).getValue();
                    }

                    aaPos = new ArrayAdapter<>(EditAudit.this, android.R.layout.simple_dropdown_item_1line, sAllPos);
                    mactvPos.setAdapter(aaPos);
                } else {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException jePos) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }

    /**
     * Holds a stage's code, name and list position. compareTo sets the ascending order used by
     * Collections.sort in onCreate, and resetStagesList reads code and name in that order.
     */
    private class AuditStage implements Comparator<AuditStage>, Comparable<AuditStage> {
        protected String sCode;
        protected String sName;
        protected int iPosition;

        protected AuditStage(String sCode, String sName, int iPosition) {
            this.sCode = sCode;
            this.sName = sName;
            this.iPosition = iPosition;
        }

        /**
         * Returns the code, so a stage shown as text reads as its code, not its name.
         */
        public String toString() {
            return this.sCode;
        }

        public String getCode() { return this.sCode; }

        public String getName() {
            return this.sName;
        }

        // Used for sorting in ascending order of position
        public int compareTo(AuditStage as) {
            // Equal positions compare as 0, so stages with the same position keep their relative
            // order under Collections.sort, which is stable.
            if(this.iPosition > as.iPosition) return 1;
            else if(this.iPosition < as.iPosition) return -1;
            else return 0;
        }

        /**
         * Orders by position in the reverse direction from compareTo: positions 1 and 3 give 1,
         * which puts the stage at position 3 first.
         */
        public int compare(AuditStage as1, AuditStage as2) {
            if(as1.iPosition > as2.iPosition) return -1;
            else if(as1.iPosition < as2.iPosition) return 1;
            else return 0;
        }
    }
}
