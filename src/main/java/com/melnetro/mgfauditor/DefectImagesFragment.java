/*
 * A fragment that shows one tab of an audit: either a list of defects or a grid of picture URLs,
 * both parsed from the JSON text passed in through newInstance. onCreate copies the tab number,
 * data, audit code and delete flag out of the arguments. onCreateView then picks the grid layout
 * for tabs above 1 and the list layout otherwise, and binds an adapter over a field-held list.
 * Tapping a picture opens the Picture activity with its URL. Tapping the delete icon stores which
 * item was hit in a field, shows a progress box and starts an AsyncTask; when the server replies
 * with status OK, that task removes the item from the same list the adapter reads.
 */
package com.melnetro.mgfauditor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectImagesFragment extends Fragment
{
	/**
	 * Selects the mode: above 1 gives the picture grid, 1 or less gives the defect list. Values 2,
	 * 3 and 4 also choose the empty-grid message and the Type sent when a picture is deleted.
	 */
	private int iTab;
	/**
	 * JSON array text. In grid mode each element becomes a picture URL; in list mode each element
	 * is an object with the keys read in onCreateView.
	 */
	private String sData = "";
	private View vRoot = null;
	private GridView gvPictures;
	/**
	 * Backs ImageAdapter directly; DeletePicture removes entries from it by index, so both must
	 * keep reading this one list.
	 */
	private ArrayList<String> sPictures = new ArrayList<String>();
	/**
	 * Handed to DefectsAdapter as its backing list, so removing a row through the adapter also
	 * removes it from here.
	 */
	private Vector<DefectRow> vCustomList;
    private String sAuditCode = "";
    /**
     * Delete icons stay visible only when this equals "Y", ignoring case; any other value hides
     * them on every bind.
     */
    private String sDelete = "";
    /**
     * Shown on a delete tap and closed in the matching onPostExecute. A second tap before the
     * first reply replaces the reference, so the first box is not closed by this field.
     */
    private ProgressBox pbLoading;
    /**
     * The table holding the last tapped defect delete icon; DeleteDefect reads the defect id back
     * from it.
     */
    private TableLayout tlDefectRow = null;
    /**
     * Index into sPictures of the last tapped picture delete icon, used once the server confirms.
     */
    private int iGridPosition = 0;

	/**
	 * Packs the four values into the arguments Bundle, which the framework restores when it
	 * recreates the fragment, so onCreate reads them from there rather than from fields.
	 */
	public static DefectImagesFragment newInstance(int Tab, String Data, String AuditCode, String Delete)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("Tab", Tab);
		bundle.putString("Data", Data);
		bundle.putString("AuditCode", AuditCode);
		bundle.putString("Delete", Delete);
		DefectImagesFragment fragment = new DefectImagesFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Expects the arguments set by newInstance; a fragment created without them has none to
		// read here.
		iTab = getArguments().getInt("Tab");
		sData = getArguments().getString("Data");
		sAuditCode = getArguments().getString("AuditCode");
		sDelete = getArguments().getString("Delete");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(iTab > 1)
		{
			vRoot = inflater.inflate(R.layout.defect_images_grid, container, false);
			gvPictures = (GridView) vRoot.findViewById(R.id.gvPictures);
			
			try
			{
				// Cleared because the field outlives the view, and onCreateView can run again on
				// the same instance; without this the pictures would be appended twice.
				sPictures.clear();
				// A malformed array throws in this constructor before any entry is added, so the
				// list stays empty and the "not found" message is shown.
				JSONArray jsonPictures = new JSONArray(sData);
				
				for(int i = 0; i < jsonPictures.length(); i++)
				{
					// toString gives the text of a JSON string, or the JSON text of a number or
					// object.
					sPictures.add(jsonPictures.get(i).toString());
				}
			}
			catch (JSONException jsonE) {}

			if(sPictures.size() == 0)
			{
				gvPictures.setVisibility(View.GONE);
				((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);

				// A tab above 4 falls through all three branches and keeps the message text from
				// the layout.
				if(iTab == 2)
					((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Packing Image Found");
				else if(iTab == 3)
					((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Lab Report/Specs Sheet Found");
				else if(iTab == 4)
					((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Misc. Image Found");
			}
			else
			{
				gvPictures.setVisibility(View.VISIBLE);
				((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
				
				// The adapter reads sPictures on every bind, so later removals appear after the
				// grid is invalidated.
				gvPictures.setAdapter(new ImageAdapter(getActivity()));
			}
		}
		else
		{
			vRoot = inflater.inflate(R.layout.defect_images_list, container, false);
			// A new Vector on each call, so a recreated view does not repeat rows.
			vCustomList = new Vector<DefectRow>();
			ListView lvDefects = (ListView) vRoot.findViewById(R.id.lvDefects);
			
			try
			{
		        // Any missing key throws out of the loop but keeps the rows built before it. For
		        // example, if the third object lacks "Vendor", two rows are shown.
		        JSONArray jsonDefects = new JSONArray(sData);
		        
		        for (int i = 0; i < jsonDefects.length(); i++)
		        {
		        	String sDefectType = jsonDefects.getJSONObject(i).getString("DefectType");
		        	String sDefectsCount = jsonDefects.getJSONObject(i).getString("DefectsCount");
		            String sDefectName = jsonDefects.getJSONObject(i).getString("DefectName");
		            String sDefectArea = jsonDefects.getJSONObject(i).getString("DefectArea");
		            String sDefectNature = jsonDefects.getJSONObject(i).getString("DefectNature");
		            String sLine = jsonDefects.getJSONObject(i).getString("Line");
		            String sPicture = jsonDefects.getJSONObject(i).getString("Picture");
		            String sVendor = jsonDefects.getJSONObject(i).getString("Vendor");
		            String sBrand = jsonDefects.getJSONObject(i).getString("Brand");
		            String sPo = jsonDefects.getJSONObject(i).getString("Po");
		            String sStyle = jsonDefects.getJSONObject(i).getString("Style");
		            String sId = jsonDefects.getJSONObject(i).getString("Id");
		            
		            DefectRow defectRow = new DefectRow(sDefectType, sDefectsCount, sDefectName, sDefectArea, sDefectNature, sLine, sPicture, sVendor, sBrand, sPo, sStyle, sId);
		            vCustomList.add(defectRow);
		        }
		    }
		    catch (JSONException e) {}
			
			// Empty covers both an empty array and JSON that failed before the first row.
			if(vCustomList.size() == 0)
			{
				lvDefects.setVisibility(View.GONE);
				((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);
			}
			else
			{
				lvDefects.setVisibility(View.VISIBLE);
				((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.GONE);
				
				// The text view id is what ArrayAdapter's own getView would fill in; the getView
				// override below fills every field itself.
				DefectsAdapter defectsAdapter = new DefectsAdapter(getActivity(), R.layout.defect_images_list_view, R.id.tvDefectType, vCustomList);
				lvDefects.setAdapter(defectsAdapter);
			}
		}

		return vRoot;
	}

	/**
	 * Grid adapter over the fragment's sPictures; an item is a URL string and its id is its
	 * position.
	 */
	@SuppressWarnings("rawtypes")
    public class ImageAdapter extends BaseAdapter
	{
		private Context mContext;
		
		public ImageAdapter(Context c)
		{
			mContext = c;
		}
		
		public int getCount()
		{
			return sPictures.size();
		}
		
		public Object getItem(int position)
		{
			return sPictures.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			
			// Inflates and tags a ViewHolder only for new cells; recycled cells reuse the holder
			// stored in their tag.
			if(convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.defect_images_grid_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			
			ImageView ivPicture = viewHolder.getPicture();
			ImageView ivDelete = viewHolder.getDelete();
			
			// Resets to the placeholder first so a recycled cell does not briefly show the
			// previous picture.
			ivPicture.setImageResource(R.mipmap.no_image);
			// The picture keeps its URL for the click handler. The delete icon keeps its position
			// as text and its URL as its tag, so the shared click code reads everything from the
			// tapped view.
			ivPicture.setContentDescription(sPictures.get(position));
			ivDelete.setContentDescription(String.valueOf(position));
			ivDelete.setTag(sPictures.get(position));
			
			// Never set back to VISIBLE; because sDelete does not change during the fragment's
			// life, every cell agrees.
			if(!sDelete.equalsIgnoreCase("Y"))
				ivDelete.setVisibility(View.GONE);
			
			// The cache signature is the URL string itself. A thumbnail at 0.2 of full size loads
			// first, and the result cross-fades over the placeholder.
			@SuppressWarnings("unchecked")
			RequestBuilder<Drawable> builder = Glide.with(getActivity()).load(sPictures.get(position)).signature(new ObjectKey(sPictures.get(position))).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(DrawableTransitionOptions.withCrossFade());
			
			builder.into(ivPicture);
			
			// Listeners are set again on every bind and read the URL from the view, so a recycled
			// cell opens its current picture.
			ivPicture.setOnClickListener(new View.OnClickListener()
			{
	            public void onClick(View v)
				{
					Intent conInt = new Intent(getActivity(), Picture.class);
					conInt.putExtra("Picture", ((ImageView) v).getContentDescription().toString());
					startActivity(conInt);
	            }
	        });
			
			ivDelete.setOnClickListener(new View.OnClickListener()
			{
	            public void onClick(View v)
				{
					// The position comes back as text; for example "3" gives iGridPosition 3,
					// which is removed only after the server answers OK.
					String sPosition = ((ImageView) v).getContentDescription().toString();
					String sPictureUrl = (String) ((ImageView) v).getTag();
					
					iGridPosition = Integer.valueOf(sPosition);
					
					pbLoading = ProgressBox.show(getActivity());
					new DeletePicture().execute(new String[] { sPictureUrl } );
	            }
	        });
			
			return convertView;
		}
		
		/**
		 * Finds each child view on first use and caches it, so repeated binds avoid findViewById.
		 */
		private class ViewHolder
		{
			private View vItemView;
			private ImageView ivPicture = null;
			private ImageView ivDelete = null;

			public ViewHolder(View vView)
			{
				vItemView = vView;
			}

			public ImageView getPicture()
			{
				if(ivPicture == null)
					ivPicture = vItemView.findViewById(R.id.ivPicture);
				return ivPicture;
			}

			public ImageView getDelete()
			{
				if(ivDelete == null)
					ivDelete = vItemView.findViewById(R.id.ivDelete);
				return ivDelete;
			}
		}
	}
	
	/**
	 * Sends a picture deletion and, on status OK, removes sPictures[iGridPosition] and refreshes
	 * the grid.
	 */
	private class DeletePicture extends AsyncTask<String, Void, String>
	{
		@Override
	    protected String doInBackground(String... Picture)
		{
	    	ContentValues values = new ContentValues();
	    	values.put("Picture", Picture[0]);
	    	values.put("AuditCode", sAuditCode);
	    	// Tab 2 maps to PACK and tab 3 to LAB; every other tab, including 4, is sent as MISC.
	    	values.put("Type", iTab==2 ? "PACK" : iTab==3 ? "LAB" : "MISC");
	        return API.POST("quonda2/delete-audit-picture.php", values, false);
		}
	
		@Override
	    protected void onPostExecute(String Result)
		{
			try
			{
				// The reply must be JSON with Message and Status; anything else lands in the catch
				// and shows the generic error toast.
				JSONObject json = new JSONObject(Result);
				String Message = json.getString("Message");
				// The server's message is shown before Status is checked, so it appears on failure
				// too.
				Toast.makeText(getActivity(), Message, Toast.LENGTH_LONG).show();

				String Status = json.getString("Status");
				if(Status.equalsIgnoreCase("OK"))
				{
					// Removing by index shifts the later pictures down. invalidateViews rebinds
					// the visible cells so their stored positions match again; for example,
					// deleting index 1 of [a, b, c] leaves c at position 1.
					sPictures.remove(iGridPosition);
					gvPictures.invalidateViews();
					
					// Mirrors the empty-grid handling in onCreateView once the last picture is
					// gone.
					if(sPictures.size() == 0)
					{
						gvPictures.setVisibility(View.GONE);
						((TextView) vRoot.findViewById(R.id.tvMessage)).setVisibility(View.VISIBLE);

						if(iTab == 2)
							((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Packing Image Found");
						else if(iTab == 3)
							((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Lab Report/Specs Sheet Found");
						else if(iTab == 4)
							((TextView) vRoot.findViewById(R.id.tvMessage)).setText("No Misc. Image Found");
					}
				}
			}
			catch (JSONException e)
			{
				Toast.makeText(getActivity(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			try
			{
                // Any exception from closing the box is swallowed so it cannot escape
                // onPostExecute.
                pbLoading.hide();
                pbLoading.dismiss();
            }
			catch(Exception ex){}
	    }
	}

    /**
     * List adapter over vCustomList. Each row shows either a defect-type header or a defect with
     * its picture, switching between two tables in the same recycled view.
     */
    private class DefectsAdapter extends ArrayAdapter<DefectRow>
    {
    	Context context = null;

        public DefectsAdapter(Context context, int layoutResourceId, int textViewResourceId, List<DefectRow> objects)
        {
            super(context, layoutResourceId, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DefectRow defectRow = getItem(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder viewHolder;
            
            if (convertView == null)
            {
            	// Inflated with no parent, so the row root's layout parameters from XML are not
            	// applied.
            	convertView = inflater.inflate(R.layout.defect_images_list_view, null);
            	viewHolder = new ViewHolder(convertView);
            	convertView.setTag(viewHolder);
            }
            else
            	viewHolder = (ViewHolder) convertView.getTag();

            TableLayout tlType = viewHolder.getType();
            TableLayout tlDefect = viewHolder.getDefect();
            
            // An empty Picture marks a header row: only the type table is shown, and the defect
            // table is hidden.
            if(defectRow.sPicture.equalsIgnoreCase(""))
            {
            	viewHolder.getDefectType().setText(defectRow.sDefectType);
            	TextView tvDefectsCount = viewHolder.getDefectsCount();

				// The count is written only when deleting is off; with deleting on, the count view
				// is not touched here.
				if(!sDelete.equalsIgnoreCase("Y"))
					tvDefectsCount.setText(defectRow.sDefectsCount);
	            
	            tlType.setVisibility(View.VISIBLE);
	            tlDefect.setVisibility(View.GONE);
            }
            else
            {
            	// Field values are inserted into the HTML unescaped, so any markup inside them is
            	// rendered too.
            	viewHolder.getDefectName().setText(Html.fromHtml("<b>Defect:</b> " + defectRow.sDefectName));
            	viewHolder.getDefectArea().setText(Html.fromHtml("<b>Area:</b> " + defectRow.sDefectArea));
				TextView tvDefectNature = viewHolder.getDefectNature();
            	tvDefectNature.setText(Html.fromHtml("<b>Nature:</b> " + defectRow.sDefectNature));
            	// Visibility is set in both directions because a recycled row may carry the
            	// previous row's state.
            	if(defectRow.sDefectNature.equalsIgnoreCase(""))
                    tvDefectNature.setVisibility(View.GONE);
                else
                    tvDefectNature.setVisibility(View.VISIBLE);
	            viewHolder.getLine().setText(Html.fromHtml("<b>Line:</b> " + defectRow.sLine));

                TextView tvDefects = viewHolder.getDefects();
                // DefectsCount must be integer text here, or valueOf throws. A count of 1 or less
                // hides the Defects line; a higher one shows it again, as a recycled row may have
                // hidden it.
                int iDefects = Integer.valueOf(defectRow.sDefectsCount);
	            if(iDefects > 1)
	            {
                    tvDefects.setText(Html.fromHtml("<b>Defects:</b> " + defectRow.sDefectsCount));
                    tvDefects.setVisibility(View.VISIBLE);
	            }
	            else
                    tvDefects.setVisibility(View.GONE);

	            ImageView ivPicture = viewHolder.getPicture();
	            // Placeholder reset before loading, as in the grid adapter, to hide the recycled
	            // row's old picture.
	            ivPicture.setImageResource(R.mipmap.no_image);
	            ivPicture.setContentDescription(defectRow.sPicture);
	            
	            ImageView ivDelete = viewHolder.getDelete();
	            // The defect id rides on the delete icon; both the click handler and DeleteDefect
	            // read it from there.
	            ivDelete.setTag(defectRow.sId);
	            
	            @SuppressWarnings("unchecked")
				RequestBuilder<Drawable> builder = Glide.with(getActivity()).load(defectRow.sPicture).signature(new ObjectKey(defectRow.sPicture)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(DrawableTransitionOptions.withCrossFade());
	            
	            builder.into(ivPicture);
	            
	            tlType.setVisibility(View.GONE);
	            tlDefect.setVisibility(View.VISIBLE);
	            
	            if(!sDelete.equalsIgnoreCase("Y"))
	            	ivDelete.setVisibility(View.GONE);
	            
	            ivPicture.setOnClickListener(new View.OnClickListener()
					{
		                public void onClick(View v)
						{
		                	Intent conInt = new Intent(getActivity(), Picture.class);
		                    conInt.putExtra("Picture", ((ImageView) v).getContentDescription().toString());
		                    startActivity(conInt);
		                }
		            });
	            
	            // Rebound on every getView so the handler always acts on the row's current id tag.
	            ivDelete.setOnClickListener(new View.OnClickListener()
	            {
	                public void onClick(View v)
					{
		            	ImageView ivDelete = (ImageView) v;
		                String sDefectId = (String) v.getTag();
		            	
		            	// Walks up three parents, from the icon to its FrameLayout, TableRow and
		            	// TableLayout; a change to that nesting in the row layout makes these
		            	// casts fail.
		            	tlDefectRow = (TableLayout) ((TableRow) ((FrameLayout) ivDelete.getParent()).getParent()).getParent();
		                
		                // Logs the id at error level under the tag "DefectId".
		                Log.e("DefectId", sDefectId);
		        		pbLoading = ProgressBox.show(getContext());
		        		new DeleteDefect().execute(new String[] { sDefectId } );
		            }
		        });
            }

            return convertView;
        }

        /**
         * Same lazy lookup cache as the grid's holder, covering both tables of a defect row.
         */
        private class ViewHolder
        {
        	private View vDefectView;
        	private TableLayout tlType = null;
        	private TableLayout tlDefect = null;
        	private TextView tvDefectType = null;
        	private TextView tvDefectsCount = null;
            private TextView tvDefectName = null;
            private TextView tvDefectArea = null;
            private TextView tvDefectNature = null;
            private TextView tvLine = null;
            private TextView tvDefects = null;
            private ImageView ivPicture = null;
            private ImageView ivDelete = null;

            public ViewHolder(View vView)
            {
            	vDefectView = vView;
            }

            public TableLayout getType()
            {
            	if(tlType == null)
            		tlType = vDefectView.findViewById(R.id.tlType);
            	return tlType;
            }

            public TableLayout getDefect()
            {
            	if(tlDefect == null)
            		tlDefect = vDefectView.findViewById(R.id.tlDefect);
            	return tlDefect;
            }

            public TextView getDefectType()
            {
            	if(tvDefectType == null)
            		tvDefectType = vDefectView.findViewById(R.id.tvDefectType);
            	return tvDefectType;
            }

            public TextView getDefectsCount()
            {
            	if(tvDefectsCount == null)
            		tvDefectsCount = vDefectView.findViewById(R.id.tvDefectsCount);
            	return tvDefectsCount;
            }

            public TextView getDefectName()
            {
            	if(tvDefectName == null)
            		tvDefectName = vDefectView.findViewById(R.id.tvDefectName);
            	return tvDefectName;
            }

            public TextView getDefectArea()
            {
            	if(tvDefectArea == null)
            		tvDefectArea = vDefectView.findViewById(R.id.tvDefectArea);
            	return tvDefectArea;
            }

			public TextView getDefectNature()
			{
				if(tvDefectNature == null)
					tvDefectNature = vDefectView.findViewById(R.id.tvDefectNature);
				return tvDefectNature;
			}

			public TextView getLine()
            {
            	if(tvLine == null)
            		tvLine = vDefectView.findViewById(R.id.tvLine);
            	return tvLine;
            }

            public TextView getDefects()
            {
                if(tvDefects == null)
                    tvDefects = vDefectView.findViewById(R.id.tvDefects);
                return tvDefects;
            }

            public ImageView getPicture()
            {
            	if(ivPicture == null)
            		ivPicture = vDefectView.findViewById(R.id.ivPicture);
            	return ivPicture;
            }

            public ImageView getDelete()
            {
            	if(ivDelete == null)
            		ivDelete = vDefectView.findViewById(R.id.ivDelete);
            	return ivDelete;
            }
        }
    }
    
    /**
     * Holds one parsed defect object as strings, exactly as received.
     */
    private class DefectRow
    {
    	protected String sDefectType;
    	protected String sDefectsCount;
        protected String sDefectName;
        protected String sDefectArea;
        protected String sDefectNature;
        protected String sLine;
        protected String sPicture;
        protected String sVendor;
        protected String sBrand;
        protected String sPo;
        protected String sStyle;
        protected String sId;
        
        protected DefectRow(String DefectType, String DefectsCount, String DefectName, String DefectArea, String DefectNature, String Line, String Picture, String Vendor, String Brand, String Po, String Style, String Id)
        {
        	sDefectType = DefectType;
        	sDefectsCount = DefectsCount;
        	sDefectName = DefectName;
        	sDefectArea = DefectArea;
        	sDefectNature = DefectNature;
            sLine = Line;
            sPicture = Picture;
            sVendor = Vendor;
            sBrand = Brand;
            sPo = Po;
            sStyle = Style;
            sId = Id;
        }

        /**
         * Returns the defect name, which ArrayAdapter uses for its default text and filtering.
         */
        public String toString()
        {
            return sDefectName;
        }
        
        public String getVendor()
        {
        	return sVendor;
        }
        
        public String getBrand()
        {
        	return sBrand;
        }
        
        public String getPo()
        {
        	return sPo;
        }
        
        public String getStyle()
        {
        	return sStyle;
        }
        
        public String getPicture()
        {
        	return sPicture;
        }
    }
    
    /**
     * Sends a defect deletion and, on status OK, removes the matching row through the adapter.
     */
    private class DeleteDefect extends AsyncTask<String, Void, String>
	{
		@Override
	    protected String doInBackground(String... DefectId)
		{
	    	ContentValues values = new ContentValues();
	    	values.put("DefectId", DefectId[0]);
	    	values.put("AuditCode", sAuditCode);
	        return API.POST("quonda2/delete-audit-defect.php", values, false);
		}
	
		@Override
	    protected void onPostExecute(String Result)
		{
			try
			{
				JSONObject json = new JSONObject(Result);
				String Message = json.getString("Message");
				Toast.makeText(getActivity(), Message, Toast.LENGTH_LONG).show();

				String Status = json.getString("Status");
				if(Status.equalsIgnoreCase("OK"))
				{
                    // The row leaves the list too, so that re-bound views (on scrolling) cannot show it again.
                    DefectsAdapter defectsAdapter = (DefectsAdapter) ((ListView) vRoot.findViewById(R.id.lvDefects)).getAdapter();
                    // Matches rows by the id tag on the delete icon inside tlDefectRow. The break
                    // right after removal stops the Vector's iterator from advancing over a list
                    // that just changed, and it also means only the first row with that id is
                    // removed.
                    for (DefectRow defectRow : vCustomList)
                        if (defectRow.sId.equals(tlDefectRow.findViewById(R.id.ivDelete).getTag())) { defectsAdapter.remove(defectRow); break; }
				}
			}
			catch (JSONException e)
			{
				Toast.makeText(getActivity(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			try
			{
                // Closed after every reply, success or not, with exceptions ignored as in
                // DeletePicture.
                pbLoading.hide();
                pbLoading.dismiss();
            }
			catch(Exception ex){}
	    }
	}
}
