/*
 * On creation this screen fetches the user's latest movements and shows them in a ListView. When
 * the network is up, a non-cancelable progress dialog is shown while a worker thread calls
 * dash.getLastMovements. The result is then bound to the list through a CustomAdapterMovements on
 * the UI thread. The up arrow closes the screen.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

/*Clase de la actividad de los últimos movimientos
*
* */
public class SettingsLatestMovementsActivity extends AppCompatActivity {
    private String TAG = "NewCopicloud";
    CustomAdapterMovements adapter;
    /*VARIABLES*/
    Dashboard dash;
    /**
     * Starts empty and is replaced by the result of the fetch on the worker thread.
     */
    public ArrayList<Movement> movements = new ArrayList<Movement>();
    /*FIN VARIABLES*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_latest_movements);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        dash = Dashboard.getInstance(this);

        final ListView listview = (ListView) findViewById(R.id.movementsList);

        // When offline, no dialog is shown and the list stays empty.
        if(Internet.checkNetworkStatus(this)){
            try {
                final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "Obteniendo tus movimientos", "Por favor, espere", true, false);
                ringProgressDialog.setIndeterminate(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Assigned on the worker thread and read in the UI Runnable posted
                            // right after.
                            movements = dash.getLastMovements();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty result leaves the ListView without an
                                    // adapter, so it shows nothing. The progress dialog is still
                                    // dismissed.
                                    if(movements!=null && movements.size()>0){
                                        adapter = new CustomAdapterMovements(SettingsLatestMovementsActivity.this, movements);
                                        listview.setAdapter(adapter);

                                    }

                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                        ringProgressDialog.dismiss();
                                    }
                                }
                            });


                        }
                        catch (Exception e1){
                            Log.d(TAG, "Error " + e1);
                            // If the fetch fails, the error is logged and the open dialog is
                            // handed to dash.showFailure from the worker thread.
                            dash.showFailure(ringProgressDialog);
                        }

                    }
                }).start();
            }
            catch (Exception e){
                Log.d(TAG, "Error " + e);
            }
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
