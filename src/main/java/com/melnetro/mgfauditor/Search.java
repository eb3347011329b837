/*
 * Builds an audit search form and passes the chosen filters to the Dashboard activity as intent
 * extras. onCreate fills the spinners, pick lists and multi-choice sources from lists cached in
 * the "MgfInfo" preferences, then sets every filter to its "all" or "any" state. Vendor and brand
 * come back from SearchableList through onActivityResult and are kept as each button's label and
 * content description. Stages, report types and results are kept as lists of ticked display names
 * that the dialog listeners edit. searchAudits reads all of this back, turns ticked names into
 * comma-joined keys and starts Dashboard with Search set to "Y".
 */
package com.melnetro.mgfauditor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class Search extends HeaderFooter
{
    /**
     * Request codes for the two SearchableList launches, which onActivityResult tells apart, and
     * the id under which onCreateDialog builds the date picker.
     */
    private static final int SELECT_VENDOR = 22222, SELECT_BRAND = 33333, DATE_DIALOG_ID = 11111;

    /**
     * Pick lists for SearchableList. Index 0 is a "Select" placeholder and index 1 is the "All"
     * entry with key "0", which is also the id the vendor and brand buttons start with.
     */
    private ArrayList<KeyValue> alVendors = new ArrayList<>(), alBrands = new ArrayList<>();
    /**
     * Source lists of key plus display name for the three multi-choice dialogs. onCreate replaces
     * the P and F names in alAuditResult.
     */
    protected ArrayList<KeyValue> alAuditStage = new ArrayList<>(), alReportType = new ArrayList<>(), alAuditResult = new ArrayList<>();
    /**
     * Display names currently ticked in each dialog, in the order they were ticked. searchAudits
     * maps them back to keys through the lists above.
     */
    protected ArrayList<String> alAuditStages = new ArrayList<>(), alReportTypes = new ArrayList<>(), alAuditResults = new ArrayList<>();
    /**
     * Spinner adapters whose first item has key "", meaning no filter on that field.
     */
    private ArrayAdapter<KeyValue> aaCountry, aaDefectRate, aaAuditor, aaAuditorType;
    /**
     * Filter values sent to Dashboard. They hold their final values only once searchAudits has
     * filled them; until then sPo and sStyle carry the launch values.
     */
    private String sCountry, sVendor, sBrand, sDefectRate, sAuditor, sAuditorType, sAuditCode, sPo, sStyle,
            sReportType, sAuditStage, sAuditResult, sMasterId;
    /**
     * Dates are held as yyyy-MM-dd or are empty. sDateControl says which of the two dates the
     * picker is editing, "FromDate" or "ToDate".
     */
    private String sFromDate = "", sToDate = "", sDateControl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // Without a logged-in user name the activity is closed.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.mipmap.search2);

        // A recreated activity takes PO and style from the saved bundle rather than from the
        // launching intent, and the date control of a date dialog restored open.
        if (savedInstanceState != null)
        {
            sPo = savedInstanceState.getString("Po");
            sStyle = savedInstanceState.getString("Style");
            sDateControl = savedInstanceState.getString("DateControl");
        }
        else
        {
            Intent iNotificationData;
            iNotificationData = getIntent();
            sPo = iNotificationData.getStringExtra("Po");
            sStyle = iNotificationData.getStringExtra("Style");
        }

        // If neither PO nor style was passed in, both dates default to today so the picker opens
        // there, while the buttons read "Any Date". A label without "-" makes searchAudits send no
        // dates. Otherwise the dates stay empty and the buttons keep their layout text. sPo and
        // sStyle only steer this choice here; searchAudits replaces them with the text fields'
        // contents.
        if ((sStyle == null || sStyle.equalsIgnoreCase("")) && (sPo == null || sPo.equalsIgnoreCase("")))
        {
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1. %02d pads to two digits, so month index
            // 2 gives "03" and day 7 gives "07".
            sFromDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
            sToDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

            ((Button) findViewById(R.id.btnFromDate)).setText("Any Date");
            ((Button) findViewById(R.id.btnToDate)).setText("Any Date");
        }

        Spinner spnrCountry = (Spinner) findViewById(R.id.spnrCountry),
                spnrDefectRate = (Spinner) findViewById(R.id.spnrDefectRate),
                spnrAuditor = (Spinner) findViewById(R.id.spnrAuditor),
                spnrAuditorType = (Spinner) findViewById(R.id.spnrAuditorType);

        aaCountry = new ArrayAdapter<>(this, R.layout.spinner);
        aaCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaDefectRate = new ArrayAdapter<>(this, R.layout.spinner);
        aaDefectRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditor = new ArrayAdapter<>(this, R.layout.spinner);
        aaAuditor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aaAuditorType = new ArrayAdapter<>(this, R.layout.spinner);
        aaAuditorType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each list is a string cached under one of these keys in the private "MgfInfo"
        // preferences. An absent key gives "".
        SharedPreferences spPrefs = getSharedPreferences("MgfInfo", MODE_PRIVATE);
        String sCountries = spPrefs.getString("Countries", "");
        String sVendors = spPrefs.getString("Vendors", "");
        String sBrands = spPrefs.getString("Brands", "");
        String sReports = spPrefs.getString("Reports", "");
        String sStages = spPrefs.getString("Stages", "");
        String sResults = spPrefs.getString("Results", "");
        String sDefectRates = spPrefs.getString("DefectRates", "");
        String sAuditors = spPrefs.getString("Auditors", "");
        String sAuditorTypes = spPrefs.getString("AuditorTypes", "");

        // Both brand placeholders carry key "0", so picking the placeholder selects the same value
        // as All Brands.
        alBrands.add(new KeyValue("0", "Select Brand"));
        alBrands.add(new KeyValue("0", "All Brands"));
        alBrands.addAll(KeyValue.sort(sBrands));
        aaCountry.add(new KeyValue("", "All Countries"));
        aaCountry.addAll(KeyValue.sort(sCountries));
        // Unlike the brand placeholder, the vendor placeholder has key "". onActivityResult
        // ignores that key, so picking it leaves the vendor button unchanged.
        alVendors.add(new KeyValue("", "Select Vendor"));
        alVendors.add(new KeyValue("0", "All Vendors"));
        alVendors.addAll(KeyValue.sort(sVendors));

        // Report types arrive as a JSON array of objects with "id" and "name". On a JSONException
        // the loop stops, the items already added stay and the sort is skipped.
        try
        {
            JSONArray jsonArray = new JSONArray(sReports);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                String sKey = jsonArray.getJSONObject(i).getString("id");
                String sValue = jsonArray.getJSONObject(i).getString("name");
                alReportType.add(new KeyValue(sKey, sValue));
            }

            Collections.sort(alReportType);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        alAuditStage.addAll(KeyValue.sort(sStages));
        alAuditResult.addAll(KeyValue.sort(sResults));
        aaDefectRate.add(new KeyValue("", "Any DR"));
        aaDefectRate.addAll(KeyValue.sort(sDefectRates));
        aaAuditor.add(new KeyValue("", "Any Auditor"));
        aaAuditor.addAll(KeyValue.sort(sAuditors));
        aaAuditorType.add(new KeyValue("", "Any Auditor Type"));
        aaAuditorType.addAll(KeyValue.sort(sAuditorTypes));

        // Each adapter already holds its "Any" item, so the row is shown only when at least one
        // real auditor or auditor type was cached.
        if (aaAuditor.getCount() > 1)
            ((TableRow) findViewById(R.id.trAuditor)).setVisibility(View.VISIBLE);
        if (aaAuditorType.getCount() > 1)
            ((TableRow) findViewById(R.id.trAuditorType)).setVisibility(View.VISIBLE);

        // Result keys P and F are renamed Accepted and Rejected before any dialog is built. The
        // names that get ticked, and later matched in searchAudits, are therefore the renamed
        // ones.
        for (int i = 0; i < alAuditResult.size(); i++)
            if (alAuditResult.get(i).getKey().equalsIgnoreCase("P"))
                alAuditResult.get(i).setValue("Accepted");
            else if (alAuditResult.get(i).getKey().equalsIgnoreCase("F"))
                alAuditResult.get(i).setValue("Rejected");

        spnrCountry.setAdapter(aaCountry);
        spnrDefectRate.setAdapter(aaDefectRate);
        spnrAuditor.setAdapter(aaAuditor);
        spnrAuditorType.setAdapter(aaAuditorType);

        ((Button) findViewById(R.id.btnVendor)).setText("All Vendors");
        ((Button) findViewById(R.id.btnVendor)).setContentDescription("0");
        ((Button) findViewById(R.id.btnBrand)).setText("All Brands");
        ((Button) findViewById(R.id.btnBrand)).setContentDescription("0");

        // The buttons above start vendor and brand at All, with id "0" in their content
        // descriptions. Later picks are written there and read back from there. These fields are
        // overwritten in searchAudits.
        sCountry = "";
        sVendor = "";
        sBrand = "";
        sDefectRate = "";
        sReportType = "";
        sAuditStage = "";
        sAuditResult = "";
        sMasterId = "";

        ((EditText) findViewById(R.id.etStyle)).setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter starts a search, so the matching key-up does not
                // start a second one. Returning true consumes the event. searchAudits ignores its
                // view argument, so null is passed.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    searchAudits(null);

                    return true;
                }

                return false;
            }
        });

        // Keeps the soft keyboard hidden when the form's window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only these values go through the bundle; onCreate reads the same keys back. The date
        // control is kept for a date dialog that is restored open.
        savedInstanceState.putString("Po", sPo);
        savedInstanceState.putString("Style", sStyle);
        savedInstanceState.putString("DateControl", sDateControl);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every return to this screen, for example back from Dashboard or SearchableList.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        // This is only a warning; the search can still be started offline.
        if (!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    public void selectBrand(View view)
    {
        // SearchableList gets the whole brand list, plus the id currently on the brand button as
        // "Selected". Its result arrives in onActivityResult under SELECT_BRAND.
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alBrands);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnBrand)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_BRAND);
    }

    public void selectVendor(View view)
    {
        // Same as selectBrand, for vendors, with the result under SELECT_VENDOR.
        Intent intent = new Intent(getApplicationContext(), SearchableList.class);
        intent.putParcelableArrayListExtra("List", alVendors);
        intent.putExtra("Selected", ((Button) findViewById(R.id.btnVendor)).getContentDescription().toString());
        startActivityForResult(intent, SELECT_VENDOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK keeps the current choice. The local sVendor and sBrand
        // shadow the fields, and this method never touches the fields.
        if (resultCode == RESULT_OK)
            if (requestCode == SELECT_VENDOR)
            {
                String sId = data.getStringExtra("Key");
                String sVendor = data.getStringExtra("Value");

                // An empty key (the vendor placeholder's) is ignored. Otherwise the label shows
                // the name and the content description keeps the id for searchAudits.
                if (!sId.equalsIgnoreCase(""))
                {
                    ((Button) findViewById(R.id.btnVendor)).setText(sVendor);
                    ((Button) findViewById(R.id.btnVendor)).setContentDescription(sId);
                }
            }
            else if (requestCode == SELECT_BRAND)
            {
                String sId = data.getStringExtra("Key");
                String sBrand = data.getStringExtra("Value");

                if (!sId.equalsIgnoreCase(""))
                {
                    ((Button) findViewById(R.id.btnBrand)).setText(sBrand);
                    ((Button) findViewById(R.id.btnBrand)).setContentDescription(sId);
                }
            }
    }

    /**
     * The dialog is rebuilt on every call, with its ticks taken from alAuditStages by display
     * name, so it reopens showing the earlier picks. Each tick or untick edits that list at once
     * and relabels the button; there is no OK step.
     */
    public void selectAuditStages(View view)
    {
        final boolean[] checkedItems = new boolean[alAuditStage.size()];
        String[] sStages = new String[alAuditStage.size()];

        for (int i = 0; i < alAuditStage.size(); i++)
        {
            checkedItems[i] = alAuditStages.contains(alAuditStage.get(i).sValue);
            sStages[i] = alAuditStage.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener =
                new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // add appends at the end; remove drops the first equal name.
                        if (isChecked)
                            alAuditStages.add(alAuditStage.get(which).sValue);
                        else
                            alAuditStages.remove(alAuditStage.get(which).sValue);

                        changeSelectedStages();
                    }
                };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Audit Stages");
        builder.setMultiChoiceItems(sStages, checkedItems, onMultiChoiceClickListener);
        builder.create().show();
    }

    /**
     * Joins the ticked names with ", " in tick order, so ["B", "A"] gives "B, A". An empty list
     * shows "All Stages".
     */
    protected void changeSelectedStages()
    {
        StringBuilder sbAuditStages = new StringBuilder();

        for (int i = 0; i < alAuditStages.size(); i++)
        {
            sbAuditStages.append(alAuditStages.get(i));

            if (i < alAuditStages.size() - 1)
                sbAuditStages.append(", ");
        }

        if (alAuditStages.size() == 0)
            ((Button) findViewById(R.id.btnAuditStage)).setText("All Stages");
        else
            ((Button) findViewById(R.id.btnAuditStage)).setText(sbAuditStages.toString());
    }

    /**
     * Works like selectAuditStages, over report types and alReportTypes.
     */
    public void selectReportTypes(View view)
    {
        final boolean[] checkedItems = new boolean[alReportType.size()];
        String[] sTypes = new String[alReportType.size()];

        for (int i = 0; i < alReportType.size(); i++)
        {
            checkedItems[i] = alReportTypes.contains(alReportType.get(i).sValue);
            sTypes[i] = alReportType.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener =
                new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        if (isChecked)
                            alReportTypes.add(alReportType.get(which).sValue);
                        else
                            alReportTypes.remove(alReportType.get(which).sValue);

                        changeSelectedTypes();
                    }
                };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Report Types");
        builder.setMultiChoiceItems(sTypes, checkedItems, onMultiChoiceClickListener);
        builder.create().show();
    }

    /**
     * Same as changeSelectedStages, showing "All Types" when nothing is ticked.
     */
    protected void changeSelectedTypes()
    {
        StringBuilder sbTypes = new StringBuilder();

        for (int i = 0; i < alReportTypes.size(); i++)
        {
            sbTypes.append(alReportTypes.get(i));

            if (i < alReportTypes.size() - 1)
                sbTypes.append(", ");
        }

        if (alReportTypes.size() == 0)
            ((Button) findViewById(R.id.btnReportType)).setText("All Types");
        else
            ((Button) findViewById(R.id.btnReportType)).setText(sbTypes.toString());
    }

    /**
     * The same multi-choice dialog for audit results, showing the Accepted and Rejected names set
     * in onCreate.
     */
    public void selectAuditResults(View view)
    {
        final boolean[] checkedItems = new boolean[alAuditResult.size()];
        String[] sResults = new String[alAuditResult.size()];

        for (int i = 0; i < alAuditResult.size(); i++)
        {
            checkedItems[i] = alAuditResults.contains(alAuditResult.get(i).sValue);
            sResults[i] = alAuditResult.get(i).sValue;
        }

        DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener =
                new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        if (isChecked)
                            alAuditResults.add(alAuditResult.get(which).sValue);
                        else
                            alAuditResults.remove(alAuditResult.get(which).sValue);

                        changeSelectedResults();
                    }
                };

        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select Audit Results");
        builder.setMultiChoiceItems(sResults, checkedItems, onMultiChoiceClickListener);
        builder.create().show();
    }

    /**
     * Same as changeSelectedStages, showing "All Results" when nothing is ticked.
     */
    protected void changeSelectedResults()
    {
        StringBuilder sbResults = new StringBuilder();

        for (int i = 0; i < alAuditResults.size(); i++)
        {
            sbResults.append(alAuditResults.get(i));

            if (i < alAuditResults.size() - 1)
                sbResults.append(", ");
        }

        if (alAuditResults.size() == 0)
            ((Button) findViewById(R.id.btnAuditResult)).setText("All Results");
        else
            ((Button) findViewById(R.id.btnAuditResult)).setText(sbResults.toString());
    }

    /**
     * sDateControl must be set before showDialog, because onCreateDialog and setDate both read it
     * to choose the date.
     */
    public void setFromDate(View view)
    {
        sDateControl = "FromDate";
        showDialog(DATE_DIALOG_ID);
    }

    public void setToDate(View view)
    {
        sDateControl = "ToDate";
        showDialog(DATE_DIALOG_ID);
    }

    /**
     * Writes the picked date as yyyy-MM-dd into the field named by sDateControl and onto its
     * button; searchAudits reads the button text back. monthOfYear is zero-based, so a picked
     * month index 11 becomes "12".
     */
    private DatePickerDialog.OnDateSetListener setDate = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            if (sDateControl.equalsIgnoreCase("FromDate"))
            {
                sFromDate = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth);
                ((Button) findViewById(R.id.btnFromDate)).setText(sFromDate);
            }
            else if (sDateControl.equalsIgnoreCase("ToDate"))
            {
                sToDate = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth);
                ((Button) findViewById(R.id.btnToDate)).setText(sToDate);
            }
        }
    };

    /**
     * onCreateDialog runs when the activity first builds the managed dialog for an id, including
     * when it restores one after recreation. Any id other than DATE_DIALOG_ID gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DATE_DIALOG_ID:
                String sDate;
                String[] sDateArr;
                // Seeds the picker from the date being edited. Any value other than "FromDate"
                // selects the to-date.
                if (sDateControl.equalsIgnoreCase("FromDate"))
                    sDate = sFromDate;
                else
                    sDate = sToDate;

                // No date set yet: open the picker at today's date
                if (!sDate.contains("-"))
                {
                    Calendar calendar = Calendar.getInstance();
                    sDate = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                }
                // The parts are year, month and day. Integer.valueOf reads "03" and "3" alike, so
                // padded and unpadded strings both work. The month is reduced by one because
                // DatePickerDialog takes zero-based months.
                sDateArr = sDate.split("-");

                // Below Android 6.0 (M) the dialog uses the default theme; from M on it uses
                // R.style.DatePickerDialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    return new DatePickerDialog(this, setDate, Integer.valueOf(sDateArr[0]), Integer.valueOf(sDateArr[1]) - 1, Integer.valueOf(sDateArr[2]));
                else
                    return new DatePickerDialog(this, R.style.DatePickerDialog, setDate, Integer.valueOf(sDateArr[0]), Integer.valueOf(sDateArr[1]) - 1, Integer.valueOf(sDateArr[2]));
        }

        return null;
    }

    public void searchAudits(View view)
    {
        // Dates are sent only when both buttons show a date, that is, contain "-". If either still
        // reads "Any Date", both go out empty.
        if (((Button) findViewById(R.id.btnFromDate)).getText().toString().contains("-") &&
                ((Button) findViewById(R.id.btnToDate)).getText().toString().contains("-"))
        {
            sFromDate = ((Button) findViewById(R.id.btnFromDate)).getText().toString();
            sToDate = ((Button) findViewById(R.id.btnToDate)).getText().toString();
        }
        else
        {
            sFromDate = "";
            sToDate = "";
        }

        // Each spinner gives "" for its leading All/Any item, or else the chosen item's key.
        sCountry = aaCountry.getItem(((Spinner) findViewById(R.id.spnrCountry)).getSelectedItemPosition()).getKey().toString();
        // Vendor and brand ids come from the buttons' content descriptions, which hold "0" unless
        // a pick was made.
        sVendor = ((Button)findViewById(R.id.btnVendor)).getContentDescription().toString();
        sBrand = ((Button)findViewById(R.id.btnBrand)).getContentDescription().toString();
        sDefectRate = aaDefectRate.getItem(((Spinner) findViewById(R.id.spnrDefectRate)).getSelectedItemPosition()).getKey().toString();
        sAuditor = aaAuditor.getItem(((Spinner) findViewById(R.id.spnrAuditor)).getSelectedItemPosition()).getKey().toString();
        sAuditorType = aaAuditorType.getItem(((Spinner) findViewById(R.id.spnrAuditorType)).getSelectedItemPosition()).getKey().toString();
        sAuditCode = ((EditText)findViewById(R.id.etAuditCode)).getText().toString();
        sPo = ((EditText)findViewById(R.id.etPo)).getText().toString();
        sStyle = ((EditText)findViewById(R.id.etStyle)).getText().toString();
        sMasterId = ((EditText)findViewById(R.id.etMasterId)).getText().toString();
        sReportType = "";
        sAuditStage = "";
        sAuditResult = "";

        // Each ticked name is matched case-insensitively against the source list, and its key is
        // appended with commas in tick order. For example, ticking X then Y with keys 3 and 1
        // gives "3,1", and ticking nothing gives "". A name shared by two entries adds both keys.
        for (int i = 0; i < alAuditStages.size(); i++)
            for (int j = 0; j < alAuditStage.size(); j++)
                if (alAuditStage.get(j).sValue.equalsIgnoreCase(alAuditStages.get(i)))
                {
                    if (!sAuditStage.equalsIgnoreCase(""))
                        sAuditStage += ",";
                    sAuditStage += alAuditStage.get(j).sKey;
                }

        for (int i = 0; i < alReportTypes.size(); i++)
            for (int j = 0; j < alReportType.size(); j++)
                if (alReportType.get(j).sValue.equalsIgnoreCase(alReportTypes.get(i)))
                {
                    if (!sReportType.equalsIgnoreCase(""))
                        sReportType += ",";
                    sReportType += alReportType.get(j).sKey;
                }

        for (int i = 0; i < alAuditResults.size(); i++)
            for (int j = 0; j < alAuditResult.size(); j++)
                if (alAuditResult.get(j).sValue.equalsIgnoreCase(alAuditResults.get(i)))
                {
                    if (!sAuditResult.equalsIgnoreCase(""))
                        sAuditResult += ",";
                    sAuditResult += alAuditResult.get(j).sKey;
                }

        // Every filter goes out as a string extra, together with "Search" set to "Y".
        Intent iDashboard = new Intent(getApplicationContext(), Dashboard.class);

        iDashboard.putExtra("FromDate", sFromDate);
        iDashboard.putExtra("ToDate", sToDate);
        iDashboard.putExtra("Country", sCountry);
        iDashboard.putExtra("Vendor", sVendor);
        iDashboard.putExtra("Brand", sBrand);
        iDashboard.putExtra("DefectRate", sDefectRate);
        iDashboard.putExtra("Auditor", sAuditor);
        iDashboard.putExtra("AuditorType", sAuditorType);
        iDashboard.putExtra("AuditCode", sAuditCode);
        iDashboard.putExtra("Po", sPo);
        iDashboard.putExtra("Style", sStyle);
        iDashboard.putExtra("ReportType", sReportType);
        iDashboard.putExtra("AuditStage", sAuditStage);
        iDashboard.putExtra("AuditResult", sAuditResult);
        iDashboard.putExtra("MasterId", sMasterId);
        iDashboard.putExtra("Search", "Y");

        startActivity(iDashboard);
    }

    /**
     * Brand ordered by display position. compareTo sorts by iPosition ascending. compare, used
     * when a Brand is passed as a Comparator, sorts descending. toString returns the brand name,
     * which is what an ArrayAdapter displays. Equal positions compare as 0 even when the ids
     * differ.
     */
    private class Brand implements Comparator<Brand>, Comparable<Brand>
    {
        protected String sId, sBrand;
        protected int iPosition;

        protected Brand(String sId, String sBrand, int iPosition)
        {
            this.sId = sId;
            this.sBrand = sBrand;
            this.iPosition = iPosition;
        }

        @Override
        public String toString()
        {
            return sBrand;
        }

        public String getId()
        {
            return sId;
        }

        public String getBrand()
        {
            return sBrand;
        }

        @Override
        public int compareTo(Brand brand)
        {
            if (iPosition > brand.iPosition)
                return 1;
            else if (iPosition < brand.iPosition)
                return -1;
            else
                return 0;
        }

        @Override
        public int compare(Brand brand1, Brand brand2)
        {
            if (brand1.iPosition > brand2.iPosition)
                return -1;
            else if (brand1.iPosition < brand2.iPosition)
                return 1;
            else
                return 0;
        }
    }
}
