/*
 * Records a print place, whether it is eligible and the reasons it is not, and renders those
 * reasons as dash-prefixed lines.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

public class AutoPrinter {

    String place;
    Boolean elegible = false;
    ArrayList<String> not_elegible_reason = new ArrayList<String>();

    AutoPrinter(String name, Boolean elegible, ArrayList<String> reasons){
        this.place = name;
        this.elegible = elegible;
        if(reasons != null) {
            this.not_elegible_reason = reasons;
        }
    }

    String getReasons(){
        String reasons = "";
        int size = not_elegible_reason.size();
        for(int i = 0; i < size; i++){
            reasons += "- " + not_elegible_reason.get(i);
            // The break goes only between items, so reasons a and b give "- a\n- b", and no
            // reasons give an empty string.
            if(i < size-1)
                reasons += "\n";
        }
        return reasons;
    }
}
