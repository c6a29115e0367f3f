/*
 * Spinner adapter for Course items that shows each course's name. The closed spinner and its
 * drop-down share getCustomView, which inflates a new row each time rather than reusing
 * convertView.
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

public class CustomAdapterSpinnerCourse  extends ArrayAdapter{
	private String TAG = "NewCopicloud";
	private List<Course> objects;
	private Context context;

	public CustomAdapterSpinnerCourse(Context context, int textViewResourceId, List<Course> objects) {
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
		// Inflated against parent for its layout params but not attached, since attachToRoot is
		// false.
		View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_course, parent, false);
		try{
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.course);
			main_text.setText(objects.get(position).name);
		}catch(Exception e){
			// Failures are only logged; the spinner still gets a row, just without the course
			// name.
			Log.d(TAG,"Error customSpinner " + e);
		}
		return mySpinner;
	}
}
