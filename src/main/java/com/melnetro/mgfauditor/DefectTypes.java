/*
 * Shows defect-type graphs in a WebView and a grid of defect pictures for the filters passed in
 * the launching Intent. onCreate builds the graph URL from those filters and starts one
 * GetPictures fetch. The loaded page calls back through the JavaScript bridge, exposed as
 * "Android", to fetch pictures and reload the graph for a chosen defect type, or to hand the
 * filters back to the caller. Page loads and picture fetches share the iRequests counter, so one
 * progress box is shown when the count leaves zero and hidden when the last pending load ends.
 * Tapping a grid cell opens the full image in an overlay, and Back closes that overlay first.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectTypes extends HeaderFooter {

    /**
     * Shared by page loads, picture fetches, the zoom view and the page's own bridge calls; each
     * show replaces the reference, so a later hide dismisses only the newest box.
     */
    private ProgressBox pbLoading;
    private WebView wvGraphs;
    private GridView gvPictures;
    /**
     * Parallel lists filled by GetPictures: index i in sPictures is a thumbnail URL and the same
     * index in sTitles is its HTML title, and the grid click handler reads both at one position.
     */
    private ArrayList<String> sPictures = new ArrayList<>(), sTitles = new ArrayList<>();
    /**
     * Replaced after each successful fetch; the click listener reads items through whichever
     * adapter is current.
     */
    private ImageAdapter iaPictures;
    /**
     * Number of loads in flight, page loads and picture fetches together; the box is shown on the
     * step from 0 to 1 and hidden by the load that finishes while the count is 1.
     */
    private int iRequests = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defect_types);

        // Without a user the screen closes and nothing below runs.
        if (App.sUser.equalsIgnoreCase("")) {
            finish();
            return;
        }

        // Getting filters from previous Page...
        Intent iReceived = getIntent();

        // Any of these is null when the caller did not put it; null or empty values are left out
        // of the graph URL below but are passed unchanged to GetPictures.
        String sBrand = iReceived.getStringExtra("Brand");
        String sVendor = iReceived.getStringExtra("Vendor");
        String sDateRange = iReceived.getStringExtra("DateRange");
        String sAudits = iReceived.getStringExtra("Audits");
        String sAuditCode = iReceived.getStringExtra("AuditCode");

        // Set Active Page Mode...
        ImageView ivKpiMode = (ImageView) findViewById(R.id.ivKpiMode);
        ivKpiMode.setImageResource(R.mipmap.kpi_mode2);

        gvPictures = (GridView) findViewById(R.id.gvPictures);

        // The same position indexes the adapter and sTitles, which stay the same length because
        // one loop fills both.
        gvPictures.setOnItemClickListener((parent, v, position, id) -> {
            zoomPicture(v, iaPictures.getItem(position), sTitles.get(position));
        });

        wvGraphs = (WebView) findViewById(R.id.wvGraphs);

        WebSettings webSettings = wvGraphs.getSettings();
        // JavaScript is needed both for the graph page and for the Android bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(true);
        // Cache is off and LOAD_NO_CACHE is set, so each load asks the server again for current
        // figures.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // User is always sent. Each filter is appended, URL-encoded, only when non-null and
        // non-empty, e.g. Brand "12" with the rest empty gives ...?User=<user>&Brand=12.
        String URL = API.getServer("https://app.audit-portal.example/quonda2/defect-types.php?User=" + Uri.encode(App.sUser));

        if (sBrand != null && !sBrand.equalsIgnoreCase(""))
            URL += "&Brand=" + Uri.encode(sBrand);

        if (sVendor != null && !sVendor.equalsIgnoreCase(""))
            URL += "&Vendor=" + Uri.encode(sVendor);

        if (sDateRange != null && !sDateRange.equalsIgnoreCase(""))
            URL += "&DateRange=" + Uri.encode(sDateRange);

        if (sAudits != null && !sAudits.equalsIgnoreCase(""))
            URL += "&Audits=" + Uri.encode(sAudits);

        if (sAuditCode != null && !sAuditCode.equalsIgnoreCase(""))
            URL += "&AuditCode=" + Uri.encode(sAuditCode);

        wvGraphs.loadUrl(URL);
        wvGraphs.clearCache(true);
        wvGraphs.clearHistory();
        wvGraphs.setVerticalScrollBarEnabled(false);
        // Makes the @JavascriptInterface methods of JavaScript callable from the page as
        // window.Android.
        wvGraphs.addJavascriptInterface(new JavaScript(this), "Android");
        wvGraphs.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Counts down one load; the box closes only when this was the last one pending,
                // e.g. with the first page load and the picture fetch pending the count is 2, this
                // finish drops it to 1 and the fetch then hides the box and reaches 0.
                try {
                    if (iRequests==1) {
                        pbLoading.hide();
                        pbLoading.dismiss();
                    }

                    iRequests--;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the first pending load shows the box; later ones only raise the count.
                if(iRequests==0)
                    pbLoading = ProgressBox.show(DefectTypes.this, true);

                iRequests++;

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Counts the failed load down the same way as onPageFinished; the bundled error
                // page loaded next starts and finishes with its own count.
                try {
                    if (iRequests==1) {
                        pbLoading.hide();
                        pbLoading.dismiss();
                    }

                    iRequests--;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url)
            {
                // Links on the same host as the server stay in this WebView; any other host, or a
                // URL with no host, is handed to another app through ACTION_VIEW.
                final Uri uri = Uri.parse(url);
                if (Uri.parse(API.getServer("https://app.audit-portal.example/")).getHost().equals(uri.getHost())) {
                    // This is my web site, so do not override; let my WebView load the page
                    return false;
                }
                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });

        // Initial picture fetch with an empty DefectType, counted like every other load. Argument
        // order must match data[0]..data[5] in GetPictures.
        if (iRequests==0)
            pbLoading = ProgressBox.show(DefectTypes.this, true);

        iRequests++;

        // The POST runs on a background thread and the reply is handled on the main thread in
        // onPostExecute.
        new GetPictures().execute(sBrand, sVendor, sDateRange, sAudits, sAuditCode, "");
    }

    @Override
    public void onBackPressed() {
        // Closing the zoomed picture first, if it is shown...
        LinearLayout llZoom = (LinearLayout) findViewById(R.id.llZoom);

        // Back hides the zoom overlay first when it is showing and only leaves the screen once it
        // is hidden.
        if (llZoom.getVisibility() == View.VISIBLE)
            llZoom.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlike onCreate there is no return, so the connection check still runs after finish is
        // called.
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        if (!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the overlay with the HTML title and the full-size image, whose URL is the thumbnail
     * URL with "thumbs/" removed, e.g. ".../thumbs/a.jpg" becomes ".../a.jpg". This box is not
     * counted in iRequests; the listener below hides it whether the load succeeds or fails.
     */
    public void zoomPicture(View v, String sPicture, String sTitle) {
        LinearLayout llZoom = (LinearLayout) findViewById(R.id.llZoom);
        TouchImageView ivPicture = (TouchImageView) findViewById(R.id.ivZoom);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        // A listener, even an empty one, makes the title clickable, so taps on it are handled by
        // the title itself.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing...
            }
        });

        tvTitle.setText(Html.fromHtml(sTitle));

        // Clears the previous picture so it is not seen while the new one loads.
        ivPicture.setImageResource(android.R.color.transparent);

        pbLoading = ProgressBox.show(DefectTypes.this, true);

        Glide.with(this)
                .load(sPicture.replace("thumbs/", ""))
                .signature(new ObjectKey(sPicture.replace("thumbs/", "")))
                .placeholder(R.mipmap.no_image)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        try {
                            pbLoading.hide();
                            pbLoading.dismiss();
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // Returning false lets Glide go on with its usual failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            pbLoading.hide();
                            pbLoading.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning false lets Glide put the drawable into ivPicture as usual.
                        return false;
                    }
                })
                .into(ivPicture);

        llZoom.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the activity's sPictures list directly rather than a copy, which is why GetPictures
     * builds a new adapter after refilling the lists.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return sPictures.size();
        }

        public String getItem(int position) {
            return sPictures.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Only a new view gets centre-crop, a 240 pixel height and no padding; a recycled view
            // keeps that setup and just gets a new image.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (ImageView) convertView;
            }

            // Glide cancels any earlier request on a recycled view, and thumbnail(0.2f) first
            // shows a version at 20% of full size.
            Glide.with(DefectTypes.this)
                    .load(sPictures.get(position))
                    .signature(new ObjectKey(sPictures.get(position)))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);

            return imageView;
        }
    }

    /**
     * Arguments are Brand, Vendor, DateRange, Audits, AuditCode and DefectType, in that order; the
     * result is the raw reply, or "" when there is no connection.
     */
    private class GetPictures extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... data) {

            //Check the Internet Connection...
            if (!Common.checkInternetConnection(getBaseContext()))
                return "";

            ContentValues postData = new ContentValues();

            postData.put("Brand", data[0]);
            postData.put("Vendor", data[1]);
            postData.put("DateRange", data[2]);
            postData.put("Audits", data[3]);
            postData.put("AuditCode", data[4]);
            postData.put("DefectType", data[5]);

            return API.POST("quonda2/defect-pictures.php", postData, false);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // On Status OK both lists are cleared and refilled in server order before a fresh
                // adapter is set, so an empty Pictures array empties the grid; any other status
                // shows the server's Message.
                JSONObject Reply = new JSONObject(result);

                if (Reply.getString("Status").equalsIgnoreCase("OK")) {
                    String sTitle, sUrl;

                    sPictures.clear();
                    sTitles.clear();

                    JSONArray jaPictures = Reply.getJSONArray("Pictures");

                    if (jaPictures.length() > 0) {
                        for (int i = 0; i < jaPictures.length(); i++) {
                            sTitle = jaPictures.getJSONObject(i).getString("Title");
                            sUrl = jaPictures.getJSONObject(i).getString("URL");

                            sPictures.add(sUrl);
                            sTitles.add(sTitle);
                        }
                    }

                    iaPictures = new ImageAdapter(getBaseContext());
                    gvPictures.setAdapter(iaPictures);
                }
                else {
                    String msg = Reply.getString("Message");
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // Runs after every outcome, JSON errors included, so the fetch is always counted down.
            try {
                if (iRequests==1) {
                    pbLoading.hide();
                    pbLoading.dismiss();
                }

                iRequests--;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class JavaScript {
        Context context;

        JavaScript(Context context) {
            this.context = context;
        }

        // The page calls in on the bridge thread; pbLoading is kept on the main thread.
        @JavascriptInterface
        public void showProgressBox() {
            // This box is shown outside iRequests, so only hideProgressBox or a load ending at a
            // count of 1 will close it.
            runOnUiThread(() -> pbLoading = ProgressBox.show(context, true));
        }

        @JavascriptInterface
        public void hideProgressBox() {
            runOnUiThread(() -> {
                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        @JavascriptInterface
        public void backToDefectRateGraph(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
            // Reuses the Intent that started this screen as the result, overwriting its filter
            // extras with the page's values before closing.
            Intent iBack = getIntent();

            iBack.putExtra("Brand", sBrand);
            iBack.putExtra("Vendor", sVendor);
            iBack.putExtra("DateRange", sDateRange);
            iBack.putExtra("Audits", sAudits);
            iBack.putExtra("AuditCode", sAuditCode);

            setResult(RESULT_OK, iBack);
            finish();
        }

        @JavascriptInterface
        public void showDefectTypePictures(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode, String sDefectType) {
            // The page calls in on the bridge thread; the counter, the fetch and the WebView are
            // the main thread's, so the call is made again there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(() -> showDefectTypePictures(sBrand, sVendor, sDateRange, sAudits, sAuditCode, sDefectType));
                return;
            }

            // Only the picture fetch is counted here; the graph reload below is counted when its
            // onPageStarted fires.
            if(iRequests==0)
                showProgressBox();

            iRequests++;

            new GetPictures().execute(sBrand, sVendor, sDateRange, sAudits, sAuditCode, sDefectType);

            // Built like the URL in onCreate with DefectType added, e.g. sDefectType "5" appends
            // &DefectType=5; a null or empty defect type is left out.
            String URL = API.getServer("https://app.audit-portal.example/quonda2/defect-types.php?User=" + Uri.encode(App.sUser));

            if (sBrand != null && !sBrand.equalsIgnoreCase(""))
                URL += "&Brand=" + Uri.encode(sBrand);

            if (sVendor != null && !sVendor.equalsIgnoreCase(""))
                URL += "&Vendor=" + Uri.encode(sVendor);

            if (sDateRange != null && !sDateRange.equalsIgnoreCase(""))
                URL += "&DateRange=" + Uri.encode(sDateRange);

            if (sAudits != null && !sAudits.equalsIgnoreCase(""))
                URL += "&Audits=" + Uri.encode(sAudits);

            if (sAuditCode != null && !sAuditCode.equalsIgnoreCase(""))
                URL += "&AuditCode=" + Uri.encode(sAuditCode);

            if (sDefectType != null && !sDefectType.equalsIgnoreCase(""))
                URL += "&DefectType=" + Uri.encode(sDefectType);

            wvGraphs.loadUrl(URL);
        }
    }
}
