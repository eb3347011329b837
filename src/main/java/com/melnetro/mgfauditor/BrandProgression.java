/*
 * Shows brand progression charts from a web page in a WebView. The page URL is built from the
 * signed-in user and optional filters passed in the intent. onCreate sets up the WebView with
 * JavaScript on and no caching, then loads the page. It also installs a client that shows a
 * progress box while pages load and switches to a bundled error page on failure. onResume closes
 * the screen if the user has signed out, and warns when there is no connection.
 */
package com.melnetro.mgfauditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

// ------------------------------------------------------------------------------------------------
// BRAND PROGRESSION
//-------------------------------------------------------------------------------------------------
public class BrandProgression extends HeaderFooter 
{
	//---------------------------------------------------------------------------------------------
	// VARIABLES
	//---------------------------------------------------------------------------------------------
	private WebView 		wvGraphs;
	/**
	 * Shared by the three client callbacks. It stays null until the first page start, which is why
	 * the hide calls are guarded.
	 */
	private ProgressBox 	pbLoading;

	//---------------------------------------------------------------------------------------------
	// LIFE CYCLE - ON CREATE
	//---------------------------------------------------------------------------------------------
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_progression);
		// Without a user the screen closes and the graph setup below does not run.
		if (App.sUser.equalsIgnoreCase(""))
		{
			finish();
			return;
		}
		
		Intent IntentObj		= getIntent();
		String sBrand			= IntentObj.getStringExtra("Brand");
		String sVendor			= IntentObj.getStringExtra("Vendor");
		String sDateRange		= IntentObj.getStringExtra("DateRange");
		String sAudits			= IntentObj.getStringExtra("Audits");
		String sAuditCode		= IntentObj.getStringExtra("AuditCode");
		
		//Mode
		((ImageView)findViewById(R.id.ivKpiMode)).setImageResource(R.mipmap.kpi_mode2);
		
		// Graphs
		wvGraphs = (WebView)  findViewById(R.id.wvGraphs);
		WebSettings wsGraphs = wvGraphs.getSettings();
		// The charts page needs JavaScript. Together with disabling the cache below, this makes
		// every load fetch fresh data from the server.
		wsGraphs.setJavaScriptEnabled(true);
		wsGraphs.setLightTouchEnabled(true);
		wsGraphs.setAppCacheEnabled(false);
		wsGraphs.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wsGraphs.setBuiltInZoomControls(false);
		wsGraphs.setLoadsImagesAutomatically(true);
		wsGraphs.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The user is always included. Each filter is added, URL-encoded, only if non-null and
		// non-empty. For example, DateRange "d" alone gives "...?User=u&DateRange=d".
		String sGraphsUrl = API.getServer("https://app.quality-portal.example/quonda2/brand-progression.php?User="+Uri.encode(App.sUser));
		if (sBrand		!= null && !sBrand.equalsIgnoreCase(""))		sGraphsUrl += "&Brand="+Uri.encode(sBrand);
		if (sVendor		!= null && !sVendor.equalsIgnoreCase(""))		sGraphsUrl += "&Vendor="+Uri.encode(sVendor);
		if (sDateRange 	!= null && !sDateRange.equalsIgnoreCase(""))	sGraphsUrl += "&DateRange="+Uri.encode(sDateRange);
		if (sAudits		!= null && !sAudits.equalsIgnoreCase(""))		sGraphsUrl += "&Audits="+Uri.encode(sAudits);
		if (sAuditCode	!= null && !sAuditCode.equalsIgnoreCase(""))	sGraphsUrl += "&AuditCode="+Uri.encode(sAuditCode);
		
		// Starts the load asynchronously. Clearing the cache and history afterwards removes data
		// from earlier sessions.
		wvGraphs.loadUrl(sGraphsUrl);
		wvGraphs.clearCache(true);
		// Empties this WebView's back/forward list.
		wvGraphs.clearHistory();
		wvGraphs.setVerticalScrollBarEnabled(false); 
		// pbLoading is created on page start, unless one still shows (a redirect starts the page
		// again), and hidden on finish or error. The empty catches cover the case where no box
		// exists yet.
		wvGraphs.setWebViewClient(new WebViewClient()
		{
			@Override public void onPageFinished(WebView view, String url) 
			{
				try 
				{
					pbLoading.hide();
		    		pbLoading.dismiss();
				} 
				catch (Exception e) 
				{
				}
				super.onPageFinished(view, url);
			}
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// The second argument is passed through to ProgressBox.show. Reusing a box that is
				// still showing avoids stacking boxes when a redirect restarts the page.
				if (pbLoading == null || !pbLoading.isShowing()) pbLoading = ProgressBox.show(BrandProgression.this, true);
				super.onPageStarted(view, url, favicon);
			}
			@Override	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
			    super.onReceivedError(view, errorCode, description, failingUrl);
			    try 
			    {
					pbLoading.hide();
			    	pbLoading.dismiss();
				} 
			    catch (Exception e) 
				{
				}
			    // Loading the asset counts as a new page. It starts and finishes again, so a fresh
			    // box is shown and then dismissed.
			    view.loadUrl("file:///android_asset/error.html");
			}
		});
	}

	//---------------------------------------------------------------------------------------------
	// LIFE CYCLE - ON RESUME
	//---------------------------------------------------------------------------------------------
	@Override protected void onResume() 
	{
		super.onResume();
		// finish() does not stop this method, so the connection check below still runs.
		if (App.sUser.equalsIgnoreCase("")) finish();	
		// Only warns. The page is not reloaded when the connection comes back.
		if (!Common.checkInternetConnection(getBaseContext())) Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
	}
}
