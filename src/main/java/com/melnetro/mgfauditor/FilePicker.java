package com.melnetro.mgfauditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the folders of the device storage and pick one file with an accepted
 * extension; its absolute path is returned under "file_path".
 */
public class FilePicker extends Activity {

    private File fRoot, fFolder;
    private boolean bShowHidden;
    private ArrayList<String> alExtensions;
    private ArrayList<File> alFiles = new ArrayList<File>();
    private FilesAdapter faAdapter;

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker);

        // Extensions are given with their dot, e.g. ".pdf"; with none given every file is shown.
        Intent intent = getIntent();
        bShowHidden = intent.getBooleanExtra("show_hidden_files", false);
        alExtensions = (ArrayList<String>) intent.getSerializableExtra("accepted_file_extensions");

        if (alExtensions == null)
            alExtensions = new ArrayList<String>();

        fRoot = Environment.getExternalStorageDirectory();

        ListView lvFiles = (ListView) findViewById(R.id.lvFiles);
        lvFiles.setEmptyView(findViewById(R.id.tvEmpty));

        faAdapter = new FilesAdapter(this, alFiles);
        lvFiles.setAdapter(faAdapter);
        lvFiles.setOnItemClickListener((parent, view, position, id) -> {
            File fItem = alFiles.get(position);

            if (fItem.isDirectory()) {
                showFolder(fItem);
            } else {
                Intent data = new Intent();
                data.putExtra("file_path", fItem.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        showFolder(fRoot);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back climbs one folder at a time and leaves only from the top folder.
        if (!fFolder.equals(fRoot))
            showFolder(fFolder.getParentFile());
        else
            super.onBackPressed();
    }

    /**
     * Lists the folder: the parent first (below the top folder), then the sub-folders, then the
     * accepted files, each group sorted by name.
     */
    private void showFolder(File fShow) {
        fFolder = fShow;
        ((TextView) findViewById(R.id.tvFolder)).setText(fFolder.getAbsolutePath());

        ArrayList<File> alFolders = new ArrayList<File>();
        ArrayList<File> alAccepted = new ArrayList<File>();
        // listFiles gives null for a folder that cannot be read, which then shows as empty.
        File[] fItems = fFolder.listFiles();

        for (int i = 0; fItems != null && i < fItems.length; i++) {
            if (!bShowHidden && fItems[i].getName().startsWith("."))
                continue;

            if (fItems[i].isDirectory())
                alFolders.add(fItems[i]);
            else if (isAccepted(fItems[i].getName()))
                alAccepted.add(fItems[i]);
        }

        Collections.sort(alFolders, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
        Collections.sort(alAccepted, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));

        alFiles.clear();

        if (!fFolder.equals(fRoot))
            alFiles.add(fFolder.getParentFile());

        alFiles.addAll(alFolders);
        alFiles.addAll(alAccepted);
        faAdapter.notifyDataSetChanged();
    }

    private boolean isAccepted(String sName) {
        if (alExtensions.size() == 0)
            return true;

        for (String sExtension : alExtensions) {
            if (sName.toLowerCase().endsWith(sExtension.toLowerCase()))
                return true;
        }

        return false;
    }

    private class FilesAdapter extends ArrayAdapter<File> {

        public FilesAdapter(Context context, ArrayList<File> alItems) {
            super(context, R.layout.file_picker_item, R.id.tvName, alItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_picker_item, parent, false);

            File fItem = getItem(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            TextView tvDetails = (TextView) convertView.findViewById(R.id.tvDetails);

            // The parent row is the only entry that is not inside the folder shown.
            if (!fFolder.equals(fRoot) && position == 0) {
                tvName.setText("..");
                tvDetails.setText("Up one folder");
                tvName.setTypeface(null, Typeface.BOLD);
            } else if (fItem.isDirectory()) {
                tvName.setText(fItem.getName() + "/");
                tvDetails.setText("Folder");
                tvName.setTypeface(null, Typeface.BOLD);
            } else {
                tvName.setText(fItem.getName());
                tvDetails.setText(Formatter.formatShortFileSize(getContext(), fItem.length()));
                tvName.setTypeface(null, Typeface.NORMAL);
            }

            return convertView;
        }
    }
}
