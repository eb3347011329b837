/*
 * Lets the signed-in user change their password. password() checks the three fields in order and
 * stops at the first failure with a toast and focus on the relevant field. If all checks pass, it
 * disables the button and runs UpdatePassword. UpdatePassword posts the old and new passwords. On
 * OK it saves the changed flag and the new password in the MgfInfo preferences, then opens
 * Dashboard. Offline the screen goes straight to Dashboard, and Back is ignored.
 */
package com.melnetro.mgfauditor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class Password extends Activity {
    private ProgressBox pbLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);

        // Enter in the confirm field submits like the button. Only the key-down event is handled,
        // so one press submits once.
        findViewById(R.id.etConfirmPassword).setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    password(null);
                    return true;
                }

                return false;
            }
        });

        //Close Keyboard
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The change needs the server, so without a connection the user goes to Dashboard instead.
        if (!Common.checkInternetConnection(getBaseContext())) {
            Intent i = new Intent(getApplicationContext(), Dashboard.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * The view argument is not used, which is why the Enter handler can pass null.
     */
    public void password(View view) {
        EditText etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        EditText etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        EditText etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);

        String sOldPassword = etOldPassword.getText().toString();
        String sNewPassword = etNewPassword.getText().toString();
        String sConfirmPassword = etConfirmPassword.getText().toString();

        // Checks run in this order and only the first failure is reported. For example, old "abcd"
        // with new "abc" gets the minimum-length message before the confirmation is even checked.
        if (sOldPassword.length() == 0) {
            Toast.makeText(getBaseContext(), "Please enter your Current Password", Toast.LENGTH_LONG).show();

            etOldPassword.requestFocus();
        } else if (sNewPassword.length() == 0) {
            Toast.makeText(getBaseContext(), "Please enter your New Password", Toast.LENGTH_LONG).show();

            etNewPassword.requestFocus();
        } else if (sNewPassword.length() < 5) {
            Toast.makeText(getBaseContext(), "The Password length should be minimum 5 characters", Toast.LENGTH_LONG).show();

            etNewPassword.requestFocus();
        } else if (sConfirmPassword.length() == 0) {
            Toast.makeText(getBaseContext(), "Please Confirm your New Password", Toast.LENGTH_LONG).show();

            etConfirmPassword.requestFocus();
        } else if (!sNewPassword.equals(sConfirmPassword)) {
            Toast.makeText(getBaseContext(), "Confirmation Password not matching with the New Password", Toast.LENGTH_LONG).show();

            etConfirmPassword.requestFocus();
        } else if (sOldPassword.equalsIgnoreCase(sNewPassword)) {
            Toast.makeText(getBaseContext(), "The New Password should not be same as Current Password", Toast.LENGTH_LONG).show();

            etConfirmPassword.requestFocus();
        } else {
            //Disable the Button
            findViewById(R.id.btnPassword).setEnabled(false);

            pbLoading = ProgressBox.show(this);
            new UpdatePassword().execute(sOldPassword, sNewPassword);
        }
    }

    /**
     * Back does nothing, so the screen can only be left by a successful change or by the offline
     * redirect.
     */
    @Override
    public void onBackPressed() {
        //Disable Back Button
    }

    private class UpdatePassword extends AsyncTask<String, Void, String> {
        /**
         * Kept from doInBackground because onPostExecute receives only the reply, not the
         * parameters.
         */
        private String sNewPassword;

        protected String doInBackground(String... params) {
            sNewPassword = params[1];
            ContentValues values = new ContentValues();
            values.put("OldPassword", params[0]);
            values.put("NewPassword", params[1]);

            return API.POST("password.php", values, false /*Show Popup*/);
        }

        protected void onPostExecute(String sResult) {
            JSONObject joJson;
            try {
                joJson = new JSONObject(sResult);

                String sStatus = joJson.getString("Status");
                if (sStatus.equalsIgnoreCase("OK")) {
                    //Save the Password Changed status
                    SharedPreferences.Editor editor = getSharedPreferences("MgfInfo", MODE_PRIVATE).edit();
                    // The changed flag is stored under a key built from the current user,
                    // App.sUser + "_PasswordChanged", using the value the server returns.
                    editor.putString(App.sUser + "_PasswordChanged", joJson.getString("PasswordChanged"));
                    // the fingerprint and offline logins send the stored password
                    editor.putString("Password", sNewPassword);
                    // commit() writes synchronously, so the new values are saved before Dashboard
                    // opens.
                    editor.commit();

                    Intent i = new Intent(getApplicationContext(), Dashboard.class);
                    startActivity(i);
                    finish();
                } else {
                    //Password Incorrect
                    Toast.makeText(getBaseContext(), joJson.getString("Message"), Toast.LENGTH_LONG).show();

                    //Focus
                    findViewById(R.id.etOldPassword).requestFocus();

                    //Enable the Button
                    findViewById(R.id.btnPassword).setEnabled(true);
                }
            } catch (Exception e) {
                //Enable the Button
                findViewById(R.id.btnPassword).setEnabled(true);

                // Parse errors or missing keys land here; the button has just been enabled again
                // so the user can retry.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            //Done
            try {
                // The dialog is closed after every outcome, and any exception here is only logged.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
