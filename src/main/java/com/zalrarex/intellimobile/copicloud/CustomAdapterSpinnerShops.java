/*
 * Spinner adapter for Center items used as shops. It shows each name, in red when that entry's
 * error field is not null. Both the closed spinner and the drop-down go through getCustomView,
 * which inflates a new row every call.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Implementa un spinner personalizado para las tiendas
 * 
 *
 */
public class CustomAdapterSpinnerShops extends ArrayAdapter{

	private String TAG = "NewCopicloud";
	private List<Center> objects;
	private Context context;

	public CustomAdapterSpinnerShops(Context context, int textViewResourceId, List<Center> objects) {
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
		// Because each row is freshly inflated, a red colour from an earlier row can't carry over,
		// so the colour never needs resetting.
		View mySpinner = inflater.inflate(R.layout.custom_adapter_spinner_shops, parent, false);
		try{
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.name);
			main_text.setText(objects.get(position).name);
			// Any non-null error marks the entry, whatever its content.
			if(objects.get(position).error != null){
				main_text.setTextColor(Color.RED);
			}
		}catch(Exception e){
			// On failure the row is still returned, with whatever text and colour were set before
			// the throw.
			Log.d(TAG,"Error customSpinnerShop " + e);
		}
		return mySpinner;
	}
}
