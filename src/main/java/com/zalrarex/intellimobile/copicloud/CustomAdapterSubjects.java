/*
 * Lists subjects by name, each with a button that deletes it. The click first asks the Dashboard
 * instance to delete the subject by id, then drops it from the shared list and redraws. Rows are
 * reused when convertView is given, with the title and click handler set again each time.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Gestiona el LayoutSubjects
 * 
 *
 */
public class CustomAdapterSubjects extends BaseAdapter {
	Context context;
	ArrayList<Subject> rowItem = new ArrayList<Subject>();
	private String TAG = "NewCopicloud";
	Dashboard dash;

	CustomAdapterSubjects(Context context, ArrayList<Subject> rowItem) {
		this.context = context;
		this.rowItem = rowItem;
		// Fetched once here and used by every row's delete button.
		this.dash = Dashboard.getInstance(context);
	}
	public int getCount() {
		return rowItem.size();
	}
	public Object getItem(int position) {
		return rowItem.get(position);
	}
	public long getItemId(int position) {
		// indexOf uses equals, so for equal duplicates this gives the first one's index rather
		// than position.
		return rowItem.indexOf(getItem(position));
	}
	/**
	 * position is final so the click handler can capture it; because the handler is set anew on
	 * every bind, a reused row never acts on its old position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.custom_adapter_subjects, null);

		}else {
			view = convertView;
		}
		
		TextView title = (TextView) view.findViewById(R.id.title);
		ImageButton addRemoveButton = (ImageButton) view.findViewById(R.id.add_remove_button);
		addRemoveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network the click does nothing.
				if(Internet.checkNetworkStatus(context)){
					try{
						// The local row is removed only after deleteSubject returns. If it throws,
						// the error is logged and the list stays as it was.
						dash.deleteSubject(rowItem.get(position).id);
						rowItem.remove(position);
						notifyDataSetChanged();
					}catch(Exception e){
						Log.d(TAG, "Error " + e);
					}
				}
			}
		});

		title.setText(rowItem.get(position).name);
		return view;
	}




}
