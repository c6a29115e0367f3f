/*
 * Spinner adapter for AcademicCourse items that shows each one as its start year, a slash, then
 * its end year. getView and getDropDownView share getCustomView, which inflates a new row each
 * call without using convertView.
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
 * Implementa un spinner personalizado para el curso academico
 * 
 *
 */
public class CustomAdapterSpinnerYear extends ArrayAdapter {

	private String TAG = "NewCopicloud";
	private List<AcademicCourse> objects;
	private Context context;

	public CustomAdapterSpinnerYear(Context context, int textViewResourceId, List<AcademicCourse> objects) {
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
		// Inflated against parent for layout params only; false keeps it unattached.
		View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_year, parent, false);
		try{
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.year);
			// The years are joined by string concatenation, so whatever values the fields hold are
			// printed as is, with "/" between them.
			main_text.setText(objects.get(position).start_year + "/" + objects.get(position).end_year);
		}catch(Exception e){
			// A bad position or missing view is logged, and the row comes back without text.
			Log.d(TAG,"Error customSpinnerShop " + e);
		}
		return mySpinner;
	}
}
