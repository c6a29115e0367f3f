/*
 * Turns a list of CopiNote entries into list rows with the same layouts and rules as the document
 * list. A parent entry gets a title-only layout. A directory gets its name, date and a count of
 * its contents. Any other entry gets a file layout with its name, date and size in MB. The only
 * preview shown is a local preview_<id>.png in the public Documents/Copicloud folder; no remote
 * preview is loaded and readiness is not polled.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CustomAdapterNotes extends BaseAdapter {

    ArrayList<CopiNote> items = new ArrayList<CopiNote>();
    Context context;
    private String directory = "Copicloud";
    private File fileOnSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Folder where getPreview looks for preview images; it is fixed when the adapter is created.
     */
    private String totalPath = (this.fileOnSD.toString()+"/"+this.directory);

    CustomAdapterNotes(Context context, ArrayList<CopiNote> items2) {
        this.context = context;
        this.items = items2;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates a new view on every call instead of reusing the recycled one, so a row's layout
     * always matches its entry type.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        CopiNote row = this.items.get(i);
        if (row.type.equals("directory")){
            if (row.aux_parent) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.parent_directory, null);
                if (row.name!=null) {
                    TextView txt_title = (TextView) view.findViewById(R.id.title);
                    txt_title.setText(row.name);
                }
            }else{
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.directory, null);
                if (row.name!=null) {
                    TextView txt_title = (TextView) view.findViewById(R.id.title);
                    txt_title.setText(row.name);
                }
                if (row.date!=null) {
                    TextView txt_date = (TextView) view.findViewById(R.id.date);
                    txt_date.setText(row.date);
                }
                TextView txt_optional = (TextView) view.findViewById(R.id.optional);
                // Example: 0 entries shows "Carpeta vacia", 1 shows "1 Archivo" and 4 shows "4
                // Archivos". The contents list must not be null.
                if (row.contents.size() == 0){
                    txt_optional.setText("Carpeta vacia");
                }else if (row.contents.size() == 1){
                    txt_optional.setText(row.contents.size()+" Archivo");
                }else{
                    txt_optional.setText(row.contents.size()+" Archivos");
                }

            }

        }else {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file, null);

            String image = getPreview(row.id);
            if (image!=null){
                ImageView image_view = (ImageView) view.findViewById(R.id.icon);
                image_view.setVisibility(View.VISIBLE);
                new ImageLoadTask(image_view,image).execute();
            }
            if (row.name!=null) {
                TextView txt_title = (TextView) view.findViewById(R.id.title);
                txt_title.setText(row.name);
            }
            if (row.date!=null) {
                TextView txt_date = (TextView) view.findViewById(R.id.date);
                txt_date.setText(row.date);
            }
            if (row.size!=null) {
                // Converts bytes to MB. For example, "1048576" shows "1.00 MB"; a non-numeric size
                // throws NumberFormatException.
                double size = Double.parseDouble(row.size)/1024/1024;
                TextView txt_size = (TextView) view.findViewById(R.id.size);
                txt_size.setText(String.format("%.2f", size)+" MB");
            }
        }
        return view;
    }

    /**
     * Returns totalPath/preview_<id>.png if that file exists, otherwise null, in which case the
     * icon stays hidden.
     */
    public String getPreview(String id){
        File imgFile = new  File(this.totalPath+"/preview_"+id+".png");

        if(imgFile.exists()){
            return imgFile.toString();
        }
        return null;
    }

}
