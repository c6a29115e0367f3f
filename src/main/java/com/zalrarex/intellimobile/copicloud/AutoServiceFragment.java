/*
 * Shows the user's pending self-service orders in an expandable list, switching to an empty-state
 * panel when there are none. Refreshes come from onResume and from the swipe gesture. Each one
 * runs a RefreshPending task that, given a network connection, fetches the orders from the
 * Dashboard in the background and replaces the pending field. Back on the main thread, it rebuilds
 * the adapter and stops the swipe spinner. One Handler queues the swipe and timed refreshes, and
 * onPause drops them all. refreshAdapter relies on the views looked up in onCreateView.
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
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AutoServiceFragment extends Fragment {

//------------------------------------------------------------------------------
// JAVA ATTRIBUTES
//------------------------------------------------------------------------------
    private String TAG = "NewCopicloud";            //Logcat tag
    private SwipeRefreshLayout swipeRefreshLayout;  //Swipe refresh layout
    ExpandableListView pendingList;
    CustomAdapterAutoservice adapter;
    /**
     * Orders from the last successful fetch; it starts empty and is replaced as a whole by each
     * refresh, never edited in place.
     */
    ArrayList<AutoServiceItem> pending = new ArrayList<AutoServiceItem>();
    Dashboard dash = Dashboard.getInstance(getContext());
    /**
     * Bound to the looper of the thread that constructs the fragment; it queues the swipe and
     * delayed refreshes so that onPause can drop them in one call.
     */
    private Handler handler = new Handler();
    RelativeLayout autoserviceNoContent;


//------------------------------------------------------------------------------
// JAVA METHODS
//------------------------------------------------------------------------------

// ANDROID METHODS************************************************************
    public AutoServiceFragment(){}
    public static AutoServiceFragment newInstance() {return new AutoServiceFragment();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a MainActivity, or the cast below throws ClassCastException.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle("Autoservicio");
    }


    /** INITIALIZE THE LAYOUT **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.autoservice_fragment, container, false);

        //INITIALIZE SWIPE TO REFRESH
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_autoservice);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        //call refresh
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                            initRefreshPending();
                            }
                        });
                    }
                }
        );
        pendingList = (ExpandableListView) view.findViewById(R.id.pendingList);

        // PREVIOUS API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the list gets no nested scrolling, so the swipe container gets a
            // 40-pixel bottom margin instead; the cast needs the container's parent to be a
            // CoordinatorLayout.
            CoordinatorLayout.LayoutParams layout = (CoordinatorLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();
            layout.bottomMargin = 40;
            swipeRefreshLayout.setLayoutParams(layout);
        }
        else{
            // From API 21 the list passes its scroll events on to enclosing nested-scrolling
            // views.
            pendingList.setNestedScrollingEnabled(true);
        }



        //SHOW EMPTY STATE WHEN THERE IS NOTHING PENDING
        autoserviceNoContent = (RelativeLayout) view.findViewById(R.id.autoserviceNoContent);
        // A null or empty list starts in the empty state; otherwise the layout's own visibility
        // stays, and the adapter comes from the next refreshAdapter call.
        if(pending != null) {
            if(pending.size() <= 0) {
                autoserviceNoContent.setVisibility(View.VISIBLE);
                pendingList.setVisibility(View.GONE);
            }
        }
        else{
            autoserviceNoContent.setVisibility(View.VISIBLE);
            pendingList.setVisibility(View.GONE);
        }




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once and then once more 5000 ms later, unless the screen is paused first.
        initRefreshPending();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initRefreshPending();
            }
        }, 5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every queued callback and message on this handler, including the
        // delayed refresh; an AsyncTask that is already running is not cancelled.
        handler.removeCallbacksAndMessages(null);
    }

    //----------------------------------------------------------------------
    // AUX METHODS
    //----------------------------------------------------------------------
    public void refreshAdapter(){
        // Builds a new adapter over the current pending list on each call; null and empty lists
        // both fall back to the empty panel.
        if(pending != null) {
            if(pending.size() > 0) {
                adapter = new CustomAdapterAutoservice(getContext(), pending);
                pendingList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                autoserviceNoContent.setVisibility(View.GONE);
                pendingList.setVisibility(View.VISIBLE);
            } else {
                autoserviceNoContent.setVisibility(View.VISIBLE);
                pendingList.setVisibility(View.GONE);
            }
        } else {
            autoserviceNoContent.setVisibility(View.VISIBLE);
            pendingList.setVisibility(View.GONE);
        }
    }

    private void initRefreshPending() {
        // Each call makes a new task because an AsyncTask instance may be executed only once.
        RefreshPending r = new RefreshPending();
        r.execute();
    }

    //----------------------------------------------------------------------
    // ASYNC CLASSES
    //----------------------------------------------------------------------
    public class RefreshPending extends AsyncTask<Void, Void, Void> {

        /**
         * Set only when the fetch completes, so a missing connection or an exception leaves the
         * list and views as they were.
         */
        boolean refresh = false;

        @Override
        protected Void doInBackground(Void... params) {
            try{
                refresh = false;
                // With no network nothing is fetched, and refresh stays false.
                if(Internet.checkNetworkStatus(getActivity())) {
                    // Replaces the field that the UI reads, but the new list is only drawn when
                    // onPostExecute calls refreshAdapter on the main thread; if this returns null,
                    // refreshAdapter shows the empty panel.
                    pending = dash.getPendingOrders();
                    refresh = true;
                }
            }
            catch(Exception e){
                Log.d(TAG, "ERROR en runnable "+e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(refresh)
                refreshAdapter();
            // The spinner is stopped on every outcome, including failed fetches and timed
            // refreshes where it was not showing.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
