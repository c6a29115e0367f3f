/*
 * Turns a list of SettingsFragment.SettingsOptions into rows of Spanish titles. getView reuses a
 * recycled row when one is given and rewrites only its title. The title comes from
 * getNameSettingsOptions, which maps each listed option to a fixed label.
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
 * Gestiona el LayoutSettings
 * 
 *
 */
public class CustomAdapterSettings extends BaseAdapter {
	Context context;
	ArrayList<SettingsFragment.SettingsOptions> items = new ArrayList<SettingsFragment.SettingsOptions>();

	CustomAdapterSettings(Context context, ArrayList<SettingsFragment.SettingsOptions> items) {
		this.context = context;
		this.items = items;


	}
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}



	/**
	 * Reusing convertView is enough here because the title is the only thing a row shows, and it
	 * is set again on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.custom_adapter_settings, null);

		}else {
			view = convertView;
		}
		TextView title = (TextView) view.findViewById(R.id.titleSettings);
		title.setText(getNameSettingsOptions(items.get(position)));
		return view;
	}
	/**
	 * Static, so the same label can be had without an adapter. Any option with no case here gives
	 * null, which setText shows as empty text.
	 */
	public static String getNameSettingsOptions(SettingsFragment.SettingsOptions option){
		switch (option) {
		case DETAIL:
			return "Detalles cuenta";
		case SUBJECTS:
			return "Mis asignaturas";
		case CENTERS:
			return "Centro favorito";
		case WALLET:
			return "Recargar monedero";
		case WALLET_LASTEST_MOVEMENTS:
			return "Ultimos movimientos";
		case HISTORICAL:
			return "Historial";
		case NOTIFICATIONS:
			return "Notificaciones";
		case GENERAL_TERMS_OF_USE:
			return "Condiciones generales de uso";
		case NOTICE_AND_PRIVACY_POLICY:
			return "Aviso y política de privacidad";
		default:
			return null;
		}
	}
	/**
	 * Every row reports id 0, whatever the option.
	 */
	public long getItemId(int position) {
		return 0;
	}

}
