/*
 * Shows a single note taken from the shared Dashboard. onCreate reads dash.note, shows its preview
 * bitmap (looked up by id) and its name. printButton wraps the same note in a NOTE-type CopiPrint,
 * stores it in dash.print, and starts PrintActivity.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NoteActivity extends AppCompatActivity {
    CopiNote note;
    Dashboard dash;
    private String TAG ="NewCopicloud";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        dash = Dashboard.getInstance(NoteActivity.this);

        // se establece el toolbar personalizado
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // dash.note must be set before this activity starts. A null note fails at note.id.
        note = dash.note;
        // inicializamos la imagen del elemento
        ImageView imagePreview = (ImageView) findViewById(R.id.imagePreview);
        Bitmap bitmap = dash.getPreview(note.id);
        // getPreview can return null. In that case the image view keeps its layout's visibility
        // and no bitmap is set.
        if (bitmap != null) {
            imagePreview.setVisibility(View.VISIBLE);
            imagePreview.setImageBitmap(bitmap);
        }
        // inicializamos el nombre del elemento
        TextView txtName = (TextView) findViewById(R.id.name);
        txtName.setText(note.name);
    }

    public void printButton(View v) {

        Log.d("Copicloud","VAMOSSS");

        // The print job is handed over only through dash.print; the intent below carries no
        // extras, so dash.print must be set before PrintActivity starts.
        dash.print = new CopiPrint(CopiPrint.PrintOptions.NOTE,note);

        Intent myIntent = new Intent(this, PrintActivity.class);
        startActivity(myIntent);

    }
}
