/*
 * Shows a launch screen that fades in three leaf images and a tag line one after another, then
 * opens App after a fixed delay. onCreate starts Firebase and turns on Crashlytics collection. It
 * also sets window flags that wake the device and show the screen over the lock screen, then posts
 * the launch of App onto hStart.
 */
package com.melnetro.mgfauditor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {

    /**
     * Holds the delayed launch of App, so onDestroy can cancel it.
     */
    private final Handler hStart = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // These flags turn the screen on, keep it on, show this activity over the lock screen and
        // dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        ImageView ivLeaf01 = (ImageView)findViewById(R.id.ivLeaf01);
        ImageView ivLeaf02 = (ImageView)findViewById(R.id.ivLeaf02);
        ImageView ivLeaf03 = (ImageView)findViewById(R.id.ivLeaf03);
        LinearLayout llTagLine = (LinearLayout)findViewById(R.id.llTagLine);

        // Zero-duration animators make all four views transparent at once, so the fades below
        // start from invisible.
        ObjectAnimator animation01 = ObjectAnimator.ofFloat(ivLeaf01, "alpha", 1f, 0f);
        animation01.setDuration(0);
        animation01.start();

        ObjectAnimator animation02 = ObjectAnimator.ofFloat(ivLeaf02, "alpha", 1f, 0f);
        animation02.setDuration(0);
        animation02.start();

        ObjectAnimator animation03 = ObjectAnimator.ofFloat(ivLeaf03, "alpha", 1f, 0f);
        animation03.setDuration(0);
        animation03.start();

        ObjectAnimator animation04 = ObjectAnimator.ofFloat(llTagLine, "alpha", 1f, 0f);
        animation04.setDuration(0);
        animation04.start();

        ObjectAnimator iv01 = ObjectAnimator.ofFloat(ivLeaf01, "alpha", 0f, 1f);
        iv01.setDuration(1000);
        ObjectAnimator iv02 = ObjectAnimator.ofFloat(ivLeaf02, "alpha", 0f, 1f);
        iv02.setDuration(1000);
        ObjectAnimator iv03 = ObjectAnimator.ofFloat(ivLeaf03, "alpha", 0f, 1f);
        iv03.setDuration(1000);
        ObjectAnimator iv04 = ObjectAnimator.ofFloat(llTagLine, "alpha", 0f, 1f);
        iv04.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        // The fades run one after another, leaf 3, then leaf 1, then leaf 2, then the tag line: 4
        // × 1000 ms, about 4 s, which ends inside the 6 s delay below.
        animatorSet.playSequentially(iv03, iv01, iv02, iv04);
        animatorSet.start();

        if (getIntent().getExtras() != null) {
            if(getIntent().hasExtra("AuditCode")){
                String sAuditCode = getIntent().getStringExtra("AuditCode");
            }
            if(getIntent().hasExtra("Title")){
                String sTitle = getIntent().getStringExtra("Title");
            }
            if(getIntent().hasExtra("Message")){
                String sMessage = getIntent().getStringExtra("Message");
            }
            if(getIntent().hasExtra("Action")){
                String sAction = getIntent().getStringExtra("Action");
            }
            if(getIntent().hasExtra("DateTime")){
                String sDateTime = getIntent().getStringExtra("DateTime");
            }
        }

        // After 6000 ms, opens App and finishes, so Back does not return to the splash.
        hStart.postDelayed(() -> {
            Intent myIntent = new Intent(getApplicationContext(), App.class);
            startActivity(myIntent);
            finish();
        }, 6000);
    }

    // A splash left before its delay ends starts nothing.
    @Override
    protected void onDestroy() {
        // A null token removes every callback and message queued on hStart.
        hStart.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
