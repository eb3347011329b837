/*
 * Runs as a foreground Android service that keeps scanning the per-audit folders under the app
 * directory and uploads their pending text files to a server, then deletes each file or marks it
 * as sent once the server accepts it. onStartCommand starts the scan loop only when there is a
 * connection and no loop is already running. Each pass of rCall submits upload tasks to one
 * single-thread executor, then queues a final task that sleeps 30 seconds and starts the next pass
 * or stops the service. Tasks avoid duplicates through MD5 keys in App.alRequests. All of them
 * share the "MgfInfo" preferences, where per-audit delay, failure and completion keys gate later
 * passes.
 */
package com.melnetro.mgfauditor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole sync engine: the scan Runnable, one inner Runnable per kind of upload, and the
 * preference helpers setFailure and setDelayTime that the upload tasks call after they post.
 */
public class SyncService extends Service {

    /**
     * Channel for the ongoing foreground notification with id 1. createNotificationChannel
     * registers it before startForeground, and the end-of-pass task posts to it again to list the
     * audits being synced.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * The "MgfInfo" preferences, assigned again on each start command. The tasks and setFailure
     * reopen the same file by name, so reads there see writes made through spEditor.
     */
    private SharedPreferences spSettings;
    /**
     * One editor shared by the scan thread and the executor tasks. Callers commit right after
     * putting, so each write is on disk before a later step reads it back through spSettings.
     */
    private SharedPreferences.Editor spEditor;

    /**
     * Single-thread executor created when a loop begins, so submitted tasks run one at a time in
     * submission order. The end-of-pass task is submitted last in each pass, so it runs after that
     * pass's synchronous uploads. Requests sent with OkHttp's enqueue finish on OkHttp's own
     * threads and are not ordered by this executor.
     */
    private ExecutorService esMainThread;
    /**
     * Root directory holding one subfolder per audit code plus the shared auditor-schedule.txt. It
     * stays empty until onStartCommand fills it from Common.getAppDir.
     */
    private String sAppDir = "";

    /**
     * Tag for the short wake lock that sendNotification takes, built from the class name.
     */
    private static final String LOCK_NAME = SyncService.class.getName() + ".Lock";

    /**
     * One scan pass. It runs on its own thread and only submits work; uploads happen on
     * esMainThread. The pass ends by queuing a task that waits 30 seconds and starts the next
     * pass, so the loop goes on while any audit folder exists and the service has not stopped.
     */
    final Runnable rCall = new Runnable() {
        @Override
        public void run() {
            // With no connection the pass does nothing and queues no follow-up, so no further pass
            // comes from this loop; the running flag is cleared so a later start command begins a
            // new loop.
            if (Common.checkInternetConnection(getBaseContext())) {
                // Every pass re-reads the directory, so folders added or removed between passes
                // are picked up without restarting the service.
                File fAppDir = new File(sAppDir);
                if (fAppDir.exists() && fAppDir.canRead() && fAppDir.canWrite() && fAppDir.isDirectory()) {
                    // Each entry is treated as an audit code: the folder name keys the preference
                    // entries, the MD5 request keys and the schedule lookup.
                    final String[] sList = fAppDir.list();
                    for (int i = 0; i < sList.length; i++) {
                        if (sList[i] != null && !sList[i].equalsIgnoreCase("")) {
                            File fAudit = new File(sAppDir + File.separator + sList[i]);
                            if (fAudit.exists() && fAudit.canRead() && fAudit.isDirectory()) {
                                // When sync.txt is present, the failure and delay throttles below
                                // apply. It also makes defect upload take only the first listed
                                // file each pass, and it lets RemoveFolder delete leftover images.
                                File fSync = new File(sAppDir + File.separator + sList[i], "sync.txt");

                                if (fSync.exists()) {
                                    // Failure, FailureTime, FailureDone, DelayTime and Message are
                                    // per-audit keys in this same preferences file, written by
                                    // setFailure, setDelayTime and SendAuditData.
                                    SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
                                    int iFailure = sLog.getInt(sList[i] + "Failure", 0);
                                    // From the fifth recorded failure on (count 5 > 4), until
                                    // SendAuditData marks FailureDone as Y, the folder's text
                                    // files are sent as a support request keyed by failure.txt.
                                    // The MD5 check stops a second submission while the first is
                                    // still marked.
                                    if (sLog.getString(sList[i] + "FailureDone", "N").equalsIgnoreCase("N") && iFailure > 4) {
                                        String sMd5 = Common.md5(sList[i] + "failure.txt");
                                        if (!App.alRequests.contains(sMd5)) {
                                            // Both the folder path and the File are passed because
                                            // the task lists the folder's .txt files itself.
                                            esMainThread.submit(new SendAuditData(sList[i], sAppDir + File.separator + sList[i], "failure.txt", fAudit));
                                            App.alRequests.add(sMd5);
                                        }
                                    }
                                    // A folder is skipped for 120000 ms after its last failure,
                                    // and it is never scanned past this point once its count
                                    // passes 4. Example: FailureTime 1,000,000 and now 1,060,000
                                    // gives 1,120,000 > 1,060,000, so the folder waits. At now
                                    // 1,130,000 it is scanned again if its count is 4 or less.
                                    if (sLog.getLong(sList[i] + "FailureTime", 0) + (1000 * 120) > System.currentTimeMillis() || iFailure > 4) {
                                        continue;
                                    }
                                    // setDelayTime stores now + 5000 ms after each post. A folder
                                    // that had a request in the last five seconds is therefore
                                    // left for the next pass.
                                    long lDelayTime = sLog.getLong(sList[i] + "DelayTime", 0);
                                    Log.e("delayTimeCount1", " : " + lDelayTime + " : " + System.currentTimeMillis());
                                    if (lDelayTime > System.currentTimeMillis()) {
                                        continue;
                                    }
                                }
                                Log.e("MGF Auditor", "Audit: " + sList[i]);

                                // Each value is resolved in three steps: the shared schedule file,
                                // then values cached in preferences, then the folder's
                                // progress.txt. An empty string, or "0" for the sample size, means
                                // not found yet.
                                String sAuditDate = "", sSampleSize = "", sReportId = "";

                                // The schedule sits in the root directory, not in the audit
                                // folder, and it is read and parsed again for every folder.
                                File fSchedule = new File(sAppDir, "auditor-schedule.txt");
                                try {
                                    StringBuilder text = new StringBuilder();
                                    FileReader fr = new FileReader(fSchedule);
                                    BufferedReader br = new BufferedReader(fr);
                                    String line;
                                    // readLine drops line breaks, so the lines are joined
                                    // directly. The JSON parses the same without them.
                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                    }
                                    br.close();
                                    JSONObject joSchedule = new JSONObject(text.toString());
                                    // Audits are matched by AuditCode, ignoring case, and only the
                                    // first match is used. getString throws when AuditView lacks
                                    // any of the three keys, which sends control to the outer
                                    // catch before anything is cached.
                                    if (joSchedule.getString("Status").equalsIgnoreCase("OK")) {
                                        JSONArray jaAudits = joSchedule.getJSONArray("Audits");
                                        for (int j = 0; j < jaAudits.length(); j++) {
                                            if (jaAudits.getJSONObject(j).getString("AuditCode").equalsIgnoreCase(sList[i])) {
                                                sAuditDate = jaAudits.getJSONObject(j).getJSONObject("AuditView").getString("AuditDate");
                                                sSampleSize = jaAudits.getJSONObject(j).getJSONObject("AuditView").getString("SampleSize");
                                                sReportId = jaAudits.getJSONObject(j).getJSONObject("AuditView").getString("ReportId");

                                                try {
                                                    if (!sAuditDate.equalsIgnoreCase("")) {
                                                        spEditor.putString(sList[i] + "_AuditDate", sAuditDate);
                                                    }
                                                    // A sample size of "0" is never cached, so a real
                                                    // size stored earlier is not overwritten with zero.
                                                    if (!sSampleSize.equalsIgnoreCase("") && !sSampleSize.equalsIgnoreCase("0")) {
                                                        spEditor.putString(sList[i] + "_SampleSize", sSampleSize);
                                                    }
                                                    if (!sReportId.equalsIgnoreCase("")) {
                                                        spEditor.putString(sList[i] + "_ReportId", sReportId);
                                                    }
                                                    // commit writes synchronously, so the values are on
                                                    // disk before later tasks read them through
                                                    // spSettings.
                                                    spEditor.commit();
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception exx) {
                                    // A missing schedule file, bad JSON or a Status other than OK
                                    // leaves every value not yet found empty, and the fallbacks
                                    // below fill them.
                                    exx.printStackTrace();
                                }
                                if (sAuditDate.equalsIgnoreCase("")) {
                                    // Cached values come from an earlier schedule read, from
                                    // progress.txt, or from GetAuditDetails on a previous pass.
                                    sAuditDate = spSettings.getString(sList[i] + "_AuditDate", "");
                                }
                                if (sSampleSize.equalsIgnoreCase("") || sSampleSize.equalsIgnoreCase("0")) {
                                    sSampleSize = spSettings.getString(sList[i] + "_SampleSize", "0");
                                }
                                // The inspected count comes only from the cache or from
                                // progress.txt, never from the schedule.
                                String sChecked = spSettings.getString(sList[i] + "_SampleChecked", "0");
                                if (sReportId.equalsIgnoreCase("")) {
                                    sReportId = spSettings.getString(sList[i] + "_ReportId", "");
                                }
                                File fProgress = new File(sAppDir + File.separator + sList[i], "progress.txt");
                                // Here progress.txt only supplies values that are still missing.
                                // Each getString throws on a missing key, and that skips every
                                // later field in this block.
                                try {
                                    StringBuilder text = new StringBuilder();
                                    FileReader fr = new FileReader(fProgress);
                                    BufferedReader br = new BufferedReader(fr);
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                    }
                                    br.close();
                                    JSONObject joProgress = new JSONObject(text.toString());
                                    if (sReportId.equalsIgnoreCase("")) {
                                        sReportId = joProgress.getString("ReportId");
                                        // Values taken from progress.txt are cached at once, so
                                        // later passes find them without reading the file.
                                        spEditor.putString(sList[i] + "_ReportId", sReportId);
                                        spEditor.commit();
                                    }
                                    if (sAuditDate.equalsIgnoreCase("")) {
                                        sAuditDate = joProgress.getString("AuditDate");
                                        spEditor.putString(sList[i] + "_AuditDate", sAuditDate);
                                        spEditor.commit();
                                    }
                                    if (sSampleSize.equalsIgnoreCase("") || sSampleSize.equalsIgnoreCase("0")) {
                                        sSampleSize = joProgress.getString("SampleSize");
                                        spEditor.putString(sList[i] + "_SampleSize", sSampleSize);
                                        spEditor.commit();
                                    }
                                    // The inspected count is taken from SampleChecked only when
                                    // the cache holds nothing or "0".
                                    if (sChecked.equalsIgnoreCase("") || sChecked.equalsIgnoreCase("0")) {
                                        sChecked = joProgress.getString("SampleChecked");
                                        spEditor.putString(sList[i] + "_SampleChecked", sChecked);
                                        spEditor.commit();
                                    }
                                } catch (Exception es) {
                                    es.printStackTrace();
                                }
                                // An audit with no date, no report id, or both sample size and
                                // inspected count at "0" asks the server for its schedule. Without
                                // completed.txt the folder is skipped for this pass while the
                                // details are awaited. With completed.txt, the inspected count is
                                // set to the sample size and the uploads go ahead.
                                if (sAuditDate.equalsIgnoreCase("") || sReportId.equalsIgnoreCase("") ||
                                        (sSampleSize.equalsIgnoreCase("0") && sChecked.equalsIgnoreCase("0"))) {

                                    // The "-AuditDetails" suffix keeps this key apart from every
                                    // file-based key for the same audit.
                                    String sMd5 = Common.md5(sList[i] + "-AuditDetails");
                                    if (!App.alRequests.contains(sMd5)) {
                                        esMainThread.submit(new GetAuditDetails(sList[i]));
                                        App.alRequests.add(sMd5);
                                    }
                                    File fCompleted = new File(sAppDir + File.separator + sList[i], "completed.txt");
                                    if (fCompleted.exists()) {
                                        spEditor.putString(sList[i] + "_SampleChecked", sSampleSize);
                                        spEditor.commit();
                                    } else {
                                        continue;
                                    }
                                }
                                Log.e("MGF Auditor", " Date: " + sAuditDate + " :: Report ID: " + sReportId +
                                        " :: Sample Size: " + sSampleSize + " :: Inspected: " + sChecked);

                                // A pending delete-defect.txt is queued before the progress and
                                // defect uploads below, so on the single executor its request is
                                // made ahead of theirs.
                                File fDeleteDefect = new File(sAppDir + File.separator + sList[i], "delete-defect.txt");
                                if (fDeleteDefect.exists() && fDeleteDefect.canRead()) {
                                    String sMd5 = Common.md5(sList[i] + fDeleteDefect.getName());
                                    if (!App.alRequests.contains(sMd5)) {
                                        Log.e("Sync", "DeleteFileCalled");
                                        // The key uses the file name, so it differs from the keys
                                        // of every other stage.
                                        esMainThread.submit(new SyncService.SaveDeleteDefectsFile(sList[i], sAppDir + File.separator + sList[i], fDeleteDefect.getName(), "quonda2/delete-audit-defect.php"));
                                        App.alRequests.add(sMd5);
                                        // Keys also added to alRequestsDelay keep their alRequests
                                        // entry when the task finds the 5-second delay still
                                        // running, so the upload is not submitted again until the
                                        // end-of-pass task clears both lists. Keys left out of
                                        // that list, such as progress and audit details, are
                                        // released at once in that case.
                                        if (!App.alRequestsDelay.contains(sMd5))
                                            App.alRequestsDelay.add(sMd5);
                                    }
                                }

                                // Progress
                                if (fProgress.exists() && fProgress.canRead()) {
                                    // _Progress holds the lastModified time of the last accepted
                                    // progress upload, so a new upload is made only after the file
                                    // changes. Example: stored 500 and file time 700 submits.
                                    // After success 700 is stored, and nothing more is sent until
                                    // the file is written again.
                                    long lProgress = spSettings.getLong(sList[i] + "_Progress", 0);
                                    if (fProgress.lastModified() > lProgress) {
                                        // Putting the modification time in the key lets a newer
                                        // version of the file be queued even while an older one is
                                        // still marked.
                                        String sMd5 = Common.md5(sList[i] + "progress.txt" + fProgress.lastModified());
                                        if (!App.alRequests.contains(sMd5)) {
                                            // The task receives the values resolved above, so the
                                            // progress post carries the resolved report id and
                                            // sample size rather than those fields from
                                            // progress.txt.
                                            esMainThread.submit(new UpdateProgress(sList[i], sAppDir + File.separator + sList[i], sReportId, sSampleSize));
                                            App.alRequests.add(sMd5);
                                        }
                                    }
                                }

                                File fComment = new File(sAppDir + File.separator + sList[i], "comments.txt");
                                File fCap = new File(sAppDir + File.separator + sList[i], "action-plan.txt");

                                try {
                                    // File.list gives no guaranteed order, so "first" below means
                                    // first as listed, not oldest.
                                    String[] sDefect = fAudit.list((dir, name) -> name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt"));
                                    //defects uploaded
                                    if (fSync.exists() && sDefect != null && sDefect.length > 0) {
                                        // While sync.txt exists, only the first listed defect file
                                        // is submitted each pass, with position 0 and the total
                                        // count. SaveDefectsFile deletes a file once it is final
                                        // and synced, which can let another file come first on a
                                        // later pass.
                                        String sMd5 = Common.md5(sList[i] + sDefect[0]);
                                        if (!App.alRequests.contains(sMd5)) {
                                            esMainThread.submit(new SaveDefectsFile(sList[i], sAppDir + File.separator + sList[i], sDefect[0], "quonda2/save-defect.php", "defect", sDefect.length, 0));
                                            App.alRequests.add(sMd5);
                                            if (!App.alRequestsDelay.contains(sMd5))
                                                App.alRequestsDelay.add(sMd5);
                                        }
                                    }
                                    //Final defect upload
                                    if (!fSync.exists() && sDefect != null && sDefect.length > 0) {
                                        // Without sync.txt the files are checked in listed order,
                                        // and the first one that still needs sending (Synced N or
                                        // Updated Y) is submitted. The loop then stops, so at most
                                        // one defect upload is queued for the folder per pass.
                                        for (int n = 0; n < sDefect.length; n++) {
                                            String sMd5 = Common.md5(sList[i] + sDefect[n]);
                                            File fDefect = new File(sAppDir + File.separator + sList[i], sDefect[n]);
                                            boolean bFlag = false;
                                            try {
                                                if (fDefect.exists()) {
                                                    StringBuilder text = new StringBuilder();
                                                    FileReader fr = new FileReader(fDefect);
                                                    BufferedReader br = new BufferedReader(fr);
                                                    String line;
                                                    while ((line = br.readLine()) != null) {
                                                        text.append(line);
                                                    }
                                                    br.close();
                                                    // An empty file is never flagged, so this branch
                                                    // never submits it.
                                                    if (!text.toString().equalsIgnoreCase("")) {
                                                        JSONObject joDefect = new JSONObject(text.toString());
                                                        Iterator<?> keys = joDefect.keys();
                                                        while (keys.hasNext()) {
                                                            String k = (String) keys.next();
                                                            String v = joDefect.getString(k);

                                                            if (k.equalsIgnoreCase("Synced") && v.equalsIgnoreCase("N")) {
                                                                bFlag = true;
                                                            }
                                                            if (k.equalsIgnoreCase("Updated") && v.equalsIgnoreCase("Y")) {
                                                                bFlag = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // A file that fails to read or parse is left
                                                // unflagged, and the scan moves on to the next one.
                                                e.printStackTrace();
                                            }
                                            if (bFlag) {
                                                if (!App.alRequests.contains(sMd5)) {
                                                    esMainThread.submit(new SaveDefectsFile(sList[i], sAppDir + File.separator + sList[i], sDefect[n], "quonda2/save-defect.php", "defect", sDefect.length, n));
                                                    App.alRequests.add(sMd5);
                                                    if (!App.alRequestsDelay.contains(sMd5))
                                                        App.alRequestsDelay.add(sMd5);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                //sending inspected samples
                                try {
                                    // Samples are sent oldest first by modification time, so on
                                    // the single executor earlier inspections reach the server
                                    // before later ones.
                                    File[] listFile = fAudit.listFiles((dir, name) -> name.toLowerCase().startsWith("sample-") && name.toLowerCase().endsWith(".txt"));
                                    Arrays.sort(listFile, (o1, o2) -> {
                                        if (o1.lastModified() > o2.lastModified()) {
                                            return 1;
                                        } else if (o1.lastModified() < o2.lastModified()) {
                                            return -1;
                                        } else {
                                            return 0;
                                        }
                                    });
                                    File fCom = new File(sAppDir + File.separator + sList[i], "comments.txt");

                                    for (int k = 0; k < listFile.length; k++) {
                                        // The most recently modified sample file is held back
                                        // until comments.txt exists. Example: with three files
                                        // only the two oldest are submitted; once comments.txt
                                        // appears, all three are.
                                        if (k < listFile.length - 1 || fCom.exists()) {
                                            String sMd5 = Common.md5(sList[i] + listFile[k].getName());
                                            if (!App.alRequests.contains(sMd5)) {
                                                esMainThread.submit(new SaveSampleInspection(sList[i], sAppDir + File.separator + sList[i], listFile[k].getName()));
                                                App.alRequests.add(sMd5);
                                                if (!App.alRequestsDelay.contains(sMd5))
                                                    App.alRequestsDelay.add(sMd5);
                                            }
                                        }
                                    }
                                } catch (Exception ko) {
                                    ko.printStackTrace();
                                }
                                // upload file if all defects uploaded
                                String[] sDefect = fAudit.list((dir, name) -> name.toLowerCase().startsWith("defect-") && name.toLowerCase().endsWith(".txt"));
                                // Defect files are listed again here. Only when none are left do
                                // the file- uploads start, one per pass, using the first listed
                                // name. A null listing also stops them.
                                if (sDefect != null && sDefect.length == 0) {
                                    String[] sFile = fAudit.list((dir, name) -> name.toLowerCase().startsWith("file-") && name.toLowerCase().endsWith(".txt"));
                                    if (sFile != null && sFile.length > 0) {
                                        String sMd5 = Common.md5(sList[i] + sFile[0]);
                                        if (!App.alRequests.contains(sMd5)) {
                                            esMainThread.submit(new SaveFile(sList[i], sAppDir + File.separator + sList[i], sFile[0], "quonda2/save-audit-file.php"));
                                            App.alRequests.add(sMd5);
                                            if (!App.alRequestsDelay.contains(sMd5))
                                                App.alRequestsDelay.add(sMd5);
                                        }
                                    }
                                }

                                //uploading defect picture
                                String[] sPic = fAudit.list((dir, name) -> name.toLowerCase().startsWith("picture-") && name.toLowerCase().endsWith(".txt"));


                                // Picture files wait for the defect files to be gone, then go
                                // through SaveDefectsFile in "pic" mode, one per pass.
                                if (sDefect != null && sDefect.length == 0 && sPic != null && sPic.length > 0) {
                                    Log.e("defectPictures", "in");
                                    String sMd5 = Common.md5(sList[i] + sPic[0]);
                                    if (!App.alRequests.contains(sMd5)) {
                                        esMainThread.submit(new SaveDefectsFile(sList[i], sAppDir + File.separator + sList[i], sPic[0], "quonda2/save-defect-picture.php", "pic", sPic.length, 0));
                                        App.alRequests.add(sMd5);
                                        if (!App.alRequestsDelay.contains(sMd5))
                                            App.alRequestsDelay.add(sMd5);
                                    }
                                }
                                // The stages form a fixed chain, each waiting for the previous
                                // stage's files to be gone: defects, then pictures, then
                                // attachments-images.txt, then action-plan.txt, then comments.txt.
                                File fImages = new File(sAppDir + File.separator + sList[i], "attachments-images.txt");

                                // Attachment images go only after both defect and picture files
                                // are gone. SaveAttachmentImagesFile sends one image per call and
                                // deletes the list file once every array is empty, which opens the
                                // next stage.
                                if (sDefect != null && sPic != null && sDefect.length == 0 && sPic.length == 0 && fImages.exists() && fImages.canRead()) {
                                    String sMd5 = Common.md5(sList[i] + fImages.getName());
                                    if (!App.alRequests.contains(sMd5)) {
                                        Log.e("Sync", "AttachmentImagesFileCalled");
                                        esMainThread.submit(new SyncService.SaveAttachmentImagesFile(sList[i], sAppDir + File.separator + sList[i], fImages.getName(), fAudit));
                                        App.alRequests.add(sMd5);
                                        if (!App.alRequestsDelay.contains(sMd5))
                                            App.alRequestsDelay.add(sMd5);
                                    }
                                }

                                // The action plan goes only after attachments-images.txt is
                                // deleted. SaveFile marks it as sent in preferences rather than
                                // deleting it; the delete further down removes the file.
                                if (sPic != null && sDefect.length == 0 && sPic.length == 0 && (!fImages.exists()) && fCap.exists() && fCap.canRead()) {
                                    String sMd5 = Common.md5(sList[i] + "action-plan.txt");
                                    if (!App.alRequests.contains(sMd5)) {
                                        esMainThread.submit(new SaveFile(sList[i], sAppDir + File.separator + sList[i], "action-plan.txt", "quonda2/save-cap.php"));
                                        App.alRequests.add(sMd5);
                                        if (!App.alRequestsDelay.contains(sMd5))
                                            App.alRequestsDelay.add(sMd5);
                                    }
                                }
                                // Comments go last, once action-plan.txt is gone. Their key is the
                                // MD5 of the audit code alone.
                                if (sPic != null && sDefect.length == 0 && sPic.length == 0 && (!fImages.exists())
                                        && !fCap.exists() && fComment.exists() && fComment.canRead()) {
                                    String sMd5 = Common.md5(sList[i]);
                                    if (!App.alRequests.contains(sMd5)) {
                                        Log.e("FileCalled", "Comments.txt");
                                        esMainThread.submit(new SyncService.SaveComments(sList[i], sAppDir + File.separator + sList[i]));
                                        App.alRequests.add(sMd5);
                                        if (!App.alRequestsDelay.contains(sMd5))
                                            App.alRequestsDelay.add(sMd5);
                                    }
                                }
                                // SaveComments sets Comments to Y on success. The file is then
                                // deleted here once no defect files remain, so the comments step
                                // is not repeated.
                                if (spSettings.getString(sList[i] + "Comments", "").equalsIgnoreCase("Y") && sDefect.length == 0 && fComment.exists()) {
                                    fComment.delete();
                                }
                                // SaveFile sets the action-plan marker to Y on success. Deleting
                                // the file here is what lets the comments stage start on a later
                                // pass.
                                if (spSettings.getString(sList[i] + "-action-plan.txt", "").equalsIgnoreCase("Y") && sDefect.length == 0 && fCap.exists()) {
                                    fCap.delete();
                                }
                                // Queued for every folder that gets this far, after that folder's
                                // uploads, so it sees any files those synchronous tasks deleted.
                                // Requests sent with enqueue may still be pending when it runs.
                                esMainThread.submit(new RemoveFolder(sAppDir + File.separator + sList[i]));
                            }
                        }
                    }
                    // The lambda below needs an effectively final reference, so it reuses the
                    // listing taken at the start of the pass instead of a fresh one.
                    final String[] sFinal = sList;
                    // The end-of-pass task runs on the executor after every task submitted above,
                    // and it decides whether to stop or schedule the next pass.
                    esMainThread.submit(() -> {
                        try {
                            File fAppDir1 = new File(sAppDir);
                            int iCount = 0;

                            // iCount counts the subfolders still present after the uploads. Zero
                            // means every audit folder has been removed and the loop can end.
                            if (fAppDir1.exists() && fAppDir1.isDirectory() && fAppDir1.canRead() && fAppDir1.list().length > 0) {
                                String[] s = fAppDir1.list();
                                for (int i = 0; i < s.length; i++) {
                                    // Only directories count, so loose files in the root, such as
                                    // the schedule, do not keep the loop alive.
                                    if (new File(sAppDir, s[i]).isDirectory()) {
                                        iCount++;
                                    }
                                }
                            }

                            StringBuilder text = new StringBuilder();
                            boolean flag = false;
                            // flag is set when some folder still has sync.txt and at most 4
                            // failures, that is, when work remains that the throttles will still
                            // allow.
                            for (String anSFinal : sFinal) {
                                if (anSFinal != null && !anSFinal.equalsIgnoreCase("")) {
                                    File fAudit = new File(sAppDir + File.separator + anSFinal);
                                    if (fAudit.exists() && fAudit.canRead() && fAudit.isDirectory()) {
                                        SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
                                        int iFailure = sLog.getInt(anSFinal + "Failure", 0);
                                        if (new File(sAppDir + File.separator + anSFinal, "sync.txt").exists() && iFailure <= 4) {
                                            flag = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // The notification text lists every folder with sync.txt, including
                            // those over the failure limit.
                            for (String aSFinal : sFinal) {
                                if (aSFinal != null && !aSFinal.equalsIgnoreCase("")) {
                                    File fAudit = new File(sAppDir + File.separator + aSFinal);
                                    if (fAudit.exists() && fAudit.canRead() && fAudit.isDirectory()) {
                                        if (new File(sAppDir + File.separator + aSFinal, "sync.txt").exists()) {
                                            text.append(aSFinal).append(", ");
                                        }
                                    }
                                }
                            }
                            // When flag is false, every readable folder either lacks sync.txt or
                            // is over the failure limit. Any one of them therefore clears the
                            // running flag, and the loop ends in the decision below.
                            for (String aSFinal : sFinal) {
                                if (aSFinal != null && !aSFinal.equalsIgnoreCase("")) {
                                    File fAudit = new File(sAppDir + File.separator + aSFinal);
                                    if (fAudit.exists() && fAudit.canRead() && fAudit.isDirectory()) {
                                        File fSync = new File(sAppDir + File.separator + aSFinal, "sync.txt");
                                        // stopSelf here does not end this task; clearing the
                                        // running flag makes it end the loop below instead of
                                        // rescanning.
                                        if (!fSync.exists() && !flag) {
                                            stopSelf();
                                            App.bServiceRunning = false;
                                        }
                                        SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
                                        int iFailure = sLog.getInt(aSFinal + "Failure", 0);
                                        if (iFailure > 4 && fSync.exists() && !flag) {
                                            stopSelf();
                                            App.bServiceRunning = false;
                                        }
                                    }
                                }
                            }

                            // The foreground notification (id 1) is replaced with one naming the
                            // audits in progress. Trimming removes the trailing separator, turning
                            // "A1, B2, " into "A1, B2".
                            if (flag) {
                                String sText = text.toString();
                                try {
                                    // The catch covers a text shorter than two characters, in
                                    // which case the text is shown as it is.
                                    sText = sText.substring(0, sText.length() - 2);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                                Notification notification = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID)
                                        .setContentTitle("QUONDA is syncing following Audits Data:")
                                        .setContentText(sText)
                                        .setSmallIcon(R.drawable.icon)
                                        .setContentIntent(contentIntent)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setSound(null)
                                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)

                                        .build();
                                // startForeground with the same id updates the existing foreground
                                // notification instead of adding a second one.
                                startForeground(1, notification);
                            }
                            // The loop ends when the root directory has no subfolders left or when
                            // a check above cleared the running flag. Clearing both request lists
                            // lets a new loop submit everything again.
                            if ((fAppDir1.exists() && fAppDir1.isDirectory() && iCount == 0) || !App.bServiceRunning) {
                                Log.e("MGF Auditor", "Sync Service Stopped");
                                App.alRequestsDelay.clear();
                                App.alRequests.clear();
                                App.bServiceRunning = false;
                                stopSelf();
                            } else {
                                // Sleeping here holds the only executor thread for 30000 ms, so no
                                // other task runs during the wait. The lists are cleared just
                                // before the next pass starts, so every pending file becomes
                                // eligible again, including files whose tasks returned early
                                // because of the 5-second delay.
                                Thread.sleep(30000);
                                App.alRequestsDelay.clear();
                                App.alRequests.clear();
                                // The next scan runs on a fresh thread, like the first one started
                                // from onStartCommand, and its uploads again go to the executor.
                                new Thread(rCall).start();
                                Log.e("MGF Auditor", "Sync Service Re-Started");
                            }
                        } catch (
                                Exception ex) {
                            // Any exception here ends the loop, because no further pass is
                            // started; the running flag is cleared so a later start command
                            // begins a new loop.
                            App.bServiceRunning = false;
                            Log.e("MGF Auditor", "Service ERROR: " + ex.toString());
                        }
                    });
                }
            } else {
                App.bServiceRunning = false;
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returning null makes this a start-only service that clients cannot bind to.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the foreground channel on Android 8.0 and later, where every notification must
     * name a channel. The channel is silent, shows no badge, lights or vibration, and its
     * importance is lowered to LOW before it is created. Older versions skip this step.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setSound(null, null);
            serviceChannel.setShowBadge(false);
            serviceChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);

            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Posts the notification that makes this a foreground service. onStartCommand calls it first
     * on every start, before the network check, so startForeground happens even when the service
     * then stops itself.
     */
    void sendNotificationChannel() {
        createNotificationChannel();
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QUONDA is syncing Audit Data")
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setProgress(0, 0, false)
                .build();
        // Id 1 is shared with the end-of-pass notification, which replaces this one.
        startForeground(1, notification);

    }

    /**
     * Each start command re-reads the preferences and the app directory, then starts a loop only
     * when connected and none is running. A start while a loop is running changes nothing else.
     * START_REDELIVER_INTENT asks the system to restart the service with the last intent if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all setup, so the fields keep whatever an earlier start set.
        if (intent != null) {
            sendNotificationChannel();

            spSettings = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            // A new editor replaces the shared one on each start; writes already committed are not
            // affected.
            spEditor = spSettings.edit();
            sAppDir = Common.getAppDir(getApplicationContext());
            boolean bConnection = Common.checkInternetConnection(getBaseContext());
            if (bConnection) {
                // App.bServiceRunning keeps a second start from launching a parallel loop. rCall
                // and the end-of-pass task clear it when the loop ends.
                if (!App.bServiceRunning) {
                    App.bServiceRunning = true;
                    // A new executor is created for each loop, so the new loop's tasks go to a
                    // fresh queue.
                    esMainThread = Executors.newSingleThreadExecutor();
                    new Thread(rCall).start();
                    Log.e("MGF Auditor", "Sync Service Started");
                }
            } else {
                // With no connection the service stops at once and alRequests is cleared;
                // alRequestsDelay is left as it is.
                App.bServiceRunning = false;
                App.alRequests.clear();
                stopSelf();
            }
        }
        return START_REDELIVER_INTENT;
    }


    /**
     * Sends progress.txt as a progress update: the user, current inspected count, and start and
     * end times come from the file, and the report id and sample size come from the scan. On
     * success the file's modification time is stored under _Progress, so the scan stops submitting
     * it again.
     */
    class UpdateProgress implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sReportId = "";
        String sSampleSize = "";

        public UpdateProgress(String sAuditCode, String sAuditDir, String sReportId, String sSampleSize) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sReportId = sReportId;
            this.sSampleSize = sSampleSize;
        }

        @Override
        public void run() {
            File fProgress = new File(sAuditDir, "progress.txt");
            // The key is rebuilt from the file's current modification time, so it matches the
            // scan's key only while the file is unchanged.
            String sMd5 = Common.md5(sAuditCode + "progress.txt" + fProgress.lastModified());

            // Every upload task starts with the same two checks: with no connection, or with a
            // delay set less than 5 seconds ago, it ends without a request.
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }

            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : progress.txt");
            // No code adds progress keys to alRequestsDelay, so this branch always releases the
            // key.
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }

            try {
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fProgress);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                JSONObject joProgress = new JSONObject(text.toString());
                ContentValues contentValues = new ContentValues();
                // getString throws when progress.txt lacks User, SampleChecked, StartDateTime or
                // EndDateTime, which skips the request and goes to the catch.
                contentValues.put("User", joProgress.getString("User"));
                contentValues.put("AuditCode", sAuditCode);
                contentValues.put("ReportId", sReportId);
                contentValues.put("Current", joProgress.getString("SampleChecked"));
                contentValues.put("SampleSize", sSampleSize);
                contentValues.put("StartDateTime", joProgress.getString("StartDateTime"));
                contentValues.put("EndDateTime", joProgress.getString("EndDateTime"));

                // API.POST returns the response body as a string, which is parsed below. Once the
                // post returns, setDelayTime holds off other requests for this audit for 5
                // seconds.
                String sResponse = API.POST("quonda2/audit-progress.php", contentValues, true);
                setDelayTime(sAuditCode);
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                JSONObject joResponse = new JSONObject(sResponse);
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Log.e("MGF Auditor", "Progress Updated: " + sAuditCode);
                    spEditor.putLong(sAuditCode + "_Progress", fProgress.lastModified());
                    spEditor.commit();
                } else {
                    Log.e("MGF Auditor", "Progress Update Error: " + sAuditCode + " -- " + joResponse.getString("Message"));
                    // A message containing "Delete" removes progress.txt, so no further progress
                    // is sent unless the file is written again.
                    if (joResponse.getString("Message").contains("Delete")) {
                        fProgress.delete();
                    } else if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                        App.alRequestsDelay.remove(sMd5);
                        App.alRequests.remove(sMd5);
                        Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + "progress.txt" + " -- " + joResponse.getString("Message"));

                    } else {
                        if (new File(sAuditDir, "sync.txt").exists()) {
                            setFailure(sAuditCode, joResponse.getString("Message") + " : " + "quonda2/audit-progress.php");
                        }
                    }
                }
            } catch (Exception e) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                Log.e("MGF Auditor", "Progress Update Error: " + sAuditCode + " -- " + e.toString());
            }
            // The key is released on every path, success included, so only the scan's lastModified
            // check decides whether another upload is made.
            App.alRequestsDelay.remove(sMd5);
            App.alRequests.remove(sMd5);
        }
    }

    /**
     * Sends every .txt file in an audit folder as one support request, together with the stored
     * error message and the user. rCall uses it with failure.txt once an audit passes 4 failures.
     * On an OK reply it marks FailureDone so the request is not sent again, and if setFailure
     * flagged the audit as deleted it also empties the folder.
     */
    class SendAuditData implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";
        File fAuditDir;

        public SendAuditData(String sAuditCode, String sAuditDir, String sFile, File fAuditDir) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
            this.fAuditDir = fAuditDir;
        }

        @Override
        public void run() {
            // The key uses the passed file name (failure.txt from the scan), not the name of any
            // file being sent.
            String sMd5 = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                return;
            }

            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }

            // FailureDone Y means a support request for this audit was already accepted.
            if (sLog.getString(sAuditCode + "FailureDone", "N").equalsIgnoreCase("Y")) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                return;
            }

            Log.e("Sync", "Sync Service: Processing File: " + sAuditCode + " : " + sFile + " : ");
            try {
                // The timestamp is formatted for the fixed zone GMT+05:00, not the device zone.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                df.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String sDateTime = df.format(new Date());
                ContentValues contentValues = new ContentValues();
                contentValues.put("AuditCode", sAuditCode);
                contentValues.put("DateTime", sDateTime);

                // Files are numbered from 1 by their position in the listing. Example: a.txt and
                // b.txt give File1Name/File1Data for a.txt, File2Name/File2Data for b.txt, and
                // Files set to 2. A listed file that vanished before reading leaves its number
                // unused but is still counted in Files.
                FilenameFilter textFilter = (dir, name) -> name.toLowerCase().endsWith(".txt");
                String[] files = fAuditDir.list(textFilter);
                for (int i = 0; i < files.length; i++) {
                    File fFile = new File(sAuditDir, files[i]);
                    if (fFile.exists()) {
                        StringBuilder text = new StringBuilder();
                        FileReader fr = new FileReader(fFile);
                        BufferedReader br = new BufferedReader(fr);
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();

                        contentValues.put("File" + (i + 1) + "Name", files[i]);
                        contentValues.put("File" + (i + 1) + "Data", text.toString());
                    }
                }
                contentValues.put("Files", String.valueOf(files.length));

                FormBody.Builder body = new FormBody.Builder();
                // The ContentValues are copied into an OkHttp form body, and null values are sent
                // as empty strings.
                for (Map.Entry<String, Object> stringObjectEntry : contentValues.valueSet()) {
                    Map.Entry pairs = stringObjectEntry;
                    body.add((String) pairs.getKey(), (pairs.getValue() != null) ? pairs.getValue().toString() : "");
                }
                SharedPreferences sLog1 = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
                // User and Error come from preferences; Error is the last message setFailure
                // stored for this audit.
                final String user = sLog1.getString("User", "");
                final String message = sLog1.getString(sAuditCode + "Message", "");
                body.add("User", user);
                body.add("Error", message);
                Log.e("Start Audit2", user + " : " + sAuditCode + " : " + sDateTime);
                // The delay is set before the request is queued, so it starts when the request is
                // sent, not when the reply arrives.
                setDelayTime(sAuditCode);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(100, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(100, TimeUnit.SECONDS)
                        .build();
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(HttpUrl.parse(API.getServer("https://app.auditsync.example/request-support.php"))).newBuilder();
                RequestBody reqBody = body.build();
                // enqueue returns at once and the callbacks run on an OkHttp thread. The executor
                // therefore moves on without waiting, and the key stays marked until a callback
                // releases it.
                client.newCall(new Request.Builder().url(urlBuilder.build()).post(reqBody).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request only releases the key and no failure is counted, so the
                        // scan sends it again on a later pass.
                        App.alRequests.remove(sMd5);
                        App.alRequestsDelay.remove(sMd5);
                        call.cancel();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A reply that is not JSON or has no Status lands in the catch, which only
                        // releases the key.
                        String sResponse = response.body().string();
                        try {
                            JSONObject joResponse = new JSONObject(sResponse);
                            Log.e("response", sResponse);
                            if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                                try {
                                    SharedPreferences.Editor sEditor = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).edit();
                                    // setFailure writes DeleteAudit Y when a failure message
                                    // contains "deleted". The folder is then emptied: each
                                    // non-.txt file is first copied into this audit's images
                                    // directory, every file is deleted, and the folder itself is
                                    // removed once it is empty.
                                    String sDelete = sLog1.getString(sAuditCode + "DeleteAudit", "");
                                    if (sDelete.equalsIgnoreCase("Y")) {
                                        File fDir = new File(sAuditDir);
                                        if (fDir.exists()) {
                                            FilenameFilter fileFilter = (dir, name) -> true;
                                            String[] list = (fDir).list(fileFilter);
                                            for (String afile : list) {
                                                File fFile = new File(sAuditDir, afile);
                                                if (fFile.exists() && !fFile.getName().endsWith(".txt")) {
                                                    String sImagesDir = Common.getImagesAuditDir(getApplicationContext(), sAuditCode, true);
                                                    File fImagesDir = new File(sImagesDir);
                                                    Common.copyFile(fFile, new File(fImagesDir, fFile.getName()));
                                                }
                                                if (fFile.exists())
                                                    fFile.delete();
                                            }
                                            if (fDir.list().length == 0)
                                                fDir.delete();
                                        }
                                    }
                                    // FailureDone stops both the scan and this task from sending
                                    // again, and clearing DeleteAudit keeps a later run from
                                    // deleting the folder anew.
                                    sEditor.putString(sAuditCode + "FailureDone", "Y");
                                    sEditor.putString(sAuditCode + "DeleteAudit", "");
                                    sEditor.apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Log.e("Sync", "File Synced: " + sAuditCode + " : " + sFile);
                                    App.alRequestsDelay.remove(sMd5);
                                    App.alRequests.remove(sMd5);
                                } catch (Exception e) {
                                    App.alRequests.remove(sMd5);
                                    App.alRequestsDelay.remove(sMd5);
                                    e.printStackTrace();
                                    Log.e("Sync", e.toString());
                                }
                            } else {
                                // A non-OK reply is only logged. FailureDone stays N, so while the
                                // count is above 4 the scan submits the request again on a later
                                // pass.
                                Log.e("Sync", "File Sync Error: " + sAuditCode + " : " + sFile + " :  : " + joResponse.getString("Message"));
                                App.alRequestsDelay.remove(sMd5);
                                App.alRequests.remove(sMd5);
                            }
                        } catch (Exception ex) {
                            App.alRequests.remove(sMd5);
                            App.alRequestsDelay.remove(sMd5);
                            ex.printStackTrace();
                            Log.e("Sync", ex.toString());
                        }
                    }
                });
            } catch (Exception ex) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                ex.printStackTrace();
                Log.e("PartialSyncDeleteAll", ex.toString());
            }
        }
    }

    /**
     * Fetches the schedule for one audit and caches its date, sample size and report value, so the
     * next scan finds them in preferences. rCall submits it when those values could not be found
     * locally.
     */
    class GetAuditDetails implements Runnable {
        String sAuditCode = "";

        public GetAuditDetails(String sAuditCode) {
            this.sAuditCode = sAuditCode;
        }

        @Override
        public void run() {
            String sMd5 = Common.md5(sAuditCode + "-AuditDetails");
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }

            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis());
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }

            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("AuditCode", sAuditCode);

                // The delay is set after the reply and holds off other requests for this audit for
                // 5 seconds.
                String sResponse = API.POST("quonda2/audit-schedule.php", contentValues, true);
                setDelayTime(sAuditCode);
                // A reply without Schedule, or without one of its fields, throws and goes to the
                // catch, and the cache stays as it was.
                JSONObject joResponse = new JSONObject(sResponse);
                if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Log.e("MGF Auditor", "Audit Details Fetched: " + sAuditCode);
                    Log.e("MGF Auditor", sAuditCode + " :: " + "Audit Date: " + joResponse.getJSONObject("Schedule").getString("AuditDate"));
                    Log.e("MGF Auditor", sAuditCode + " :: " + "Sample Size: " + joResponse.getJSONObject("Schedule").getString("SampleSize"));
                    Log.e("MGF Auditor", sAuditCode + " :: " + "Report Type: " + joResponse.getJSONObject("Schedule").getString("ReportType"));
                    spEditor.putString(sAuditCode + "_AuditDate", joResponse.getJSONObject("Schedule").getString("AuditDate"));
                    spEditor.putString(sAuditCode + "_SampleSize", joResponse.getJSONObject("Schedule").getString("SampleSize"));
                    // The _ReportId entry is filled from the schedule's ReportType field.
                    spEditor.putString(sAuditCode + "_ReportId", joResponse.getJSONObject("Schedule").getString("ReportType"));
                    spEditor.commit();
                } else {
                    // Neither error status is counted as a failure here; both are only logged.
                    if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                        App.alRequestsDelay.remove(sMd5);
                        App.alRequests.remove(sMd5);
                        Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + joResponse.getString("Message"));
                    } else {
                        Log.e("MGF Auditor", "Audit Details Fetch Error: " + sAuditCode + " -- " + joResponse.getString("Message"));
                    }
                }
                // The key is released on every path, so a later pass asks again if the values are
                // still missing.
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
            } catch (Exception e) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                Log.e("MGF Auditor", "Audit Details Fetch Error: " + sAuditCode + " -- " + e.toString());
            }
            App.alRequestsDelay.remove(sMd5);
            App.alRequests.remove(sMd5);
        }
    }

    /**
     * Sends comments.txt as the last step for an audit. It does nothing once Comments is set or
     * while action-plan.txt still exists, and it posts only when the file has a Done key. On
     * success it notifies the user, deletes progress.txt and defects.txt, and stores "S" under the
     * audit code, which RemoveFolder reads as completed.
     */
    class SaveComments implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";

        public SaveComments(String sAuditCode, String sAuditDir) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
        }

        @Override
        public void run() {
            // The key is the MD5 of the audit code alone, matching the scan's key for this stage.
            String sMd5 = Common.md5(sAuditCode);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                Log.e("sUser", App.sUser);
                return;
            }

            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis());
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }
            Log.e("sUser", App.sUser);
            // Any non-empty Comments value means the comments were already accepted.
            String sCompleted = spSettings.getString(sAuditCode + "Comments", "");
            Log.e("sCompleted", "empty" + sCompleted);
            if (!sCompleted.equalsIgnoreCase("")) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }
            Log.e("sCompleted", "empty");
            try {
                // Comments must follow the action plan, so the task returns while that file is
                // present.
                File fCap = new File(sAuditDir, "action-plan.txt");
                if (fCap.exists() && fCap.canRead()) {
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                    return;
                }

                File fFile = new File(sAuditDir, "comments.txt");
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                // An empty file is left in place and nothing is posted.
                if (!text.toString().equalsIgnoreCase("")) {
                    JSONObject joFile = new JSONObject(text.toString());

                    ContentValues contentValues = new ContentValues();

                    // Preferences, the notification and the delay below are keyed by the AuditCode
                    // read from the file, not by the folder name passed in.
                    String auditcode = joFile.getString("AuditCode");
                    Iterator<?> keys = joFile.keys();
                    Log.e("CommentsSync", "In");
                    // Without a Done key nothing is posted and the key is released, so the file is
                    // checked again on the next pass.
                    if (joFile.has("Done")) {

                        while (keys.hasNext()) {
                            String k = (String) keys.next();
                            String v = joFile.getString(k);
                            // Every key in the file, Done and AuditCode included, is posted as a
                            // form field.
                            contentValues.put(k, v);
                        }
                        String sResponse = API.POST("quonda2/save-comments.php", contentValues, true);
                        Log.e("CommentsResponse", sResponse);
                        setDelayTime(auditcode);
                        JSONObject jo = new JSONObject(sResponse);
                        if (jo.getString("Status").equalsIgnoreCase("OK")) {
                            Log.e("MGF Auditor", "Comments Synced: " + sAuditDir);
                            sendNotification(auditcode, "Audit Report Synced with Server");
                            File fProgress = new File(sAuditDir, "progress.txt");
                            File fDefects = new File(sAuditDir, "defects.txt");
                            if (fProgress.exists())
                                fProgress.delete();
                            if (fDefects.exists())
                                fDefects.delete();
                            // "S" under the bare audit code is the completion marker that
                            // RemoveFolder checks before final cleanup.
                            spEditor.putString(auditcode, "S");
                            spEditor.putString(auditcode + "Comments", "Y");
                            spEditor.commit();
                            App.alRequests.remove(sMd5);
                            App.alRequestsDelay.remove(sMd5);
                        } else {
                            if (jo.getString("Status").equalsIgnoreCase("DERROR")) {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + auditcode + " -- " + jo.getString("Message"));
                            } else {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                // Only non-DERROR errors count toward the failure limit, and only
                                // while sync.txt exists.
                                if (new File(sAuditDir, "sync.txt").exists()) {
                                    setFailure(auditcode, jo.getString("Message") + " : " + "quonda2/save-comments.php");
                                }
                                Log.e("MGF Auditor", "Comments Sync Error: " + auditcode + " -- " + jo.getString("Message"));
                            }
                        }
                    }
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                }
            } catch (Exception e) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                Log.e("MGF Auditor", "Comments Sync Error: " + e.toString());
            }
        }
    }

    /**
     * Posts one JSON text file to the endpoint in sAction, sending each top-level key as a field.
     * The scan uses it for file- entries and for action-plan.txt. A file- entry is deleted on
     * success, while the action plan is only marked in preferences; the plan is posted only when
     * it contains Done, and not again once it is marked.
     */
    class SaveFile implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";
        String sAction = "";

        public SaveFile(String sAuditCode, String sAuditDir, String sFile, String sAction) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
            this.sAction = sAction;
        }

        @Override
        public void run() {
            String sMd5 = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }
            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }

            // A non-empty "-action-plan.txt" marker means the plan was accepted before. Only
            // alRequests is released here, so an alRequestsDelay entry stays until the pass ends.
            if (sFile.equalsIgnoreCase("action-plan.txt") &&
                    !spSettings.getString(sAuditCode + "-action-plan.txt", "").equalsIgnoreCase("")) {
                App.alRequests.remove(sMd5);
                return;
            }

            if (sFile.equalsIgnoreCase("action-plan.txt")) {
                try {
                    File fFile = new File(sAuditDir, sFile);
                    StringBuilder text = new StringBuilder();
                    FileReader fr = new FileReader(fFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    if (!text.toString().equalsIgnoreCase("")) {
                        JSONObject joFile = new JSONObject(text.toString());

                        ContentValues contentValues = new ContentValues();

                        // Without Done the plan is not posted and the key is released, so it is
                        // checked again on a later pass.
                        if (joFile.has("Done")) {
                            Iterator<?> keys = joFile.keys();
                            while (keys.hasNext()) {
                                String k = (String) keys.next();
                                String v = joFile.getString(k);
                                contentValues.put(k, v);
                            }
                            // Every key of the plan, Done included, is posted.
                            String sResponse = API.POST(sAction, contentValues, true);
                            setDelayTime(sAuditCode);
                            JSONObject joResponse = new JSONObject(sResponse);
                            if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                                if (!sFile.equalsIgnoreCase("action-plan.txt"))
                                    fFile.delete();
                                if (sFile.equalsIgnoreCase("action-plan.txt")) {
                                    spEditor.putString(sAuditCode + "-" + sFile, "Y");
                                    spEditor.commit();
                                }
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Uploaded: " + sFile);
                            } else {
                                if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                                    App.alRequests.remove(sMd5);
                                    App.alRequestsDelay.remove(sMd5);
                                    Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                                } else {
                                    App.alRequests.remove(sMd5);
                                    App.alRequestsDelay.remove(sMd5);
                                    // Only action-plan errors count toward the failure limit;
                                    // errors for other files are only logged.
                                    if (new File(sAuditDir, "sync.txt").exists()) {
                                        setFailure(sAuditCode, joResponse.getString("Message") + " : " + sAction);
                                    }
                                    Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                                }
                            }
                        }
                    } else {
                        // An empty file is deleted without a request.
                        fFile.delete();
                    }
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                } catch (Exception e) {
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                    Log.e("MGF Auditor", "File Sync ERROR: " + sFile + " :: " + sAuditCode + " :: " + e.toString());
                }
            } else {
                try {
                    File fFile = new File(sAuditDir, sFile);
                    StringBuilder text = new StringBuilder();
                    FileReader fr = new FileReader(fFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    if (!text.toString().equalsIgnoreCase("")) {
                        JSONObject joFile = new JSONObject(text.toString());

                        ContentValues contentValues = new ContentValues();

                        Iterator<?> keys = joFile.keys();
                        while (keys.hasNext()) {
                            String k = (String) keys.next();
                            String v = joFile.getString(k);
                            contentValues.put(k, v);
                        }
                        String sResponse = API.POST(sAction, contentValues, true);
                        setDelayTime(sAuditCode);
                        JSONObject joResponse = new JSONObject(sResponse);
                        if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                            if (!sFile.equalsIgnoreCase("action-plan.txt"))
                                fFile.delete();
                            if (sFile.equalsIgnoreCase("action-plan.txt")) {
                                spEditor.putString(sAuditCode + "-" + sFile, "Y");
                                spEditor.commit();
                            }
                            App.alRequests.remove(sMd5);
                            App.alRequestsDelay.remove(sMd5);
                            Log.e("MGF Auditor", "File Uploaded: " + sFile);
                        } else {
                            if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                            } else {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                            }
                        }
                    } else {
                        fFile.delete();
                    }
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                } catch (Exception e) {
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                    Log.e("MGF Auditor", "File Sync ERROR: " + sFile + " :: " + sAuditCode + " :: " + e.toString());
                }
            }
        }
    }

    /**
     * Uploads one defect or picture record, then rewrites or deletes it according to its Synced,
     * Updated and Final flags. The flags themselves are never posted. Every other key is posted,
     * and FileSize is added from the trimmed PictureData length. A successful post rewrites the
     * record with Synced Y, Updated N and the server's DefectId, and a Final record is then
     * deleted together with its picture file.
     */
    class SaveDefectsFile implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";
        String sAction = "";
        String sCheck = "";
        int iLength;
        int iCurrent;

        public SaveDefectsFile(String sAuditCode, String sAuditDir, String sFile, String sAction, String sCheck, int iLength, int iCurrent) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
            this.sAction = sAction;
            this.iLength = iLength;
            this.sCheck = sCheck;
            this.iCurrent = iCurrent;
        }

        @Override
        public void run() {
            String sMd5 = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }
            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }
            try {
                File fFile = new File(sAuditDir, sFile);
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                // An empty file is deleted and nothing is posted.
                if (text.toString().equalsIgnoreCase("")) {
                    fFile.delete();
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                    return;
                }
                JSONObject joFile = new JSONObject(text.toString());
                ContentValues contentValues = new ContentValues();

                // Name of the picture file stored next to the record, taken from the Pic key; it
                // is deleted with the record when the record is final.
                String sImage = "";
                // set when the picture data holds only whitespace
                boolean bCheckFlag = false;
                // Each flag becomes true only when its value is Y; any other value leaves it
                // false.
                boolean bSynced = false;
                boolean bUpdateCheck = false;
                boolean bFinalCheck = false;
                Iterator<?> keys = joFile.keys();
                while (keys.hasNext()) {
                    String k = (String) keys.next();
                    String v = joFile.getString(k);

                    if (k.equalsIgnoreCase("Pic")) {
                        sImage = v;
                    }

                    if (k.equalsIgnoreCase("PictureData") && !v.equalsIgnoreCase("")) {
                        if (v.trim().length() == 0) {
                            bCheckFlag = true;
                        }

                        // FileSize counts characters after trimming. Example: "  abcd " gives
                        // FileSize 4.
                        contentValues.put("FileSize", String.valueOf(v.trim().length()));
                        Log.e("fileSize", v.trim().length() + " : ");
                    }
                    if (k.equalsIgnoreCase("Synced") && v.equalsIgnoreCase("Y")) {
                        bSynced = true;
                        if (sCheck.equalsIgnoreCase("defect") && iCurrent == iLength - 1) {
                        }
                        // continue keeps the Synced, Updated and Final flags out of the posted
                        // fields.
                        continue;
                    }
                    if (k.equalsIgnoreCase("Updated") && v.equalsIgnoreCase("Y")) {
                        bUpdateCheck = true;
                        if (sCheck.equalsIgnoreCase("defect") && iCurrent == iLength - 1) {
                        }
                        continue;
                    }
                    if (k.equalsIgnoreCase("Final") && v.equalsIgnoreCase("Y")) {
                        bFinalCheck = true;
                        continue;
                    }
                    contentValues.put(k, v);
                }

                // Whitespace-only picture data is never posted; the key is released and the file
                // stays.
                if (bCheckFlag) {
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                } else if (bFinalCheck && bSynced && !bUpdateCheck) {
                    if (!sImage.equalsIgnoreCase("")) {
                        File fPicture = new File(sAuditDir, sImage);
                        if (fPicture.exists() && bFinalCheck) {
                            fPicture.delete();
                        }
                    }
                    fFile.delete();
                    App.alRequestsDelay.remove(sMd5);
                    App.alRequests.remove(sMd5);
                } else {
                    // A record never synced is posted as new. A record marked Updated is posted
                    // again to the same endpoint, with its DefectId among the fields if the file
                    // holds one. A synced record that is neither updated nor final matches no
                    // branch, so nothing is posted and its key stays marked until the pass ends.
                    if (!bSynced && !bUpdateCheck) {
                        String sResponse = API.POST(sAction, contentValues, true);
                        setDelayTime(sAuditCode);
                        JSONObject joResponse = new JSONObject(sResponse);
                        Log.e("DefectResponse1", sResponse);
                        if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                            App.alRequests.remove(sMd5);

                            // The record is rebuilt from the text read earlier, not from
                            // contentValues, so the flags and every original field are kept and
                            // only Synced, Updated and DefectId change.
                            JSONObject joRes = new JSONObject(text.toString());
                            joRes.put("Synced", "Y");
                            joRes.put("Updated", "N");
                            joRes.put("DefectId", joResponse.getString("DefectId"));

                            // FileWriter truncates the file, so the rewritten JSON replaces the
                            // old content entirely.
                            BufferedWriter fw = new BufferedWriter(new FileWriter(fFile));
                            fw.write(joRes.toString());
                            fw.close();

                            // A final record is deleted right after it is rewritten, together with
                            // its picture.
                            if (bFinalCheck) {
                                if (!sImage.equalsIgnoreCase("")) {
                                    File fPicture = new File(sAuditDir, sImage);
                                    if (fPicture.exists() && bFinalCheck) {
                                        fPicture.delete();
                                    }
                                }
                                fFile.delete();
                            }

                            App.alRequestsDelay.remove(sMd5);
                            Log.e("MGF Auditor", "File Uploaded: " + sFile);
                        } else {
                            if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                            } else {
                                App.alRequests.remove(sMd5);
                                if (new File(sAuditDir, "sync.txt").exists()) {
                                    setFailure(sAuditCode, joResponse.getString("Message") + " : " + sAction);
                                }
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                            }
                        }
                    } else if (bUpdateCheck) {
                        String sResponse = API.POST(sAction, contentValues, true);
                        setDelayTime(sAuditCode);
                        JSONObject joResponse = new JSONObject(sResponse);
                        Log.e("DefectResponse2", sResponse);
                        if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                            App.alRequests.remove(sMd5);

                            JSONObject joRes = new JSONObject(text.toString());
                            joRes.put("Synced", "Y");
                            joRes.put("Updated", "N");
                            joRes.put("DefectId", joResponse.getString("DefectId"));

                            BufferedWriter fw = new BufferedWriter(new FileWriter(fFile));
                            fw.write(joRes.toString());
                            fw.close();

                            if (bFinalCheck) {
                                if (!sImage.equalsIgnoreCase("")) {
                                    File fPicture = new File(sAuditDir, sImage);
                                    if (fPicture.exists() && bFinalCheck) {
                                        fPicture.delete();
                                    }
                                }
                                fFile.delete();
                            }

                            App.alRequestsDelay.remove(sMd5);
                            Log.e("MGF Auditor", "File Uploaded: " + sFile);
                        } else {
                            if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                                App.alRequests.remove(sMd5);
                                App.alRequestsDelay.remove(sMd5);
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                            } else {
                                App.alRequests.remove(sMd5);
                                if (new File(sAuditDir, "sync.txt").exists()) {
                                    setFailure(sAuditCode, joResponse.getString("Message") + " : " + sAction);
                                }
                                Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                                App.alRequestsDelay.remove(sMd5);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                Log.e("MGF Auditor", "File Sync ERROR: " + sFile + " :: " + sAuditCode + " :: " + e.toString());
            }
        }
    }

    /**
     * Sends the defect ids listed in delete-defect.txt for removal on the server and deletes the
     * file when the reply is OK. An empty file is deleted without a request.
     */
    class SaveDeleteDefectsFile implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";
        String sAction = "";

        public SaveDeleteDefectsFile(String sAuditCode, String sAuditDir, String sFile, String sAction) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
            this.sAction = sAction;
        }

        @Override
        public void run() {
            String sMd5 = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }
            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }
            try {
                File fFile = new File(sAuditDir, sFile);
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (!text.toString().equalsIgnoreCase("")) {
                    JSONObject joFile = new JSONObject(text.toString());
                    ContentValues contentValues = new ContentValues();

                    // A file whose DefectId is not an array, or that lacks User or AuditCode, goes
                    // to the catch and stays for a later pass.
                    JSONArray defectId = joFile.getJSONArray("DefectId");
                    StringBuilder str = new StringBuilder();
                    // A comma is appended after each id. Example: [12, 15] becomes "12,15,".
                    for (int i = 0; i < defectId.length(); i++) {
                        str.append(defectId.get(i) + ",");
                    }
                    Log.e("DefectsId", str.toString());
                    contentValues.put("User", joFile.getString("User"));
                    contentValues.put("AuditCode", joFile.getString("AuditCode"));
                    contentValues.put("Defects", str.toString());


                    String sResponse = API.POST(sAction, contentValues, true);
                    setDelayTime(sAuditCode);
                    JSONObject joResponse = new JSONObject(sResponse);
                    if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                        if (fFile.exists())
                            fFile.delete();
                        Log.e("Response", sResponse);
                        Log.e("MGF Auditor", "File Uploaded: " + sFile);
                    } else {
                        // DERROR is only logged. Other errors count toward the failure limit while
                        // sync.txt exists, and the file stays for a later pass.
                        if (joResponse.getString("Status").equalsIgnoreCase("DERROR")) {
                            Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                        } else {
                            if (new File(sAuditDir, "sync.txt").exists()) {
                                setFailure(sAuditCode, joResponse.getString("Message") + " : " + sAction);
                            }
                            Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + joResponse.getString("Message"));
                        }
                    }
                } else {
                    fFile.delete();
                }

                // The keys are released on every path that reaches this point, so a file that was
                // not accepted can be submitted again.
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
            } catch (Exception e) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                Log.e("MGF Auditor", "File Sync ERROR: " + sFile + " :: " + sAuditCode + " :: " + e.toString());
            }
        }
    }

    /**
     * Posts one sample- file, a JSON array of inspected samples, and deletes it when the reply is
     * OK.
     */
    class SaveSampleInspection implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";

        public SaveSampleInspection(String sAuditCode, String sAuditDir, String sFile) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
        }

        @Override
        public void run() {
            String sMd5 = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                return;
            }
            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }
            try {
                File fFile = new File(sAuditDir, sFile);
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                // A file that is not a JSON array, or an entry missing SampleNo, SampleColor or
                // DateTime, goes to the catch, and the file stays for a later pass.
                JSONArray joSample = new JSONArray(text.toString());
                ContentValues contentValues = new ContentValues();
                contentValues.put("AuditCode", sAuditCode);
                // Fields are numbered from 0. Example: two entries give SampleNo0 and SampleNo1
                // with their colours and times, and Samples set to 2.
                contentValues.put("Samples", joSample.length());

                boolean bUser = false;
                for (int i = 0; i < joSample.length(); i++) {
                    String sSampleNo = joSample.getJSONObject(i).getString("SampleNo");
                    String sSampleColor = joSample.getJSONObject(i).getString("SampleColor");
                    String sDateTime = joSample.getJSONObject(i).getString("DateTime");

                    // User is taken from the first entry that has one; users in later entries are
                    // ignored.
                    if (!bUser && joSample.getJSONObject(i).has("User")) {
                        contentValues.put("User", joSample.getJSONObject(i).getString("User"));
                        bUser = true;
                    }

                    contentValues.put("SampleNo" + i, sSampleNo);
                    contentValues.put("SampleColor" + i, sSampleColor);
                    contentValues.put("DateTime" + i, sDateTime);
                }

                String sResponse = API.POST("quonda2/save-sample-inspection.php", contentValues, true);
                setDelayTime(sAuditCode);
                JSONObject jo = new JSONObject(sResponse);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    fFile.delete();
                    Log.e("MGF Auditor", "Sample Inspected: " + sFile);
                } else {
                    if (jo.getString("Status").equalsIgnoreCase("DERROR")) {
                        App.alRequestsDelay.remove(sMd5);
                        App.alRequests.remove(sMd5);
                        Log.e("MGF Auditor", "File Sync Error: " + sAuditCode + " :: " + sFile + " -- " + jo.getString("Message"));
                    } else {
                        if (new File(sAuditDir, "sync.txt").exists()) {
                            // Non-DERROR errors count toward the failure limit only while sync.txt
                            // exists; the file stays in both cases.
                            setFailure(sAuditCode, jo.getString("Message") + " : " + "quonda2/save-sample-inspection.php");
                        }
                        Log.e("MGF Auditor", "Sample Sync Error: " + sFile + " -- " + jo.getString("Message"));
                    }
                }
            } catch (Exception e) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                Log.e("MGF Auditor", "Sample Sync Error: " + e.toString());
            }
            // The keys are released on every path here, success included.
            App.alRequestsDelay.remove(sMd5);
            App.alRequests.remove(sMd5);
        }
    }

    /**
     * Sends the next image listed in attachments-images.txt, one per call. The arrays are tried in
     * the order PicturesPacking, PicturesLab, PicturesMisc, and the first non-empty one is used.
     * After the image is accepted, or when it no longer exists on disk, its entry is removed and
     * the list file rewritten. Once every array is empty, the list file is deleted.
     */
    class SaveAttachmentImagesFile implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";
        File fAuditDir;

        public SaveAttachmentImagesFile(String sAuditCode, String sAuditDir, String sFile, File fAuditDir) {
            this.sAuditCode = sAuditCode;
            this.sAuditDir = sAuditDir;
            this.sFile = sFile;
            this.fAuditDir = fAuditDir;
        }

        @Override
        public void run() {
            JSONObject joFile;
            String sAction = "quonda2/save-audit-file.php";
            // These locals are filled from the file. This sAuditCode hides the field, so the form
            // sends the code from the file, while the request key, the delay and failures use the
            // field.
            String sAuditCode="";
            String sUser="";
            String sArrayName="PicturesPacking";
            String sType="";
            // this.sAuditCode is the folder name the scan passed in.
            String sMd5 = Common.md5(this.sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext())) {
                App.alRequestsDelay.remove(sMd5);
                App.alRequests.remove(sMd5);
                return;
            }
            SharedPreferences sLog = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE);
            long lDelayTime = sLog.getLong(this.sAuditCode + "DelayTime", 0);
            Log.e("delayTimeCount", " : " + lDelayTime + " : " + System.currentTimeMillis() + " : " + sFile);
            if (lDelayTime > System.currentTimeMillis()) {
                if (!App.alRequestsDelay.contains(sMd5)) {
                    App.alRequests.remove(sMd5);
                }
                return;
            }
            try {
                File fFile = new File(sAuditDir, sFile);
                StringBuilder text = new StringBuilder();
                FileReader fr = new FileReader(fFile);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (text.toString().equalsIgnoreCase("")) {
                    App.alRequests.remove(sMd5);
                    App.alRequestsDelay.remove(sMd5);
                    fFile.delete();
                    return;
                } else {
                    boolean bFlag = false;
                    joFile = new JSONObject(text.toString());
                    sAuditCode = joFile.getString("AuditCode");
                    sUser = joFile.getString("User");
                    // A file holding none of the three arrays is deleted.
                    if (!joFile.has("PicturesPacking") && !joFile.has("PicturesLab") && !joFile.has("PicturesMisc")) {
                        //no images then delete file
                        if (fFile.exists())
                            fFile.delete();
                        App.alRequests.remove(sMd5);
                        App.alRequestsDelay.remove(sMd5);
                        return;
                    }
                    // Only a list with a Done key is processed. Without one the task returns and
                    // leaves its key marked until the end-of-pass clear.
                    if (joFile.has("Done")) {
                        bFlag=false;
                        sArrayName="";
                        if (joFile.has("PicturesPacking")) {
                            JSONArray packingImages = joFile.getJSONArray("PicturesPacking");
                            if (packingImages.length() > 0) {
                                bFlag = true;
                                sArrayName="PicturesPacking";
                            }
                        }
                        if (sArrayName.equalsIgnoreCase("")&&joFile.has("PicturesLab")){
                            JSONArray labImages = joFile.getJSONArray("PicturesLab");
                            if (labImages.length() > 0) {
                                bFlag = true;
                                sArrayName="PicturesLab";
                            }
                        }
                        if (sArrayName.equalsIgnoreCase("")&&joFile.has("PicturesMisc")){
                            JSONArray miscImages = joFile.getJSONArray("PicturesMisc");
                            if (miscImages.length() > 0) {
                                bFlag = true;
                                sArrayName="PicturesMisc";
                            }
                        }
                        // When the present arrays are all empty, the list file is deleted, which
                        // lets the action-plan stage start on a later pass.
                        if (!bFlag) {
                            App.alRequestsDelay.remove(sMd5);
                            App.alRequests.remove(sMd5);
                            fFile.delete();
                            return;
                        }
                    } else {
                        return;
                    }
                }
                JSONArray attachmentImages = joFile.getJSONArray(sArrayName);
                Log.e("SaveAttachment",attachmentImages.toString());
                if (attachmentImages == null || attachmentImages.length() <= 0) {
                    return;
                }
                // Picture holds a full path, used as it is; Type is passed to the server as given.
                String sPic = attachmentImages.getJSONObject(0).getString("Picture");
                sType=attachmentImages.getJSONObject(0).getString("Type");

                File fPic=new File(sPic);
                Log.e("SaveAttachment", sPic+" : "+sType);
                // An entry whose file is gone is dropped without a request, so the next entry
                // comes up on the next call.
                if (!fPic.exists()) {

                    // JSONArray.remove shifts the later entries down, so the following image is at
                    // index 0 next time.
                    attachmentImages.remove(0);
                    joFile.put(sArrayName, attachmentImages);

                    try {
                        File fData = new File(sAuditDir, "attachments-images.txt");
                        BufferedWriter fw = new BufferedWriter(new FileWriter(fData));
                        fw.write(joFile.toString());
                        fw.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    App.alRequestsDelay.remove(sMd5);
                    App.alRequests.remove(sMd5);
                    return;
                }
                if (fPic.exists()) {
                    String sBase;
                    if (sPic.toLowerCase().endsWith(".pdf")) {
                        // Common.getFileData supplies the file content as a string for the
                        // FileData field. An empty result posts nothing.
                        sBase = Common.getFileData(fPic.getAbsolutePath());
                    } else {
                        sBase = Common.getFileData(fPic.getAbsolutePath());
                    }

                    // The delay is set before the request is queued, and also when nothing is
                    // posted below.
                    setDelayTime(this.sAuditCode);

                    // An empty user or empty file data posts nothing, and the entry stays in the
                    // list.
                    if (!sUser.equalsIgnoreCase("") && !sBase.equalsIgnoreCase("")) {

                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(100, TimeUnit.SECONDS)
                                .readTimeout(300, TimeUnit.SECONDS)
                                .writeTimeout(100, TimeUnit.SECONDS)
                                .build();
                        // FileSize below is the character count of this trimmed data.
                        String sData = sBase.trim();

                        if (sData.length() == 0) {
                            App.alRequests.remove(sMd5);
                            App.alRequestsDelay.remove(sMd5);
                            return;
                        }
                        Log.e("fileSize", sData.length() + " : " );

                        FormBody.Builder body = new FormBody.Builder();
                        body.add("User", sUser);
                        body.add("AuditCode", sAuditCode);
                        body.add("Type",sType);
                        body.add("FileName", fPic.getName());
                        body.add("FileData", sData);
                        body.add("FileSize", String.valueOf(sData.length()));
                        Log.e("SaveAttachment", sAuditCode + " : " + sType+" : "+fPic.getName() + ":" + body.toString());
                        // A final copy of the chosen array name for use inside the callback.
                        final String sFinalArrayName = sArrayName;
                        try {
                            // The form goes to the same endpoint path that SaveFile uses for file-
                            // entries.
                            HttpUrl.Builder urlBuilder =
                                    Objects.requireNonNull(HttpUrl.parse(API.getServer("https://app.auditsync.example/") + sAction)).newBuilder();
                            RequestBody reqBody = body.build();
                            client.newCall(
                                    new Request.Builder().url(urlBuilder.build()).post(reqBody).build()
                            ).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.e("SaveAttachment", e.toString());
                                    App.alRequests.remove(sMd5);
                                    App.alRequestsDelay.remove(sMd5);
                                    call.cancel();
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String sResponse = response.body().string();
                                    Log.e("Response", sResponse);
                                    try {
                                        JSONObject joResponse = new JSONObject(sResponse);
                                        if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
                                            // The callback runs on an OkHttp thread. On OK it
                                            // deletes the image, drops its entry from the
                                            // in-memory array and rewrites the list file, which
                                            // the next scan reads again.
                                            if (fPic.exists())
                                                fPic.delete();

                                            attachmentImages.remove(0);

                                            joFile.put(sFinalArrayName, attachmentImages);

                                            try {
                                                File fData = new File(sAuditDir, "attachments-images.txt");
                                                BufferedWriter fw = new BufferedWriter(new FileWriter(fData));
                                                fw.write(joFile.toString());
                                                fw.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A non-OK reply counts as a failure only while
                                            // sync.txt exists; the entry stays for a retry.
                                            if (new File(sAuditDir, "sync.txt").exists()) {
                                                setFailure(SaveAttachmentImagesFile.this.sAuditCode, joResponse.getString("Message") + " : " + sAction);
                                            }
                                        }
                                        App.alRequests.remove(sMd5);
                                        App.alRequestsDelay.remove(sMd5);
                                    } catch (JSONException ex) {
                                        App.alRequests.remove(sMd5);
                                        App.alRequestsDelay.remove(sMd5);
                                        Log.e("Sync --a", ex.toString());
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            App.alRequests.remove(sMd5);
                            App.alRequestsDelay.remove(sMd5);
                            Log.e("SaveAttachment", ex.toString());
                        }
                    } else {
                        App.alRequests.remove(sMd5);
                        App.alRequestsDelay.remove(sMd5);
                    }
                }
            } catch (Exception e) {
                App.alRequests.remove(sMd5);
                App.alRequestsDelay.remove(sMd5);
                Log.e("SaveAttachment", e.toString());
            }
        }
    }

    /**
     * Runs after each folder's uploads and deletes what the sync leaves behind. With sync.txt
     * present and no attachments list, image and PDF files are removed, and an empty folder is
     * deleted. Once SaveComments has stored "S" for the audit and at most two entries remain, the
     * marker files are deleted. If the folder is then empty, the user is notified, the audit's
     * preference keys are removed and the folder is deleted.
     */
    public class RemoveFolder implements Runnable {
        String sAuditDir = "";

        public RemoveFolder(String sAuditDir) {
            this.sAuditDir = sAuditDir;
        }

        @Override
        public void run() {
            File fFile = new File(sAuditDir);
            // The value under the bare audit code is "S" once SaveComments has succeeded.
            String sCompleted = spSettings.getString(fFile.getName(), "");
            String sAudit = spSettings.getString(fFile.getName() + "_AuditDate", "");

            Calendar c = Calendar.getInstance();
            String sDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
            Log.e("Completed", sCompleted + " : " + fFile.getName());
            File fSync = new File(sAuditDir, "sync.txt");
            File fImages = new File(sAuditDir, "attachments-images.txt");
            // Images are kept while attachments-images.txt still exists.
            if (fSync.exists() && (!fImages.exists())) {
                // Extensions are matched ignoring case: .png, .jpg, .jpeg and .pdf.
                String[] sFiles = fFile.list((dir, name) -> name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpeg") ||
                        name.toLowerCase().endsWith(".pdf") || name.toLowerCase().endsWith(".jpg"));
                for (String sFile : sFiles) {
                    File fImage = new File(sAuditDir, sFile);
                    if (fImage.exists())
                        fImage.delete();
                }
            }
            // A folder emptied by the uploads is removed here even if the audit was never marked
            // complete.
            if (fFile.list().length == 0) {
                fFile.delete();
            }

            if (sCompleted.equalsIgnoreCase("S")) {
                if (fFile.exists() && fFile.isDirectory() && fFile.canRead()) {
                    // Two entries leave room for the marker files only. Example: a folder holding
                    // sync.txt and progress.txt has both deleted, reaches 0 entries and is cleaned
                    // up; one that also holds comments.txt has 3 entries and waits.
                    if (fFile.list().length <= 2) {
                        File fProgress = new File(sAuditDir, "progress.txt");
                        if (fSync.exists())
                            fSync.delete();
                        if (fProgress.exists())
                            fProgress.delete();

                        File fCompleted = new File(sAuditDir, "completed.txt");
                        if (fCompleted.exists())
                            fCompleted.delete();

                        if (fFile.list().length == 0) {
                            sendNotification(fFile.getName(), "Audit Report Images Syncing Completed");
                            // The audit's date, size, report, progress, action-plan, started and
                            // comments keys are removed. _SampleChecked and the failure, delay and
                            // message keys are left in place.
                            spEditor.remove(fFile.getName());
                            spEditor.remove(fFile.getName() + "_AuditDate");
                            spEditor.remove(fFile.getName() + "_SampleSize");
                            spEditor.remove(fFile.getName() + "_ReportId");
                            spEditor.remove(fFile.getName() + "_Progress");
                            spEditor.remove(fFile.getName() + "-action-plan.txt");
                            spEditor.remove(fFile.getName() + "Started");
                            spEditor.remove(fFile.getName() + "Comments");
                            spEditor.commit();
                            Log.e("MGF Auditor", "Audit Synced: " + fFile.getName());
                            fFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a high-priority notification for an audit on its own channel and wakes the screen for
     * up to 15 seconds. Tapping it opens KpiMode with the audit code and a Download action.
     * Because the id 19 and request code 0 are fixed, a newer notification replaces the older one,
     * and FLAG_UPDATE_CURRENT updates its tap target's extras.
     */
    public void sendNotification(String code, String sMessage) {
        NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Quonda")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setContentTitle(code + " Report Synced")
                .setTicker(code + " Report Synced")
                .setContentText(sMessage)
                .setSubText("Click to download the QA Report")
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage));
        Intent i = new Intent(getApplicationContext(), KpiMode.class);
        i.putExtra("AuditCode", code);
        i.putExtra("Action", "Download");
        PendingIntent activity = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(activity);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 15000 ms timeout
        // releases the lock without an explicit release call.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME);
        wakeLock.acquire(1000 * 15);
        // The channel is created on every call; creating a channel that already exists does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("Quonda", "Quonda", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chan);
        }
        notificationManager.notify(19, builder.build());
    }

    /**
     * Counts one more failure for the audit and records when it happened. rCall skips the audit
     * for 120 seconds after each failure, and after the fifth it stops scanning it and sends a
     * support request instead. The message is kept for that request's Error field. A message
     * containing "deleted", in any case, flags the folder to be emptied when the request is
     * accepted.
     */
    void setFailure(String sAuditCode, String sMessage) {
        SharedPreferences.Editor sEditor = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).edit();
        int iFailure = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).getInt(sAuditCode + "Failure", 0) + 1;
        sEditor.putInt(sAuditCode + "Failure", iFailure);
        sEditor.putLong(sAuditCode + "FailureTime", System.currentTimeMillis());
        if (sMessage.toLowerCase().contains("deleted")) {
            sEditor.putString(sAuditCode + "DeleteAudit", "Y");
        }
        Log.e("iFailure", sMessage + " : " + iFailure);

        sEditor.putString(sAuditCode + "Message", sMessage);

        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next read in this process sees the new values.
        sEditor.apply();
    }

    /**
     * Holds off further requests for the audit for 5 seconds. Example: called at 1,000,000 ms it
     * stores 1,005,000, and any upload task for that audit that starts before then returns without
     * posting.
     */
    void setDelayTime(String sAuditCode) {
        Log.e("delayTimeCount", "" + (System.currentTimeMillis()));
        SharedPreferences.Editor sEditor = getSharedPreferences("MgfInfo", Context.MODE_PRIVATE).edit();
        sEditor.putLong(sAuditCode + "DelayTime", System.currentTimeMillis() + (1000 * 5));  //5 seconds
        sEditor.apply();
    }
}
