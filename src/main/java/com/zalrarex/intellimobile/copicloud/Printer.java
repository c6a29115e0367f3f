/*
 * Holds one printer with its autoprinters and reports whether any of them is eligible, plus a text
 * giving each one's place and reasons.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

public class Printer {

    String id, name, schedule;
    ArrayList<AutoPrinter> autoprinters = new ArrayList<>();

    Printer(String id, String name, String schedule, ArrayList<AutoPrinter> autoprinters){
        this.id = id;
        this.name = name;
        this.schedule = schedule;
        this.autoprinters = autoprinters;
    }

    boolean someElegible(){
        Boolean elegible = false;
        for (int i = 0; i < autoprinters.size(); i++) {
            if(autoprinters.get(i).elegible){
                elegible = true;
            }
        }
        return elegible;
    }

    String getPrinterInfo(){
        String info = "";
        int length = autoprinters.size();
        for (int i = 0; i < length; i++) {
            info += "Lugar: " + autoprinters.get(i).place;
            info += "- " + autoprinters.get(i).getReasons();

            // The newline goes only between entries, so two autoprinters give two lines with no
            // trailing newline, and an empty list gives an empty string.
            if(i < length - 1){
                //Separador de autoprinters de una misma impresora
                info += "\n";
            }

        }
        return info;
    }
}
