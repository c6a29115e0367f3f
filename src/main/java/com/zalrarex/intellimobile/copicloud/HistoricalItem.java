/*
 * Holds one past order, filled either from explicit values or from an order JSON object, and
 * formats its job list and date for display.
 */
package com.zalrarex.intellimobile.copicloud;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricalItem {

    String id;
    String location;
    String mode;
    String date;
    String price;
    ArrayList<String> jobs = new ArrayList<>();
    String status;
    String selfservice_status;

    HistoricalItem(String id, String location, String mode, String date, String price, ArrayList<String> jobs, String selfservice_status) {
        this.id = id;
        this.location = location;
        this.mode = mode;
        this.date = date;
        this.price = price;
        this.jobs = jobs;

        if (selfservice_status != null)
            this.selfservice_status = selfservice_status;
    }

    /**
     * Each key is read only if present, so absent keys leave their fields null and jobs gets only
     * printings that have a filename. A service_type of "selfservice" becomes "Autoservicio" and
     * any other value becomes "Tienda". A parse error stops reading at that key but keeps the
     * fields already read.
     */
    HistoricalItem(JSONObject object) {
        try {

            if (object.has("id"))
                id = object.getString("id");
            if (object.has("shop_name"))
                location = object.getString("shop_name");
            if (object.has("service_type")) {
                if (object.getString("service_type").equals("selfservice"))
                    mode = "Autoservicio";
                else
                    mode = "Tienda";
            }
            if (object.has("creation_datetime"))
                date = object.getString("creation_datetime");
            if (object.has("price"))
                price = object.getString("price");
            if (object.has("printings")) {
                JSONArray printings = object.getJSONArray("printings");
                for(int i=0; i<printings.length(); i++) {
                    if (printings.getJSONObject(i).has("filename"))
                        jobs.add(printings.getJSONObject(i).getString("filename"));
                }
            }
            if (object.has("status"))
                status = object.getString("status");
            if (object.has("selfservice_status"))
                selfservice_status = object.getString("selfservice_status");

        } catch (Exception e) {
            Log.d("HistoricalItem", "Error parse json " + e);
        }

    }


    /**
     * Joins the filenames as dash-prefixed lines; jobs [a.pdf, b.pdf] give "- a.pdf\n- b.pdf", and
     * an empty list gives "".
     */
    String getJobs() {
        String text = "";

        int size = jobs.size();
        for (int i = 0; i < size; i++) {
            text += "- " + jobs.get(i);

            // Separador entre trabajos, sin salto tras el último
            if (i < size - 1)
                text += "\n";
        }

        return text;
    }

    /**
     * Converts an ISO-style "yyyy-MM-ddTHH:mm:ss" timestamp to "dd-MM-yyyy" and drops the time.
     * Text after the seconds is ignored because parsing starts at the beginning and does not need
     * to consume the whole string. A null or unparseable date gives "".
     */
    public String getDate() {
        String date_time = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date_res = sdf.parse(date);
            date_time = new SimpleDateFormat("dd-MM-yyyy").format(date_res);

            if (date_time != null)
                return  date_time;
            else
                return "";

        } catch (Exception e) {
            return "";
        }
    }
}
