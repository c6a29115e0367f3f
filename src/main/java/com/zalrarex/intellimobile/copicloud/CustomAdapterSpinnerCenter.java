/*
 * Spinner adapter for Center items that shows each center's name, with the same row for the closed
 * spinner and its drop-down. Both getView and getDropDownView hand off to getCustomView, which
 * inflates a new row on each call and ignores convertView.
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
 * Implementa un spinner personalizado para el campus
 * 
 *
 */
public class CustomAdapterSpinnerCenter extends ArrayAdapter {

	private String TAG = "NewCopicloud";
	private List<Center> objects;
	private Context context;

	public CustomAdapterSpinnerCenter(Context context, int textViewResourceId, List<Center> objects) {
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
		// Passing parent lets the row get layout params, while false keeps it from being attached.
		View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_center, parent, false);
		try{
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.center);
			main_text.setText(objects.get(position).name);
		}catch(Exception e){
			// A missing TextView or an out-of-range position is logged, and the row is still
			// returned without text.
			Log.d(TAG,"Error customSpinner " + e);
		}
		return mySpinner;
	}

}
