package com.melnetro.mgfauditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.FutureTask;

/**
 * A small modal "Please wait..." box. Back closes it only when it is shown as cancelable.
 */
public class ProgressBox extends Dialog {

    private ProgressBox(Context context) {
        super(context);
    }

    /**
     * Shows a box that Back cannot close, for saves and uploads that must finish.
     */
    public static ProgressBox show(Context context) {
        return show(context, false);
    }

    /**
     * bCancelable lets Back close the box; the callers pass true while a page or a zoomed picture
     * loads, which the user may abandon.
     */
    public static ProgressBox show(final Context context, final boolean bCancelable) {
        // Page scripts call in on the WebView's bridge thread; the box is always built on the
        // main thread, and the calling thread waits for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<ProgressBox> ftBox = new FutureTask<ProgressBox>(() -> show(context, bCancelable));
            new Handler(Looper.getMainLooper()).post(ftBox);

            try {
                return ftBox.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        ProgressBox pbBox = new ProgressBox(context);
        pbBox.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int iPadding = (int) (20 * context.getResources().getDisplayMetrics().density);

        LinearLayout llBox = new LinearLayout(context);
        llBox.setOrientation(LinearLayout.HORIZONTAL);
        llBox.setGravity(Gravity.CENTER_VERTICAL);
        llBox.setPadding(iPadding, iPadding, iPadding, iPadding);

        ProgressBar pbSpinner = new ProgressBar(context);
        pbSpinner.setIndeterminate(true);
        llBox.addView(pbSpinner);

        TextView tvMessage = new TextView(context);
        tvMessage.setText("Please wait...");
        tvMessage.setTextSize(16);
        tvMessage.setPadding(iPadding, 0, 0, 0);
        llBox.addView(tvMessage);

        pbBox.setContentView(llBox);
        pbBox.setCancelable(bCancelable);
        pbBox.setCanceledOnTouchOutside(false);

        // A screen that is already closing has no window left to show the box on; the box is
        // still returned so the caller's hide() and dismiss() work.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing())
            pbBox.show();

        return pbBox;
    }

    /**
     * The scripts' hide calls come from the bridge thread, so the view change is moved to the main
     * thread.
     */
    @Override
    public void hide() {
        if (Looper.myLooper() != Looper.getMainLooper())
            new Handler(Looper.getMainLooper()).post(ProgressBox.super::hide);
        else
            super.hide();
    }
}
