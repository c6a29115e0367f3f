/*
 * Lets the user set the print options of the job held in dash.print, then moves that job into the
 * cart. onCreate shows a blocking progress dialog and starts a thread. That thread loads the
 * favorite shop's rules, the NUP values, the sizes and a copies range from Dashboard into this
 * activity's lists, then hands them to adapter.reload on the UI thread. Row 9 edits the job's
 * observations. send, run from sendCart or the print menu item, checks the page range, adds the
 * job to the cart, clears dash.print and returns to MainActivity.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintActivity extends AppCompatActivity {

    /**
     * Shared Dashboard instance; its print field is the job configured here, passed to the adapter
     * and set to null once the job is in the cart.
     */
    Dashboard dash;

    ListView listview;
    CustomAdapterPrint adapter;
    /**
     * The loader thread fills NC, NUP and SIZE in place and replaces rules with a new list, then
     * passes all four to adapter.reload so the adapter gets the loaded values.
     */
    ArrayList<Rules> rules = new ArrayList<>();
    List<String> NC = new ArrayList<>();
    List<String> NUP = new ArrayList<>();
    List<String> SIZE = new ArrayList<>();

    private String TAG = "NewCopicloud";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        dash = Dashboard.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        try {
            // Indeterminate and, with the last argument false, not cancelable by the user, so the
            // options stay behind it until the loader dismisses it or reports a failure.
            final ProgressDialog ringProgressDialog = ProgressDialog.show(PrintActivity.this, "Obteniendo opciones de impresión", "Por favor, espere", true, false);
            ringProgressDialog.setIndeterminate(true);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try{
                        // Rules and sizes are both looked up by the favorite shop's id; if
                        // getFavoriteShop returns null, reading center.id throws and the catch
                        // below handles it.
                        Center center = dash.getFavoriteShop();
                        rules = dash.getRules(center.id);
                        Log.d(TAG, "RULES " + rules.size());
                        NUP.addAll(dash.getNUP());
                        // An empty NUP list falls back to the single value 1, so that option
                        // always has a choice.
                        if (NUP.size() == 0){

                            NUP.add("1");
                        }

                        JSONObject sizes = dash.getSIZES(center.id);

                        List<String> SIZEAux = new ArrayList<>();

                        // Each entry of data is itself an array whose element 1 is taken as the
                        // size; an entry that is not an array or has fewer than two elements is
                        // logged and skipped without failing the load, and with none usable the
                        // list falls back to A4.
                        JSONArray array = sizes.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                SIZEAux.add(array.getJSONArray(i).getString(1));
                            } catch (Exception e) {
                                Log.d(TAG, "Error getSIZES " + e);
                            }
                        }
                        SIZE.addAll(SIZEAux);

                        if (SIZE.size() == 0){
                            SIZE.add("A4");
                        }

                        // The copies list runs from 1 to max_copies, e.g. max_copies 3 gives 1, 2
                        // and 3; a missing or null max_copies gives just 1, and a value below 1
                        // leaves the list empty.
                        if(sizes.has("max_copies") && !sizes.isNull("max_copies")){
                            for (int i = 1; i <= sizes.getInt("max_copies"); i++) {
                                try {
                                    NC.add(String.valueOf(i));
                                } catch (Exception e) {
                                    Log.d(TAG, "Error max_copies " + e);
                                }
                            }
                        }else{
                            NC.add(String.valueOf(1));
                        }

                        // If any step above throws, the catch below closes the dialog, created
                        // non-cancelable, and tells the user.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // adapter is assigned further down in onCreate, after the thread
                                // starts; this runnable is queued to the UI thread, so it runs
                                // only after onCreate has returned and adapter is set.
                                adapter.reload(rules, NC, NUP, SIZE, dash.print);
                                if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                    ringProgressDialog.dismiss();
                                }
                            }
                        });
                    }
                    catch (Exception e){
                        Log.d(TAG, "Error " + e);
                        dash.showFailure(ringProgressDialog);
                    }

                }
            }
            );
            thread.start();

        }
        catch (Exception e){
            Log.d(TAG, "Error " + e);
        }

        listview = (ListView) findViewById(R.id.printOptions);
        adapter = new CustomAdapterPrint(this, rules, NC, NUP, SIZE, dash.print);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Only the row at position 9 reacts in this listener, by opening the observations
                // dialog.
                if(position == 9){
                    openAlert(a);
                }
            }
        });
    }

    /**
     * OK overwrites dash.print.observations with the typed text, even when it is empty; closing
     * the dialog any other way keeps the earlier value.
     */
    private void openAlert(View v){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Observaciones");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                dash.print.observations = input.getText().toString();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public void sendCart(View view){
        send();
    }

    public void send(){
        // A second tap before the screen closes finds the job already in the cart.
        if (dash.print == null) return;
        // The range is checked only when both pages are set and not the text null. An end before
        // the start, e.g. start 5 and end 3, shows an error and keeps the job here, while start 3
        // and end 5 goes on; non-numeric page text makes parseInt throw.
        if(dash.print.end_page != null && !dash.print.end_page.equals("null") && dash.print.start_page != null && !dash.print.start_page.equals("null")){
            if(Integer.parseInt(dash.print.end_page) < Integer.parseInt(dash.print.start_page)){
                Toast.makeText(this, "La página inicial no puede ser mayor que la final.", Toast.LENGTH_SHORT).show();
            }
            else{
                dash.addCart(dash.print);
                dash.print = null;
                Toast.makeText(this, "Documento añadido al carrito.", Toast.LENGTH_SHORT).show();

                // Returns to MainActivity with the CART action; CLEAR_TOP closes the activities
                // above it when it is already in the task.
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("CART");
                startActivity(intent);
            }
        }
        else{
            // With either page unset or the text null, the job is added without any range check,
            // by the same steps as the valid branch.
            dash.addCart(dash.print);
            dash.print = null;
            Toast.makeText(this, "Documento añadido al carrito.", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("CART");
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The print menu item runs the same send as sendCart; every item, this one included, then
        // falls through to the superclass.
        if (id == R.id.action_print) {
            send();
        }

        return super.onOptionsItemSelected(item);
    }
}
