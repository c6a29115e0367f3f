/*
 * Loads a bitmap on a background thread and sets it on the ImageView on the UI thread. The
 * constructor used decides the source: a non-null path means the file is decoded, and otherwise
 * the url is fetched over HTTP with the session cookies that the HTTP singleton adds.
 */
package com.zalrarex.intellimobile.copicloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puts an image into an ImageView off the UI thread: a local file (new ImageLoadTask(imageView,
 * path)) or an image downloaded with the session's cookies (new ImageLoadTask(url, imageView)).
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private String TAG = "NewCopicloud";
    private String url, path;
    private ImageView imageView;

    public ImageLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    public ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            // The path is checked first; the url constructor leaves path null, so the download
            // runs instead.
            if (path != null) return BitmapFactory.decodeFile(path);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            HTTP.getInstance().setCookiesHttps(conn);
            InputStream input = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "Error cargando la imagen " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null means the load failed (a bitmap that cannot be decoded also gives null), and in
        // that case the view keeps the image it already had.
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
