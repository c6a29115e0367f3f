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

/**
 * Browses the note tree. actual is the list on screen. Inside a folder, its first row is that
 * folder itself, flagged aux_parent, and that row leads back up.
 */
public class NotesFragment extends Fragment {
    CustomAdapterNotes adapter;
    ListView notesList;
    private String TAG ="NewCopicloud";
    ArrayList<CopiNote> lecturenotes = new ArrayList<CopiNote>(), actual = new ArrayList<CopiNote>();
    String parent;
    Dashboard dash = Dashboard.getInstance(getActivity());
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler();

    // Constructor required for Android
    public NotesFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static NotesFragment newInstance() {
        NotesFragment fragment = new NotesFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle("Apuntes");

        // Get the notes from the dashboard.
        lecturenotes = dash.getLectureNotes(getContext());
        // actual and lecturenotes start as the same list object. Changes through one show in the
        // other until actual is reassigned.
        actual = lecturenotes;
        parent = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notes_fragment, container, false);

        // Pull-to-refresh container for the notes.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container_notes);
        // Set the color for the refresh wheel.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_orange_light,
                android.R.color.holo_blue_dark, android.R.color.holo_orange_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is posted to the main-thread handler, so the AsyncTask starts on the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initRefreshNotes();
                    }
                });
            }
        });
        // se cargan las notas en un ListView
        notesList = (ListView) rootView.findViewById(R.id.notesList);
        // With a null or empty list no adapter is set here; the click listener is set whatever
        // the list holds, since it reads the list shown at the tap.
        if (actual != null && actual.size() > 0) {
            adapter = new CustomAdapterNotes(getContext(), actual);
            notesList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Row 0 can be the current folder. Its aux_parent flag decides the tap: if
                // set, the flag is cleared and the parent opens; otherwise the folder is
                // entered.
                if (position == 0 && actual.get(position).type.equals("directory")) {
                    if (actual.get(position).aux_parent) {
                        actual.get(position).aux_parent = false;
                        goParent(position);
                    } else {
                        goChild(position);
                    }
                } else {
                    // si se pulsa una carpeta
                    if (actual.get(position).type.equals("directory")) {
                        goChild(position);
                    } else {
                        // si se pulsa un fichero
                        dash.note = actual.get(position);

                        // si es un libro se abre la BookActivity
                        if (actual.get(position).type.equals("book")) {
                            Intent myIntent = new Intent(getActivity(), BookActivity.class);
                            startActivity(myIntent);
                        } else {
                            // si es un documento se abre la NoteActivity
                            Intent myIntent = new Intent(getActivity(), NoteActivity.class);
                            startActivity(myIntent);
                        }
                    }
                }
            }
        });

        return rootView;
    }

    // para sacar el directorio padre del que nos encontremos
    public void goParent(int position) {
        // Looks up the parent anywhere in the tree. No match means the parent is the root.
        CopiNote aux = searchInside(lecturenotes, actual.get(position).parent);

        if (aux != null) {
            actual.clear();

            aux.aux_parent = true;
            actual.add(aux);
            // The new view shows the parent folder first, then its contents.
            actual.addAll(aux.contents);

            parent = aux.id;
            refreshAdapter();

        } else {
            actual.clear();
            // At the root, actual shares the lecturenotes list and parent is null.
            actual = lecturenotes;

            parent = null;
            refreshAdapter();
        }

    }

    // reinicia el adaptador
    public void refreshAdapter() {
        adapter = new CustomAdapterNotes(getContext(), actual);
        notesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // para entrar en una carpeta
    public void goChild(int position) {
        CopiNote cn = actual.get(position);

        // A new list is built so the folder's own contents list is left unchanged. The folder
        // comes first, then its children.
        ArrayList<CopiNote> auxa = new ArrayList<CopiNote>();
        cn.aux_parent = true;
        auxa.add(cn);

        auxa.addAll(actual.get(position).contents);
        parent = cn.id;
        actual = auxa;
        refreshAdapter();

    }

    // para recorrer las carpetas internas de forma recursiva
    private CopiNote searchInside(ArrayList<CopiNote> arr, String id) {
        CopiNote aux = null;
        for (int i = 0; i < arr.size(); i++) {
            CopiNote tc = arr.get(i);

            if (tc.id.equals(id)) {
                aux = tc;
                return aux;
            } else {
                if (tc.contents.size() > 0) {
                    aux = searchInside(tc.contents, id);

                    if (aux != null) {
                        return aux;
                    }
                }

            }
        }
        return aux;
    }

    /**
     * Returns the path from this id up to the top, nearest first. For example, C inside B inside A
     * gives [C, B, A]. An unknown id gives an empty list.
     */
    public ArrayList<CopiNote> getRouteToId(String id) {
        ArrayList<CopiNote> arr = new ArrayList<CopiNote>();
        CopiNote cn = searchInside(lecturenotes, id);

        if (cn != null) {
            arr.add(cn);

            while (cn != null) {
                cn = searchInside(lecturenotes, cn.parent);

                if (cn != null) {
                    arr.add(cn);
                }
            }
        }
        return arr;
    }

    /**
     * For the entry matching file in actual, actual becomes its contents. It is then rebuilt
     * folder-first from getActual(), which looks up the current parent field, not file.
     */
    public void goOwnChild(CopiNote file) {
        CopiNote cn;
        for (int i = 0; i < actual.size(); i++) {
            cn = actual.get(i);

            if (cn.id.equals(file.id)) {

                actual = actual.get(i).contents;

                CopiNote child = getActual();

                ArrayList<CopiNote> auxa = new ArrayList<CopiNote>();
                child.aux_parent = true;
                auxa.add(child);

                auxa.addAll(child.contents);

                parent = child.id;
                actual = auxa;
            }
        }
    }

    // devuelve la carpeta en la que nos encontramos
    public CopiNote getActual() {
        // Null when parent is null or no longer found in the tree.
        CopiNote aux = searchInside(lecturenotes, parent);

        if (aux != null) {
            return aux;
        }
        return null;
    }

    private void initRefreshNotes() {
        new RefreshNotes().execute();
    }

    /**
     * Reloads the notes and reopens the folder the user was in.
     */
    private class RefreshNotes extends AsyncTask<Void, Void, Void> {
        boolean refresh = false;
        ArrayList<CopiNote> history = new ArrayList<CopiNote>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                refresh = false;
                if (Internet.checkNetworkStatus(getActivity())) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // la tarea en segundo plano
                                if (parent != null) {
                                    // si existe un directorio padre se recupera el historial antes de actualizar
                                    history = getRouteToId(parent);
                                }
                                // recuperamos las notas del dashboard
                                lecturenotes = dash.updateLectureNote(getContext());
                                // refresh stays false when there is no network or an exception
                                // occurs, leaving the list as it was.
                                refresh = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start(); // Starting Thread
                    // join() makes doInBackground wait for the inner thread, so refresh and
                    // history are set before onPostExecute runs.
                    t.join();
                }
            } catch (Exception e) {
                Log.d(TAG, "ERROR en runnable " + e);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (refresh) {
                // limpiamos la carpeta actual y pasamos a la raiz
                actual.clear();
                actual = lecturenotes;
                // A folder that is gone from the new tree leaves the list at the root.
                if (getActual() == null) {
                    history.clear();
                    parent = null;
                }
                // reconstruimos el historial de carpetas pulsadas para no perder la carpeta donde estabamos inicialmente
                for (int i = history.size() - 1; i >= 0; i--) {
                    goOwnChild(history.get(i));
                }
                // se recarga el adaptador con el historial además con la nueva actualización.
                refreshAdapter();
            }
            // The spinner is stopped on every outcome, including a failed refresh.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
