/*
 * Shows one audit's key facts and its pictures in four tabs, once a logged-in user is present.
 * onCreate reads the audit filters from the intent, shows a progress box and starts GetData, which
 * posts them to key-stats.php off the main thread. onPostExecute fills the header, loads the
 * sketch, stores the four picture arrays in fields and only then builds the tab pager, whose
 * adapter reads those fields when it makes each fragment. The Delete flag from the intent travels
 * to every fragment and hides the sample line.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectImages extends HeaderFooter {
	private String sBrand = "";
	private String sVendor = "";
	private String sDateRange = "";
	private String sAudits = "";
	private String sAuditCode = "";
	/**
	 * sDefects through sMisc hold picture arrays as JSON text; they stay empty until the server
	 * answers and are read by DefectTabsAdapter.getItem.
	 */
	private String sDefects = "";
	private String sPacking = "";
	private String sLabs = "";
	private String sMisc = "";
	/**
	 * Y means delete mode; it is made non-null in onCreate because later code calls
	 * equalsIgnoreCase on it.
	 */
	private String sDelete = "";
	private String sUserType = "";
	
	private ProgressBox pbLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.defect_images);
		
		//Set KPI Icon
		ImageView ivKpiMode = (ImageView) findViewById(R.id.ivKpiMode);
		
		ivKpiMode.setImageResource(R.mipmap.kpi_mode2);
		
		/** Check if Session exists / valid **/		
		if (App.sUser.equalsIgnoreCase("")) {
			// An empty session user closes the screen; the return keeps the rest of onCreate, and
			// the request, from running.
			finish();
			return;
		}
		
		/** Get Intent data **/
		Intent intent = getIntent();

		sBrand = intent.getStringExtra("Brand");
		sVendor = intent.getStringExtra("Vendor");
		sDateRange = intent.getStringExtra("DateRange");
		sAudits = intent.getStringExtra("Audits");
		sAuditCode = intent.getStringExtra("AuditCode");
		sDelete = intent.getStringExtra("Delete");

		if (sDelete == null) sDelete = "";

		if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
			((ImageView) findViewById(R.id.ivQaReport)).setImageResource(R.mipmap.qa_report2);
			((ImageView) findViewById(R.id.ivQaReport)).setContentDescription(sAuditCode);
		}
		
		/** Get UserType **/
		SharedPreferences sp = getSharedPreferences("MgfInfo", MODE_PRIVATE);
		
		sUserType = sp.getString("UserType", "");
		
		// The box is dismissed at the end of onPostExecute, whatever the server answers.
		pbLoading = ProgressBox.show(DefectImages.this);
		/** Build KPI Stats **/		
		new GetData().execute();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Only a warning: the request started in onCreate still runs without a connection.
		if (!Common.checkInternetConnection(getBaseContext())) Toast.makeText(DefectImages.this, "No Internet connection found!", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes the screen if the session was cleared while it was in the background.
		if (App.sUser.equalsIgnoreCase("")) finish();
	}
	
	/**
	 * Show additional POs pop-up
	 */
	public void showPopup(View view) {
		findViewById(R.id.llAdditionalPos).setVisibility(View.VISIBLE);
	}
	
	public void hidePopup(View view) {
		findViewById(R.id.llAdditionalPos).setVisibility(View.GONE);
	}
	
	/**
	 * Defects tabs slider
	 */
	public class DefectTabsAdapter extends FragmentPagerAdapter {
		/**
		 * Titles and icons are indexed by pager position, in the same order as getItem and as long
		 * as getCount's 4.
		 */
		private String[] sTabTitles = { "Defects", "Packing", "Lab/Specs", "Misc" };
		private int[] iTabIcons = { R.mipmap.tab_camera, R.mipmap.tab_packing, R.mipmap.tab_lab, R.mipmap.tab_misc };
		private Context context;
		
		public DefectTabsAdapter(FragmentManager fm, Context c) {
			super(fm);
			
			this.context = c;
		}

		@Override
		public Fragment getItem(int position) {		
			// Position 0, and any position past 3, shows the defect pictures.
			String sImages = sDefects;
			
			if (position == 1) {
				sImages = sPacking;
			} else if (position == 2) {
				sImages = sLabs;
			} else if (position == 3) {
				sImages = sMisc;				
			}

			// Fragment numbers start at 1: position 0 becomes 1.
			return DefectImagesFragment.newInstance(position + 1, sImages, sAuditCode, sDelete);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			//Add image
			Drawable image = context.getResources().getDrawable(iTabIcons[position]);

			image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

			// Replace leading space with tab icon
			SpannableString sb = new SpannableString(" \n" + sTabTitles[position]);
			ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);

			sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			return sb;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
	
	private class GetData extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... p) {
			ContentValues parameters = new ContentValues();
			
			parameters.put("Brand", sBrand);
			parameters.put("Vendor", sVendor);
			parameters.put("DateRange", sDateRange);
			parameters.put("Audits", sAudits);
			parameters.put("AuditCode", sAuditCode);
			
			Log.e("KeyStats", sBrand + " " + sVendor + " " + sDateRange + " " + sAudits + " " + sAuditCode);
			
			// The fields read here were set in onCreate before the task started; the response text
			// goes to onPostExecute.
			return API.POST("quonda2/key-stats.php", parameters, false); 
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The user left the screen before the answer came: there is nothing left to fill.
			if (isDestroyed()) return;

			try {
				// A response that is not a JSON object, or lacks a key read below, lands in the
				// JSONException toast.
				JSONObject jKeystats = new JSONObject(result);

				if (jKeystats.getString("Status").equalsIgnoreCase("OK")) {
					//Basic Info
					String sBrand = jKeystats.getString("Brand");
					String sVendor = jKeystats.getString("Vendor");
					String sPo = jKeystats.getString("Po");
					String sAdditionalPos = jKeystats.getString("AdditionalPos");
					String sStyle = jKeystats.getString("Style");
					String sSampleSize = jKeystats.getString("SampleSize");
					String sDefective = jKeystats.getString("Defective");
					String sSketch = jKeystats.getString("Sketch");

					//Update template
					((TextView) findViewById(R.id.tvBrand)).setText(Html.fromHtml("<b>Brand:</b> " + sBrand));
					((TextView) findViewById(R.id.tvVendor)).setText(Html.fromHtml("<b>Vendor:</b> " + sVendor));
					((TextView) findViewById(R.id.tvPo)).setText(Html.fromHtml("<b>PO #</b> " + sPo));
					((TextView) findViewById(R.id.tvStyle)).setText(Html.fromHtml("<b>Style #</b> " + sStyle));
					
					//Skip sample and defective status in delete mode
					if (!sDelete.equalsIgnoreCase("Y")) ((TextView) findViewById(R.id.tvSampleSize)).setText(Html.fromHtml("<b>" + sDefective + "</b> out of <b>" + sSampleSize + "</b> Defective"));
					
					if (sAdditionalPos != null && !sAdditionalPos.equalsIgnoreCase("")) {						
						findViewById(R.id.ivPos).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.tvAdditionalPos)).setText(Html.fromHtml("<b>Audit POs:</b><br />" + sPo + sAdditionalPos));
					}
					
					ImageView ivSketch = (ImageView) findViewById(R.id.ivSketch);

					Glide.with(DefectImages.this)
						.load(sSketch)
						.signature(new ObjectKey(sSketch))
						.thumbnail(0.2f)
						.placeholder(R.mipmap.no_image)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(ivSketch);

					// A URL containing default.jpg gets no tap handler, so it cannot open in the
					// full picture view.
					if (!sSketch.contains("default.jpg")) {
						ivSketch.setContentDescription(sSketch);
						ivSketch.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ImageView image = (ImageView) v;
								Intent intent = new Intent(DefectImages.this, Picture.class);

								// The full picture view gets the URL through the content
								// description set above.
								intent.putExtra("Picture", image.getContentDescription().toString());

								startActivity(intent);
							}
						});
					}
					
					//Pictures
					sDefects = jKeystats.getJSONArray("Defects").toString();
					sPacking = jKeystats.getJSONArray("Packing").toString();
					sLabs = jKeystats.getJSONArray("Labs").toString();
					sMisc = jKeystats.getJSONArray("Misc").toString();
					
					// Get the ViewPager and set it's PagerAdapter so that it can display items
				    ViewPager vpDefectTabs = (ViewPager) findViewById(R.id.vpTabs);
					DefectTabsAdapter defectPagerAdapter = new DefectTabsAdapter(getSupportFragmentManager(), DefectImages.this);
				       
					vpDefectTabs.setAdapter(defectPagerAdapter);
					// With a limit of 4 and four pages, every tab stays alive once it has been
					// created.
					vpDefectTabs.setOffscreenPageLimit(4);
				      
					// Give the TabLayout the ViewPager				    
					((TabLayout) findViewById(R.id.tlTabs)).setupWithViewPager(vpDefectTabs);
				} else {					
					Toast.makeText(getBaseContext(), jKeystats.getString("Message"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}

			try {
				// Errors from hiding or dismissing are ignored, so none can escape onPostExecute.
				pbLoading.hide();
				pbLoading.dismiss();
			} catch (Exception e) {}
		}
	}
}
