/*
 * A screen for editing the user's account data. onCreate fills four text fields from the "user"
 * object of the profile JSON held by Dashboard. saveDetail checks that each field is filled and
 * that the network is up. It then sends the edited values to dash.modProfile on a worker thread
 * while a progress dialog blocks the screen, and closes the dialog from the UI thread when the
 * call returns.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/* Clase de la actividad para los datos de mi cuenta del usuario
* variables:
* username => Nombre de usuario
* name => Nombre de pila del usuario
* last_name => Apellidos del usuario
* email => Correo del usuario
* dash => Objeto para los datos globales del usuario
* TAG => Variable para el debug
* */
public class SettingsDetailActivity extends AppCompatActivity{
    /**
     * Log tag for the Log.d calls in this activity.
     */
    private String TAG = "NewCopicloud";
    /*VARIABLES*/
    Dashboard dash;
    EditText username;
    EditText name;
    EditText last_name;
    EditText email;
    /*FIN VARIABLES*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        username = (EditText) findViewById(R.id.editUsername);
        name = (EditText) findViewById(R.id.editName);
        last_name = (EditText) findViewById(R.id.editLast_name);
        email = (EditText) findViewById(R.id.editEmail);

        dash = Dashboard.getInstance(getApplicationContext());

        // Fields are filled in order from the nested "user" object. A missing key throws and is
        // caught below, so filling stops there. For example, a profile without "last_name" fills
        // username and first name but leaves the last-name and email fields empty.
        JSONObject mPerfil = dash.getMenuInfo();
        try {
            username.setText(mPerfil.getJSONObject("user").getString("username"));
            name.setText(mPerfil.getJSONObject("user").getString("first_name"));
            last_name.setText(mPerfil.getJSONObject("user").getString("last_name"));
            email.setText(mPerfil.getJSONObject("user").getString("email"));
        }
        catch (Exception e){
            Log.d(TAG, "ERROR " + e);
        }


    }

    /* Método que guarda los datos del usuario de la actividad
    * Funcionamiento => Si todos los campos estan rellenos, y hay conexión, guarda los datos
    * */
    public void saveDetail(View v){

        // Read on the UI thread before the worker starts, and final so the anonymous Runnable can
        // capture them.
        final String u = username.getText().toString();
        final String n = name.getText().toString();
        final String l = last_name.getText().toString();
        final String e = email.getText().toString();


        // The checks run in order: username, name, last name, email. Only the first empty field
        // gets an error, and nothing is sent. For example, with name and email both empty, only
        // name is flagged. The test is length > 0, so a lone space passes.
        if(u.length() > 0){
            if(n.length() > 0){
                if(l.length() > 0){
                    if(e.length() > 0){
                        // When the network check returns false, the method ends without saving.
                        if(Internet.checkNetworkStatus(this)){
                            try {
                                // Indeterminate and not cancelable, so the user cannot close it.
                                // It stays up until the worker dismisses it or passes it to
                                // dash.showFailure.
                                final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "Guardando datos", "Por favor, espere", true, false);
                                ringProgressDialog.setIndeterminate(true);

                                // The worker thread keeps dash.modProfile off the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Uses the same keys that onCreate reads from the
                                            // profile's "user" object.
                                            JSONObject dataUser = new JSONObject();
                                            dataUser.put("username", u);
                                            dataUser.put("first_name", n);
                                            dataUser.put("last_name", l);
                                            dataUser.put("email", e);
                                            dash.modProfile(dataUser);

                                            // The dialog belongs to the UI thread, so it is
                                            // dismissed from a Runnable posted back there.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                                        ringProgressDialog.dismiss();
                                                    }
                                                }
                                            });

                                        }
                                        catch (Exception e2){
                                            // If building the JSON or saving fails, the error is
                                            // logged and the still-open dialog is handed to
                                            // dash.showFailure from this worker thread.
                                            Log.d(TAG, "Error " + e2);
                                            dash.showFailure(ringProgressDialog);
                                        }

                                    }
                                }).start();

                            }
                            catch (Exception e1){
                                // Catches failures while showing the dialog or starting the
                                // thread; nothing is sent in that case.
                                Log.d(TAG, "Error " + e1);
                            }
                        }
                    }
                    else{
                        email.setError("Campo obligatorio");
                    }
                }
                else{
                    last_name.setError("Campo obligatorio");
                }
            }
            else{
                name.setError("Campo obligatorio");
            }
        }
        else{
            username.setError("Campo obligatorio");
        }

    }


    /**
     * The toolbar's up arrow closes this activity; other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
