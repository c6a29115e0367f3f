/*
 * Shows balance movements as rows with their creation time, amount in euros and a Spanish
 * description. A negative amount is red and names the order it was spent on. A zero or positive
 * amount is green and says whether the balance was topped up directly or through a prepayment.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapterMovements extends BaseAdapter {

    ArrayList<Movement> items = new ArrayList<>();
    Context context;

    CustomAdapterMovements(Context context, ArrayList<Movement> items2) {
        this.context = context;
        this.items = items2;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when one is given; every field is set again below, so nothing from
        // the previous row stays.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.custom_adapter_movements, null);
        }

        Movement movement = this.items.get(i);
        TextView txt_date = (TextView) view.findViewById(R.id.date);
        txt_date.setText(movement.creation_datetime);

        TextView txt_amount = (TextView) view.findViewById(R.id.amount);
        // Example: an amount_number of -2.5 shows "-2.50€".
        txt_amount.setText(String.format("%.2f", movement.amount_number)+"€");

        TextView txt_info = (TextView) view.findViewById(R.id.info);
        //si el amount es negativo
        if (movement.amount_number < 0){
            txt_amount.setTextColor(context.getResources().getColor(R.color.red));
            txt_info.setText("Consumido en el pedido "+movement.order);
        }else{
            txt_amount.setTextColor(context.getResources().getColor(R.color.green));
            // Only the exact string "None" means a plain top-up. A null prepayment, or any other
            // value, shows the prepayment text.
            if ("None".equals(movement.prepayment)){
                txt_info.setText("Incremento de saldo");
            }else{
                txt_info.setText("Incremento de saldo a través de prepago");
            }

        }

        return view;
    }

}
