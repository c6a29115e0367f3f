/*
 * Browses a tree of public documents one directory at a time in a flat list. publicDocs holds the
 * whole tree from Dashboard and actual holds what is shown: the top level, or an open directory as
 * a header row followed by its contents. Tapping a directory rebuilds actual and the adapter,
 * going down with goChild or up with goParent; tapping a file stores it in dash.file and opens
 * DocActivity. Pulling to refresh reloads the tree in the background and, when that works, returns
 * to the top level.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class PublicDocsFragment extends Fragment {

    ListView docsList;
    CustomAdapterDocs adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler();

    private String TAG = "NewCopicloud";
    ArrayList<CopiFile> publicDocs = new ArrayList<>();
    ArrayList<CopiFile> actual = new ArrayList<>();

    Dashboard dash = Dashboard.getInstance(getContext());

    public static PublicDocsFragment newInstance() {
        return new PublicDocsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        publicDocs =  dash.getPublic(getContext());
        actual = publicDocs;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.public_docs_fragment, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_public_docs);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_orange_light,
                android.R.color.holo_blue_dark, android.R.color.holo_orange_light);
        // настроить слушатель
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initRefreshDocs();
                    }
                });
            }
        });


        docsList = (ListView) view.findViewById(R.id.publicDocsList);

        // With no documents at creation no adapter is installed here; the click listener is set
        // whatever the list holds, since it reads the list shown at the tap.
        if(actual != null && actual.size()>0){
            adapter = new CustomAdapterDocs(getContext(), actual);
            docsList.setAdapter(adapter);
        }
        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // First entry: go to parent, or open it if it is not marked as parent
                if(position == 0 && actual.get(position).type.equals("directory")){

                    // A directory at position 0 with aux_parent set is the header of the open
                    // directory, so the tap goes up; a first entry without the flag is opened
                    // instead. The flag is cleared before going up so that, if this directory is
                    // later listed first at the top level, it opens rather than going up.
                    if(actual.get(position).aux_parent){
                        actual.get(position).aux_parent = false;
                        goParent(position);
                    }
                    else{
                        goChild(position);
                    }
                }

                // Go inside children directory
                else if(actual.get(position).type.equals("directory")){

                    goChild(position);
                }

                // open file
                else{
                    dash.file = actual.get(position);
                    Intent intent = new Intent(getActivity(), DocActivity.class);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    public void goParent(int position){

        // The parent is found by id anywhere in the tree; e.g. going up from directory b inside a
        // lists a as header followed by all of a's contents.
        CopiFile aux = searchInside(publicDocs, actual.get(position).parent);

        if(aux != null){
            actual.clear();
            aux.aux_parent = true;
            actual.add(aux);
            actual.addAll(aux.contents);

            refreshAdapter();
        }
        else{
            // When no entry in the tree has that parent id, the whole top-level list is shown
            // again.
            actual.clear();
            actual = publicDocs;

            refreshAdapter();
        }
    }

    /**
     * A new adapter is built over the current actual each time, since goChild and the refresh can
     * replace actual with a different list object.
     */
    public void refreshAdapter(){

        adapter = new CustomAdapterDocs(getContext(), actual);
        docsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a new list instead of editing actual: the tapped directory first, flagged with
     * aux_parent as the header, then its contents.
     */
    public void goChild(int position){

        CopiFile aux = actual.get(position);
        ArrayList<CopiFile> next = new ArrayList<>();

        aux.aux_parent = true;
        next.add(aux);
        next.addAll(actual.get(position).contents);

        actual = next;

        refreshAdapter();
    }

    // Recursive search of a file by id through the directory tree
    private CopiFile searchInside(ArrayList<CopiFile> array, String id){

        CopiFile found = null;

        for (int i = 0; i < array.size(); i++) {

            CopiFile newfile = array.get(i);

            // Depth-first: an entry's own id is checked before its contents are searched, the
            // first match ends the whole search, and null comes back when nothing matches.
            if(newfile.id.equals(id)){
                found = newfile;
                break;
            }
            else if(newfile.contents.size()>0){

                found = searchInside(newfile.contents, id);

                if (found != null) {
                    break;
                }
            }
        }

        return found;
    }

    private void initRefreshDocs(){
        new RefreshDocs().execute();
    }

    /**
     * refresh records whether updatePublic returned without throwing; it is set in the background
     * and read in onPostExecute on the UI thread.
     */
    private class RefreshDocs extends AsyncTask<Void, Void, Void> {

        boolean refresh = false;

        @Override
        protected Void doInBackground(Void... params) {
            try{
                refresh = false;
                // Without network nothing is fetched and refresh stays false, so only the spinner
                // is stopped.
                if(Internet.checkNetworkStatus(getActivity())) {
                    // The inner thread is joined at once, so doInBackground still waits for the
                    // update to finish before returning.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                publicDocs = dash.updatePublic(getContext());
                                refresh = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }});
                    thread.start();
                    thread.join();
                }

            }
            catch(Exception e){
                Log.d(TAG, "ERROR en runnable " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A successful refresh returns the list to the top level of the new tree, whatever
            // directory was open.
            if(refresh){
                actual.clear();
                actual = publicDocs;

                refreshAdapter();
            }
            // The spinner is stopped in every case, including no network or a failed update.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
