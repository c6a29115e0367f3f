/*
 * Shows printers as rows with each printer's place, and adds its reasons in red when its elegible
 * flag is false. getView inflates a new row on every call, and reload swaps the backing list and
 * asks the attached view to redraw.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Gestiona el LayoutPrinter
 * 
 *
 */
public class CustomAdapterPrinter extends BaseAdapter {
	Context context;
	ArrayList<AutoPrinter> items = new ArrayList<AutoPrinter>();

	CustomAdapterPrinter(Context context, ArrayList<AutoPrinter> items) {
		this.context = context;
		this.items = items;
	}
	public int getCount() {
		return items.size();
	}
	// Reload the adapter with the given printers
	public void reload(ArrayList<AutoPrinter> contextPrinters) {
		// The list is kept by reference, so later edits to it also reach the rows.
		this.items = contextPrinters;
		notifyDataSetChanged();
	}
	public Object getItem(int position) {
		return items.get(position);
	}
	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.custom_adapter_printer,null);
		AutoPrinter auxPrinters = items.get(position);
		TextView location = (TextView) rowView.findViewById(R.id.printerLocation);
		location.setText(auxPrinters.place);
		// For eligible printers, the reasons view is left as the layout defines it.
		if(!auxPrinters.elegible){
			TextView reasons = (TextView) rowView.findViewById(R.id.placeandreasonList);
			reasons.setText(auxPrinters.getReasons());
			reasons.setVisibility(View.VISIBLE);
			reasons.setTextColor(context.getResources().getColor(R.color.red));
		}
		return rowView;
	}

}
