/*
 * Fills a list of centres. Each row shows the centre's name, a favourite icon when its id
 * numerically equals id_shop_fav, and enabled or disabled icons for home delivery, cash and wallet
 * payment, shop pickup and self-service, all read from the Center object. reload swaps in a new
 * list and redraws.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// ADAPTADOR para cargar en los listView de los centros, la información de cada centro

public class CustomAdapterCenter extends BaseAdapter {

    // CONTEXTO
    Context context;

    // ARRAY DE CENTROS
    ArrayList<Center> items = new ArrayList<>();

    // GESTOR DE DASHBOARD
    Dashboard dash;

    // CENTRO FAV
    String id_shop_fav;

    CustomAdapterCenter(Context context, ArrayList<Center> items, String id_shop_fav) {
        this.context = context;
        // Kept by reference; reload replaces it as a whole rather than editing it.
        this.items = items;
        this.id_shop_fav = id_shop_fav;

        // TOMA INSTANCIA del DASHBOARD
        this.dash = Dashboard.getInstance(this.context);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void reload(ArrayList<Center> items){
        this.items = items;
        // Needed so the list redraws with the new items.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // INFLA LA VISTA
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so nothing from another
        // centre carries over, and the favourite icon only needs setting when it matches.
        convertView = mInflater.inflate(R.layout.custom_adapter_center, null);

        // NOMBRE DEL CENTRO
        final Center tmp_center = items.get(position);
        TextView txtName = (TextView) convertView.findViewById(R.id.nameCenter);
        ImageView iconFav = (ImageView) convertView.findViewById(R.id.iconFav);

        // Both ids are parsed as ints, so "07" matches "7". Each must be a numeric, non-null
        // string, or parseInt throws NumberFormatException.
        if (Integer.parseInt(tmp_center.id) == Integer.parseInt(id_shop_fav)) {
            iconFav.setVisibility(View.VISIBLE);
        }

        txtName.setText(tmp_center.name);

        //Comprobamos que modos de recogida y de pago tiene cada centro para agregar una imagen u otra
        ImageView delivery = (ImageView) convertView.findViewById(R.id.truck_icon);
        ImageView shop = (ImageView) convertView.findViewById(R.id.shop_icon);
        ImageView autoservice = (ImageView) convertView.findViewById(R.id.autoservice_icon);
        ImageView cash = (ImageView) convertView.findViewById(R.id.cash_icon);
        ImageView wallet = (ImageView) convertView.findViewById(R.id.wallet_icon);

        // Every icon gets an explicit enabled or disabled image. Delivery reads a boolean field,
        // the payment icons use hasSelectedPaymentMethod, and the pickup icons use
        // serviceTypeOnArray, each with the string key shown.
        if(tmp_center.service_type_home_delivery){
            delivery.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_enabled));
        }else{
            delivery.setImageDrawable(context.getResources().getDrawable(R.drawable.delivery_disabled));
        }

        if(tmp_center.hasSelectedPaymentMethod("cash"))
            cash.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cash_enabled));
        else
            cash.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_cash_disabled));


        if(tmp_center.hasSelectedPaymentMethod("wallet"))
            wallet.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wallet_enabled));
        else
            wallet.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wallet_disabled));

        if(tmp_center.serviceTypeOnArray("shop"))
            shop.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_shop_enabled));
        else
            shop.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_shop_disabled));

        if(tmp_center.serviceTypeOnArray("selfservice"))
            autoservice.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_selfservice_enabled));
        else
            autoservice.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_selfservice_disabled));


        return convertView;
    }

}
