/*
 * Shows the user's order history in an expandable list inside its own activity. onCreate enables
 * the toolbar's up arrow and starts RefreshHistorical, which fetches orders from the shared
 * Dashboard on a background thread. Only when that fetch succeeds does refreshAdapter run on the
 * main thread, showing the list or, for an empty result, the no-content view. The up arrow
 * finishes the activity.
 */
package com.zalrarex.intellimobile.copicloud;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class HistoricalActivity extends AppCompatActivity{

    private String TAG = "NewCopicloud";

    ExpandableListView historicalList;

    CustomAdapterHistorical adapter;

    ArrayList<HistoricalItem> historical = new ArrayList<>();

    private Handler handler = new Handler();

    Dashboard dash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historical);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Dashboard
        dash = Dashboard.getInstance(HistoricalActivity.this);

        historicalList = (ExpandableListView) findViewById(R.id.historicalList);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            historicalList.setNestedScrollingEnabled(true);

        initRefreshHistorical();
    }


    /**
     * Builds a new adapter on each call instead of updating the old one, and must run on the main
     * thread because it toggles views; a null or empty list hides the list and shows the
     * no-content view.
     */
    public void refreshAdapter() {

        // Actualizar listado de pedidos
        if (historical != null && historical.size() > 0) {

            adapter = new CustomAdapterHistorical(HistoricalActivity.this,historical);
            historicalList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            findViewById(R.id.autoserviceNoContent).setVisibility(View.GONE);
            historicalList.setVisibility(View.VISIBLE);

        }else {
            findViewById(R.id.autoserviceNoContent).setVisibility(View.VISIBLE);
            historicalList.setVisibility(View.GONE);

        }

    }

    private void initRefreshHistorical() {
        new RefreshHistorical().execute();
    }


    /**
     * refresh stays false when there is no network or getOrders throws, so onPostExecute leaves
     * the display as it was; on the first load neither the list nor the empty view is toggled.
     */
    public class RefreshHistorical extends AsyncTask<Void, Void, Void> {

        boolean refresh = false;

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                refresh = false;

                // Descargar el historial de pedidos
                if (Internet.checkNetworkStatus(getApplicationContext())) {

                    Thread t = new Thread(new Runnable() {

                        public void run() {

                            try {
                                // Replaces the whole list with what the Dashboard returns; a null
                                // result is treated as empty by refreshAdapter.
                                historical = dash.getOrders();
                                refresh = true;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    t.start();
                    // Joining keeps doInBackground from returning until historical and refresh are
                    // set, so onPostExecute sees the outcome.
                    t.join();
                }
            } catch (Exception e2) {
                Log.d(TAG, "ERROR en runnable " + e2);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);

            if (refresh)
                refreshAdapter();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's up arrow, which onCreate turns on.
        if (id == android.R.id.home) {
            HistoricalActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
