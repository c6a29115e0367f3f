/*
 * Extends Copi with lecture-note details as text, raw JSON for the note, versions, categories and
 * formats, and its own child list.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopiNote extends Copi {

    public String description, image, last_update_datetime, last_update_date, authors, creation_datetime;
    JSONObject lecture_note;
    JSONArray versions, categories, formats;
    boolean aux_parent = false;
    ArrayList<CopiNote> contents = new ArrayList<CopiNote>();
}
