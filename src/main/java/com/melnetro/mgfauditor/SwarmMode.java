/*
 * Shows a map of vendor and auditor locations and lets the user switch between status views.
 * onCreate asks for the map and starts a first load with an empty status. Each button handler
 * starts another GetLocations task whose status string picks the server endpoint. On the UI
 * thread, the task clears the map and draws a fixed marker, the vendors, the auditors and a stats
 * line. A reply that arrives before onMapReady waits in rLocations until the map exists. sType,
 * taken from the last drawn reply, is shared by the drawing code and MapPopup; in a status view,
 * tapping an auditor fills the llDetails panel with that auditor's audits, whose rows can open
 * KpiMode.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "SwarmMode.java"
 * Class to provide map view for Auditor locations
 */

public class SwarmMode extends HeaderFooter implements OnMapReadyCallback {
    /**
     * Set in onCreate and set again by CustomAdapter.getView from the adapter's context each time
     * a row is bound.
     */
    private LayoutInflater liInflator;
    /**
     * Each load replaces this reference with a new box, and onPostExecute closes whichever box the
     * field holds when the reply is handled.
     */
    private ProgressBox pbLoading;
    /**
     * Panel that lists the audits of the tapped auditor in a status view; the panel click listener
     * and onBackPressed hide it after a 250 ms delay.
     */
    private LinearLayout llDetails;
    /**
     * Status of the load whose reply was drawn last; an empty string selects the general
     * view with plain-text popups. Any other value selects the status view, where auditor popups
     * carry audit JSON.
     */
    private String sType = "";
    /**
     * Rows backing the audit list; MapPopup clears and refills it on every auditor tap, and each
     * new CustomAdapter wraps this same Vector.
     */
    private Vector<CustomRow> vCustomList;
    /**
     * Null until onMapReady runs; onPostExecute checks it to decide whether to draw now or park
     * the reply.
     */
    private GoogleMap gMap;
    /**
     * Last marker whose popup contents were built, recorded in MapPopup.getInfoContents so that
     * the back button and the panel can close its popup.
     */
    private Marker mClicked = null;
    /**
     * Both the camera centre for every view and the position of the fixed marker drawn on each
     * successful reply.
     */
    private LatLng llMatrix = new LatLng(31.409070, 74.226540);
    /**
     * A reply that came before the map was ready; onMapReady draws it.
     */
    private Runnable rLocations = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a session the screen closes and the setup below does not run.
        super.onCreate(savedInstanceState);
        // The layout is set before the session check, so finish() still has an inflated screen to
        // close.
        setContentView(R.layout.swarm_mode);

        //check for User session.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
            return;
        }

        //request the map asynchronously
        try {
            // If the fragment lookup or cast throws, the exception is ignored, onMapReady never
            // runs, and every reply stays parked in rLocations.
            MapFragment mfMap = (MapFragment) getFragmentManager().findFragmentById(R.id.gMap);
            mfMap.getMapAsync(this);
        } catch (Exception e) {
        }

        //set logo icon
        ImageView ivVersionIcon = (ImageView) findViewById(R.id.ivSwarmMode);
        ivVersionIcon.setImageResource(R.mipmap.swarm_mode2);

        llDetails = (LinearLayout) findViewById(R.id.llDetails);
        // Tapping the panel first closes the popup of the last tapped marker and then hides the
        // panel after a short delay.
        llDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClicked.hideInfoWindow();

                llDetails.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llDetails.setVisibility(View.GONE);
                    }
                }, 250);
            }
        });

        liInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.vCustomList = new Vector<CustomRow>();

        pbLoading = ProgressBox.show(this);
        // An empty status selects the general view, which is fetched from locations.php with no
        // parameters.
        new GetLocations().execute("");
    }

    @Override
    public void onMapReady(GoogleMap mapInstance) {
        // Runs on the UI thread once the map is ready; a reply parked earlier is drawn at the end,
        // after the map is configured.
        gMap = mapInstance;
        gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping a popup only closes it; it opens no other screen.
                marker.hideInfoWindow();
            }
        });

        try {
            // setMyLocationEnabled throws SecurityException when location permission is missing;
            // the map then works without the my-location layer.
            gMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {}

        // A reply that came before the map was ready is drawn now.
        if (rLocations != null) rLocations.run();
    }

    /**
     * allAudits, onGoingAudits, failedAudits and finalAudits differ only in the status string they
     * pass, which becomes sType once the reply is drawn and then picks the auditor icon, the zoom
     * and the popup behaviour.
     */
    public void allAudits(View v) {
        pbLoading = ProgressBox.show(this);
        new GetLocations().execute("All");
    }

    public void onGoingAudits(View v) {
        pbLoading = ProgressBox.show(this);
        new GetLocations().execute("Current");
    }

    public void failedAudits(View v) {
        pbLoading = ProgressBox.show(this);
        new GetLocations().execute("Fail");
    }

    public void finalAudits(View v) {
        pbLoading = ProgressBox.show(this);
        new GetLocations().execute("Final");
    }

    @Override
    public void onBackPressed() {
        // && binds tighter than ||, so a popup only counts as open when mClicked is non-null. If
        // the panel is showing or a popup is open, back closes them instead of leaving the screen.
        if (llDetails.getVisibility() == View.VISIBLE || mClicked != null && mClicked.isInfoWindowShown()) {
            if (mClicked != null) mClicked.hideInfoWindow();

            llDetails.postDelayed(new Runnable() {
                @Override
                public void run() {
                    llDetails.setVisibility(View.GONE);
                }
            }, 250);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Shows only a warning when offline; it does not reload, and finish() here does not stop
        // the rest of onResume.
        super.onResume();

        //check for User session.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        //recommend user to turn on Internet (if disabled)
        if (!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    //class to create a row in the list
    private class CustomRow {
        protected String sAuditCode;
        protected String sAuditor;
        protected String sPo;
        /**
         * Single-letter result code; getView colours the status bar from it and makes the row
         * tappable only when it is non-empty.
         */
        protected String sAuditResult;

        /************* Constructor of CustomRow
         ************************/
        protected CustomRow(String sAuditCode, String sAuditor, String sPo, String sAuditResult) {
            this.sAuditCode = sAuditCode;
            this.sAuditor = sAuditor;
            this.sPo = sPo;
            this.sAuditResult = sAuditResult;
        }

        @Override
        public String toString() {
            // Returns the audit code, which is the text ArrayAdapter's default binding would place
            // in tvAuditCode.
            return sAuditCode;
        }
    }

    //class to customize rows of list
    private class CustomAdapter extends ArrayAdapter<CustomRow> {
        Context context;

        public CustomAdapter(Context context, int resource, int textViewResourceId, List<CustomRow> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
        }

        /************* Holds Child Views for a view row ************************/
        private class ViewHolder {
            /**
             * Each child view is looked up once on first request and then cached for the life of
             * the recycled row.
             */
            private View vCustomListItem;
            private LinearLayout llStatus = null;
            private TextView tvAuditCode = null;
            private TextView tvAuditor = null;
            private TextView tvPo = null;

            public ViewHolder(View vCustomListItem) {
                this.vCustomListItem = vCustomListItem;
            }

            //return this element (color vertical bar)
            public LinearLayout getStatus() {
                if (this.llStatus == null) {
                    this.llStatus = (LinearLayout) vCustomListItem.findViewById(R.id.llStatus);
                }

                return this.llStatus;
            }

            //return this element (Audit Code)
            public TextView getAuditCode() {
                if (this.tvAuditCode == null) {
                    this.tvAuditCode = (TextView) vCustomListItem.findViewById(R.id.tvAuditCode);
                }

                return this.tvAuditCode;
            }

            //return this element (Audit User)
            public TextView getAuditor() {
                if (this.tvAuditor == null) {
                    this.tvAuditor = (TextView) vCustomListItem.findViewById(R.id.tvAuditor);
                }

                return this.tvAuditor;
            }

            //return this element (PO)
            public TextView getPo() {
                if (this.tvPo == null) {
                    this.tvPo = (TextView) vCustomListItem.findViewById(R.id.tvPo);
                }

                return this.tvPo;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries its ViewHolder as its tag; only a new row is
            // inflated and tagged.
            View vCustomListItem = convertView;

            CustomRow rowData = getItem(position);
            liInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if (vCustomListItem == null) {
                vCustomListItem = liInflator.inflate(R.layout.swarm_list_view, null);
                holder = new ViewHolder(vCustomListItem);
                vCustomListItem.setTag(holder);
            } else {
                holder = (ViewHolder) vCustomListItem.getTag();
            }

            //row color toggle
            if (position % 2 == 0) {
                vCustomListItem.setBackgroundResource(R.drawable.list_even_row);
            } else {
                vCustomListItem.setBackgroundResource(R.drawable.list_odd_row);
            }

            // The audit code is stored only when the row has a result. For example, result "P"
            // with code "A1" stores "A1", while an empty result stores "", and the click listener
            // then does nothing.
            vCustomListItem.setContentDescription(rowData.sAuditResult.equalsIgnoreCase("") ? "" : rowData.sAuditCode);

            //status bar
            LinearLayout llStatus = holder.getStatus();
            // Results P, F and H each get their own bar colour; any other value, the empty string
            // included, gets the fallback grey.
            if (rowData.sAuditResult.equalsIgnoreCase("P")) {
                llStatus.setBackgroundColor(Color.parseColor("#83af00"));
            } else if (rowData.sAuditResult.equalsIgnoreCase("F")) {
                llStatus.setBackgroundColor(Color.parseColor("#e40001"));
            } else if (rowData.sAuditResult.equalsIgnoreCase("H")) {
                llStatus.setBackgroundColor(Color.parseColor("#fe7100"));
            } else {
                llStatus.setBackgroundColor(Color.parseColor("#888888"));
            }

            holder.getAuditCode().setText(rowData.sAuditCode);
            holder.getAuditor().setText(rowData.sAuditor);
            holder.getPo().setText(rowData.sPo);

            // A new listener replaces the old one each time a row is bound, and it reads the code
            // from the content description, so a recycled row always opens the audit it currently
            // shows.
            vCustomListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup llListItem = (ViewGroup) v;
                    String sAudit = llListItem.getContentDescription().toString();
                    if (! sAudit.equalsIgnoreCase("")) {
                        //go to KPI mode with the selected Audit Code
                        Intent iKpiMode = new Intent(getApplicationContext(), KpiMode.class);
                        iKpiMode.putExtra("AuditCode", sAudit);
                        startActivity(iKpiMode);
                    }
                }
            });

            return vCustomListItem;
        }

    }

    //async call for screen loading
    private class GetLocations extends AsyncTask<String, Void, String> {
        // The status this load asked for; it becomes sType when its reply is drawn.
        private String sLoadType = "";

        /**
         * With no connection it returns "" before sLoadType is set. new JSONObject("") then throws
         * in onPostExecute, which shows the generic error toast.
         */
        @Override
        protected String doInBackground(String... sStatus) {
            //confirm internet connection
            if (!Common.checkInternetConnection(getBaseContext()))
                return "";

            ContentValues paramsGetLocations = new ContentValues();
            paramsGetLocations.put("Status", sStatus[0]);

            // Kept on the task so that sType only changes when this reply is actually drawn, not
            // when the request is sent.
            sLoadType = sStatus[0];

            // An empty status uses the general endpoint with no parameters; any other status is
            // posted as the Status field to the audit endpoint.
            if (sLoadType.equalsIgnoreCase(""))
                return API.POST("locations.php", null, false);
            else
                return API.POST("quonda2/audit-locations.php", paramsGetLocations, false);
        }

        @Override
        protected void onPostExecute(String apiResponse) {
            // Before the map is ready the reply waits for onMapReady, which draws it.
            if (gMap == null) {
                // The lambda re-enters this method with the same reply once onMapReady has set
                // gMap. A later early reply overwrites an earlier one, so only the latest is
                // drawn.
                rLocations = () -> onPostExecute(apiResponse);
                pbLoading.dismiss();
                return;
            }

            try {
                Log.e("response", apiResponse);

                JSONObject jsonLocations = new JSONObject(apiResponse);
                // Any status other than OK leaves the markers and sType as they were and shows the
                // server's Message.
                if (jsonLocations.getString("Status").equalsIgnoreCase("OK")) {
                    // The icons, snippets and popups follow the load whose reply is drawn.
                    sType = sLoadType;

                    // Clearing first means markers from the previous view never mix with the new
                    // ones, and the fixed marker is added again below.
                    gMap.clear(); //reset existing markers

                    //position camera
                    if (sType == null || sType.equalsIgnoreCase("")) {
                        // The general view zooms to 12 and turns the my-location button and layer
                        // on; status views zoom to 10 and turn both off.
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llMatrix, 12));
                        gMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);

                        //show auditor location button on the right
                        gMap.getUiSettings().setMyLocationButtonEnabled(true);

                        //init auditor location feature
                        try {
                            gMap.setMyLocationEnabled(true);
                        } catch (SecurityException e) {
                            Log.e("exception7", e.toString());
                        }
                    } else {
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llMatrix, 10));
                        gMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

                        //hide auditor location button on the right
                        gMap.getUiSettings().setMyLocationButtonEnabled(false);

                        //disable auditor location feature
                        try {
                            gMap.setMyLocationEnabled(false);
                        } catch (SecurityException e) {
                            Log.e("exception6", e.toString());
                        }
                    }

                    // A fresh adapter is installed on each drawn reply; it reads sType when a
                    // popup opens, not when it is created.
                    gMap.setInfoWindowAdapter(new MapPopup(getLayoutInflater())); //set popup adapter

                    //show matrix location
                    gMap.addMarker(new MarkerOptions().title("Triple Tree Solutions")
                            .snippet("7.5KM Raiwind Road,\nLahore")
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.matrix))
                            .position(llMatrix));

                    //show all vendors
                    JSONArray jsonVendors = jsonLocations.getJSONArray("Vendors");
                    // An entry with an empty Latitude or Longitude is skipped, and a coordinate
                    // that fails to parse is logged and skipped. A missing Name, Latitude,
                    // Longitude or Address key instead throws to the outer catch, which stops
                    // drawing the rest of the reply.
                    if (jsonVendors.length() != 0) {
                        BitmapDescriptor bdVendor = BitmapDescriptorFactory.fromResource(R.mipmap.vendor);

                        //plot vendors on map
                        for (int i = 0; i < jsonVendors.length(); i++) {
                            //read values from response
                            String sName = jsonVendors.getJSONObject(i).getString("Name");
                            String sLatitude = jsonVendors.getJSONObject(i).getString("Latitude");
                            String sLongitude = jsonVendors.getJSONObject(i).getString("Longitude");
                            String sAddress = jsonVendors.getJSONObject(i).getString("Address");

                            //validate coordinates to prevent exceptions
                            if (sLatitude.equalsIgnoreCase("") || sLongitude.equalsIgnoreCase(""))
                                continue;

                            try {
                                //typecast to double & add marker on map
                                LatLng llVendor = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
                                gMap.addMarker(new MarkerOptions().title(sName)
                                        .snippet(sAddress)
                                        .icon(bdVendor)
                                        .position(llVendor));
                            } catch (Exception e) {
                                Log.e("exception8", e.toString());
                                e.printStackTrace();
                            }
                        }
                    }

                    //plot auditors on map
                    JSONArray jsonAuditors = jsonLocations.getJSONArray("Auditors");
                    if (jsonAuditors.length() != 0) {
                        // The general view and any unrecognised status keep the default marker
                        // icon; the four known statuses each map to their own icon.
                        BitmapDescriptor bdAuditor = BitmapDescriptorFactory.fromResource(R.mipmap.marker);
                        if (sType.equalsIgnoreCase("All")) {
                            bdAuditor = BitmapDescriptorFactory.fromResource(R.mipmap.marker_all);
                        } else if (sType.equalsIgnoreCase("Current")) {
                            bdAuditor = BitmapDescriptorFactory.fromResource(R.mipmap.marker_ongoing);
                        } else if (sType.equalsIgnoreCase("Fail")) {
                            bdAuditor = BitmapDescriptorFactory.fromResource(R.mipmap.marker_fail);
                        } else if (sType.equalsIgnoreCase("Final")) {
                            bdAuditor = BitmapDescriptorFactory.fromResource(R.mipmap.marker_final);
                        }

                        //plot auditors on map
                        for (int i = 0; i < jsonAuditors.length(); i++) {
                            //read values from response
                            String sName = jsonAuditors.getJSONObject(i).getString("Name");
                            String sLatitude = jsonAuditors.getJSONObject(i).getString("Latitude");
                            String sLongitude = jsonAuditors.getJSONObject(i).getString("Longitude");
                            String sAddress = jsonAuditors.getJSONObject(i).getString("Address");

                            // DateTime and Audits are optional: a missing key leaves "" and the
                            // marker is still drawn.
                            String sTimeStamp = "";
                            try {
                                sTimeStamp = jsonAuditors.getJSONObject(i).getString("DateTime");
                            } catch (JSONException je) {
                                Log.e("exception5", je.toString());
                            }

                            String sAudits = "";
                            try {
                                sAudits = jsonAuditors.getJSONObject(i).getString("Audits");
                            } catch (JSONException je) {
                                Log.e("exception4", je.toString());
                            }

                            //validate coordinates to prevent exceptions
                            if (sLatitude.equalsIgnoreCase("") || sLongitude.equalsIgnoreCase(""))
                                continue;

                            try {
                                //typecast to double & add marker on map
                                LatLng llAuditor = new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
                                // In the general view the snippet is the address, with "Recorded
                                // at: " and the timestamp appended when one is present. In a
                                // status view it is the raw Audits string, which MapPopup parses
                                // as a JSON array of audits.
                                gMap.addMarker(new MarkerOptions().title(sName)
                                        .snippet(sType == null || sType.equalsIgnoreCase("") ? sAddress + (sTimeStamp.equalsIgnoreCase("") ? "" : "Recorded at: " + sTimeStamp) : sAudits)
                                        .icon(bdAuditor)
                                        .position(llAuditor));
                            } catch (Exception e) {
                                Log.e("exception3", e.toString());
                            }
                        }
                    }

                    //show stats
                    try {
                        // A Stats block that is missing or incomplete only shows the error toast;
                        // the markers drawn above stay on the map.
                        JSONObject jsonStats = jsonLocations.getJSONObject("Stats");
                        String sTotal = jsonStats.getString("Total");
                        String sPakistan = jsonStats.getString("Pakistan");
                        String sBangladesh = jsonStats.getString("Bangladesh");

                        //show totals
                        TextView tvSummary = (TextView) findViewById(R.id.tvSummary);
                        tvSummary.setText(sTotal + " TOTAL AUDITS"
                                + " - PAKISTAN: " + sPakistan
                                + " - BANGLADESH: " + sBangladesh);
                    } catch (JSONException je) {
                        Log.e("exception2", je.toString());
                        Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Message is read with getString, so a non-OK reply without it falls into the
                    // outer catch and shows the generic error toast.
                    Toast.makeText(getBaseContext(), jsonLocations.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException je) {
                Log.e("exception2", je.toString());
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            //close the Progress Box
            try {
                // Reached on success, on a non-OK status and on a parse error alike, so the box
                // closes in each of these cases; failures while closing are ignored.
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {}
        }
    }

    //define a class to display audits info
    class MapPopup implements GoogleMap.InfoWindowAdapter {
        /**
         * Inflater for popup layouts; the activity's layout inflater is passed in from
         * onPostExecute.
         */
        LayoutInflater liPopup = null;

        MapPopup(LayoutInflater liPopup) {
            this.liPopup = liPopup;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default popup frame and asks getInfoContents for the
            // inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            //save reference to marker to hide it on back press
            mClicked = marker;

            // Besides building the view, this call records mClicked and, in a status view, fills
            // and shows the details panel.
            View vPopup = liPopup.inflate(R.layout.map_popup, null);
            // The general view, and the fixed marker in any view, get a plain title-and-snippet
            // popup; every other marker in a status view is shown through the panel instead.
            if (sType == null || sType.equalsIgnoreCase("")
                || marker.getTitle().equalsIgnoreCase("Triple Tree Solutions")) {
                ((TextView) vPopup.findViewById(R.id.title)).setText(marker.getTitle());
                ((TextView) vPopup.findViewById(R.id.snippet)).setText(marker.getSnippet());
            } else if (!marker.getTitle().equalsIgnoreCase("Triple Tree Solutions")) {
                llDetails.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvVendor)).setText(marker.getTitle());

                //clear list
                vCustomList.clear();
                // The list is cleared and its adapter notified first, so an auditor with no
                // audits, or an unparsable snippet, leaves an empty list rather than the previous
                // auditor's rows.
                ArrayAdapter<?> aaList = (ArrayAdapter<?>) ((ListView) findViewById(R.id.lvAudits)).getAdapter();
                if (aaList != null) aaList.notifyDataSetChanged();

                try {
                    // The snippet set in onPostExecute holds the Audits string. If it is not a
                    // JSON array, or an entry lacks one of the four keys, the error is logged and
                    // the list stays empty or partly filled, while the panel stays visible.
                    JSONArray ja = new JSONArray(marker.getSnippet());

                    if (ja.length() > 0) {
                        for (int i=0; i<ja.length(); i++) {
                            CustomRow crTmp = new CustomRow(ja.getJSONObject(i).getString("AuditCode"),
                                                ja.getJSONObject(i).getString("Auditor"),
                                                ja.getJSONObject(i).getString("Po"),
                                                ja.getJSONObject(i).getString("AuditResult"));
                            vCustomList.add(crTmp);
                        }

                        // A new adapter over the shared vCustomList is attached only when the
                        // array has entries; an empty array keeps the old adapter, which was
                        // already notified of the cleared list.
                        ArrayAdapter<CustomRow> aaAdapter = new CustomAdapter(SwarmMode.this, R.layout.swarm_list_view, R.id.tvAuditCode, vCustomList);
                        ListView lvAudits = (ListView) findViewById(R.id.lvAudits);
                        lvAudits.setAdapter(aaAdapter);
                    }
                } catch (JSONException je) {
                    Log.e("exception1", je.toString());
                }

                //hide original template
                ((TextView) vPopup.findViewById(R.id.title)).setText("");
                ((TextView) vPopup.findViewById(R.id.snippet)).setText("");
                // The popup contents are emptied and hidden so that the details appear only in the
                // panel.
                vPopup.setVisibility(View.GONE);
            }

            // In a status view this view is empty and gone, yet the map still treats the marker's
            // popup as shown, which onBackPressed relies on.
            return vPopup;
        }
    }
}
