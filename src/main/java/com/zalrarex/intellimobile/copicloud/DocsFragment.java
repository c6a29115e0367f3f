/*
 * Shows a folder tree of CopiFile nodes held by the shared Dashboard and lets the user walk it,
 * open files, create folders, upload a picked file and delete a multi-selection. The tree root is
 * filesystem.get(0); the rows on screen are actual, and parent holds the id of the folder being
 * shown. Inside a subfolder actual is a new list whose first row is that folder, flagged
 * aux_parent, which acts as the back row. Network work runs on plain threads or AsyncTasks, and
 * RefreshDocs reloads the tree and replays the route to parent so the user stays in the same
 * folder. dash.parent carries the current folder across the file picker round trip.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Documents fragment
 */
public class DocsFragment extends Fragment{

    /**
     * Log tag for every message written here.
     */
    private String TAG = "NewCopicloud";

    Activity act;
    /**
     * Whole tree; only element 0 is read, as the root whose contents are the top-level entries.
     * RefreshDocs replaces it as a whole.
     */
    ArrayList<CopiFile> filesystem = new ArrayList<>();
    /**
     * Rows currently shown. At the top level this is the root's own contents list itself, not a
     * copy; inside a folder it is a new list headed by that folder.
     */
    ArrayList<CopiFile> actual;
    Context context;

    /**
     * Shared by folder creation and deletion; RefreshDocs dismisses whichever dialog is showing
     * when it finishes.
     */
    ProgressDialog ringProgressDialog;

    CustomAdapterDocs adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request code for the file picker, matched again in onActivityResult.
     */
    private Integer RESULT_LOAD_DOC = 12;
    /**
     * Used by swipe-to-refresh to run initRefreshDocs as a posted task rather than inside the
     * listener call.
     */
    private Handler handler = new Handler();


    ListView docsList;
    /**
     * Id of the folder being shown, or the root's id at the top level. It is the target for new
     * folders and uploads, and the end of the route replayed after refreshes.
     */
    String parent;
    /**
     * Shared Dashboard instance holding the tree, the file handed to DocActivity and the folder
     * carried across the picker.
     */
    Dashboard dash = Dashboard.getInstance(getContext());
    ActionMode multichoice = null;
    /**
     * Files picked in selection mode; header rows are never added, and the list is emptied when
     * the mode ends.
     */
    public ArrayList<CopiFile> aux = new ArrayList<>();

    public static DocsFragment newInstance() {
        DocsFragment fragment = new DocsFragment();
        return fragment;
    }

    /**
     * FRAMEWORKS METHODS
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // dash.parent is set just before the file picker opens. It is read once here and cleared,
        // so a later creation without a picker trip starts at the top level.
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle("Documentos");
        this.context=getContext();
        filesystem = dash.getFilesystem(context);
        act = getActivity();
        parent = dash.parent;
        dash.parent = null;

        // With an empty tree actual stays null, and onCreateView sets no adapter.
        if(filesystem.size()>0) {
            actual = filesystem.get(0).contents;


            if (parent != null) {
                // The route is ordered deepest first, so it is walked backwards: for root > A > B
                // with parent B, the route is [B, A] and goOwnChild runs for A, then for B.
                ArrayList<CopiFile> docs = getRouteToId(parent);
                for (int i = docs.size() - 1; i >= 0; i--) {
                    goOwnChild(docs.get(i));
                }
            } else {
                // At the top level the root's id makes new folders and uploads land there.
                parent = filesystem.get(0).id;
            }
        }

        // The full refresh of the other sections runs only once after dash.firstTime is set; the
        // document tree is refreshed on every creation.
        if(dash.firstTime){
            dash.firstTime = false;
            initRefresh();
        }
        initRefreshDocs();


    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Called when the Fragment is ready to display content to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Replays the route on every resume. goOwnChild only acts on ids present in the shown
        // list, so when the list is already inside the folder only its own header row matches and
        // the same view is rebuilt.
        if (parent != null) {
            ArrayList<CopiFile> docs = getRouteToId(parent);
            for (int i = docs.size() - 1; i >= 0; i--) {
                goOwnChild(docs.get(i));
            }
            refreshAdapter();
        }
        // Registered here and removed in onPause, so broadcasts only reach the fragment while it
        // is resumed.
        IntentFilter filter = new IntentFilter(
                "com.zalrarex.intellimobile.copicloud");
        getContext().registerReceiver(receiver, filter);
    }

    /**
     * Called when the Fragment is no longer in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        getContext().unregisterReceiver(receiver);
    }

    /**
     * VIEW CREATION
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.docs_fragment, container, false);

        final FloatingActionButton actionB = (FloatingActionButton) view.findViewById(R.id.action_b);
        FloatingActionButton actionA = (FloatingActionButton) view.findViewById(R.id.action_a);
        actionA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // createDir
                openAlertNewDir();
            }
        });
        actionB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // subir file
                Intent loadDoc;

                // Both branches send the same GET_CONTENT request for any type. dash.parent is set
                // first so onCreate can restore this folder if the fragment is recreated while the
                // picker is open.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){ // old device
                    loadDoc = new Intent(Intent.ACTION_GET_CONTENT);
                    loadDoc.setType("*/*");
                    dash.parent = parent;
                    startActivityForResult(loadDoc, RESULT_LOAD_DOC);
                }
                else
                {
                    // new devices
                    loadDoc = new Intent();
                    loadDoc.setType("*/*");
                    loadDoc.setAction(Intent.ACTION_GET_CONTENT);
                    dash.parent = parent;
                    startActivityForResult(loadDoc, RESULT_LOAD_DOC);
                }
            }
        });

        /**
         * Swipe to refresh implementation
         */
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_files);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light, android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // RefreshDocs stops this spinner when it finishes, whether or not the reload
                // succeeded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initRefreshDocs();
                    }
                });
            }
        });

        docsList = (ListView) view.findViewById(R.id.docsList);
        // An empty or missing list gets no adapter here; later navigation or a refresh sets one
        // through refreshAdapter.
        if (actual!=null && actual.size() > 0) {
            refreshAdapter();
            docsList.setAdapter(adapter);
        }
        // click listener, whatever the list holds: it reads the list shown at the tap.
        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row 0 of a directory is the back row only while its aux_parent flag is set. The
                // flag is cleared before leaving; otherwise the row is opened like any folder.
                if (position == 0 && actual.get(position).type.equals("directory")) {
                    if (actual.get(position).aux_parent) {
                        actual.get(position).aux_parent = false;
                        goParent(position);
                    }
                    else{
                        goChild(position);
                    }
                } else {
                    if (actual.get(position).type.equals("directory")) {
                        goChild(position);
                    } else {
                        // The chosen file reaches DocActivity through the shared Dashboard, not
                        // through the intent.
                        dash.file = actual.get(position);
                        Intent docfile = new Intent(context,DocActivity.class);
                        startActivity(docfile);
                    }
                }
            }
        });

        // Modal multi-select: a long press starts an action mode that carries the delete menu.
        docsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        docsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                multichoice = mode;
                // Header rows are skipped so the back row is never passed to deletion, and
                // checking a row a second time removes it again. The title counts every checked
                // row, the header included.
                if(!actual.get(position).aux_parent) {
                    mode.setTitle(docsList.getCheckedItemCount() + " Selected");
                    if(aux.contains(actual.get(position))){
                        aux.remove(actual.get(position));
                    }else{
                        aux.add(actual.get(position));
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Without a network nothing is deleted, yet true still consumes the click
                        // and the mode stays open.
                        if (Internet.checkNetworkStatus(context)) {
                            try {
                                ringProgressDialog = ProgressDialog.show(context, "Eliminando", "Por favor, espere", true,
                                        false);
                                ringProgressDialog.setIndeterminate(true);
                                // Deletion and the following refresh run off the main thread. The
                                // refresh dismisses the progress dialog when it finishes. The
                                // selection is copied, since ending the mode below empties aux.
                                final ArrayList<CopiFile> selected = new ArrayList<>(aux);
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            dash.deleteItemsFilesystem(selected);
                                            initRefreshDocs();
                                        } catch (Exception e) {
                                            Log.d(TAG, "Error " + e);
                                            // The user is told, and the list shows what is left.
                                            dash.showFailure(null);
                                            initRefreshDocs();
                                        }
                                    }
                                }).start();
                                mode.finish();
                            } catch (Exception e) {
                                Log.d(TAG, "Error " + e);
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_multiselect_docs, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                multichoice = null;
                aux.clear();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false: the menu inflated in onCreateActionMode is never changed.
                return false;
            }
        });
        return view;
    }

    /**
     * Go to parent
     * @param position
     */
    public void goParent(int position){
        // Looks up the folder that contains the clicked header. For root > A > B shown at B, this
        // finds A and shows [A, A's children]. At a top-level folder the parent id is the root's,
        // which searchInside never matches since it checks only descendants, so the else branch
        // shows the root list.
        CopiFile aux = searchInside(filesystem.get(0), actual.get(position).parent);
        if (aux != null) {
            actual.clear();
            aux.aux_parent = true;
            actual.add(aux);
            actual.addAll(aux.contents);
            parent = aux.id;
            refreshAdapter();
        } else {
            actual.clear();
            actual = filesystem.get(0).contents;
            parent = filesystem.get(0).id;
            refreshAdapter();
        }
    }

    /**
     * Return path to id
     * @param id
     * @return
     */
    public ArrayList<CopiFile> getRouteToId(String id) {
        // Builds the path from the folder with this id up to its top-level ancestor, deepest
        // first, by repeated parent-id lookups. The root itself is never added because
        // searchInside only searches below it. An unknown id gives an empty list, and the method
        // needs a non-empty filesystem.
        ArrayList<CopiFile> history = new ArrayList<CopiFile>();
        CopiFile aux = searchInside(filesystem.get(0), id);
        if (aux != null) {
            history.add(aux);
            while (aux != filesystem.get(0) && aux != null) {
                aux = searchInside(filesystem.get(0), aux.parent);
                if (aux != null) {
                    history.add(aux);
                }
            }
        }
        return history;
    }

    /**
     * Stay in actual folder after a restart
     * @param own
     */
    public void goOwnChild(CopiFile own) {
        // Descends into own if it appears in the shown list. The header row comes from getActual,
        // which uses the value parent holds on entry, before it is updated here. In the callers
        // that value is the route's final folder.
        for (int i = 0; i < actual.size(); i++) {
            if (actual.get(i).id.equals(own.id)) {
                actual = actual.get(i).contents;
                CopiFile aux = getActual();
                ArrayList<CopiFile> array = new ArrayList<CopiFile>();
                aux.aux_parent = true;
                array.add(aux);
                array.addAll(aux.contents);
                parent = aux.id;
                actual = array;
            }
        }
    }

    /**
     * Get actual CopiFile by parent name
     * @return
     */
    public CopiFile getActual(){
        // Depth-first lookup of the folder whose id is parent. It returns null when nothing
        // matches, which includes the root's own id.
        CopiFile returned= searchInside(filesystem.get(0), parent); // parent, search inside filesystem.. search method
        if(returned!=null){
            return returned;
        }
        return null;
    }

    /**
     * Refreshes loaded adapter
     */
    public void refreshAdapter(){
        // A new adapter is built on every call over the current actual, so a list replaced by
        // navigation is picked up. It needs docsList, so it only works after onCreateView.
        adapter = new CustomAdapterDocs(context, actual);
        docsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Navigate through the filesystem
     * @param position
     */
    public void goChild(int position){
        CopiFile aux = actual.get(position);
        // A new list is built so that adding the folder as the header row leaves the folder's own
        // contents list unchanged.
        ArrayList<CopiFile> array = new ArrayList<CopiFile>();
        aux.aux_parent = true;
        array.add(aux);
        array.addAll(actual.get(position).contents);
        parent = aux.id;
        actual = array;
        refreshAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Depth-first search among the descendants of file, not file itself. It returns the first id
     * match in list order, or null.
     */
    private CopiFile searchInside(CopiFile file, String id) {
        for (int i = 0; i < file.contents.size(); i++) {
            CopiFile toCompare = file.contents.get(i);
            if (toCompare.id.equals(id)) {
                return toCompare;
            } else if (toCompare.contents.size() > 0) {
                CopiFile son = searchInside(toCompare, id);
                if (son != null) {
                    return son;
                }
            }
        }
        return null;
    }

    /**
     * Refresh files
     */
    private void initRefreshDocs(){
        // An AsyncTask instance runs only once, so each refresh creates a new one.
        RefreshDocs getAll = new RefreshDocs();
        getAll.execute();
    }

    /**
     * Refresh all fragments and files
     */
    private void initRefresh(){
        RefreshAll getAll = new RefreshAll();
        getAll.execute();
    }

    /**
     * NewDir Alert
     */
    private void openAlertNewDir(){
        // The dialog is offered only with a network. After OK, the name is read and the folder
        // created on a worker thread.
        if (Internet.checkNetworkStatus(context)) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Crear carpeta");
            alert.setMessage("Introduce el nombre de la carpeta");
            final EditText input = new EditText(context);
            alert.setView(input);
            alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        ringProgressDialog = ProgressDialog.show(getActivity(), "Creando carpeta", "Por favor, espere", true,
                                false);
                        ringProgressDialog.setIndeterminate(true);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Empty names are skipped here and reported by the UI-thread
                                    // check below. A successful create starts RefreshDocs, which
                                    // dismisses the progress dialog.
                                    String value = input.getText().toString();
                                    if (value.length() > 0) {
                                        if (parent != null) {
                                            if (dash.createDir(value, parent)) {
                                                initRefreshDocs();
                                            } else {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(context, "No se ha podido crear la carpeta", Toast.LENGTH_LONG).show();
                                                        ringProgressDialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (input.getText().toString().length() == 0) {
                                                Toast.makeText(context, "La carpeta debe de tener un nombre", Toast.LENGTH_LONG).show();
                                                if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                                    ringProgressDialog.dismiss();
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d(TAG, "Error " + e);
                                    // Any failure is passed to the Dashboard together with the
                                    // progress dialog.
                                    dash.showFailure(ringProgressDialog);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        Log.d(TAG, "Error " + e);
                    }
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Handles the picked file and starts its upload
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Only picker results with RESULT_OK and data start an upload. The content URI is
            // passed as a string, parent names the target folder, and the service does the upload
            // apart from this fragment.
            if (requestCode == RESULT_LOAD_DOC) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    try {
                        Intent i = new Intent(getContext(), UploadService.class);
                        Log.d(TAG,"data.getData().toString() "+intent.getData().toString());
                        i.putExtra("uri", intent.getData().toString());
                        i.putExtra("directory", parent);
                        getContext().startService(i);
                        Toast.makeText(getContext(), "Subiendo archivo, te notificaremos cuando finalice la subida.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.d(TAG, "Error " + e);
                    }
                }

            }
        } catch (Exception e) {
            Log.d(TAG, "ERROR al traer el documento " + e);
        }
    }

    /**
     * Refreshes all fragments
     */
    private class RefreshAll extends AsyncTask<Void, Void, Void> {

        boolean refresh = false;

        protected Void doInBackground(Void... urls) {
            try {
                refresh = false;
                // The work runs on a second thread that this task joins, so the task ends only
                // when it is done. Each save runs only if the previous one returned true: lecture
                // notes, then books, then public items.
                if (Internet.checkNetworkStatus(context)) {
                    Thread runnable = new Thread(new Runnable() {
                        public void run() {
                            try {
                                if (dash.saveLecturenote(context)) {
                                    if (dash.saveBooks(context)) {
                                        dash.savePublic(context);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    runnable.start();
                    runnable.join();
                }
            } catch (Exception e) {
                Log.d(TAG, "ERROR en runnable RefreshAll" + e);
            }

            return null;
        }

        protected void onPostExecute(Void board) {
            super.onPostExecute(board);
            if (refresh) {
                actual.clear();
                actual = filesystem.get(0).contents;
                if (actual.size() > 0) {
                    refreshAdapter();
                }
            }
        }
    }

    /**
     * Refresh docs
     */
    private class RefreshDocs extends AsyncTask<Void, Void, Void> {
        boolean refresh = false;
        /**
         * Route to the folder shown before the reload. It is taken from the old tree and replayed
         * against the new one.
         */
        ArrayList<CopiFile> history = new ArrayList<CopiFile>();

        protected Void doInBackground(Void... urls) {
            try {
                refresh = false;
                if (Internet.checkNetworkStatus(context)) {
                    Thread runnable = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Log.d(TAG, "INITREFRESHFILES");
                                try {
                                    // Recorded before the tree is replaced, since getRouteToId
                                    // searches filesystem.
                                    history = getRouteToId(parent);
                                } catch (Exception e) {
                                    Log.d(TAG, "Error " + e);
                                }
                                Log.d(TAG, "UPDATE");
                                filesystem = dash.updateFilesystem(context);
                                // Set only when the update returns without throwing. Offline or on
                                // failure, onPostExecute leaves the rows as they are.
                                refresh = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    runnable.start();
                    runnable.join();
                }
            } catch (Exception e) {
                Log.d(TAG, "ERROR en runnable RefreshDocs " + e);
            }
            return null;
        }

        protected void onPostExecute(Void board) {
            super.onPostExecute(board);
            // setProgress only applies to determinate dialogs. The dialogs shown here are created
            // indeterminate, so these steps are skipped for them.
            if(ringProgressDialog!=null && !ringProgressDialog.isIndeterminate()){
                ringProgressDialog.setProgress(50);
            }

            if (refresh) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        if(ringProgressDialog!=null && !ringProgressDialog.isIndeterminate()){
                            ringProgressDialog.setProgress(100);
                        }
                        // Restarts from the new root and replays the saved route, so for [B, A]
                        // the view descends into A, then B, and returns to the folder shown
                        // before.
                        if(filesystem.size()>0) {
                            actual = filesystem.get(0).contents;
                            for (int i = history.size() - 1; i >= 0; i--) {
                                goOwnChild(history.get(i));
                            }
                        }
                        refreshAdapter();

                    }
                });
            }
            // The spinner stops and the dialog closes whether or not the reload succeeded.
            swipeRefreshLayout.setRefreshing(false);
            if(ringProgressDialog!=null && ringProgressDialog.isShowing()){
                ringProgressDialog.dismiss();
            }
        }
    }

    /**
     * BroadcastReceiver para descargar información
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing result extra reads as 0, which is not RESULT_OK (-1), so it counts as
                // a failure.
                int resultCode = bundle.getInt("result");
                if (resultCode == Activity.RESULT_OK) {
                    initRefreshDocs();
                } else {
                    Log.d(TAG, "Download failed");
                }
            }
        }
    };

}
