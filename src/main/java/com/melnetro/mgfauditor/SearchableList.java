/*
 * Shows a list of key/value options passed in by the caller, lets the user narrow it by typing
 * into a search view, and returns the tapped option's key and value as the activity result. The
 * caller's list holds a heading in its first entry and the options after it. onStart runs
 * GetItems, whose onPostExecute sets the heading and hint and copies the options into vItems.
 * ItemsAdapter draws rows from vItems and, when the ListView passes it filter text, swaps in the
 * items whose text contains that text, ignoring case. The option whose key equals the "Selected"
 * extra gets a tick and a darker background.
 */
package com.melnetro.mgfauditor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchableList extends HeaderFooter implements SearchView.OnQueryTextListener {

    private ProgressBox pbLoading;
    /**
     * Caller-supplied entries: index 0 is the heading and the options start at index 1.
     */
    private ArrayList<KeyValue> alList = new ArrayList<KeyValue>();
    /**
     * Key of the preselected option, compared with equals against each option's key.
     */
    private String sSelected="";

    private ListView lvItems;
    private ItemsAdapter objAdapter;
    private LayoutInflater objInflator;
    /**
     * Backing list shared with the adapter; only GetItems.onPostExecute fills it.
     */
    private Vector<Item> vItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchable_list);

        // An empty App.sUser ends the screen before anything is loaded.
        if(App.sUser.equalsIgnoreCase(""))
            finish();
        try{
            Intent intent = getIntent();
            // A missing "List" extra yields null here without throwing; the catch in onPostExecute
            // then shows a toast and closes the screen.
            alList = intent.getParcelableArrayListExtra("List");
            sSelected = intent.getStringExtra("Selected");
        } catch(Exception ex){
            ex.printStackTrace();
        }

        objInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vItems = new Vector<Item>();
        vItems.clear();

        objAdapter = new ItemsAdapter(this, R.layout.searchable_list_item, R.id.tvItem, vItems);

        lvItems = (ListView) findViewById(R.id.lvItems);
        lvItems.setAdapter(objAdapter);
        // Lets setFilterText in onQueryTextChange route the typed text to ItemsAdapter.getFilter.
        lvItems.setTextFilterEnabled(true);
        this.registerForContextMenu(lvItems);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // The position counts rows in the filtered list, so getItem reads filteredData
                // rather than vItems.
                Item item = objAdapter.getItem(position);
                Intent i = new Intent();
                i.putExtra("Key", item.sKey);
                i.putExtra("Value", item.sValue);
                // The caller receives the chosen option through the "Key" and "Value" extras with
                // RESULT_OK.
                setResult(RESULT_OK, i);
                finish();
            }
        };
        lvItems.setOnItemClickListener(listener);

        SearchView svFilter = (SearchView)findViewById(R.id.svFilter);
        svFilter.setIconifiedByDefault(false);
        svFilter.setOnQueryTextListener(this);
        svFilter.setSubmitButtonEnabled(false);
        svFilter.setQueryHint("Filter List");

        // Keeps the keyboard closed on open, since the search view is shown expanded rather than
        // as an icon.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading only into an empty list keeps a restart of the activity from adding the options
        // a second time.
        if(vItems.size()==0){
            pbLoading = ProgressBox.show(this);
            (new GetItems()).execute();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            lvItems.clearTextFilter();
        } else{
            lvItems.setFilterText(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every text change.
        return false;
    }
    
    private class GetItems extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... v) {
            String sRetMessage="";

            return sRetMessage;
        }

        protected void onPostExecute(String data) {
            try{
                TextView tvHeading = (TextView)findViewById(R.id.tvHeading);
                // Throws if alList is null or empty; the catch below then shows a toast and
                // finishes.
                tvHeading.setText(alList.get(0).sValue);

                SearchView svFilter = (SearchView)findViewById(R.id.svFilter);
                // Example: a heading of "Select Site" gives the hint "Filter Site".
                svFilter.setQueryHint(alList.get(0).sValue.replace("Select", "Filter"));
                for(int i=1;i<alList.size();i++){
                    // Marks the option whose key equals sSelected; when sSelected is null, no
                    // option matches.
                    Item item = new Item(alList.get(i).sKey, alList.get(i).sValue, alList.get(i).sKey.equals(sSelected));
                    vItems.add(item);
                }

                if(vItems.size() == 0){
                    // The placeholder keeps the list from being empty; tapping it returns an empty
                    // key.
                    vItems.add(new Item("","No Option available for selection", false));
                }
                objAdapter.notifyDataSetChanged();
            } catch(Exception ex){
                Toast.makeText(getBaseContext(), "No Option available for selection", Toast.LENGTH_LONG).show();
                finish();
            }
            try {
                // Runs after either branch, so the progress box closes even when loading failed.
                pbLoading.hide();
                pbLoading.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private class ItemsAdapter extends ArrayAdapter<Item> implements Filterable {
        Context context;
        /**
         * originalData and filteredData both start as the very list passed in (vItems);
         * publishResults later points filteredData at a new filtered list while originalData keeps
         * the full one.
         */
        private List<Item> originalData = null;
        private List<Item> filteredData = null;

        public ItemsAdapter(Context context, int resource, int textViewResourceId, List<Item> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
            filteredData = items ;
            originalData = items ;
        }

        @Override
        public int getCount() {
            // Counts come from the filtered list rather than ArrayAdapter's own storage.
            return filteredData.size();
        }

        @Override
        public Item getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);
            ViewHolder objViewHolder;
            objInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(convertView == null) {
                convertView = objInflator.inflate(R.layout.searchable_list_item, null);
                objViewHolder = new ViewHolder(convertView);
                convertView.setTag(objViewHolder);
            } else
                objViewHolder = (ViewHolder)convertView.getTag();

            TextView tvItem = objViewHolder.getItem();
            tvItem.setText(item.sValue);
            ImageView ivSelected = objViewHolder.getSelected();
            // The tick is hidden first because a recycled view may still show the previous row's
            // tick.
            ivSelected.setImageResource(R.mipmap.tick);
            ivSelected.setVisibility(View.GONE);

            // Stripes follow the visible position, so while a filter is active they alternate in
            // the filtered order.
            if(position % 2 == 0)
                convertView.setBackgroundColor(Color.parseColor("#f0f0f0"));
            else
                convertView.setBackgroundColor(Color.parseColor("#f9f9f9"));

            // The selected row replaces the stripe with a darker grey and shows the tick.
            if(item.bSelected){
                ivSelected.setVisibility(View.VISIBLE);
                tvItem.setTextColor(Color.parseColor("#000000"));
                convertView.setBackgroundColor(Color.parseColor("#cccccc"));
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces only the visible list, so the next query still searches the full
                    // originalData.
                    filteredData = (ArrayList<Item>) filterResults.values;
                    ItemsAdapter.this.notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Both sides are lowercased, so "are" matches "Area 5"; an empty string
                    // matches every item, because contains("") is true.
                    String sFilterString = charSequence.toString().toLowerCase();
                    FilterResults objFilterResults = new FilterResults();

                    ArrayList<Item> alFilteredData = new ArrayList<Item>();

                    for (int i=0 ; i<originalData.size(); i++)
                        if(originalData.get(i).sValue.toLowerCase().contains(sFilterString))
                            alFilteredData.add(originalData.get(i));

                    objFilterResults.values = alFilteredData;
                    objFilterResults.count = alFilteredData.size();

                    return objFilterResults;
                }
            };
        }


        /**
         * Caches the row's text and tick views on first access, so a recycled row skips
         * findViewById.
         */
        private class ViewHolder {
            private View vItem;
            private TextView tvItem = null;
            private ImageView ivSelected = null;

            public ViewHolder(View base) {
                this.vItem = base;
            }

            public TextView getItem() {
                if (tvItem == null) {
                    tvItem = (TextView)vItem.findViewById(R.id.tvItem);
                }
                return tvItem;
            }

            public ImageView getSelected() {
                if (ivSelected == null) {
                    ivSelected = (ImageView)vItem.findViewById(R.id.ivSelected);
                }
                return ivSelected;
            }
        }
    }

    private class Item {
        protected String sKey;
        protected String sValue;
        protected boolean bSelected;

        protected Item(String sKey, String sValue, boolean bSelected) {
            this.sKey = sKey;
            this.sValue = sValue;
            this.bSelected = bSelected;
        }

        @Override
        public String toString(){
            // Returns the key, not the text shown in the row.
            return this.sKey;
        }
    }
}
