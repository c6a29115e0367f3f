/*
 * Builds a print centre from the server's JSON for one chosen payment method, and answers whether
 * a job can be printed there. The JSON constructor fills the plain fields first. It then calls
 * serviceTypeOnArray and hasSelectedPaymentMethod, which read the already parsed
 * allowed_service_types and allowed_payment_methods, to decide whether to build printer_manual and
 * printer_auto. Those two arrays must therefore be set before the checks run. getReasons and
 * canPrint later look up not_elegible_reason by service type and paper key.
 */
package com.zalrarex.intellimobile.copicloud;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Center {
    public String TAG = "Copicloud";
    String id, name, holiday_period;
    /**
     * Maps a paper key to its label, both parsed from two-element entries with quotes, brackets
     * and spaces removed.
     */
    Map<String, String> paper_sizes = new HashMap<String, String>();
    Double latitude, longitude;
    /**
     * Stay null when the response has no matching prices.<method>.order_price entry.
     */
    Double price_wallet, price_cash;
    Boolean order_price_has_undefined_jobs = false;
    Boolean some_selfservice_printer_elegible = false, some_shop_printer_elegible = false, service_type_home_delivery = false;
    String error;
    JSONArray allowed_service_types = new JSONArray();
    JSONArray allowed_payment_methods = new JSONArray();
    /**
     * Keyed first by service type, then by paper; each leaf is an array of reason strings, read by
     * getReasons and canPrint.
     */
    JSONObject not_elegible_reason= new JSONObject();
    /**
     * Stay null unless the matching service type and payment checks in the JSON constructor pass.
     */
    Printer printer_manual, printer_auto;

    /* Lista de las categorias y cursos del centro */
    ArrayList<Degree> degrees = new ArrayList<Degree>();

    /**
     * Coordinates start at 0.0 rather than null; every other field keeps its declared default.
     */
    Center(){
        longitude = 0.0;
        latitude = 0.0;
    }

    /**
     * Only the given values are set; prices stay null, the lists stay empty and no printer is
     * built.
     */
    Center(String id, String name, String holiday_period, Double latitude, Double longitude){
        this.id = id;
        this.name = name;
        this.holiday_period = holiday_period;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * All parsing sits in one try, so the first exception (a wrong value type or a missing
     * required key) ends the constructor. Fields set before it keep their parsed values, and every
     * later field keeps its default.
     */
    Center(JSONObject json, String payment_method){
        try {
            Log.d(TAG, "Recibimos el objeto " + json.toString());
            Log.d(TAG, "Metodo de pago seleccionado " + payment_method);

            if (json.has("error")) {
                error = json.getString("error");
            }
            if (json.has("id")) {
                id = json.getString("id");
            }
            if (json.has("name")) {
                name = json.getString("name");
            }
            if (json.has("holiday_period")) {
                holiday_period = json.getString("holiday_period");
            }
            // The isNull check stops a JSON null from reaching getDouble, which would throw and
            // skip everything after it.
            if (json.has("latitude") && ! json.isNull("latitude")) {
                latitude = json.getDouble("latitude");
            }
            if (json.has("longitude") && ! json.isNull("longitude")) {
                longitude = json.getDouble("longitude");
            }
            if (json.has("allowed_service_types")) {
                allowed_service_types = json.getJSONArray("allowed_service_types");
            }
            if (json.has("allowed_payment_methods")) {
                allowed_payment_methods = json.getJSONArray("allowed_payment_methods");
            }
            // Each level is tested with has before descending, so a response without wallet prices
            // leaves price_wallet null instead of aborting.
            if (json.has("prices") && json.getJSONObject("prices").has("wallet") && json.getJSONObject("prices").getJSONObject("wallet").has("order_price")) {
                price_wallet = json.getJSONObject("prices").getJSONObject("wallet").getDouble("order_price");
            }
            if (json.has("prices") && json.getJSONObject("prices").has("cash") && json.getJSONObject("prices").getJSONObject("cash").has("order_price")) {
                price_cash = json.getJSONObject("prices").getJSONObject("cash").getDouble("order_price");
            }
            if (json.has("some_selfservice_printer_elegible")) {
                some_selfservice_printer_elegible = json.getBoolean("some_selfservice_printer_elegible");
            }
            if (json.has("some_shop_printer_elegible")) {
                some_shop_printer_elegible = json.getBoolean("some_shop_printer_elegible");
            }
            if (json.has("service_type_home_delivery")) {
                service_type_home_delivery = json.getBoolean("service_type_home_delivery");
            }
            if (json.has("order_price_has_undefined_jobs")) {
                order_price_has_undefined_jobs = json.getBoolean("order_price_has_undefined_jobs");
            }
            if (json.has("paper_sizes")) {
                JSONArray paper_size_array = json.getJSONArray("paper_sizes");
                Map<String, String> sizes = new HashMap<String, String>();

                //Fijar el valor en el Map
                for (int j = 0; j < paper_size_array.length(); j++) {
                    // Example: an entry printed as ["a4","A4"] splits into ["a4" and "A4"], which
                    // are cleaned to the key a4 and the value A4. An entry with no comma makes
                    // separated[1] throw, which ends the constructor through the outer catch.
                    String[] separated = paper_size_array.get(j).toString().split(",");
                    sizes.put(separated[0].replace("\"", "").replace("[", "").replace(" ", ""), separated[1].replace("\"", "").replace("]", "").replace(" ", ""));
                }
                paper_sizes = sizes;

            }
            // getJSONObject throws when this key is absent, so without it neither printer below is
            // built.
            not_elegible_reason = json.getJSONObject("not_elegible_reason");

            Log.d(TAG, "Comprobamos las tiendas manuales");
            // Shop pickup needs "shop" among the service types and the chosen payment method
            // allowed; "any" passes whenever any method is listed.
            if(this.serviceTypeOnArray("shop") && hasSelectedPaymentMethod(payment_method)) {
                Log.d(TAG, "Se puede imprimir en tienda y tiene el metodo de pago correacto");
                String horario = "";
                if(json.has("opening_info")){horario = json.getString("opening_info");}
                // The whole shop becomes one AutoPrinter whose eligibility is the centre-level
                // shop flag and whose reason list is empty.
                Boolean elegible = some_shop_printer_elegible;
                String location = "";
                if(json.has("location")){location = json.getString("location");}
                ArrayList<String> errores = new ArrayList<String>();
                Log.d(TAG, "Añadimos la tienda manual");
                AutoPrinter tienda = new AutoPrinter(location, elegible, errores);
                ArrayList<AutoPrinter> autoprinters = new ArrayList<AutoPrinter>();
                autoprinters.add(tienda);
                if (autoprinters.size()>0) printer_manual = new Printer("manual", "Recogida en tienda", horario, autoprinters);
            }


            Log.d(TAG, "Comprobamos las tiendas de autoservicio");
            // Self-service also needs "wallet" allowed and a choice of wallet or any. Example:
            // with cash and wallet both allowed, choosing cash still fails here, while choosing
            // any passes.
            if (this.serviceTypeOnArray("selfservice") && hasSelectedPaymentMethod(payment_method) && hasSelectedPaymentMethod("wallet") &&
                    (payment_method.equals(ShopPickerActivity.PayOptions.wallet.toString()) ||
                    payment_method.equals(ShopPickerActivity.PayOptions.any.toString()))) {
                Log.d(TAG, "Tipo de impresion autoservicio");
                Log.d(TAG, "El metodo de pago es correcto");
                Log.d(TAG, "Se puede pagar por monedero");
                ArrayList<AutoPrinter> autoprinters = new ArrayList<AutoPrinter>();
                Log.d(TAG, "Comprobamos las impresoras de autoservicio");
                // Without this key printer_auto is still created, holding an empty printer list.
                if(json.has("selfservice_printers")) {
                    JSONArray autoimpresoras = json.getJSONArray("selfservice_printers");
                    // Se mantiene el valor de la impresora anterior si no viene "elegible"
                    Boolean elegible = false;
                    for (int i = 0; i < autoimpresoras.length(); i++) {
                        Log.d(TAG, "Impresora " + autoimpresoras.getJSONObject(i).toString());
                        if (autoimpresoras.getJSONObject(i).has("elegible")) {
                            elegible = autoimpresoras.getJSONObject(i).getBoolean("elegible");
                        }
                        ArrayList<String> errores = new ArrayList<String>();
                        if (autoimpresoras.getJSONObject(i).has("not_elegible_reason")) {
                            // This inner try means a reasons value that is not an array only loses
                            // that printer's reasons, not the whole centre.
                            try {
                                JSONArray reasons = autoimpresoras.getJSONObject(i).getJSONArray("not_elegible_reason");

                                for (int j = 0; j < reasons.length(); j++) {
                                    errores.add(reasons.getString(j));
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "Error catch string to jsonarray " + e);
                            }
                        }
                        String location = "";
                        if (autoimpresoras.getJSONObject(i).has("location")) {
                            location = autoimpresoras.getJSONObject(i).getString("location");
                        }
                        autoprinters.add(new AutoPrinter(location, elegible, errores));
                    }
                }

                    printer_auto = new Printer("autoservicio", "Autoservicio", "", autoprinters);

            }

        } catch (Exception e){
            Log.d(TAG, "Error al crear el centro");
        }
    }

    /**
     * Returns false whenever allowed_payment_methods is empty, even for "any". Otherwise "any" is
     * accepted outright and any other value must match a listed entry exactly. A null argument
     * throws inside the try and yields false.
     */
    public boolean hasSelectedPaymentMethod(String payment_method){
        boolean valid = false;
        try {
            if (this.allowed_payment_methods.length() > 0) {
                if(payment_method.equals("any")){
                    valid = true;
                } else {
                    for (int i = 0; i < allowed_payment_methods.length(); i++) {
                        if (payment_method.equals(allowed_payment_methods.getString(i))) {
                            valid = true;
                        }
                    }
                }
            }
        } catch (Exception e){
            Log.d("Copicloud", "Fail cheking payment method selected");
        }
        return valid;
    }

    /**
     * Matching is exact and case-sensitive; an empty allowed_service_types always gives false.
     */
    public boolean serviceTypeOnArray(String printer_type){
        boolean valid = false;
        try {
            for (int i = 0; i < allowed_service_types.length(); i++){
                if (printer_type.equals(allowed_service_types.getString(i))) {
                    valid = true;
                }
            }
        } catch (Exception e){
            Log.d("Copicloud", "Fail cheking service type");
        }
        return valid;
    }

    /* Funcion que convierte los reasons en un texto imprimible */
    public String getReasons(String type, String paper) {
        String reasons = "";
        try{
            if (not_elegible_reason.has(type) && not_elegible_reason.getJSONObject(type).has(paper)) { //Existe la clave
                JSONArray arrayReasons = not_elegible_reason.getJSONObject(type).getJSONArray(paper);
                for (int i = 0; i < arrayReasons.length(); i++) {
                    reasons = reasons + "- " + arrayReasons.getString(i)  + "\n";
                }
            }
        } catch (Exception e){}

        return reasons;
    }

    /* Funcion que devuelve un boolean si se puede imprimir */
    public boolean canPrint(String type, String paper) {
        Boolean can = false;
        try{
            if (not_elegible_reason.has(type) && not_elegible_reason.getJSONObject(type).has(paper)) { //Existe la clave
                JSONArray arrayReasons = not_elegible_reason.getJSONObject(type).getJSONArray(paper);
                if (arrayReasons.length() == 0) can = true; //Si el array de reasons está vacío podemos imprimir
            }
        } catch (Exception e){}

        return can;
    }
}
