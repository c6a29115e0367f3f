/*
 * Holds one cart item, which is a file, a note or a set of photos, together with its print
 * options, and turns it into the JSON the order uses. The type chosen at construction decides
 * which of file, note or photos getJSON reads. Each option is kept as text and converted to a
 * number only during serialisation.
 */
package com.zalrarex.intellimobile.copicloud;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopiPrint {
    private String TAG = "NewCopicloud";

    public enum PrintOptions {
        FILE,
        NOTE,
        PHOTO
    }


    /**
     * getJSON reads only the source matching this value; the other source fields stay null or, for
     * photos, an empty list.
     */
    public PrintOptions type;

    public CopiFile file;
    public CopiNote note;
    public ArrayList<CopiPhoto> photos = new ArrayList<CopiPhoto>();
    /**
     * Page numbers are text; both null and the literal string "null" count as absent when
     * serialising.
     */
    String start_page, end_page, formatSelected;
    boolean all_pages;
    String paper_size, colormode, nup, observations, duplex, final_price;
    String copies;
    boolean validPrice;

    /**
     * end_page takes the file's page count when known. Example: num_pages "12" gives pages 1 to
     * 12, while null or "null" leaves end_page at "1".
     */
    CopiPrint(PrintOptions type, CopiFile copiFile){
        this.type = type;
        this.file = copiFile;
        this.colormode = "grayscale";
        this.copies = "1";
        this.duplex = "true";
        this.start_page = "1";
        this.end_page = "1";
        if (copiFile.num_pages != null && !copiFile.num_pages.equals("null")) this.end_page = copiFile.num_pages;
        this.nup = "1";
        this.observations = "";
        this.paper_size = "a4";
        this.all_pages = true;
    }
    /**
     * Same defaults as the file constructor, plus formatSelected set to "printed" for book notes.
     */
    CopiPrint(PrintOptions type, CopiNote copiNote){
        this.type = type;
        this.note = copiNote;
        this.colormode = "grayscale";
        this.copies = "1";
        this.duplex = "true";
        this.start_page = "1";
        this.end_page = "1";
        if (copiNote.num_pages != null && !copiNote.num_pages.equals("null")) this.end_page = copiNote.num_pages;
        this.nup = "1";
        this.observations = "";
        this.paper_size = "a4";
        this.all_pages = true;
        this.formatSelected = "printed";
    }

    /**
     * Keeps the caller's list itself, so later edits to it show in this item. The print options
     * stay null, and the PHOTO branch of getJSON never reads them.
     */
    CopiPrint(PrintOptions type, ArrayList<CopiPhoto> copiPhotos){
        this.type = type;
        this.photos = copiPhotos;
    }

    /**
     * Any exception in the outer try, for example a non-numeric copies value in Integer.parseInt,
     * or a null note or note type, makes this return null.
     */
    public JSONObject getJSON(){
        try {
            JSONObject jsonCopiFile = new JSONObject();
            if(type.equals(PrintOptions.FILE)) {
                jsonCopiFile.put("copies", Integer.parseInt(copies));
                // File jobs send the comments as customer_comments, while note jobs below send
                // them as observations.
                jsonCopiFile.put("customer_comments", observations);
                if (end_page != null && !end_page.equals("null")) jsonCopiFile.put("end_page", Integer.parseInt(end_page));
                jsonCopiFile.put("nup", nup);
                jsonCopiFile.put("paper_size", paper_size);
                if (start_page != null && !start_page.equals("null")) jsonCopiFile.put("start_page", Integer.parseInt(start_page));
                jsonCopiFile.put("colormode", colormode);
                jsonCopiFile.put("duplex", duplex);
                jsonCopiFile.put("fnode_id", file.id);
                jsonCopiFile.put("type", "printing");
            } else if(type.equals(PrintOptions.NOTE)){
                // Book notes add formatSelected and are typed "book"; every other note is typed
                // "printing". Both variants nest uuid, name and lecture_note under fnode.
                if(note.type.equals("book")){
                    jsonCopiFile.put("fnode_id",note.id);
                    jsonCopiFile.put("copies",Integer.parseInt(copies));
                    jsonCopiFile.put("formatSelected",formatSelected);
                    jsonCopiFile.put("filename",note.name);
                    jsonCopiFile.put("colormode",colormode);
                    jsonCopiFile.put("duplex",duplex);
                    if (end_page != null && !end_page.equals("null")) jsonCopiFile.put("end_page", Integer.parseInt(end_page));
                    jsonCopiFile.put("nup",nup);
                    jsonCopiFile.put("observations",observations);
                    jsonCopiFile.put("paper_size", paper_size);
                    if (start_page != null && !start_page.equals("null")) jsonCopiFile.put("start_page", Integer.parseInt(start_page));
                    jsonCopiFile.put("uuid",note.uuid);
                    jsonCopiFile.put("filename",note.name);
                    jsonCopiFile.put("type","book");
                    JSONObject jsonFnode = new JSONObject();
                    jsonFnode.put("uuid",note.uuid);
                    jsonFnode.put("name",note.name);
                    jsonFnode.put("lecture_note",note.lecture_note);
                    jsonCopiFile.put("fnode",jsonFnode);
                } else {
                    jsonCopiFile.put("colormode",colormode);
                    jsonCopiFile.put("copies",Integer.parseInt(copies));
                    jsonCopiFile.put("duplex",duplex);
                    if (end_page != null && !end_page.equals("null")) jsonCopiFile.put("end_page", Integer.parseInt(end_page));
                    jsonCopiFile.put("filename",note.name);
                    jsonCopiFile.put("nup",nup);
                    jsonCopiFile.put("observations",observations);
                    jsonCopiFile.put("paper_size", paper_size);
                    if (start_page != null && !start_page.equals("null")) jsonCopiFile.put("start_page", Integer.parseInt(start_page));
                    jsonCopiFile.put("uuid",note.uuid);
                    jsonCopiFile.put("filename",note.name);
                    jsonCopiFile.put("fnode_id", note.id);
                    jsonCopiFile.put("type", "printing");
                    JSONObject jsonFnode = new JSONObject();
                    jsonFnode.put("uuid",note.uuid);
                    jsonFnode.put("name",note.name);
                    jsonFnode.put("lecture_note",note.lecture_note);
                    jsonCopiFile.put("fnode",jsonFnode);
                }

            } else if(type.equals(PrintOptions.PHOTO)) {
                JSONArray files = new JSONArray();
                try {
                for(int i = 0; i < photos.size(); i++) {
                    JSONObject jsonPhoto = new JSONObject();
                    jsonPhoto.put("id", photos.get(i).id);
                    // modo15x10 chooses size1; any other mode is sent as size2.
                    if(photos.get(i).modo15x10) {
                        jsonPhoto.put("size", "size1");
                    } else {
                        jsonPhoto.put("size", "size2");
                    }
                    JSONObject jsonOptions = new JSONObject();
                    jsonOptions.put("copies", photos.get(i).copias);
                    jsonOptions.put("rotate", photos.get(i).rotacion);
                    JSONObject jsonCrop = new JSONObject();
                    // The crop is sent as edges taken from the two corners: the upper corner's y
                    // and x become top and left, and the lower corner's y and x become bottom and
                    // right.
                    jsonCrop.put("top", photos.get(i).superior.y);
                    jsonCrop.put("left", photos.get(i).superior.x);
                    jsonCrop.put("bottom", photos.get(i).inferior.y);
                    jsonCrop.put("right", photos.get(i).inferior.x);
                    jsonOptions.put("crop", jsonCrop);
                    jsonPhoto.put("options", jsonOptions);
                    jsonPhoto.put("fnode_id", photos.get(i).id);
                    files.put(jsonPhoto);
                }
                jsonCopiFile.put("file", files);
                } catch(Exception e){
                    Log.d(TAG, "ERROR converting fotos " + e);
                }
            }

            return jsonCopiFile;
        } catch (Exception e) {
            Log.d(TAG, "ERROR converting JSON " + e);
            return null;
        }
    }

    /**
     * A lighter photo list holding only id, size and copies, with no rotation or crop. It returns
     * null on error.
     */
    public JSONArray getJSONPhotoInfo(){
        try {
                    JSONArray files = new JSONArray();
                    for(int i = 0; i < photos.size(); i++) {
                        JSONObject jsonPhoto = new JSONObject();
                        jsonPhoto.put("id", photos.get(i).id);
                        if(photos.get(i).modo15x10) {
                            jsonPhoto.put("size", "size1");
                        } else {
                            jsonPhoto.put("size", "size2");
                        }
                        JSONObject jsonOptions = new JSONObject();
                        jsonOptions.put("copies", photos.get(i).copias);
                        jsonPhoto.put("options", jsonOptions);
                        files.put(jsonPhoto);
                    }
            return files;
        } catch (Exception e) {
            Log.d("Copicloud", "ERROR converting JSON " + e);
            return null;
        }
    }

}
