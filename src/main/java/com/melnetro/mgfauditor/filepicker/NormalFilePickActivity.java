/*
 * Searches device storage on a background thread for files ending with one of the requested
 * extensions, lets the user tick any number of them and returns the ticked ones. onCreate shows a
 * wait box and starts GetFiles, which fills alFiles, builds the optional folder spinner and calls
 * showFiles to copy the matching part of alFiles into alShown and the list. Ticks live in
 * hsChecked by path, so they outlast each rebuild of the list, and Done reads them back against
 * alFiles.
 */
package com.melnetro.mgfauditor.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melnetro.mgfauditor.ProgressBox;
import com.melnetro.mgfauditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Lists the files on the device storage that end with one of the "Suffix" extensions, lets the
 * user tick one or more, and returns them as NormalFile entries under "ResultPickFILE".
 */
@SuppressWarnings("deprecation")
public class NormalFilePickActivity extends Activity {

    /**
     * The top folder is depth 0; findFiles recurses only while the depth is below 10, so files
     * down to ten folder levels beneath the top are found and deeper ones are not.
     */
    private static final int MAX_DEPTH = 10;

    private ProgressBox pbLoading;
    private String[] sSuffixes;
    private boolean bNeedFolderList;
    private File fRoot;

    /**
     * alFiles holds every found file in name order; alShown is the part now listed, its index
     * equal to the list row, which the click listener and showFiles rely on.
     */
    private ArrayList<NormalFile> alFiles = new ArrayList<NormalFile>();
    private ArrayList<NormalFile> alShown = new ArrayList<NormalFile>();
    /**
     * Spinner row 0 is All Folders, so spinner row n names alFolders entry n - 1.
     */
    private ArrayList<String> alFolders = new ArrayList<String>();
    // Ticked files by path, so a tick survives switching folders.
    private HashSet<String> hsChecked = new HashSet<String>();

    private ListView lvFiles;
    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.normal_file_pick);

        // Extensions may come with or without their dot, e.g. ".pdf" or "pdf".
        bNeedFolderList = getIntent().getBooleanExtra("isNeedFolderList", false);
        sSuffixes = getIntent().getStringArrayExtra("Suffix");
        fRoot = Environment.getExternalStorageDirectory();

        lvFiles = (ListView) findViewById(R.id.lvFiles);
        lvFiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvFiles.setEmptyView(findViewById(R.id.tvEmpty));
        lvFiles.setOnItemClickListener((parent, view, position, id) -> {
            // In multiple-choice mode the ListView toggles the row before this listener runs, so
            // isItemChecked already gives the new state.
            if (lvFiles.isItemChecked(position))
                hsChecked.add(alShown.get(position).getPath());
            else
                hsChecked.remove(alShown.get(position).getPath());

            showCount();
        });

        btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            // The result keeps the listed order, whatever order the files were ticked in.
            ArrayList<NormalFile> alPicked = new ArrayList<NormalFile>();

            for (NormalFile nfFile : alFiles) {
                if (hsChecked.contains(nfFile.getPath()))
                    alPicked.add(nfFile);
            }

            // Nothing ticked in any folder keeps the screen open with a message.
            if (alPicked.size() == 0) {
                Toast.makeText(getBaseContext(), "Please select a File!", Toast.LENGTH_LONG).show();
            } else {
                Intent data = new Intent();
                data.putParcelableArrayListExtra("ResultPickFILE", alPicked);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        pbLoading = ProgressBox.show(this);
        new GetFiles().execute();
    }

    private boolean isAccepted(String sName) {
        // No Suffix extra, or an empty one, accepts every file.
        if (sSuffixes == null || sSuffixes.length == 0)
            return true;

        for (String sSuffix : sSuffixes) {
            // Example: "pdf" becomes ".pdf", so "Report.PDF" matches through the lower-case
            // compare, while a name like "mypdf" does not.
            String sExtension = sSuffix.startsWith(".") ? sSuffix : "." + sSuffix;

            if (sName.toLowerCase().endsWith(sExtension.toLowerCase()))
                return true;
        }

        return false;
    }

    /**
     * Adds the accepted files under fFolder, skipping hidden files and folders.
     */
    private void findFiles(File fFolder, int iDepth, ArrayList<NormalFile> alFound) {
        File[] fItems = fFolder.listFiles();

        // A folder that cannot be read lists as null and is skipped without error.
        for (int i = 0; fItems != null && i < fItems.length; i++) {
            if (fItems[i].getName().startsWith("."))
                continue;

            if (fItems[i].isDirectory()) {
                if (iDepth < MAX_DEPTH)
                    findFiles(fItems[i], iDepth + 1, alFound);
            } else if (isAccepted(fItems[i].getName())) {
                alFound.add(new NormalFile(fItems[i].getAbsolutePath()));
            }
        }
    }

    /**
     * Shows the files of one folder, or all files for a null folder, with their ticks.
     */
    private void showFiles(String sFolder) {
        ArrayList<String> alNames = new ArrayList<String>();
        alShown.clear();

        for (NormalFile nfFile : alFiles) {
            // Folder strings come from getParent of the same paths, so an exact string match
            // selects just the files directly in that folder, not in its sub-folders.
            if (sFolder == null || new File(nfFile.getPath()).getParent().equals(sFolder)) {
                alShown.add(nfFile);
                alNames.add(nfFile.getName());
            }
        }

        lvFiles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, alNames));
        // Checked state belongs to row positions, so the previous folder's ticks are cleared
        // before the rows are ticked again from hsChecked.
        lvFiles.clearChoices();

        for (int i = 0; i < alShown.size(); i++)
            lvFiles.setItemChecked(i, hsChecked.contains(alShown.get(i).getPath()));

        showCount();
    }

    private void showCount() {
        // The count covers ticks in every folder, not only the rows now shown.
        btnDone.setText(hsChecked.size() == 0 ? "Done" : "Done (" + hsChecked.size() + ")");
    }

    private class GetFiles extends AsyncTask<Void, Void, ArrayList<NormalFile>> {

        @Override
        protected ArrayList<NormalFile> doInBackground(Void... v) {
            ArrayList<NormalFile> alFound = new ArrayList<NormalFile>();
            // The whole storage walk happens off the main thread; the sort is by file name alone,
            // ignoring case, so files from different folders mix.
            findFiles(fRoot, 0, alFound);

            Collections.sort(alFound, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));

            return alFound;
        }

        @Override
        protected void onPostExecute(ArrayList<NormalFile> alFound) {
            // alFiles is changed only here, on the main thread, after the background walk has
            // finished.
            alFiles.clear();
            alFiles.addAll(alFound);

            if (bNeedFolderList) {
                // The folder list holds only folders with at least one matching file.
                alFolders.clear();

                for (NormalFile nfFile : alFiles) {
                    String sFolder = new File(nfFile.getPath()).getParent();

                    // Files are in name order, not folder order, so one folder can recur anywhere
                    // and contains keeps each folder once.
                    if (!alFolders.contains(sFolder))
                        alFolders.add(sFolder);
                }

                Collections.sort(alFolders, String::compareToIgnoreCase);

                ArrayList<String> alLabels = new ArrayList<String>();
                alLabels.add("All Folders");

                // Folders are named from the storage top, e.g. "/Download/Reports".
                for (String sFolder : alFolders)
                    alLabels.add(sFolder.startsWith(fRoot.getAbsolutePath()) ? sFolder.substring(fRoot.getAbsolutePath().length()) + "/" : sFolder);

                ArrayAdapter<String> aaFolders = new ArrayAdapter<String>(NormalFilePickActivity.this, android.R.layout.simple_spinner_item, alLabels);
                aaFolders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spnrFolders = (Spinner) findViewById(R.id.spnrFolders);
                spnrFolders.setAdapter(aaFolders);
                spnrFolders.setVisibility(View.VISIBLE);
                spnrFolders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        showFiles(position == 0 ? null : alFolders.get(position - 1));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // All files are listed first, with or without the folder spinner.
            showFiles(null);

            // Any exception from closing the box is only printed, leaving the list in place.
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
