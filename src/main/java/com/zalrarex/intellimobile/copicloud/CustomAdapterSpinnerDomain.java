/*
 * Spinner adapter for Domain items that shows each domain's description. setDomains lets the list
 * be replaced after construction. The closed spinner and the drop-down both use getCustomView,
 * which inflates a new row per call.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomAdapterSpinnerDomain extends ArrayAdapter{
		private String TAG = "NewCopicloud";
		private List<Domain> objects;
		private Context context;

		public CustomAdapterSpinnerDomain(Context context, int textViewResourceId, List<Domain> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;		
			this.context = context;
		}
		
		/**
		 * Only this class's list is replaced; getCount reads it, so the rows follow the new list.
		 */
		public void setDomains(List<Domain> contextDomians){
			this.objects = contextDomians;
			Log.d(TAG, "ITEMS " + objects);
			// Makes the attached spinner ask again for the count and rows of the new list.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Inherited members such as getItem still read the list passed to the ArrayAdapter
			// constructor, not one set later through setDomains.
			return objects.size();
		}

		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "SHOWWWWWW");
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row on each call, not attached to parent since attachToRoot is false.
			View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_domain, parent, false);
			try{
				Log.d(TAG, "ITEM** " + objects.get(position).description);
				TextView main_text = (TextView) mySpinner.findViewById(R.id.domain);
				main_text.setText(objects.get(position).description);	
			}catch(Exception e){
				// If a description is missing or the position is out of range, the failure is
				// logged and the row is returned blank.
				Log.d(TAG,"Error customSpinner " + e);
			}
			return mySpinner;
		}
	}
