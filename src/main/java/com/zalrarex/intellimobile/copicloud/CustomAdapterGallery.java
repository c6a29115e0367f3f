/*
 * Shows a grid of images from the device's storage as CustomGalleryItem entries and tracks which
 * ones the user has selected. addAll replaces the items, changeSelection flips one item's flag,
 * and getSelected collects the flagged items. getView loads each image from its sdcardPath through
 * the shared ImageLoader, reusing row views through ViewHolder.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class CustomAdapterGallery extends BaseAdapter {
    private Context context;
    ImageLoader imageLoader;

    private ArrayList<CustomGalleryItem> data = new ArrayList<>();
    private DisplayImageOptions options;

    private LayoutInflater inflater;

    /**
     * Leaves inflater and options unset, but getView needs the inflater to create rows, so only
     * the two-argument constructor prepares the adapter for drawing.
     */
    public CustomAdapterGallery(){}

    public CustomAdapterGallery(Context c, ImageLoader imgLoader){
        this.context = c;
        this.imageLoader = imgLoader;
        inflater = LayoutInflater.from(context);
        // Caches images in memory and on disk, applies EXIF orientation, and decodes to RGB_565,
        // which uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGalleryItem getItem(int position) {
        return data.get(position);
    }

    /**
     * Returns a new list of the selected items in adapter order, or an empty list if none are
     * selected.
     */
    public ArrayList<CustomGalleryItem> getSelected() {
        ArrayList<CustomGalleryItem> dataT = new ArrayList<>();

        for(int i = 0;i< data.size();i++){
            if(data.get(i).isSelected){
                dataT.add(data.get(i));
            }
        }

        return dataT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        ImageView imageView;
        ProgressBar progressBar;
    }

    /**
     * Replaces the gallery items with the given ones
     */
    public void addAll(ArrayList<CustomGalleryItem> files){
        try{

            this.data.clear();
            this.data.addAll(files);

        }catch (Exception ex){
            ex.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the check mark changes only when the caller redraws
     * the row.
     */
    public void changeSelection(View v, int position){
        if(data.get(position).isSelected){
            data.get(position).isSelected = false;
        }
        else{
            data.get(position).isSelected = true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_adapter_gallery, parent, false);
            holder = new ViewHolder();
            holder.imageView = ((ImageView) convertView.findViewById(R.id.imgQueue));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage("file://"+data.get(position).sdcardPath, holder.imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Shows a placeholder while loading, so a recycled cell does not keep showing the
                // previous image.
                holder.imageView.setImageResource(R.drawable.no_media);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


            }
        }, new ImageLoadingProgressListener(){

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }

        });

        ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.selected);
        // The visibility is set in both branches because recycled views keep the last state they
        // were given.
        if(data.get(position).isSelected){
            selectedIcon.setVisibility(View.VISIBLE);
        }
        else{
            selectedIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

}
