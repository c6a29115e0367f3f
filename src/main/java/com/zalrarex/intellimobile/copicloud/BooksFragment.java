/*
 * Browses a tree of notes, folders and books as a flat list, one level at a time. The root list
 * comes from the Dashboard in onCreate. actual holds the level on screen and parent holds the id
 * of the open folder, or null at the root. Inside a folder, position 0 is the folder itself,
 * flagged aux_parent, followed by its contents. Tapping that entry goes up, tapping another folder
 * goes down, and tapping a book or file stores it in dash.note and opens BookActivity or
 * NoteActivity. A swipe refresh reloads the tree and replays the path to the open folder.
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

public class BooksFragment extends Fragment {

//------------------------------------------------------------------------------
// JAVA ATTRIBUTES
//------------------------------------------------------------------------------
    private String TAG = "NewCopicloud";            //Logcat tag
    private SwipeRefreshLayout swipeRefreshLayout;  //Swipe refresh layout
    ListView booksList;
    CustomAdapterNotes adapter;
    ArrayList<CopiNote> books = new ArrayList<CopiNote>();      //Notas raiz
    ArrayList<CopiNote> actual = new ArrayList<CopiNote>();     //Elementos actuales a mostrar (dependiendo de como de metido este)
    String parent;                                              //ID de nota padre de las que se muestran ahora
    Dashboard dash = Dashboard.getInstance(getActivity());
    private Handler handler = new Handler();

//------------------------------------------------------------------------------
// JAVA METHODS
//------------------------------------------------------------------------------

// ANDROID METHODS************************************************************
    public BooksFragment(){}
    public static BooksFragment newInstance() {return new BooksFragment();}

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current adapter on return, for example after viewing a note, without
        // reloading the tree.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /** INITIALIZE ACTION BAR TITLE AND BOOKS **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).setActionBarTitle("Libros");
        books = dash.getBooks(getContext());
        // An empty tree leaves actual as its initial empty list and parent null.
        if(books.size() > 0) {
            actual = books;
            parent = null;
        }
    }

    /** INITIALIZE THE LAYOUT **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.books_fragment, container, false);

        //INITIALIZE SWIPE TO REFRESH
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_books);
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
                                initRefreshBooks();
                            }
                        });
                    }
                }
        );

        booksList = (ListView) view.findViewById(R.id.booksList);


        //SET A CUSTOM ADAPTER
        if(actual != null) {
            // No adapter is set for an empty level; refreshAdapter sets one after navigation or a
            // refresh.
            if(actual.size() > 0) {
                adapter = new CustomAdapterNotes(getContext(), actual);
                booksList.setAdapter(adapter);
            }
        }
        // The click listener is set whatever the list holds, since it reads the list shown at the tap.
        booksList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // When position 0 is a directory, its aux_parent flag decides the
                        // direction: set means go up, clear means open it, which covers a plain
                        // folder that happens to be first at the root.
                        if(position == 0 && actual.get(position).type.equals("directory")) {//Padre
                            if(actual.get(position).aux_parent) { //Vuelve atras
                                // The flag is cleared before leaving, so the folder acts as a
                                // plain entry when it is listed again inside its parent.
                                actual.get(position).aux_parent = false;
                                goParent(position);
                            }
                            else { //mantiene padre y vuelve abajo
                                goChild(position);
                            }
                        }
                        else{ //No es padre
                            if(actual.get(position).type.equals("directory")) //Es folder
                                goChild(position);
                            else{ //Es book o file en el directorio persoal
                                // The tapped item is handed over through dash.note, which
                                // BookActivity reads in onCreate.
                                dash.note =  actual.get(position);
                                if (actual.get(position).type.equals("book")){
                                    Intent intent = new Intent(getActivity(), BookActivity.class);
                                    startActivity(intent);
                                }
                                else{
                                    Intent intent = new Intent(getActivity(), NoteActivity.class);
                                    startActivity(intent);
                                }

                            }

                        }
                    }
                }
        );



        return view;
    }

    //----------------------------------------------------------------------
    // AUX METHODS
    //----------------------------------------------------------------------
    public void goParent(int position) {
        // Looks up the open folder's parent by id anywhere in the tree; a null or unknown parent
        // id means the folder sits at the root.
        CopiNote parentNote = searchInside(books, actual.get(position).parent);
        if (parentNote != null) {
            // Va al parent
            actual.clear();
            parentNote.aux_parent = true;
            actual.add(parentNote);
            actual.addAll(parentNote.contents);
            parent = parentNote.id;
            refreshAdapter();
        } else {
            // Va a la raiz
            actual.clear();
            actual = books;
            parent = null;
            refreshAdapter();
        }
    }

    public void refreshAdapter(){
        // Builds a new adapter over actual every time, since navigation usually points actual at a
        // different list object.
        adapter = new CustomAdapterNotes(getContext(), actual);
        booksList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void goChild(int position) {
        // Builds a new level with the folder itself first, flagged aux_parent so that a tap on
        // position 0 goes back up, followed by its contents; a fresh list keeps the folder's own
        // contents list unchanged.
        CopiNote parent = actual.get(position);
        ArrayList<CopiNote> nActual = new ArrayList<CopiNote>();
        parent.aux_parent = true;
        nActual.add(parent);
        nActual.addAll(actual.get(position).contents);
        this.parent = parent.id;
        actual = nActual;
        refreshAdapter();
    }

    private CopiNote searchInside(ArrayList<CopiNote> contents, String id) {
        // Depth-first search by id: each note is checked before its children, and the first match
        // in list order wins; null when no note has that id.
        for (int i = 0; i < contents.size(); i++) {
            CopiNote auxNote = contents.get(i);
            if (auxNote.id.equals(id)) {
                return auxNote;
            } else if (auxNote.contents.size() > 0) {
                CopiNote found = searchInside(auxNote.contents, id);
                if (found != null)
                    return found;
            }
        }

        return null;
    }


    public ArrayList<CopiNote> getRouteToId(String id){
        // Walks from the note upward through parent ids, so folder C inside B inside A gives [C,
        // B, A]; an unknown id gives an empty list, and each step searches the whole tree again.
        ArrayList<CopiNote> nodos = new ArrayList<CopiNote>();
        CopiNote found = searchInside(books, id);
        if(found != null) {
            nodos.add(found);
            while (found != null) {
                found = searchInside(books, found.parent);
                if (found != null)
                    nodos.add(found);
            }
        }
        return nodos;
    }


    /**
     * Looks for nota by id in the shown level. On a match, it rebuilds the level around the note
     * whose id is in parent, found through getActual, with that note first and flagged aux_parent,
     * then its contents. The loop keeps scanning the new level after a match. getActual must find
     * parent, which onPostExecute ensures by clearing history otherwise.
     */
    public void goOwnChild(CopiNote nota) {
        for(int i = 0; i < actual.size(); i++)
            if(actual.get(i).id.equals(nota.id)) {
                actual = actual.get(i).contents;
                CopiNote parent = getActual();
                ArrayList<CopiNote> nActual = new ArrayList<CopiNote>();
                parent.aux_parent = true;
                nActual.add(parent);
                nActual.addAll(parent.contents);
                this.parent = parent.id;
                actual = nActual;
        }
    }

    public CopiNote getActual(){
        // Returns the note whose id is in parent, searched anywhere in books; null at the root or
        // when that id is no longer in the tree.
        CopiNote found =searchInside(books, parent);
        if(found != null) {
            return found;
        }
        return null;
    }

    private void initRefreshBooks() {
        RefreshBooks r = new RefreshBooks();
        r.execute();
    }






    //----------------------------------------------------------------------
    // ASYNC CLASSES
    //----------------------------------------------------------------------
    private class RefreshBooks extends AsyncTask<Void, Void, Void> {

        boolean refresh = false;
        /**
         * The route from the open folder up to the top, captured before the tree is replaced; only
         * the ids of its notes are used afterwards.
         */
        ArrayList<CopiNote> history = new ArrayList<CopiNote>();

        @Override
        protected Void doInBackground(Void... params) {
            try{
                refresh = false;
                if(Internet.checkNetworkStatus(getActivity())) {
                    // The fetch runs in an extra thread that doInBackground joins at once, so the
                    // task still waits for it; an exception inside it is printed and leaves
                    // refresh false.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(parent != null){
                                    // The route is taken from the old tree, before updateBooks
                                    // replaces books.
                                    history = getRouteToId(parent);
                                }
                                books = dash.updateBooks(getContext());
                                refresh = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                    t.join();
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
            if(refresh) {
                actual.clear();
                actual = books;
                // A folder that is gone from the new tree leaves the list at the root.
                if (getActual() == null) {
                    history.clear();
                    parent = null;
                }
                //History es ascendente, voy de nota en nota desde la raiz
                for(int i = history.size()-1; i >= 0; i--){
                    // Replays the route from its top end. For folder C inside B inside A, history
                    // is [C, B, A]: A matches in the root list and the level is rebuilt around C,
                    // the note named by parent; B then finds no match, and C matches again, so the
                    // screen ends on C's level.
                    goOwnChild(history.get(i));
                    //Hago el adapter al final
                }
                // The adapter is rebuilt once after the replay, since goOwnChild changes actual
                // without redrawing.
                refreshAdapter();
            }
            // The spinner is stopped whether or not the refresh succeeded.
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
