/*
 * Shows the file held in the shared Dashboard and lets the user download, open, share, print,
 * rename or delete it. onCreate starts a preview load when there is a preview URL and builds a
 * local name from the uuid and the extension for the MIME type. Whether that name exists under the
 * Documents/Copicloud folder decides if the download or the open button shows. Downloading runs on
 * a worker thread and posts button and dialog changes back to the UI thread. Rename and delete go
 * through dash after a network check, and print stores a job on dash before starting
 * PrintActivity.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DocActivity extends AppCompatActivity {

    /**
     * Shared Dashboard instance that holds the current file and the print job handed between
     * screens.
     */
    Dashboard dash;
    CopiFile file;
    ImageButton boton;
    ImageButton boton_abrir;
    private String TAG = "NewCopicloud";
    String fileName;
    TextView name;
    MimeTypeMap mimeTypeMap;
    private String directory = "Copicloud";
    private File fileOnSD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    /**
     * Folder where downloads are looked up and opened, as totalPath + "/" + fileName.
     */
    private String totalPath = fileOnSD.toString() + '/' + directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doc);

        dash = Dashboard.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Without a current file, for example after the process was recreated, there is nothing
        // to show. Any other failure here is only logged and leaves the screen partly filled.
        if (dash.file == null) {
            finish();
            return;
        }
        try {
            file = dash.file;
            name = (TextView) findViewById(R.id.fileName);
            name.setText(file.name);
            ImageView i = (ImageView) findViewById(R.id.imagePreview);
            // The preview URL is relative, so it is prefixed with the HTTP host before loading.
            if (!(file.preview_url == null)) {
                i.setVisibility(View.VISIBLE);
                new ImageLoadTask(HTTP.getInstance().host + file.preview_url, i).execute();
            }

            mimeTypeMap = MimeTypeMap.getSingleton();
            // For example, uuid "ab12" with MIME type "application/pdf" gives "ab12.pdf". If
            // MimeTypeMap knows no extension, concatenation appends the text "null".
            fileName = file.uuid + "." + mimeTypeMap.getExtensionFromMimeType(file.mimetype);

            boton = (ImageButton) findViewById(R.id.butonDescarga);
            boton_abrir = (ImageButton) findViewById(R.id.buttonAbrir);

            // Builds the same path that openButton opens, so the open button only shows when that
            // file is on disk.
            File descargado = new File(totalPath + "/" + fileName);
            if (descargado.exists()) {
                boton.setVisibility(View.GONE);
                boton_abrir.setVisibility(View.VISIBLE);
            } else {
                boton.setVisibility(View.VISIBLE);
                boton_abrir.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.d(TAG, "Error al mostrar la imagen " + e);
        }
    }

    private void openAlertDelete() {
        // The network is checked once before the dialog and again on OK, because the state can
        // change while the dialog is open.
        if(Internet.checkNetworkStatus(DocActivity.this)){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Eliminar documento");

            alertDialogBuilder.setMessage("¿Seguro que quiere eliminarlo?");
            alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Si le das cancelar al diálogo simplemente se cierra
                }
            });
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(Internet.checkNetworkStatus(getApplicationContext())){
                        // After the delete request through dash, this starts MainActivity.
                        dash.deleteItemFilesystem(file);
                        Intent intent = new Intent(getApplication(), MainActivity.class);
                        startActivity(intent);
                    }
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

    private void openAlertEdit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Renombrar archivo");

        alertDialogBuilder.setMessage("Introduce un nombre para el archivo");
        // Create EditText box to input the new file name
        final EditText input = new EditText(this);
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Si le das cancelar al diálogo simplemente se cierra
            }
        });
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                try {
                    if(Internet.checkNetworkStatus(getApplicationContext())){
                        // The new name is set on the shared file object before
                        // dash.modItemFilesystem runs, and empty input is accepted as a name.
                        file.name = input.getText().toString();
                        dash.modItemFilesystem(file);
                        name.setText(file.name);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error en editar doc");
                }
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    public void downloadButton(View view) {
        if(Internet.checkNetworkStatus(DocActivity.this)){
            try {

                // The last argument makes the dialog non-cancelable, so it stays until the worker
                // thread dismisses it or hands it to dash.showFailure.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "Descargando archivo", "Por favor, espere", true, false);
                ringProgressDialog.setIndeterminate(true);

                // The download runs off the UI thread, and views are touched only inside
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When downloadFile returns false the buttons stay as they are, but
                            // the dialog below is still dismissed.
                            if (dash.downloadFile(file.uuid, fileName)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boton.setVisibility(View.GONE);
                                        boton_abrir.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                        ringProgressDialog.dismiss();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.d(TAG, "Error " + e);
                            // On an exception the dialog is not dismissed here; it is passed to
                            // dash.showFailure along with the failure.
                            dash.showFailure(ringProgressDialog);
                        }
                    }
                }).start();

            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }
    }

    public void openButton(View view) {
        try {
            // Opens the downloaded file's file Uri with the stored MIME type. NO_HISTORY keeps the
            // viewer off the back stack, and any exception, such as no app for the type, ends in a
            // toast.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File descargado = new File(totalPath + "/" + fileName);
            intent.setDataAndType(Uri.fromFile(descargado), file.mimetype);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
            Toast.makeText(DocActivity.this, "No se ha podido abir el archivo", Toast.LENGTH_LONG).show();
        }
    }

    public void shareButton(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Shares a text link built from the uuid, not the file contents.
        share.putExtra(Intent.EXTRA_TEXT, "http://www.printshop.example/app/api/filesystem/download/" + file.uuid);
        share.putExtra(Intent.EXTRA_SUBJECT, "Enlace copicloud");
        startActivity(Intent.createChooser(share, "Compartir a traves de:"));
    }

    public void printButton(View view) {
        // The print job reaches PrintActivity through dash rather than through intent extras.
        dash.print = new CopiPrint(CopiPrint.PrintOptions.FILE, file);
        startActivity(new Intent(this, PrintActivity.class));
    }

    public void editButton(View view) {
        // Without a network nothing happens and no message is shown; the same holds for delete.
        if(Internet.checkNetworkStatus(DocActivity.this))
            openAlertEdit();
    }

    public void deleteButton(View view) {
        if(Internet.checkNetworkStatus(DocActivity.this))
            openAlertDelete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow just closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
