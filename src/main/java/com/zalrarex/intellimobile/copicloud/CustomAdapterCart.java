/*
 * Shows cart entries in a list and keeps the surrounding screen in step with them. Each row shows
 * the entry's title and price, and every row drawn recomputes the cart total into the superView's
 * total field. Removing a row deletes it from the list passed in, refreshes the list and calls
 * check. check swaps to the empty-cart image once nothing is left and asks MainActivity to reload
 * its cart count. superView must contain the cart image, the cart list and the total field, which
 * the methods here look up.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adaptador para la lista del carro..
 */
public class CustomAdapterCart extends BaseAdapter {

    private String TAG = "NewCopicloud";

    /**
     * Held by reference, not copied, so removals here change the caller's list.
     */
    ArrayList<CopiPrint> rowItem;
    MainActivity context;
    View superView;
    CustomAdapterCart(MainActivity context, ArrayList<CopiPrint> rowItem, View superView) {
        this.context = context;
        this.rowItem = rowItem;
        this.superView = superView;
    }


    @Override
    public int getCount() {
        return rowItem.size();
    }

    @Override
    public Object getItem(int i) {
        return rowItem.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the first index holding an item equal to item i, which is i unless an earlier
        // entry is equal to it.
        return rowItem.indexOf(getItem(i));
    }

    /**
     * Permite cambiar dinámicamente la vista
     */
    public void check(){
        if(rowItem.size()==0){
            ImageView img_cart = (ImageView)superView.findViewById(R.id.imgCart);
            RelativeLayout cart_list = (RelativeLayout)superView.findViewById(R.id.cart);
            img_cart.setVisibility(View.VISIBLE);
            cart_list.setVisibility(View.GONE);
        }
        // Runs on every call, not only when the cart has become empty.
        context.loadNumCart();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_adapter_cart, null);
        }

        ImageView img_cart = (ImageView)superView.findViewById(R.id.imgCart);
        RelativeLayout cart_list = (RelativeLayout)superView.findViewById(R.id.cart);

        // MUESTRA LA LISTA O LA IMAGEN DE CARRO VACÍO
        if(rowItem.size() > 0){
            img_cart.setVisibility(View.GONE);
            cart_list.setVisibility(View.VISIBLE);
        }else{
            img_cart.setVisibility(View.VISIBLE);
            cart_list.setVisibility(View.GONE);
        }

        TextView txtTitleLeft = (TextView) convertView.findViewById(R.id.titleImpresionLEFT);
        TextView txtTitleRight = (TextView) convertView.findViewById(R.id.titleImpresionRIGHT);
        ImageButton removeButtonFromcart = (ImageButton) convertView.findViewById(R.id.removeButtonFromCart);
        removeButtonFromcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(rowItem.size()>0){
                    rowItem.remove(position); // DE LA MEMORIA
                    // Notified before check so the list redraws, and the total is recomputed, from
                    // the shortened list.
                    notifyDataSetChanged();

                    check();

                }
            }
        });
        if(rowItem.get(position).type == CopiPrint.PrintOptions.FILE) {
            txtTitleLeft.setText(rowItem.get(position).file.name);
        }else if(rowItem.get(position).type == CopiPrint.PrintOptions.NOTE) {
            txtTitleLeft.setText(rowItem.get(position).note.name);
        }else if(rowItem.get(position).type == CopiPrint.PrintOptions.PHOTO){
            txtTitleLeft.setText("Fotos");
        }

        if(rowItem.get(position).validPrice) {
            // final_price must parse as a number. It is shown with two decimals in the default
            // locale, so "3.5" appears as 3.50€ or 3,50€.
            txtTitleRight.setText(String.format("%.2f", Float.parseFloat(rowItem.get(position).final_price)) + "€");
        }else{
            txtTitleRight.setText("---€");
        }
        // The total is recomputed on every row drawn.
        calcular_y_establecer();
        return convertView;
    }

    public void calcular_y_establecer(){

        Log.d(TAG, "CALCULAR PRECIO");

        TextView txt_precio = (TextView) superView.findViewById(R.id.precio_total);
        txt_precio.setVisibility(View.VISIBLE);
        double precio = 0;
        boolean invalid = false;
        // Sums only valid prices, and any invalid entry adds a " + ---" suffix. With valid prices
        // 2 and 1.5 and one invalid entry, the text is 3.50€ + --- (decimal mark per locale).
        for(int i = 0; i < rowItem.size(); i++){
            if(rowItem.get(i).validPrice) {
                precio += Double.valueOf(rowItem.get(i).final_price);
            }else{
                invalid = true;
            }
        }
        Log.d(TAG, "CALCULAdo " + precio);
        if(invalid) {

                Log.d(TAG, "CALCULAdo "+precio+"€ + ---");
                txt_precio.setText(String.format("%.2f", Float.parseFloat(precio + "")) + "€ + ---");

        }else{

            Log.d(TAG, "CALCULAdo "+precio+"€");
            txt_precio.setText(String.format("%.2f", Float.parseFloat(precio + "")) + "€");
        }
    }
}
