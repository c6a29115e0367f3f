/*
 * Adds to Copi a list of child files and a parent flag.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

public class CopiFile extends Copi {

    ArrayList<CopiFile> contents = new ArrayList<CopiFile>();
    boolean aux_parent = false;

}
