/*
 * Shows the order history in a fragment with pull-to-refresh. Creating the view and each swipe
 * start a RefreshHistorical task, which fetches orders from the shared Dashboard on a background
 * thread. When the fetch succeeds and the view still exists, refreshAdapter shows the list or the
 * no-content view on the main thread. Every task then stops the swipe spinner.
 */
package com.zalrarex.intellimobile.copicloud;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class HistoricalFragment extends Fragment{

    private String TAG = "NewCopicloud";

    ExpandableListView historicalList;

    CustomAdapterHistorical adapter;

    ArrayList<HistoricalItem> historical = new ArrayList<>();

    private Handler handler = new Handler();

    private SwipeRefreshLayout swipeRefreshLayout;

    Dashboard dash = Dashboard.getInstance(getContext());

    /**
     * Instancia un nuevo fragmento
     * @return Nuevo fragmento
     */
    public static HistoricalFragment newInstance() {
        return new HistoricalFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.historical_fragment, container, false);

        // SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_historical);

        // Set color of refresh layout
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_orange_light,
                android.R.color.holo_blue_dark, android.R.color.holo_orange_light);

        // Dentro del onRefresh está definido el metodo que se encarga de actualizar el ListView
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Cargar el historial de nuevo
                handler.post(new Runnable() {
                    public void run() {
                        initRefreshHistorical();
                    }
                });

            }
        });

        historicalList = (ExpandableListView) view.findViewById(R.id.historicalList);

        // Nested scrolling on Lollipop and later lets the list scroll together with the
        // surrounding coordinator layout. Older versions get a fixed bottom margin of 40 raw
        // pixels instead, and the cast there needs the swipe layout's parent to be a
        // CoordinatorLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            historicalList.setNestedScrollingEnabled(true);
        else {

            // Margen inferior del swipe
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
            lp.bottomMargin = 40;
            swipeRefreshLayout.setLayoutParams(lp);
        }

        // Runs on every view creation, so returning to this fragment from the back stack fetches
        // the history again.
        initRefreshHistorical();

        return view;
    }

    /**
     * Looks up the empty view through getView, so it may only run while the fragment's view
     * exists; onPostExecute checks that first.
     */
    public void refreshAdapter() {

        // Actualizar listado de pedidos
        if (historical != null && historical.size() > 0) {

            adapter = new CustomAdapterHistorical(getContext(),historical);
            historicalList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            getView().findViewById(R.id.autoserviceNoContent).setVisibility(View.GONE);
            historicalList.setVisibility(View.VISIBLE);

        }else {
            getView().findViewById(R.id.autoserviceNoContent).setVisibility(View.VISIBLE);
            historicalList.setVisibility(View.GONE);

        }

    }

    private void initRefreshHistorical() {
        new RefreshHistorical().execute();
    }


    /**
     * refresh is false unless getOrders returned without throwing, and join makes doInBackground
     * wait for the fetch thread so onPostExecute reads the final values of historical and refresh.
     */
    public class RefreshHistorical extends AsyncTask<Void, Void, Void> {

        boolean refresh = false;

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                refresh = false;

                // Descargar el historial de pedidos
                if (Internet.checkNetworkStatus(getActivity())) {

                    Thread t = new Thread(new Runnable() {

                        public void run() {

                            try {
                                historical = dash.getOrders();
                                refresh = true;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    t.start();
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

            // The view may be gone if the user left while the history was loading.
            if (refresh && getView() != null)
                refreshAdapter();

            // Runs whatever the outcome, so the spinner stops after a failed fetch or a missing
            // network; on the initial load it is cleared even though no swipe started it.
            swipeRefreshLayout.setRefreshing(false);

        }
    }
}
