/*
 * Shows the user's photos in a grid, lets them adjust copies, print size, rotation or deletion
 * through a multi-select action mode, and totals a print price from the favourite shop's per-size
 * prices. The photo list is loaded on a worker thread at creation, either from Dashboard's cached
 * listaFotos or by fetching, and then handed to the UI thread, which rebuilds the adapter and the
 * price. The fotos list and Dashboard's listaFotos and photo fields are shared state: tapping a
 * photo or the print box writes fotos into dash before another screen starts. Pull-to-refresh
 * refetches through an AsyncTask, and the scroll listener enables it only while the grid sits at
 * its top.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Grid cell 0 is a gallery entry, and photo i sits at grid position i + 1, so every handler that
 * maps a position back to fotos subtracts one.
 */
public class PhotosFragment extends Fragment{

    GridView gridview;

    /**
     * Starts empty and is replaced by whole new lists when photos are loaded, deleted or
     * refreshed, some of them assigned from background threads; the per-photo edits below change
     * fields of its elements in place.
     */
    ArrayList<CopiPhoto> fotos = new ArrayList<CopiPhoto>();
    CustomAdapterPhotos adapter;
    RelativeLayout cajonImprimir;
    private String TAG = "NewCopicloud";
    /**
     * Dashboard object from getInstance, through which photos, prices, the favourite shop and the
     * cart are reached.
     */
    Dashboard dash = Dashboard.getInstance(getActivity());
    TextView precio;
    TextView textPrint;
    /**
     * Set by calcularPrecioFotos to "?" when the total is zero, otherwise to the total as a double
     * string such as "1.5"; the print box reads it to decide whether the cart item gets a valid
     * price.
     */
    String finalPrice;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Handler handler = new Handler();

    /**
     * Holds the prices fetched by the most recent calcularPrecioFotos call; each call fetches them
     * again.
     */
    PricePhoto preciosOriginales;

    /**
     * The active selection ActionMode, stored on each check change and set back to null when the
     * mode is destroyed.
     */
    ActionMode multichoice = null;

    public static PhotosFragment newInstance() {
        return new PhotosFragment();
    }

    @Override
    public void onResume() { super.onResume();

        if(adapter!= null) {
            adapter.notifyDataSetChanged();
        }
        calcularPrecioFotos();

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        ((MainActivity)getActivity()).setActionBarTitle("Fotos");

        try {

            // The last argument makes the dialog non-cancelable, so it stays up until the
            // UI-thread callback dismisses it or it is handed to showFailure.
            final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "Obteniendo fotos", "Por favor, espere", true, false);
            ringProgressDialog.setIndeterminate(true);

            Thread th1 = new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Cojo fotos de la clase Dashboard
                        if (fotos == null || fotos.size() == 0) {
                            // Only runs when the local list is empty: a non-empty Dashboard
                            // listaFotos is reused as is, otherwise getPhotos fetches on this
                            // worker thread.
                            if (dash.listaFotos.size() == 0) {
                                fotos = dash.getPhotos(getContext());
                            } else {
                                fotos = dash.listaFotos;
                            }
                        }

                        // The grid and price label are views, so the result is applied on the UI
                        // thread rather than on this worker.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                establecerImagenes();

                                //dismiss the dialog
                                if ((ringProgressDialog != null) && ringProgressDialog.isShowing()) {
                                    ringProgressDialog.dismiss();
                                }

                            }
                        });

                    }
                    catch(Exception e)
                    {
                        Log.d(TAG, "Error " + e);
                        // On any failure while loading, the dialog is passed to
                        // Dashboard.showFailure instead of being dismissed here.
                        dash.showFailure(ringProgressDialog);
                    }
                }
            });

            th1.start();

        }catch(Exception e) {
            Log.d(TAG, "Error " + e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View photosView = inflater.inflate(R.layout.photos_fragment, container, false);

        // The print box stores the current list in dash, wraps it in a PHOTO CopiPrint, adds it to
        // the cart and opens MainActivity with action "CART"; with no photos a tap does nothing.
        cajonImprimir = (RelativeLayout)photosView.findViewById(R.id.cajonImprimir);
        cajonImprimir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(fotos.size() > 0) {

                    dash.listaFotos = fotos;

                    CopiPrint cp = new CopiPrint(CopiPrint.PrintOptions.PHOTO, dash.listaFotos);

                    // "?" means no usable total, so the cart item keeps its own default price
                    // fields; any other value is copied in and marked valid.
                    if("?".equals(finalPrice)) {
                    } else {
                        cp.final_price = finalPrice;
                        cp.validPrice = true;
                    }

                    dash.addCart(cp);   // Siempre añado el pedido al carrito

                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.setAction("CART");
                    startActivity(intent);
                }

            }
        });

        gridview = (GridView)photosView.findViewById(R.id.gridview);
        adapter = new CustomAdapterPhotos(getActivity(), fotos, getResources().getDisplayMetrics());
        gridview.setAdapter(adapter);

        precio = (TextView)photosView.findViewById(R.id.precio_total_fotos);

        textPrint = (TextView)photosView.findViewById(R.id.textPrint);
        // The button reads "Guardar" when Dashboard already holds a photo list and "Revelar"
        // otherwise.
        if(dash.listaFotos.size() > 0) {
            textPrint.setText("Guardar");
        }else{
            textPrint.setText("Revelar");
        }

        swipeRefreshLayout = (SwipeRefreshLayout) photosView.findViewById(R.id.swipe_container_fotos);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_orange_light,
                            android.R.color.holo_blue_dark, android.R.color.holo_orange_light);

        // In MULTIPLE_MODAL a long press starts the action mode handled by the listener below,
        // while plain taps go to onItemClick.
        gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Position 0 opens GalleryActivity; any other position is a photo, e.g. position 3
                // maps to fotos.get(2), which is placed in dash.photo for PhotoActivity together
                // with the full list.
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    startActivity(intent);
                }else {

                    dash.listaFotos = fotos;
                    dash.photo = fotos.get(position - 1);

                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    startActivity(intent);

                }
            }
        });

        gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                multichoice = mode;

                // The gallery cell is ignored; other cells toggle the photo's own seleccionada
                // flag, and the action buttons read that flag rather than the grid's checked
                // positions.
                if(position != 0)
                {
                    if(fotos.get(position-1).seleccionada)
                    {
                        fotos.get(position-1).seleccionada = false;
                    }
                    else
                    {
                        fotos.get(position-1).seleccionada = true;
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch(item.getItemId())
                {
                    // Adds one copy to each selected photo up to a cap of 10, so a photo already
                    // at 10 stays at 10; the total is then recomputed.
                    case R.id.mas:
                        for(int i=0; i<fotos.size(); i++)
                        {
                            if(fotos.get(i).seleccionada)
                            {
                                if(fotos.get(i).copias < 10)
                                    fotos.get(i).copias++;
                            }
                        }
                        calcularPrecioFotos();
                        adapter.notifyDataSetChanged();
                        return true;

                    // Removes one copy from each selected photo with a floor of 1, so a photo is
                    // never left with zero copies.
                    case R.id.menos:
                        for(int i=0; i<fotos.size(); i++)
                        {
                            if(fotos.get(i).seleccionada)
                            {
                                if(fotos.get(i).copias > 1)
                                {
                                    fotos.get(i).copias--;
                                }
                            }
                        }
                        calcularPrecioFotos();
                        adapter.notifyDataSetChanged();
                        return true;

                    // Toggles each selected photo between 15x10 and the other size, and recomputes
                    // its crop corners because the aspect ratio changes.
                    case R.id.modo:

                        for(int i=0; i<fotos.size(); i++)
                        {
                            if(fotos.get(i).seleccionada)
                            {
                                if(fotos.get(i).modo15x10)
                                {
                                    fotos.get(i).modo15x10 = false;
                                }
                                else
                                {
                                    fotos.get(i).modo15x10 = true;
                                }
                                calcularModo(fotos.get(i));
                            }
                        }
                        calcularPrecioFotos();
                        adapter.notifyDataSetChanged();
                        return true;


                    // Rotation steps through 0, 90, 180, 270 and wraps back to 0, and the crop
                    // corners are recomputed for the new orientation.
                    case R.id.girar:

                        for(int i=0; i<fotos.size(); i++)
                        {
                            if(fotos.get(i).seleccionada)
                            {
                                if(fotos.get(i).rotacion == 270)
                                {
                                    fotos.get(i).rotacion = 0;
                                }
                                else
                                {
                                    fotos.get(i).rotacion = fotos.get(i).rotacion + 90;
                                }
                                cambiarParaRotacion(fotos.get(i));
                            }
                        }
                        calcularPrecioFotos();
                        adapter.notifyDataSetChanged();
                        return true;

                    case R.id.del:

                        // Gathers the ids of all selected photos into one JSON array, so a single
                        // deletePhotos call removes them all.
                        final JSONArray fotosEliminar = new JSONArray();
                        for(int i=0; i<fotos.size(); i++)
                        {
                            if(fotos.get(i).seleccionada)
                            {
                                fotosEliminar.put(fotos.get(i).id);
                            }
                        }

                        // Deletion starts only when Internet reports a connection; without one the
                        // action still returns true and nothing changes.
                        try {

                            // Primero compruebo si hay internet
                            if (Internet.checkNetworkStatus(getContext())) {

                                // Borro las fotos y vuelvo a pedir la lista
                                Thread th1 = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            dash.deletePhotos(fotosEliminar);
                                            // The list is fetched again so the grid shows what
                                            // remains on the server; if the delete or the fetch
                                            // throws, fotos keeps its previous list and the UI is
                                            // still rebuilt below.
                                            fotos = dash.getPhotos(getContext());

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // After both the delete and the reload, so fotos already
                                        // holds the new list when the adapter is rebuilt.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                calcularPrecioFotos();
                                                // A fresh adapter is built because fotos now refers
                                                // to the newly fetched list, not the one the current
                                                // adapter was created with.
                                                adapter = new CustomAdapterPhotos(getActivity(), fotos, getResources().getDisplayMetrics());
                                                gridview.setAdapter(adapter);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });

                                // The delete runs off the main thread, so the screen stays live.
                                th1.start();

                            } else {
                                // No hay conexión
                            }
                        }catch (Exception e) {
                            Log.d("Copicloud", "ERROR en runnable " + e);
                        }

                        return true;

                    default:
                        return false;

                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                // Inflates the action menu whose item ids are dispatched in onActionItemClicked.
                inflater.inflate(R.menu.menu_multiselect_photos, menu);

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Clears every selection flag so the next action mode starts with no photo
                // selected and no cell drawn as selected.
                for(int i=0; i<fotos.size(); i++)
                {
                    if(fotos.get(i).seleccionada)
                    {
                        fotos.get(i).seleccionada = false;
                    }
                }
                multichoice = null;
                mode.finish();

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu needed no update.
                return false;
            }
        });

        // Añado un listener para el scrolling.
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int visibleItemCount, int totalItemCount) {

                boolean enable = false;
                // Refresh is enabled only when the first item is the first visible one and its top
                // edge is at 0; otherwise a downward drag scrolls the grid. An empty grid keeps
                // refresh disabled.
                if (gridview != null && gridview.getChildCount() > 0) {
                    // Compruebo primero si estoy al principio
                    boolean primeraPosicion = gridview.getFirstVisiblePosition() == 0;
                    // Mirar si el primer elemento está visible.
                    boolean top = gridview.getChildAt(0).getTop() == 0;

                    enable = (primeraPosicion && top);
                }

                // Activo o desactivo el refresco.
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        // Añado el listener del refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Lanzo el refresco a través del handler
                handler.post(new Runnable() {
                    public void run() {
                        initRefreshFotos();
                    }
                });
            }
        });

        return photosView;
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * A new AsyncTask is made on each pull because an AsyncTask instance can be executed only
     * once.
     */
    private void initRefreshFotos() {

        // Pongo en marcha la asyncTask
        new RefreshFotos().execute();
    }

    /**
     * Recomputes the price, then binds a new adapter over the current fotos; it touches views, so
     * callers run it on the UI thread, and any exception is only logged.
     */
    public void establecerImagenes()
    {
        try {

            calcularPrecioFotos();

            adapter = new CustomAdapterPhotos(getActivity(), fotos, getResources().getDisplayMetrics());
            gridview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.d("Copicloud", "ERROR " + e);
        }

    }


    /**
     * Computes the crop corners from the photo's size, mode and rotation. For a 300x600 photo
     * (ancho x alto) in 15x10 at rotation 0: alto = 300, ancho = 100*300/150 = 200, giving
     * superior (0, 200) and inferior (300, 400).
     */
    public void cambiarParaRotacion(CopiPhoto p) {

        float alto;
        float ancho;

        // At 0 or 180 degrees the offsets are taken along the photo's own axes; at 90 or 270 the
        // formulas swap them, so the same 300x600 photo gets superior (200, 0) and inferior (400,
        // 300).
        if(p.rotacion == 0 || p.rotacion == 180) {
            // The shorter side fixes one local dimension and the other follows the print ratio:
            // 150/100 for 15x10, otherwise 200/150 for landscape or the inverse ratios for
            // portrait.
            if(p.ancho > p.alto) {
                ancho = p.alto;
                if(p.modo15x10)
                    alto = 150f*p.alto/100;
                else
                    alto = 200f*p.alto/150;
            }else {
                alto = p.ancho;
                if(p.modo15x10)
                    ancho = 100f*p.ancho/150;
                else
                    ancho = 150f*p.ancho/200;
            }
            p.superior.x = (p.ancho-alto)/2;
            p.superior.y = (p.alto-ancho)/2;
            p.inferior.x = p.ancho - (p.ancho-alto)/2;
            p.inferior.y = p.alto - (p.alto-ancho)/2;
        }
        else {
            if(p.ancho > p.alto) {
                ancho = p.alto;
                if(p.modo15x10)
                    alto = 150f*p.alto/100;
                else
                    alto = 200f*p.alto/150;
            }else {
                alto = p.ancho;
                if(p.modo15x10)
                    ancho = 100f*p.ancho/150;
                else
                    ancho = 150f*p.ancho/200;
            }
            p.superior.x = (p.alto-ancho)/2;
            p.superior.y = (p.ancho-alto)/2;
            p.inferior.x = p.alto - (p.alto-ancho)/2;
            p.inferior.y = p.ancho - (p.ancho-alto)/2;
        }
    }

    /**
     * Runs the same computation as cambiarParaRotacion, called after the mode flips. For a 400x300
     * landscape photo not in 15x10 at rotation 0: ancho = 300, alto = 200*300/150 = 400, giving
     * superior (0, 0) and inferior (400, 300).
     */
    public void calcularModo(CopiPhoto p) {

        float alto;
        float ancho;

        if(p.rotacion == 0 || p.rotacion == 180) {
            if(p.ancho > p.alto) {
                ancho = p.alto;
                if(p.modo15x10)
                    alto = 150f*p.alto/100;
                else
                    alto = 200f*p.alto/150;
            }else {
                alto = p.ancho;
                if(p.modo15x10)
                    ancho = 100f*p.ancho/150;
                else
                    ancho = 150f*p.ancho/200;
            }
            p.superior.x = (p.ancho-alto)/2;
            p.superior.y = (p.alto-ancho)/2;
            p.inferior.x = p.ancho - (p.ancho-alto)/2;
            p.inferior.y = p.alto - (p.alto-ancho)/2;
        }
        else {
            if(p.ancho > p.alto) {
                ancho = p.alto;
                if(p.modo15x10)
                    alto = 150f*p.alto/100;
                else
                    alto = 200f*p.alto/150;
            }else {
                alto = p.ancho;
                if(p.modo15x10)
                    ancho = 100f*p.ancho/150;
                else
                    ancho = 150f*p.ancho/200;
            }
            p.superior.x = (p.alto-ancho)/2;
            p.superior.y = (p.ancho-alto)/2;
            p.inferior.x = p.alto - (p.alto-ancho)/2;
            p.inferior.y = p.ancho - (p.ancho-alto)/2;
        }
    }

    /**
     * With an empty list nothing happens and the label keeps its last text; otherwise prices for
     * the favourite shop's id are fetched on every call.
     */
    public void calcularPrecioFotos() {

        if(fotos.size() > 0) {

            Log.d("Copicloud", "PRECIOS ORIGINALES " + preciosOriginales);

            Center store = dash.getFavoriteShop();
            preciosOriginales = dash.getPhotoPrices(store.id);

            // Total is each photo's copies times the price for its size. With prices 0.30 and
            // 0.60, three 15x10 copies plus one other copy give 0.9 + 0.6 = 1.5.
            double totalPrice = 0;
            if (preciosOriginales != null) {
                double price15x10 = preciosOriginales.quinceXdiez;
                double price20x15 = preciosOriginales.veinteXquince;

                try {
                    // Recorro las fotos
                    for (int i = 0; i < fotos.size(); i++) {
                        Log.d("Copicloud", "PHOTO " + i);
                        double precio = 0.0;
                        if (fotos.get(i).modo15x10)
                            precio = price15x10 * fotos.get(i).copias;
                        else {
                            precio = price20x15 * fotos.get(i).copias;
                        }
                        totalPrice += precio;
                    }
                } catch (Exception e) {
                    Log.d("Copicloud", "ERROR al calcular precio " + e);
                }

            }
            // A zero total covers both missing prices and prices of zero, and either shows "?"
            // instead of an amount.
            if (totalPrice == 0) {
                finalPrice = "?";
                precio.setText("? €");
            } else {
                finalPrice = "" + totalPrice;
                // The stored string is parsed back to a float only to format it with two decimals,
                // e.g. 1.5 shows as 1.50€, with the decimal separator taken from the default
                // locale.
                precio.setText(String.format("%.2f", Float.parseFloat(finalPrice)) + "€");
            }
        }

    }

    /*
    AsyncTask para refrescar las fotos
     */
    private class RefreshFotos extends AsyncTask<Void, Void, Void> {

        /**
         * True only after a fetch succeeds; onPostExecute reads it on the UI thread to decide
         * whether to rebuild the grid.
         */
        boolean refresh;

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                refresh = false;
                // Primero compruebo si hay internet
                if (Internet.checkNetworkStatus(getContext())) {

                    // The fetch runs on its own thread that doInBackground immediately joins, so
                    // this method returns only after the fetch ends, and join makes its writes to
                    // fotos and refresh visible here.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fotos = dash.getPhotos(getContext());
                                dash.listaFotos = fotos;
                                refresh = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    th.start();
                    // An interruption while waiting lands in the catch below and leaves refresh as
                    // it was.
                    th.join();

                }

            }catch (Exception e) {
                Log.d(TAG, "ERROR en runnable " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The grid is rebuilt only after a successful fetch, while the spinner is stopped in
            // every case, including no network or a failed fetch.
            if(refresh) {
                establecerImagenes();
            }

            // Paro el refresh (y la animación del spinner)
            swipeRefreshLayout.setRefreshing(false);
        }

    }

}
