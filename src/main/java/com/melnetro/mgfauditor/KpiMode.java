/*
 * Shows the server's KPI pages in a WebView for the logged-in user, optionally narrowed to one
 * audit code from the starting intent. The page talks back through the JavaScript bridge named
 * Android, which toggles the progress box and opens detail screens with the page's current
 * filters. Only DefectTypes is started for a result; the filters it returns rebuild sKpiUrl in
 * onActivityResult, which then reloads the page. The WebViewClient keeps the progress box in step
 * with page loads, replaces a failed page with a bundled error page and hands links to other hosts
 * to outside apps.
 */
package com.melnetro.mgfauditor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class KpiMode extends HeaderFooter {
	/**
	 * Request code that links showDefectTypes to its branch in onActivityResult.
	 */
	private static final int DEFECT_TYPES = 1;

	/**
	 * Last built KPI address; the bridge methods rewrite it without loading it, and only onCreate
	 * and onActivityResult load it.
	 */
	private String sKpiUrl = "";
	private WebView wvGraphs;
	/**
	 * Shared by the WebViewClient callbacks and the bridge, which both use it on the main thread.
	 */
	private ProgressBox pbLoading;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kpi_mode);

		// Without a user the screen closes and the rest of onCreate does not run.
		if (App.sUser.equalsIgnoreCase("")) {
			finish();
			return;
		}

		// AuditCode narrows the KPIs and enables the QA report button; Action "Download" opens the
		// report menu at once.
		Intent kprActivity = getIntent();
		String sAuditCodeFilter = kprActivity.getStringExtra("AuditCode");
		String sAction = kprActivity.getStringExtra("Action");

		((ImageView)findViewById(R.id.ivKpiMode)).setImageResource(R.mipmap.kpi_mode2);

		wvGraphs = (WebView)findViewById(R.id.wvGraphs);
		WebSettings wsGraphs = wvGraphs.getSettings();
		wsGraphs.setJavaScriptEnabled(true);
		wsGraphs.setLightTouchEnabled(true);
		wsGraphs.setAppCacheEnabled(false);
		wsGraphs.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wsGraphs.setBuiltInZoomControls(false);
		wsGraphs.setLoadsImagesAutomatically(true);
		wsGraphs.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// The user is URL-encoded, e.g. "a b" becomes a%20b.
		sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

		// Setting the content description is what lets qaReport in the base class find this audit
		// code.
		if (sAuditCodeFilter != null && !sAuditCodeFilter.equalsIgnoreCase("")) {
			sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCodeFilter);
			((ImageView)findViewById(R.id.ivQaReport)).setImageResource(R.mipmap.qa_report2);
			((ImageView)findViewById(R.id.ivQaReport)).setContentDescription(sAuditCodeFilter);
		}

		wvGraphs.loadUrl(sKpiUrl);
		wvGraphs.clearCache(true);
		wvGraphs.clearHistory();
		wvGraphs.setVerticalScrollBarEnabled(false);
		// Page scripts reach the methods of JavaScript as window.Android; only its
		// @JavascriptInterface methods are callable.
		wvGraphs.addJavascriptInterface(new JavaScript(this), "Android");
		wvGraphs.setWebViewClient(new WebViewClient() {
			// Closes the box when any page finishes; if no box exists the exception is ignored.
			public void onPageFinished(WebView view, String url) {
				try {
					pbLoading.hide();
					pbLoading.dismiss();
				} catch (Exception e) { }

				super.onPageFinished(view, url);
			}

			// A progress box is shown on every page start, including the error page; a redirect,
			// which starts the page again, keeps the box that still shows.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (pbLoading == null || !pbLoading.isShowing()) {
					pbLoading = ProgressBox.show(KpiMode.this);
				}
				super.onPageStarted(view, url, favicon);
			}

			// Closes the box and loads the bundled error page in place of the failed one.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				try {
					pbLoading.hide();
					pbLoading.dismiss();
				} catch (Exception e) { }

				view.loadUrl("file:///android_asset/error.html");
			}

			// Links whose host equals that of the server base stay in the WebView; any other host
			// opens in whatever app handles ACTION_VIEW, and returning true keeps the WebView from
			// loading it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String sHost = Uri.parse(url).getHost();

				if (Uri.parse(API.getServer("https://app.auditor.example/")).getHost().equals(sHost)) {
					return false;
				}

				Intent weActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(weActivity);

				return true;
			}
		});

		// qaReport reads ivQaReport's content description, so the menu appears only when that
		// holds a non-empty code, as set above when AuditCode was given.
		if (sAction != null && sAction.equalsIgnoreCase("Download")) {
			qaReport(null);
		}
	}

	protected void onResume() {
		super.onResume();

		// finish does not end this method, so without a user the connection check below still
		// runs.
		if (App.sUser.equalsIgnoreCase("")) {
			finish();
		}

		if (!Common.checkInternetConnection(getBaseContext())) {
			Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the KPI URL from the filters DefectTypes returned and reloads it. Non-empty filters
	 * are appended, URL-encoded, in a fixed order: Brand, Vendor, DateRange, Audits, AuditCode.
	 * For example, Brand "X" with all others empty gives "...User=u&Brand=X".
	 */
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent kprActivity) {
		// Any result other than RESULT_OK leaves the page unchanged.
		if (nResultCode == RESULT_OK) {
			if (nRequestCode == DEFECT_TYPES) {
				String sBrand = kprActivity.getStringExtra("Brand");
				String sVendor = kprActivity.getStringExtra("Vendor");
				String sDateRange = kprActivity.getStringExtra("DateRange");
				String sAudits = kprActivity.getStringExtra("Audits");
				String sAuditCode = kprActivity.getStringExtra("AuditCode");

				sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

				if (sBrand != null && !sBrand.equalsIgnoreCase("")) {
					sKpiUrl += "&Brand=" + Uri.encode(sBrand); 
				}
				if (sVendor != null && !sVendor.equalsIgnoreCase("")) {
					sKpiUrl += "&Vendor=" + Uri.encode(sVendor); 
				}
				if (sDateRange != null && !sDateRange.equalsIgnoreCase("")) {
					sKpiUrl += "&DateRange=" + Uri.encode(sDateRange); 
				}
				if (sAudits != null && !sAudits.equalsIgnoreCase("")) {
					sKpiUrl += "&Audits=" + Uri.encode(sAudits); 
				}
				if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
					sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCode); 
				}

				wvGraphs.loadUrl(sKpiUrl);
			}
		}		
	}

	/**
	 * Back steps through the WebView's own history first and leaves the screen only when none is
	 * left.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		if(keyCode == KeyEvent.KEYCODE_BACK && wvGraphs.canGoBack()) {
			wvGraphs.goBack();

			return true;
		}

		return super.onKeyDown(keyCode, ev);
	}

	/**
	 * Bridge object exposed to the page; its methods run on a WebView thread, so the progress
	 * methods post their work with runOnUiThread.
	 */
	public class JavaScript {
		/**
		 * The activity, used to build progress boxes.
		 */
		Context mContext;

		JavaScript(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showProgressBox() {
			// The page calls in on the bridge thread; pbLoading is kept on the main thread.
			runOnUiThread(() -> pbLoading = ProgressBox.show(mContext));
		}

		@JavascriptInterface
		public void hideProgressBox() {
			// Errors, such as no box having been shown yet, are printed and otherwise ignored.
			runOnUiThread(() -> {
				try {
					pbLoading.hide();
					pbLoading.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}

		/**
		 * Opens DefectTypes for a result with the page's five filters, then rebuilds sKpiUrl from
		 * the same values without reloading; onActivityResult later rebuilds it from what
		 * DefectTypes returns. Null or empty filters are left out, e.g. only Vendor "V" gives
		 * ...User=u&Vendor=V.
		 */
		@JavascriptInterface
		public void showDefectTypes(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
			Intent daActivity = new Intent(KpiMode.this.getApplicationContext(), DefectTypes.class);

			daActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			daActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			daActivity.putExtra("Brand", sBrand);
			daActivity.putExtra("Vendor", sVendor);
			daActivity.putExtra("DateRange", sDateRange);
			daActivity.putExtra("Audits", sAudits);
			daActivity.putExtra("AuditCode", sAuditCode);
			KpiMode.this.startActivityForResult(daActivity, DEFECT_TYPES);
			sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

			if (sBrand != null && !sBrand.equalsIgnoreCase("")) {
				sKpiUrl += "&Brand=" + Uri.encode(sBrand); 
			}
			if (sVendor != null && !sVendor.equalsIgnoreCase("")) {
				sKpiUrl += "&Vendor=" + Uri.encode(sVendor); 
			}
			if (sDateRange != null && !sDateRange.equalsIgnoreCase("")) {
				sKpiUrl += "&DateRange=" + Uri.encode(sDateRange); 
			}
			if (sAudits != null && !sAudits.equalsIgnoreCase("")) {
				sKpiUrl += "&Audits=" + Uri.encode(sAudits); 
			}
			if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
				sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCode); 
			}
		}

		/**
		 * Like showDefectTypes but starts DefectImages without expecting a result, so the rebuilt
		 * sKpiUrl is not reloaded when the user returns.
		 */
		@JavascriptInterface
		public void showDefectImages(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
			Intent diActivity = new Intent(KpiMode.this.getApplicationContext(), DefectImages.class);

			diActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			diActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			diActivity.putExtra("Brand", sBrand);
			diActivity.putExtra("Vendor", sVendor);
			diActivity.putExtra("DateRange", sDateRange);
			diActivity.putExtra("Audits", sAudits);
			diActivity.putExtra("AuditCode", sAuditCode);
			KpiMode.this.startActivity(diActivity);
			sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

			if (sBrand != null && !sBrand.equalsIgnoreCase("")) {
				sKpiUrl += "&Brand=" + Uri.encode(sBrand); 
			}
			if (sVendor != null && !sVendor.equalsIgnoreCase("")) {
				sKpiUrl += "&Vendor=" + Uri.encode(sVendor); 
			}
			if (sDateRange != null && !sDateRange.equalsIgnoreCase("")) {
				sKpiUrl += "&DateRange=" + Uri.encode(sDateRange); 
			}
			if (sAudits != null && !sAudits.equalsIgnoreCase("")) {
				sKpiUrl += "&Audits=" + Uri.encode(sAudits); 
			}
			if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
				sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCode); 
			}
		}

		/**
		 * Same pattern for AuditProgression: the filters go out as extras and sKpiUrl is rebuilt
		 * with the same order and omissions.
		 */
		@JavascriptInterface
		public void showAuditProgression(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
			Intent aaActivity = new Intent(KpiMode.this.getApplicationContext(), AuditProgression.class);

			aaActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			aaActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			aaActivity.putExtra("Brand", sBrand);
			aaActivity.putExtra("Vendor", sVendor);
			aaActivity.putExtra("DateRange", sDateRange);
			aaActivity.putExtra("Audits", sAudits);
			aaActivity.putExtra("AuditCode", sAuditCode);
			KpiMode.this.startActivity(aaActivity);
			sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

			if (sBrand != null && !sBrand.equalsIgnoreCase("")) {
				sKpiUrl += "&Brand=" + Uri.encode(sBrand); 
			}
			if (sVendor != null && !sVendor.equalsIgnoreCase("")) {
				sKpiUrl += "&Vendor=" + Uri.encode(sVendor); 
			}
			if (sDateRange != null && !sDateRange.equalsIgnoreCase("")) {
				sKpiUrl += "&DateRange=" + Uri.encode(sDateRange); 
			}
			if (sAudits != null && !sAudits.equalsIgnoreCase("")) {
				sKpiUrl += "&Audits=" + Uri.encode(sAudits); 
			}
			if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
				sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCode); 
			}
		}

		/**
		 * Same pattern for BrandProgression, again rebuilding sKpiUrl without loading it.
		 */
		@JavascriptInterface
		public void showBrandProgression(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
			Intent baActivity = new Intent(KpiMode.this.getApplicationContext(), BrandProgression.class);

			baActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			baActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			baActivity.putExtra("Brand", sBrand);
			baActivity.putExtra("Vendor", sVendor);
			baActivity.putExtra("DateRange", sDateRange);
			baActivity.putExtra("Audits", sAudits);
			baActivity.putExtra("AuditCode", sAuditCode);
			KpiMode.this.startActivity(baActivity);
			sKpiUrl = API.getServer("https://app.auditor.example/quonda2/kpis.php?User=") + Uri.encode(App.sUser);

			if (sBrand != null && !sBrand.equalsIgnoreCase("")) {
				sKpiUrl += "&Brand=" + Uri.encode(sBrand); 
			}
			if (sVendor != null && !sVendor.equalsIgnoreCase("")) {
				sKpiUrl += "&Vendor=" + Uri.encode(sVendor); 
			}
			if (sDateRange != null && !sDateRange.equalsIgnoreCase("")) {
				sKpiUrl += "&DateRange=" + Uri.encode(sDateRange); 
			}
			if (sAudits != null && !sAudits.equalsIgnoreCase("")) {
				sKpiUrl += "&Audits=" + Uri.encode(sAudits); 
			}
			if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
				sKpiUrl += "&AuditCode=" + Uri.encode(sAuditCode); 
			}
		}
	}
}
