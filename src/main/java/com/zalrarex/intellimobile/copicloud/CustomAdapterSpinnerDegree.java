/*
 * Spinner adapter for Degree items that shows each degree's name. getView and getDropDownView both
 * route to getCustomView, so the closed spinner and the open list look alike, and each call
 * inflates a fresh row.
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

/**
 * Implementa un spinner personalizado para el area de estudio
 * 
 *
 */
public class CustomAdapterSpinnerDegree extends ArrayAdapter {

		private String TAG = "NewCopicloud";
		private List<Degree> objects;
		private Context context;

		public CustomAdapterSpinnerDegree(Context context, int textViewResourceId, List<Degree> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;		
			this.context = context;
		}
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomView(position, cnvtView, prnt);
		}
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
			return getCustomView(pos, cnvtView, prnt);
		}
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Not attached to parent, since attachToRoot is false; parent only supplies layout
			// params.
			View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_degree, parent, false);
			try{
				TextView main_text = (TextView) mySpinner
						.findViewById(R.id.degree);
				main_text.setText(objects.get(position).name);
			}catch(Exception e){
				// A missing view or a position outside objects is logged, and an empty row is
				// returned instead of an exception.
				Log.d(TAG,"Error customSpinner " + e);
			}
			return mySpinner;
		}
	}
