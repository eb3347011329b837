/*
 * Lists every image in the device's external MediaStore in a checkable grid and returns the chosen
 * file URIs to the caller. onResume shows a progress box and starts GetGalleryPictures, which
 * queries MediaStore off the main thread with the newest images first. Its onPostExecute moves the
 * results into vPictures and bPictures, then builds a GridAdapter over them. vPictures and
 * bPictures share indexes: GridAdapter, selectAll and selectFiles all read or write bPictures[i]
 * for the item at vPictures index i. Every resume replaces bPictures with a fresh all-false array,
 * so earlier selections are dropped.
 */
package com.melnetro.mgfauditor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class GalleryImages extends HeaderFooter {

    private ProgressBox pbLoading;
    private GridAdapter caAdapter;
    private Vector<GridItem> vPictures;
    /**
     * One selection flag per vPictures index. It is null until the first load finishes, which is
     * why selectFiles and selectAll check for null before using it.
     */
    private boolean bPictures[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_images);

        final ImageView ivMode = (ImageView) findViewById(R.id.ivAuditorMode);
        ivMode.setImageResource(R.mipmap.auditor_mode2);

        // finish() does not return early, so the rest of onCreate still runs and the activity
        // closes afterwards.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        vPictures = new Vector<GridItem>();
    }

    protected void onResume() {
        super.onResume();

        if (App.sUser.equalsIgnoreCase("")) {
            finish();
        }

        // The progress box is closed in GetGalleryPictures.onPostExecute once the query finishes.
        pbLoading = ProgressBox.show(GalleryImages.this);
        // the list is rebuilt on every resume, in onPostExecute, while the grid shows the old one
        new GetGalleryPictures().execute();
    }

    public void selectFiles(View view) {

        ArrayList<String> sPictures = new ArrayList<String>();
        sPictures.clear();

        // Before the first load bPictures is null and the loop runs zero times, which leads to the
        // "select a Picture" toast.
        for (int i = 0; bPictures != null && i < bPictures.length; i++) {
            if (bPictures[i]) {
                // This relies on bPictures and vPictures having the same length, which
                // onPostExecute sets from the same query.
                sPictures.add(vPictures.get(i).getPicture());
            }
        }

        // With nothing selected the activity stays open and only shows a toast.
        if(sPictures.size() == 0) {
            Toast toast = Toast.makeText(getBaseContext(), "Please select a Picture to Upload!", Toast.LENGTH_LONG);
            toast.show();
        } else {
            Intent data = new Intent();
            data.setData(null);
            // The caller reads the selected URI strings from the "Pictures" extra, in grid order,
            // which is newest first.
            data.putStringArrayListExtra("Pictures", sPictures);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void selectAll(View view) {

        // An empty or missing array means no adapter was built for it, so notifyDataSetChanged is
        // only reached when a grid exists.
        if(bPictures != null && bPictures.length > 0) {
            for (int i = 0; i < bPictures.length; i++) {
                bPictures[i] = true;
            }

            // Redraws the visible cells so that getView reads the new flags and ticks every
            // checkbox.
            caAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs the MediaStore query on a worker thread, then swaps the results into the activity on
     * the main thread. The "OK" result is not read.
     */
    private class GetGalleryPictures extends AsyncTask<Void, Void, String> {

        // Filled off the main thread, then handed to the grid's list and flags in onPostExecute.
        private Vector<GridItem> vLoaded = new Vector<GridItem>();
        /**
         * Starting as an empty array rather than null means a query with zero rows leaves
         * bPictures empty, not null.
         */
        private boolean bLoaded[] = new boolean[0];

        @Override
        protected String doInBackground(Void... voids) {

            // Only the file-path column is requested, because each grid item needs nothing but the
            // path.
            String[] projection = { MediaStore.Images.Media.DATA };
            String selection = null;
            String[] selectionArgs = null;

            // Sorting by DATE_ADDED descending puts the newest image at index 0.
            Cursor query_columns = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // If there are no rows, the loop is skipped and bLoaded stays empty.
            if (query_columns.moveToFirst()) {

                // The array is sized to the row count, and i follows row order, so flag i lines up
                // with vLoaded index i.
                bLoaded = new boolean[query_columns.getCount()];
                int i = 0;

                final int iPathColumn = query_columns.getColumnIndex(MediaStore.Images.Media.DATA);

                do {
                    final String sPath = query_columns.getString(iPathColumn);
                    final String sNewPath = Uri.fromFile(new File(sPath)).toString();

                    final String sDecPath = Uri.decode(sNewPath);
                    final GridItem itItem = new GridItem(sDecPath);
                    vLoaded.add(itItem);

                    bLoaded[i] = false;
                    i++;

                } while (query_columns.moveToNext());
            }
            // The cursor is closed after the loop on both paths, rows or no rows.
            query_columns.close();

            return "OK";
        }//end of doInBackground

        protected void onPostExecute(String sResult) {

            // Clearing and refilling keeps the same Vector object, so any earlier adapter still
            // holding it sees the new contents. bPictures, by contrast, is replaced outright.
            vPictures.clear();
            vPictures.addAll(vLoaded);
            bPictures = bLoaded;

            if(vPictures.size() > 0) {

                // A new adapter is built on every load that has rows. getView is overridden, so
                // ArrayAdapter's own binding to the ivPicture id is never used.
                caAdapter = new GridAdapter(GalleryImages.this, R.layout.gallery_images_grid_view, R.id.ivPicture, vPictures);

                GridView gGrid = (GridView) findViewById(R.id.gvPictures);
                gGrid.setAdapter(caAdapter);

            } else {
                // A grid from an earlier load is told that its list is now empty.
                if (caAdapter != null) caAdapter.notifyDataSetChanged();
                // A load with zero images is reported this way as well as a real failure.
                Toast toast = Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG);
                toast.show();
            }

            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e){}
        }
    }//end of GetGalleryPictures

    /**
     * Binds each vPictures item to a cell, and keeps each cell's checkbox, background and the
     * outer bPictures flag in step.
     */
    private class GridAdapter extends ArrayAdapter<GridItem> {

        /**
         * Kept for getting the layout inflater in getView.
         */
        Context context;

        public GridAdapter(Context context, int resourceId, int textViewResourceId, List<GridItem> items) {
            super(context, resourceId, textViewResourceId, items);
            this.context = context;
        }

        /**
         * Caches a cell's child views. Each getter calls findViewById on its first use and returns
         * the stored view after that.
         */
        private class ViewHolder {
            private View vGridItem;
            private FrameLayout flPicture = null;
            private ImageView ivPicture = null;
            private CheckBox cbSelected = null;

            public ViewHolder(View vItem) {
                vGridItem = vItem;
            }

            public FrameLayout getItemLayout() {
                if(flPicture == null) {
                    flPicture = (FrameLayout)vGridItem.findViewById(R.id.flPicture);
                }
                return flPicture;
            }

            public ImageView getPicture() {
                if(ivPicture == null) {
                    ivPicture = (ImageView)vGridItem.findViewById(R.id.ivPicture);
                }
                return ivPicture;
            }

            public CheckBox getSelected() {
                if(cbSelected == null) {
                    cbSelected = (CheckBox)vGridItem.findViewById(R.id.cbSelected);
                }

                return cbSelected;
            }
        }

        /**
         * Cells are recycled, so every field a cell shows (check state, background, position tag,
         * listeners, image) is set again on every call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            GridItem ctItem =  getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder;

            // view lookup cache
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the cell's root layout parameters from XML
                // are not applied against the GridView.
                convertView = inflater.inflate(R.layout.gallery_images_grid_view, null);

                viewHolder = new ViewHolder(convertView);
                // Storing the holder in the tag lets a recycled cell reuse its cached child views.
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final FrameLayout flPicture = viewHolder.getItemLayout();

            final CheckBox cbSelected = viewHolder.getSelected();
            // setChecked does not fire an OnClickListener, so restoring the state here cannot
            // write back into bPictures.
            cbSelected.setChecked(bPictures[position]);

            // The position is saved on the frame so that both click listeners can parse it back to
            // index bPictures.
            flPicture.setContentDescription(String.valueOf(position));
            if(cbSelected.isChecked()) {

                // The selected and unselected background colours must match those set in the two
                // click listeners below.
                flPicture.setBackgroundColor(Color.parseColor("#fd7300"));

            } else {

                flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
            }

            // A tap on the frame toggles all three at once: the background, the checkbox and the
            // flag.
            flPicture.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    int iPosition = Integer.valueOf(flPicture.getContentDescription().toString());

                    if(cbSelected.isChecked()) {

                        flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
                        cbSelected.setChecked(false);
                        bPictures[iPosition] = false;

                    } else {

                        flPicture.setBackgroundColor(Color.parseColor("#fd7300"));
                        cbSelected.setChecked(true);
                        bPictures[iPosition] = true;
                    }
                }
            });

            // A CheckBox toggles itself before onClick runs, so isChecked already reports the new
            // state here.
            cbSelected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    CheckBox cbSelection = (CheckBox)v;
                    int iPosition = Integer.valueOf(flPicture.getContentDescription().toString());

                    if(cbSelection.isChecked()) {

                        flPicture.setBackgroundColor(Color.parseColor("#fd7300"));
                        bPictures[iPosition] = true;

                    } else {

                        flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
                        bPictures[iPosition] = false;
                    }
                }
            });

            final ImageView ivPicture = viewHolder.getPicture();
            // Resetting to the placeholder first stops a recycled cell from showing its previous
            // image while Glide loads the new one.
            ivPicture.setImageResource(R.mipmap.no_image);
            ivPicture.setContentDescription(String.valueOf(position));

            // Glide loads the decoded file URI string, caches it under a key made from that same
            // string, shows a version at 0.2 of the size first, and cross-fades to the full image.
            Glide.with(GalleryImages.this)
                    .load(ctItem.getPicture())
                    .signature(new ObjectKey(ctItem.getPicture()))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            return convertView;
        }
    }

    /**
     * Holds one image's decoded file URI string. toString returns it too, so ArrayAdapter's
     * default text would show the URI.
     */
    private class GridItem {
        protected String sPicture;

        protected GridItem(String sPicture) {
            this.sPicture = sPicture;
        }

        public String toString() {
            return sPicture;
        }

        public String getPicture() {
            return sPicture;
        }
    }
}
