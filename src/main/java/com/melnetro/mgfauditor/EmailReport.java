/*
 * Lets the user pick recipients for an audit's QA report and send it by email. onCreate needs an
 * AuditCode extra and runs GetEmailsList, whose reply fills the audit summary and adds one
 * checkbox per recipient to llEmails, with the recipient Id kept as the box's content description.
 * email() joins the checked Ids and the free-text Others field and sends them with SendEmail,
 * which closes the screen on success. Both tasks read sAuditCode, and each one hides the progress
 * box that was shown before it started.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailReport extends HeaderFooter {

    /**
     * Set once in onCreate and read on background threads by both tasks.
     */
    private String sAuditCode;
    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_report);

        // There is no return here; finish only ends the screen after onCreate completes, so the
        // audit-code check and the fetch still run.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        // Set Active Page Mode...
        ImageView ivAuditorMode = (ImageView) findViewById(R.id.ivAuditorMode);
        ivAuditorMode.setImageResource(R.mipmap.auditor_mode2);

        // Getting Audit Code from previous Page...
        Intent iReceived = getIntent();
        sAuditCode = iReceived.getStringExtra("AuditCode");

        TextView tvAuditCode = (TextView) findViewById(R.id.tvAuditCode);
        tvAuditCode.setText("AUDIT CODE: " + sAuditCode);

        // A missing or empty code ends the screen before any request is made.
        if (sAuditCode == null || sAuditCode.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Invalid Request. Please re-try", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        pbLoading = ProgressBox.show(this);

        new GetEmailsList().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (App.sUser.equalsIgnoreCase(""))
            finish();

        if (!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    /**
     * Checked Ids are joined with commas in child order, e.g. boxes with Ids 4 and 9 checked give
     * "4,9". The send runs only when at least one box is checked or Others is not empty, and
     * Others is sent exactly as typed.
     */
    public void email(View v) {
        LinearLayout llEmails = (LinearLayout) findViewById(R.id.llEmails);
        EditText etOthers = (EditText) findViewById(R.id.etOthers);

        String sOthers = etOthers.getText().toString();
        String sUsers = "";

        // Every child of llEmails is cast to CheckBox, which holds because only GetEmailsList adds
        // children to it.
        for (int i=0; i < llEmails.getChildCount(); i++) {
            CheckBox cb = (CheckBox) llEmails.getChildAt(i);

            if (cb.isChecked()) {
                if (!sUsers.equalsIgnoreCase(""))
                    sUsers += ",";

                sUsers += cb.getContentDescription().toString();
            }
        }

        if (sUsers.equalsIgnoreCase("") && sOthers.equalsIgnoreCase(""))
            Toast.makeText(getBaseContext(), "Please select at-least one Recipient", Toast.LENGTH_LONG).show();
        else {
            Button btn = (Button) findViewById(R.id.btnEmail);
            // The button stays disabled while the send runs and is enabled again only on the
            // failure paths in SendEmail, because success closes the screen.
            btn.setEnabled(false);

            pbLoading = ProgressBox.show(this);

            new SendEmail().execute(sUsers, sOthers);
        }
    }

    /**
     * Only ever checks boxes; clearing the check-all box does not uncheck the recipients.
     */
    public void checkAll(View v) {
        LinearLayout llEmails = (LinearLayout) findViewById(R.id.llEmails);

        for (int i=0; i < llEmails.getChildCount(); i++) {
            CheckBox cb = (CheckBox) llEmails.getChildAt(i);
            cb.setChecked(true);
        }
    }

    /**
     * Arguments are the comma-joined recipient Ids, then the Others text.
     */
    private class SendEmail extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sData) {

            //Check the Internet Connection...
            if (!Common.checkInternetConnection(getBaseContext()))
                return "";

            ContentValues postData = new ContentValues();

            postData.put("AuditCode", sAuditCode);
            postData.put("Users", sData[0]);
            postData.put("Others", sData[1]);

            return API.POST("quonda2/email-qa-report.php", postData, false);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject Reply = new JSONObject(result);

                // On OK the server message is shown and the screen closes; on any other status the
                // button is enabled again so the user can retry.
                if (Reply.getString("Status").equalsIgnoreCase("OK")) {
                    String msg = Reply.getString("Message");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();

                    finish();
                }
                else {
                    Button btn = (Button) findViewById(R.id.btnEmail);
                    btn.setEnabled(true);

                    String msg = Reply.getString("Message");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                Button btn = (Button) findViewById(R.id.btnEmail);
                btn.setEnabled(true);

                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Hides the box shown by email() after every outcome; a failure while hiding is
            // ignored.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception e) {
                // Do Nothing...
            }
        }
    }

    /**
     * Fetches the audit summary and its recipient list for sAuditCode; the reply is handled on the
     * main thread.
     */
    private class GetEmailsList extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... data) {

            //Check the Internet Connection...
            if (!Common.checkInternetConnection(getBaseContext()))
                return "";

            ContentValues postData = new ContentValues();

            postData.put("AuditCode", sAuditCode);

            return API.POST("quonda2/audit-emails.php", postData, false);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject Reply = new JSONObject(result);

                if (Reply.getString("Status").equalsIgnoreCase("OK")) {
                    // Any missing key in Audit or Emails throws JSONException and ends in the
                    // generic error toast, before any recipient box is added.
                    JSONObject jo = Reply.getJSONObject("Audit");
                    JSONArray ja = Reply.getJSONArray("Emails");

                    String sStyle = jo.getString("Style");
                    String sPo = jo.getString("Po");
                    String sBrand = jo.getString("Brand");
                    String sVendor = jo.getString("Vendor");
                    String sAuditResult = jo.getString("AuditResult");
                    String sPicture = jo.getString("Picture");

                    TextView tvStyle = (TextView) findViewById(R.id.tvStyle);
                    tvStyle.setText(sStyle);

                    TextView tvPo = (TextView) findViewById(R.id.tvPo);
                    tvPo.setText(sPo);

                    TextView tvBrand = (TextView) findViewById(R.id.tvBrand);
                    tvBrand.setText(sBrand);

                    TextView tvVendor = (TextView) findViewById(R.id.tvVendor);
                    tvVendor.setText(sVendor);

                    // The picture is loaded only for a non-empty URL; otherwise the view keeps
                    // whatever the layout gives it.
                    if(!sPicture.equalsIgnoreCase(""))
                        Glide.with(EmailReport.this)
                                .load(sPicture)
                                .signature(new ObjectKey(sPicture))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.no_image)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into((ImageView) findViewById(R.id.ivPicture));

                    // "P" gives a green background, "F" a red one and any other value orange,
                    // compared without regard to case.
                    if (sAuditResult.equalsIgnoreCase("P"))
                        ((LinearLayout) findViewById(R.id.llAuditResult)).setBackgroundColor(Color.parseColor("#83af00"));
                    else if (sAuditResult.equalsIgnoreCase("F"))
                        ((LinearLayout) findViewById(R.id.llAuditResult)).setBackgroundColor(Color.parseColor("#e40001"));
                    else
                        ((LinearLayout) findViewById(R.id.llAuditResult)).setBackgroundColor(Color.parseColor("#fe7100"));

                    // With no recipients there is nothing to choose from, so the screen closes.
                    if (ja.length() == 0) {
                        Toast.makeText(getBaseContext(), "No Recipient Found", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else {
                        LinearLayout llEmails = (LinearLayout) findViewById(R.id.llEmails);
                        // Looks up the framework's "btn_check_holo_light" drawable by name, so the
                        // same id serves every recipient box and the check-all box.
                        int resourceId_checkbox_iconThatYouDesire = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

                        for (int i = 0; i < ja.length(); i++) {
                            CheckBox cb = new CheckBox(getBaseContext());
                            // The Id becomes the view id and, as text, the content description
                            // that email() reads back.
                            cb.setId(Integer.parseInt(ja.getJSONObject(i).getString("Id")));
                            cb.setText(ja.getJSONObject(i).getString("Name"));
                            cb.setContentDescription(ja.getJSONObject(i).getString("Id"));
                            cb.setFocusable(true);
                            cb.setTextColor(Color.parseColor("#444444"));
                            cb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                            cb.setButtonDrawable(resourceId_checkbox_iconThatYouDesire);
                            // Keeps the check-all box in step: checking a box sets it only when
                            // every recipient box is checked, e.g. checking the last of three
                            // unchecked boxes sets it, and unchecking any box clears it.
                            cb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CheckBox cb = (CheckBox) v;
                                    boolean bAll = false;

                                    if (cb.isChecked()) {
                                        // Checking if All CheckBoxes are Checked...
                                        LinearLayout llEmails = (LinearLayout) findViewById(R.id.llEmails);

                                        // Stops at the first unchecked box, leaving bAll false.
                                        for (int i = 0; i < llEmails.getChildCount(); i++) {
                                            CheckBox cbEmail = (CheckBox) llEmails.getChildAt(i);

                                            if (cbEmail.isChecked())
                                                bAll = true;
                                            else {
                                                bAll = false;
                                                break;
                                            }
                                        }

                                        if (bAll)
                                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(true);
                                        else
                                            ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                                    }
                                    else
                                        ((CheckBox) findViewById(R.id.cbCheckAll)).setChecked(false);
                                }
                            });

                            llEmails.addView(cb, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }

                        // The check-all box and the send button are shown only once at least one
                        // recipient box exists.
                        CheckBox cbCheckAll = (CheckBox) findViewById(R.id.cbCheckAll);
                        cbCheckAll.setButtonDrawable(resourceId_checkbox_iconThatYouDesire);
                        cbCheckAll.setVisibility(View.VISIBLE);

                        Button btnEmail = (Button) findViewById(R.id.btnEmail);
                        btnEmail.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    String msg = Reply.getString("Message");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Hides the box shown in onCreate after every outcome, including the JSON error path.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            }
            catch (Exception e) {
                // Do Nothing...
            }
        }
    }
}
