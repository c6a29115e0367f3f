package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

// ADAPTADOR para cargar la información de los autoservicios disponibles en un listView

public class CustomAdapterAutoservice extends BaseExpandableListAdapter {


    // TABLA DE AUTOSERVICIOS
    private final List<AutoServiceItem> itemList;

    // CONTEXTO
    private final Context context;

    /**
     * Each AutoServiceItem is one group with exactly one child, which shows its jobs. The list is
     * kept by reference, so the caller's list must stay in step with notifications.
     */
    public CustomAdapterAutoservice(Context context, List<AutoServiceItem> itemList) {

        this.itemList = itemList;
        this.context = context;

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolderChild holder;

        // SI NO EXISTE => se crea una nueva vista
        if (convertView == null) {

            // TOMA LA VISTA PRINCIPAL
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout params from the root of the XML are not
            // applied.
            view = inflater.inflate(R.layout.custom_adapter_autoservice_child, null);

            // HOLDER donde se guarda la información
            holder = new ViewHolderChild();
            holder.jobs = (TextView) view.findViewById(R.id.autoserviceValue);
            view.setTag(holder);

        } else {
            // HOLDER donde se guarda la información de la vista
            holder = (ViewHolderChild) view.getTag();
        }

        // AÑADE EL VALOR AL HOLDER
        AutoServiceItem i = getGroup(groupPosition);
        // The child shows the group item's jobs. childPosition is ignored because every group has
        // one child.
        holder.jobs.setText(i.getJobs());

        return view;

    }

    @Override
    public AutoServiceItem getGroup(int groupPosition) {
        return itemList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return itemList.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // ITEM con los datos
        final AutoServiceItem item = getGroup(groupPosition);

        // SI NO EXISTE => se crea una nueva vista
        if (convertView == null) {

            // TOMA LA VISTA
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.custom_adapter_autoservice, null);

            // HOLDER donde se guarda la información
            holder = new ViewHolder();
            holder.location = (TextView) v.findViewById(R.id.location);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.selfservice_status = (TextView) v.findViewById(R.id.selfservice_status);

            v.setTag(holder);

        } else {
            // HOLDER donde se guarda la información de la vista
            holder = (ViewHolder) v.getTag();
        }

        // The print button, its click listener and its enabled state are set for the item shown
        // now, since a recycled view may have shown another one.
        RelativeLayout print = (RelativeLayout) v.findViewById(R.id.printButton);
        TextView status_gone = (TextView) v.findViewById(R.id.status);

        //Boton para imprimir
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AutoServiceExplainActivity.class);
                // The order id and shop reach AutoServiceExplainActivity as the "orderId" and
                // "shop" extras.
                intent.putExtra("orderId",item.id);
                intent.putExtra("shop",item.location);
                context.startActivity(intent);}
        });

        // The button is enabled only when status is "selfservice" and selfservice_status is
        // "ready". An expired order says so; any other, such as "building"/"none" or
        // "selfservice"/"preparing", is not yet available. Both fields must be non-null, because
        // equals is called on them.
        print.setEnabled(true);
        print.setBackgroundResource(0);
        status_gone.setText("");
        if(item.selfservice_status.equals("expired")){
            print.setEnabled(false);
            print.setBackgroundResource(R.drawable.back_button_accent);
            status_gone.setText("Caducado");
        }else if(!item.status.equals("selfservice") || !item.selfservice_status.equals("ready"))
        {
            print.setEnabled(false);
            print.setBackgroundResource(R.drawable.back_button_accent);
            status_gone.setText("Todavía no se encuentra disponible");
        }

        // AÑADE LOS VALORES AL HOLDER
        if (holder != null) {

            if(holder.location!=null){
                holder.location.setText(item.location);

            }
            if(holder.selfservice_status!=null){
                // Any status or sub-status not listed below leaves the text empty.
                String status="";

                    if(item.status.equals("reading")){
                        status = " Estado: Leyendo los datos del pedido";

                    }else if(item.status.equals("building")){
                        status = " Estado: Preparando el pedido";

                    }else if(item.status.equals("selfservice")){

                        if(item.selfservice_status.equals("none")){
                            status = " Estado: No aplicable";
                        }
                        else if(item.selfservice_status.equals("preparing")){
                            status = " Estado: Preparando";

                        }else if(item.selfservice_status.equals("ready")){
                            status = " Estado: Listo para recogida";

                        }else if(item.selfservice_status.equals("picking_up")){
                            status = " Estado: Recogiendo";

                        }else if(item.selfservice_status.equals("released")){
                            status = " Estado: Liberado";

                        }else if(item.selfservice_status.equals("expired")){
                            status = " Estado: Caducado";

                    }
                }

                holder.selfservice_status.setText(status);
            }
            if(holder.date!=null){
                holder.date.setText(item.getDate());
            }
        }

        return v;

    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Fixed value. getChildView reads the group item and never calls getChild.
        return "hola";
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Must stay 1, matching the single child built in getChildView.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The order's own id, so that an expanded group stays with its order when the list changes.
        return String.valueOf(getGroup(groupPosition).id).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    // BASE VIEW HOLDER PARA LAS VISTAS DEL CHILD
    private static final class ViewHolderChild {
        TextView jobs;
    }

    // BASE VIEW HOLDER PARA LAS VISTAS  DEL GROUP VIEW
    private static final class ViewHolder {
        TextView location, date, selfservice_status;
    }
}
