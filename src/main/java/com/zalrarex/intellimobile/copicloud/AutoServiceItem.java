/*
 * Models one self-service order, built either from plain values or from a JSON object, and formats
 * its printed file names and creation date for display.
 */
package com.zalrarex.intellimobile.copicloud;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoServiceItem {
    String id;
    String location;
    String date;
    String status = "";
    String selfservice_status = "";
    ArrayList<String> jobs = new ArrayList<String>();

    AutoServiceItem(String id, String location, String date, String status, ArrayList<String> jobs){
        this.id = id;
        this.location = location;
        this.date = date;
        this.status = status;
        this.jobs = jobs;
    }

    /**
     * Reads each known key only when it is present, so absent keys leave id, location and date
     * null and the two statuses empty; a parse error is logged and keeps the fields read up to
     * that point.
     */
    AutoServiceItem(JSONObject job){
        try {

            if(job.has("id"))
                this.id = job.getString("id");
            if(job.has("shop_name"))
                this.location = job.getString("shop_name");
            if(job.has("creation_datetime"))
                this.date = job.getString("creation_datetime");
            if(job.has("selfservice_status"))
                this.selfservice_status = job.getString("selfservice_status");
            if(job.has("status"))
                this.status = job.getString("status");
            if (job.has("printings")){
                JSONArray jobs = job.getJSONArray("printings");
                for(int i = 0; i < jobs.length(); i++){
                    // Printings without a filename are skipped.
                    if(jobs.getJSONObject(i).has("filename"))
                        this.jobs.add(jobs.getJSONObject(i).getString("filename"));
                }
            }
        } catch (Exception e){
            Log.d("AutoServiceItem", "Error parse json " + e);
        }

    }

    String getJobs(){
        String listJobs = "";
        int size = jobs.size();
        // Joins the names as "- a\n- b" with no trailing newline; no jobs give an empty string.
        for(int i = 0; i < jobs.size(); i++){
            listJobs += "- " + jobs.get(i);
            if(i < size-1)
                listJobs += "\n";
        }
        return listJobs;
    }

    public String getDate(){
        try {
            // Parses the date in yyyy-MM-dd'T'HH:mm:ss form and prints it as dd-MM-yyyy. Trailing
            // text after the seconds, such as a zone offset, is ignored by parse, and a null or
            // unparseable date returns an empty string.
            SimpleDateFormat f_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat f_out = new SimpleDateFormat("dd-MM-yyyy");
            String date_out = f_out.format(f_in.parse(this.date));
            if(date_out != null)
                return date_out;
            else
                return "";
        } catch (Exception e) {
            return "";
        }

    }
}
