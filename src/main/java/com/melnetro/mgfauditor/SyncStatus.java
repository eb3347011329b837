package com.melnetro.mgfauditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists, per audit folder, the queued files that SyncService has not yet sent to the server.
 */
@SuppressWarnings("deprecation")
public class SyncStatus extends Activity {

    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sync goes on in the background, so the list is read again on every resume.
        pbLoading = ProgressBox.show(this);
        new GetQueue().execute();
    }

    /**
     * Each entry is the audit code and the lines of what waits in its folder. Audits with nothing
     * waiting are left out.
     */
    private class GetQueue extends AsyncTask<Void, Void, ArrayList<String[]>> {

        @Override
        protected ArrayList<String[]> doInBackground(Void... v) {
            ArrayList<String[]> alAudits = new ArrayList<String[]>();
            SharedPreferences spSettings = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            File[] fAudits = new File(Common.getAppDir(SyncStatus.this)).listFiles();

            if (fAudits == null)
                return alAudits;

            Arrays.sort(fAudits);

            for (File fAudit : fAudits) {
                // The app folder also holds shared files such as auditor-schedule.txt; each
                // sub-folder is one audit, named by its code.
                if (!fAudit.isDirectory())
                    continue;

                String sAuditCode = fAudit.getName();
                StringBuilder sbWaiting = new StringBuilder();

                if (new File(fAudit, "delete-defect.txt").exists())
                    addLine(sbWaiting, "Deleted defects");

                // progress.txt stays in the folder after it is sent; it waits only while it is
                // newer than the last copy the server accepted.
                File fProgress = new File(fAudit, "progress.txt");
                if (fProgress.exists() && fProgress.lastModified() > spSettings.getLong(sAuditCode + "_Progress", 0))
                    addLine(sbWaiting, "Audit progress");

                addCount(sbWaiting, "Defects", countUnsynced(fAudit, "defect-"));
                addCount(sbWaiting, "Inspected samples", listQueue(fAudit, "sample-").length);
                addCount(sbWaiting, "Files", listQueue(fAudit, "file-").length);
                addCount(sbWaiting, "Defect pictures", countUnsynced(fAudit, "picture-"));
                addCount(sbWaiting, "Attachment pictures", countAttachments(new File(fAudit, "attachments-images.txt")));

                // Comments and the action plan are kept until a later pass deletes them; once the
                // server has taken them, their flag is set.
                if (new File(fAudit, "action-plan.txt").exists() && spSettings.getString(sAuditCode + "-action-plan.txt", "").equalsIgnoreCase(""))
                    addLine(sbWaiting, "Action plan");

                if (new File(fAudit, "comments.txt").exists() && spSettings.getString(sAuditCode + "Comments", "").equalsIgnoreCase(""))
                    addLine(sbWaiting, "Comments");

                if (sbWaiting.length() == 0)
                    continue;

                // SyncService gives up on a finished audit after more than 4 failures.
                int iFailure = spSettings.getInt(sAuditCode + "Failure", 0);
                if (iFailure > 0) {
                    addLine(sbWaiting, "Failed attempts: " + iFailure);

                    String sMessage = spSettings.getString(sAuditCode + "Message", "");
                    if (!sMessage.equalsIgnoreCase(""))
                        addLine(sbWaiting, "Last error: " + sMessage);
                }

                alAudits.add(new String[] { sAuditCode, sbWaiting.toString() });
            }

            return alAudits;
        }

        @Override
        protected void onPostExecute(ArrayList<String[]> alAudits) {
            LinearLayout llAudits = (LinearLayout) findViewById(R.id.llAudits);
            llAudits.removeAllViews();

            int iPadding = (int) (8 * getResources().getDisplayMetrics().density);

            for (int i = 0; i < alAudits.size(); i++) {
                LinearLayout llAudit = new LinearLayout(SyncStatus.this);
                llAudit.setOrientation(LinearLayout.VERTICAL);
                llAudit.setPadding(iPadding, iPadding, iPadding, iPadding);
                llAudit.setBackgroundColor(Color.parseColor(i % 2 == 0 ? "#f0f0f0" : "#f9f9f9"));

                TextView tvAuditCode = new TextView(SyncStatus.this);
                tvAuditCode.setText(alAudits.get(i)[0]);
                tvAuditCode.setTextColor(Color.parseColor("#000000"));
                tvAuditCode.setTextSize(16);
                tvAuditCode.setTypeface(null, Typeface.BOLD);
                llAudit.addView(tvAuditCode);

                TextView tvWaiting = new TextView(SyncStatus.this);
                tvWaiting.setText(alAudits.get(i)[1]);
                tvWaiting.setTextColor(Color.parseColor("#333333"));
                tvWaiting.setTextSize(14);
                llAudit.addView(tvWaiting);

                llAudits.addView(llAudit);
            }

            findViewById(R.id.tvMessage).setVisibility(alAudits.size() == 0 ? View.VISIBLE : View.GONE);

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void addLine(StringBuilder sbLines, String sLine) {
        if (sbLines.length() > 0)
            sbLines.append("\n");

        sbLines.append(sLine);
    }

    private static void addCount(StringBuilder sbLines, String sLabel, int iCount) {
        if (iCount > 0)
            addLine(sbLines, sLabel + ": " + iCount);
    }

    private static File[] listQueue(File fAudit, final String sPrefix) {
        File[] fQueue = fAudit.listFiles((dir, name) -> name.toLowerCase().startsWith(sPrefix) && name.toLowerCase().endsWith(".txt"));

        return (fQueue == null) ? new File[0] : fQueue;
    }

    /**
     * Defect and defect picture files stay in the folder once sent, marked Synced "Y". They wait
     * while not synced yet, or while changed again after that (Updated "Y").
     */
    private static int countUnsynced(File fAudit, String sPrefix) {
        int iCount = 0;

        for (File fQueued : listQueue(fAudit, sPrefix)) {
            try {
                JSONObject joQueued = new JSONObject(readFile(fQueued));

                if (!joQueued.optString("Synced").equalsIgnoreCase("Y") || joQueued.optString("Updated").equalsIgnoreCase("Y"))
                    iCount++;
            } catch (Exception e) {
                // A file that cannot be read is still in the queue.
                iCount++;
            }
        }

        return iCount;
    }

    /**
     * attachments-images.txt lists the packing, lab and misc pictures still to be sent, one entry
     * each.
     */
    private static int countAttachments(File fImages) {
        int iCount = 0;

        try {
            if (fImages.exists()) {
                JSONObject joImages = new JSONObject(readFile(fImages));

                for (String sKey : new String[] { "PicturesPacking", "PicturesLab", "PicturesMisc" }) {
                    if (joImages.has(sKey))
                        iCount += new JSONArray(joImages.getString(sKey)).length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iCount;
    }

    private static String readFile(File fText) throws Exception {
        StringBuilder sbText = new StringBuilder();
        BufferedReader brText = new BufferedReader(new FileReader(fText));
        String sLine;

        while ((sLine = brText.readLine()) != null)
            sbText.append(sLine);

        brText.close();

        return sbText.toString();
    }
}
