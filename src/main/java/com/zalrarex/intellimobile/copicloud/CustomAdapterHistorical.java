/*
 * Lists past orders in an expandable list, with one HistoricalItem per group. Each group row shows
 * the order's location, its mode with a Spanish status label, its date and its price. An order
 * marked as not charged shows its price in the accent color without a minus sign; other orders
 * show it in red with a minus sign. Every group has exactly one child, which shows the group
 * item's jobs text.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomAdapterHistorical extends BaseExpandableListAdapter {

    /**
     * Keeps the caller's list reference, so changes the caller makes to it appear after a redraw.
     */
    private final List<HistoricalItem> itemList;
    private final LayoutInflater inflater;
    private final Context context;

    public CustomAdapterHistorical(Context context, List<HistoricalItem> itemList) {
        inflater = LayoutInflater.from(context);
        this.itemList = itemList;
        this.context = context;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View v;
        ViewHolderChild holder;
        if (convertView == null) {
            v = inflater.inflate(R.layout.custom_adapter_autoservice_child, null);
            holder = new ViewHolderChild();

            holder.jobs = ((TextView) v.findViewById(R.id.autoserviceValue));
            v.setTag(holder);
        } else {
            holder = (ViewHolderChild) convertView.getTag();
            v = convertView;
        }

        // The child takes its data from the group item, because each group has exactly one child
        // and childPosition is always 0.
        HistoricalItem item = getGroup(groupPosition);

        holder.jobs.setText(item.getJobs());

        return v;
    }

    @Override
    public HistoricalItem getGroup(int groupPosition) {
        return itemList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return itemList.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_adapter_historical, null);
            holder = new ViewHolder();

            holder.location = (TextView) convertView.findViewById(R.id.location);
            holder.mode = (TextView) convertView.findViewById(R.id.mode);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.price = (TextView) convertView.findViewById(R.id.price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoricalItem item = getGroup(groupPosition);

        if (holder != null) {

            if (holder.location != null) {
                holder.location.setText(item.location);
            }


            // true when the order was not charged (canceled or expired)
            boolean intel2012 = false;
            if (holder.mode != null) {
                String extra = "";
                // A null status throws here. Example: status "canceled", mode "selfservice" and
                // selfservice_status "none" show "selfservice (Cancelada) (Pendiente de cobro)"
                // and mark the order as not charged.
                if (item.status.equals("reading")) {
                    extra += " (Leyendo)";
                } else if (item.status.equals("building")) {
                    extra += " (Preparando)";
                } else if (item.status.equals("on_hold")) {
                    extra += " (Retenido)";
                } else if (item.status.equals("pending")) {
                    extra += " (Pendiente)";
                } else if (item.status.equals("processing")) {
                    extra += " (Procesando)";
                } else if (item.status.equals("done")) {
                    extra += " (Completada)";
                } else if (item.status.equals("canceled")) {
                    extra += " (Cancelada)";
                    if (item.selfservice_status.equals("none") && item.mode.equals("selfservice")) {
                        extra += " (Pendiente de cobro)";
                    }
                    intel2012 = true;
                } else if (item.status.equals("failed")) {
                    extra += " (Fallida)";
                } else if (item.status.equals("mailed")) {
                    extra += " (Correo enviado)";
                } else if (item.status.equals("selfservice") && (item.selfservice_status.equals("expired") || item.selfservice_status.equals("canceled"))) {
                    extra += " Caducado (No cobrado)";
                    intel2012 = true;
                }
                holder.mode.setText(item.mode + extra);
            }

            if (holder.date != null) {
                holder.date.setText(item.getDate());
            }

            if (holder.price != null) {
                // Example: price "3.5" shows "-3.50€" in red, or "3.50€" in the accent color if
                // not charged. A null or non-positive price shows "Precio indefinido", and
                // non-numeric text throws.
                if (item.price != null && Float.parseFloat(item.price) > 0) {
                    if (intel2012) {
                        holder.price.setTextColor(convertView.getResources().getColor(R.color.colorAccentDark));
                        holder.price.setText(String.format("%.2f", Float.parseFloat(item.price)) + "€");
                    } else {
                        holder.price.setTextColor(convertView.getResources().getColor(R.color.red));
                        holder.price.setText("-" + String.format("%.2f", Float.parseFloat(item.price)) + "€");
                    }
                } else {
                    holder.price.setText("Precio indefinido");
                }
            }
        }

        return convertView;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The child's text comes from the group item in getChildView; this method only returns a
     * constant.
     */
    @Override
    public String getChild(int groupPosition, int childPosition) {
        return "hola";
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    private static final class ViewHolder {

        TextView location;
        TextView mode;
        TextView date;
        TextView price;

    }

    private static final class ViewHolderChild {

        TextView jobs;

    }

}
