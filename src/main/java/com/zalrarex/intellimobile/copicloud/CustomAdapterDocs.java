/*
 * Turns a list of CopiFile entries into list rows. A parent entry gets a title-only layout. A
 * directory gets a layout with its name, date and a count of its contents. Any other entry gets a
 * file layout with a preview image, name, date, size in MB and a spinner while it is not ready.
 * Previews come from a local PNG in the public Documents/Copicloud folder if one exists, otherwise
 * from the entry's preview_url on the HTTP host. A row that is not ready starts a
 * RefreshSingleDocStatus task, which polls the Dashboard and, once the file is ready, writes the
 * result back into items and redraws the list.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class CustomAdapterDocs extends BaseAdapter {

    /**
     * Shared with RefreshSingleDocStatus, which replaces entries in it by position on the UI
     * thread; reload swaps in a whole new list.
     */
    ArrayList<CopiFile> items = new ArrayList<CopiFile>();
    Context context;
    Dashboard dash;
    private String directory = "Copicloud";
    private File fileOnSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Folder where getPreview looks for preview images; it is fixed when the adapter is created.
     */
    private String totalPath = (this.fileOnSD.toString()+"/"+this.directory);

    CustomAdapterDocs(Context context, ArrayList<CopiFile> items2) {
        this.context = context;
        this.items = items2;
        this.dash = Dashboard.getInstance(context);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Stores the given list reference rather than a copy. Tasks already running check the uuid at
     * their position against this new list before writing into it.
     */
    public void reload(ArrayList<CopiFile> items){
        this.items=items;
        notifyDataSetChanged();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates a new view on every call instead of reusing the recycled one, so no field set for
     * one kind of row can leak into another kind.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        CopiFile row = this.items.get(i);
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
                // Example: 0 entries shows "Carpeta vacia", 1 shows "1 Archivo" and 3 shows "3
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

            Log.d("NewCopicloud", "image " + row.id);
            // A local preview file wins over the remote preview_url. Note the two ImageLoadTask
            // constructors take their arguments in opposite order: (view, path) for a local file
            // and (url, view) for a remote one.
            String image = getPreview(row.id);
            Log.d("NewCopicloud", "image 2 " + row.preview_url);
            if (image!=null){
                ImageView image_view = (ImageView) view.findViewById(R.id.icon);
                image_view.setVisibility(View.VISIBLE);
                new ImageLoadTask(image_view,image).execute();
            }else if (row.preview_url!=null && !row.preview_url.equals("")){
                ImageView image_view = (ImageView) view.findViewById(R.id.icon);
                image_view.setVisibility(View.VISIBLE);
                // The remote address is the HTTP instance's host with preview_url appended
                // directly, with no separator added.
                new ImageLoadTask(HTTP.getInstance().host+row.preview_url,image_view).execute();
            }

            if (row.name!=null) {
                TextView txt_title = (TextView) view.findViewById(R.id.title);
                txt_title.setText(row.name);
            }

            // Only the exact string "false" starts polling; public documents carry no ready
            // value. getView runs again on each redraw, so each redraw of a not-ready row starts
            // another task; a task redraws the list only once its file is ready.
            if ("false".equals(row.ready)){
                GifImageView img = (GifImageView)view.findViewById(R.id.notready);
                img.setVisibility(View.VISIBLE);
                // The thread-pool executor lets several rows poll at the same time instead of
                // queueing behind one another on AsyncTask's default serial executor.
                new RefreshSingleDocStatus(this.context, row.uuid, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (row.date!=null) {
                TextView txt_date = (TextView) view.findViewById(R.id.date);
                txt_date.setText(row.date);
            }
            if (row.size!=null) {
                // Converts bytes to MB. For example, "5242880" gives 5242880 / 1024 / 1024 = 5.0,
                // shown as "5.00 MB". A non-numeric size throws NumberFormatException.
                double size = Double.parseDouble(row.size)/1024/1024;
                TextView txt_size = (TextView) view.findViewById(R.id.size);
                txt_size.setText(String.format("%.2f", size)+" MB");
            }
        }
        return view;
    }

    /**
     * Returns the path of totalPath/preview_<id>.png if that file exists, otherwise null. For
     * example, id 42 looks for preview_42.png.
     */
    public String getPreview(String id){
        File imgFile = new  File(this.totalPath+"/preview_"+id+".png");

        if(imgFile.exists()){
            return imgFile.toString();
        }
        return null;
    }

    private class RefreshSingleDocStatus extends AsyncTask<Void, Void, Void>
    {

        private final Context mContext;
        String mId;
        /**
         * This is the index at task creation. The fetched info replaces the row there only if
         * that row is still this file.
         */
        int position;
        /**
         * Written by the polling thread and read in onPostExecute. The join in doInBackground
         * makes these writes visible before onPostExecute reads them.
         */
        boolean isready = false;
        CopiFile fresh;
        RefreshSingleDocStatus(Context context, String id, int position) {
            mContext=context;
            this.mId=id;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Without a network nothing is polled, so isready stays false and onPostExecute
                // leaves the list unchanged.
                if(!Internet.checkNetworkStatus(context)){

                }
                else{
                    // Polls the document status every 5 seconds until it is ready
                    Thread thread=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Once ready is "true", the loop still sleeps 5 seconds before it
                                // ends, so the row updates up to 5 seconds after the server
                                // reports ready.
                                while (!isready) {
                                    CopiFile res = dash.getMfInfo(mId);
                                    if (res.ready.equals("true")){
                                        isready = true;
                                    }
                                    // Kept for the UI thread, which alone changes the list.
                                    fresh = res;
                                    Thread.sleep(5000);
                                }
                            }catch (Exception ex){
                                // Any exception, such as a failed fetch, ends polling for this
                                // row, and the list is left as it is.
                                ex.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                    // Blocks this background thread until polling ends, so onPostExecute runs only
                    // after the final result is stored.
                    thread.join();

                }
            }catch (Exception ex){
                Log.d(this.getClass().getName(), "ERROR en runnable RefreshSingleDocStatus "+ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isready && position < items.size() && mId.equals(items.get(position).uuid)) {
                items.set(position, fresh);
                notifyDataSetChanged();
            }
        }
    }
}
