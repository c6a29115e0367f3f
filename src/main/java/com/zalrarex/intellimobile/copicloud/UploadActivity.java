/*
 * Runs the copy in an AsyncTask behind a modal progress dialog. The result only decides the toast
 * text; either way the activity hands over to MainActivity and finishes.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Copies the document whose QR code was scanned (dash.QR) into the root of the user's documents,
 * says how it went and returns to MainActivity.
 */
public class UploadActivity extends AppCompatActivity {

    Dashboard dash;
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dash = Dashboard.getInstance(this);
        progress = ProgressDialog.show(this, "Copicloud", "Copiando el documento a tus documentos...");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The target folder is the id of the first entry from getFilesystem, and dash.QR
                // must already hold the scanned code when this screen opens.
                return dash.uploadQR(dash.QR, dash.getFilesystem(UploadActivity.this).get(0).id);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                progress.dismiss();
                Toast.makeText(UploadActivity.this, ok ? "Documento añadido a tus documentos." : "No se ha podido copiar el documento.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(UploadActivity.this, MainActivity.class);
                // The intent has no action, so MainActivity opens its documents section; CLEAR_TOP
                // removes any activities stacked above an existing MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }.execute();
    }
}
