/*
 * Runs on IntentService's worker thread, handling one intent at a time, so the copy and upload are
 * allowed to block. The steps are: look up the name, copy the content into a local file, upload
 * it, then post one notification and send one broadcast. Both the notification and the broadcast
 * report the same ok flag, which stays false if any step throws.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads the content that DocsFragment hands over ("uri") into the folder "directory": it is
 * copied to the app's folder, sent to the server, a notification tells how it ended and the
 * broadcast that DocsFragment listens for refreshes the list.
 */
public class UploadService extends IntentService {

    private String TAG = "NewCopicloud";

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Dashboard dash = Dashboard.getInstance(getApplicationContext());
        Uri uri = Uri.parse(intent.getStringExtra("uri"));
        String name = getName(uri);
        boolean ok = false;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // dash builds the local file path from the stream and the name; that same path is then
            // written to and uploaded.
            String path = dash.getFileFullPathFromUri(inputStream, name);
            // The app's folder is created first because FileOutputStream fails when the parent
            // folder does not exist.
            new File(dash.getTotalPath()).mkdirs();
            OutputStream outputStream = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies in chunks of up to 4096 bytes, writing only the bytesRead that each read
            // filled, until read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            ok = dash.uploadFile(path, intent.getStringExtra("directory"));
        } catch (Exception e) {
            Log.d(TAG, "Error subiendo el archivo " + e);
        }

        // The notification id is the hash of the name, so a later upload with the same name
        // replaces the earlier notice instead of adding another one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle("Copicloud")
                .setContentText(ok ? "Archivo subido: " + name : "No se ha podido subir " + name)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(name.hashCode(), builder.build());

        Intent result = new Intent("com.zalrarex.intellimobile.copicloud");
        // The "result" extra carries RESULT_OK or RESULT_CANCELED, so the receiver can tell
        // success from failure.
        result.putExtra("result", ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        sendBroadcast(result);
    }

    /**
     * The name that the content provider gives, or the last part of the uri.
     */
    private String getName(Uri uri) {
        // try-with-resources closes the cursor; a null cursor, an empty one or an exception all
        // lead to the last path segment being used.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Log.d(TAG, "Sin nombre para " + uri + " " + e);
        }
        return uri.getLastPathSegment();
    }
}
