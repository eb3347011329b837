/*
 * Drives one fingerprint scan and shows each outcome on the status image button of the hosting
 * activity. startAuth shows the default image and starts the scanner with this object as the
 * callback, and every callback the system then invokes passes through update. On success, update
 * shows the success image and sends a local "FINGERPRINT_LOGIN" broadcast. On any other outcome,
 * it shows a toast and the error image, then restores the default image two seconds later.
 */
package com.melnetro.mgfauditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Responsible for handling the fingerprint detection flow. Pops up a toast
 * with fingerprint authentication status updates.
 */

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Must be an Activity, because every view update casts it and looks up views by id; a plain
     * Context would throw ClassCastException.
     */
    private Context context;
    /**
     * Set only in startAuth, so cancel must not be called before startAuth.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        //Show the default fingerprint image
        ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.mipmap.fingerprint);
        //Start the scanner
        cancellationSignal = new CancellationSignal();
        try {
            // Flags 0 and a null handler are passed; results arrive through the overridden
            // callbacks below.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        } catch (SecurityException sEx) {
        }
    }

    //Cancels the fingerprint scanner
    public void cancel() {
        cancellationSignal.cancel();
    }

    /**
     * Overriding some onBlaBla fingerprint scan functions
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);

        // cancel() makes the scanner report FINGERPRINT_ERROR_CANCELED, so this filter keeps a
        // deliberate cancel from showing a toast or the error image.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) // 5: operation canceled
            update(false, errString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
        // Help hints take the same path as errors: toast, error image, and a reset after two
        // seconds.
        this.update(false, helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        this.update(false, "Fingerprint not matched");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        this.update(true, "");
    }

    /**
     * Callback method from respective onBlaBla methods
     */
    public void update(Boolean Success, String sError) {
        if (Success) {
            //Set the success image
            ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.mipmap.fingerprint_success);
            // Notify the login screen of the successful login.
            Intent intent = new Intent("FINGERPRINT_LOGIN");
            // The receiver for this action is expected to read "Login" and treat "Y" as success.
            intent.putExtra("Login", "Y");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            //Show error and change the image to error
            Toast.makeText(context, sError, Toast.LENGTH_SHORT).show();
            ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.mipmap.fingerprint_error);
            //Call Handler after 2 secs
            new Handler().postDelayed(new Runnable() {
                // Runs 2000 ms later on the looper of the thread that called update, restoring the
                // default image for the next attempt. Only an exact case-insensitive match of the
                // lockout text swaps the layout back to the plain fingerprint button.
                @Override
                public void run() {
                    //Reset the image
                    ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.mipmap.fingerprint);
                    //Hide Fingerprint layout
                    if (sError.equalsIgnoreCase("Too many attempts. Try again later.")) {
                        ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrint)).setVisibility(View.VISIBLE);
                        ((LinearLayout) ((Activity) context).findViewById(R.id.llFingerPrint)).setVisibility(View.GONE);
                    }
                }
            }, 2000);
        }
    }
}
