package com.zalrarex.intellimobile.copicloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Selector de punto de impresión.
 * Posibilidad de elegir mediante un mapa y mediante el listado.
 * @see {@link ShopPickerListFragment}
 * @see {@link ShopPickerMapFragment}
 */
public class ShopPickerActivity extends AppCompatActivity {
    private String TAG="NewCopicloud";
    Dashboard dash;

    String paymentOptions = null;
    String currentPaymentMode = null;
    String selectedCurrentPaymentMode = null;

    TextView currentWallet;
    ShopPickerListFragment instanceFragmentList;
    ShopPickerMapFragment instanceFragmentMap;

    /**
     * These names are used as string values through toString(). Renaming a constant changes what
     * is passed to getShopList and sendCart.
     */
    enum PayOptions {
        wallet,
        cash,
        any
    }

    /**
     * {@link PagerAdapter} que proporciona fragmentos para cada uno de los pasoes.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Elemento que permite deslizar entre los pasos.
     */
    private ViewPager mViewPager;

    View mProgressView; //Indicador de progreso
    RequestTaskShopList mRequestTaskShopList = null; //Tarea de carga del listado de tiendas.
    RequestTaskSendToPrint mRequestTaskSendToPrint = null; //Tarea de envío a impresora.

    /**
     * Método de creación de la actividad
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_picker);
        // Any exception in this block is only logged, and every later step is skipped. A failure
        // while reading the balance therefore leaves currentPaymentMode null and the shop list
        // unloaded.
        try {
            //Barra de tareas
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            //Esta instancia del FragmentManager es el encargado de gestionar los fragmentos del ViewPager.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            // Elemento que permite al usuario deslizar entre los dristintos fragmentos (paso a pasos).
            // En este caso los dos fragmentos del selector: listado y mapa.
            mViewPager = (ViewPager) findViewById(R.id.container);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
            //Recuperación de objetos útiles
            mProgressView = findViewById(R.id.progress);
            dash = Dashboard.getInstance(getApplicationContext());
            currentWallet = (TextView) findViewById(R.id.currentWallet);
            //Actualizar información de saldo del usuario
            JSONObject menuInfo = dash.getMenuInfo();
            // The balance is shown only when the key exists and its value is not the string
            // "false". Otherwise the text view keeps its layout text.
            if(menuInfo.getJSONObject("user").has("balance")){
                if(!menuInfo.getJSONObject("user").getString("balance").equals("false")) {
                    currentWallet.setText("Saldo actual: " + menuInfo.getJSONObject("user").getString("balance"));
                }
            }
            //Establecer el modo de pago del pedido
            paymentOptions = dash.getPaymentOptions();
            // "all" maps to any, and "wallet" or "purse" map to wallet. Every other value maps to
            // cash. A null paymentOptions throws and is caught below.
            if(paymentOptions.equals("all")){
                currentPaymentMode = PayOptions.any.toString();
            }else if(paymentOptions.equals(PayOptions.wallet.toString()) || paymentOptions.equals("purse")){
                currentPaymentMode = PayOptions.wallet.toString();
            }else{
                currentPaymentMode = PayOptions.cash.toString();
            }
            Log.d(TAG, "LOAD SHOPS");
            // Cargar listado de tiendas once the pager has built its two tabs, which only then
            // can take the list.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    attemptRequestTaskShopList();
                }
            });
        }catch(Exception e){
            Log.d(TAG, "Error creando el selector de tiendas");
        }
    }

    /**
     * Obtiene el contexto base de la actividad padre.
     * @return {@link Context} de la actividad padre.
     */
    public Context getCtx() {
        // getParent() returns an activity only when this one is embedded in another activity;
        // otherwise this activity's own base context is returned.
        return getParent() != null ? getParent().getBaseContext() : getBaseContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Muestra un mensaje indicando que el pedido está listo para imprimir.
     */
    public void toastReadyForPrint(){
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.ready_to_print, (ViewGroup) findViewById(R.id.relativeLayout1));
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(customView);
        toast.show();
    }

    /**
     * Muestra un mensaje indicando que el pedido ha sido impreso correctamente.
     */
    public void toastImpresoCorrecto(){
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.print_successfully, (ViewGroup) findViewById(R.id.relativeLayout1));
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(customView);
        toast.show();
    }

    /**
     * Mostrar el progreso mientras se cargan los listados de tiendas.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // En las versiones recientes de Android utilizaremos la animación del sistema para mostrar las listas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
            mViewPager.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Los más antiguos simplemente muestran y ocultan las vistas respectivas.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Intenta cargar el listado de tiendas con precios.
     * Si ya se estaban cargando no vuelve a cargar.
     * @see {@link RequestTaskShopList}
     */
    private void attemptRequestTaskShopList() {
        // Si ya se están cargando las tiendas no se repiten la búsqueda.
        if (mRequestTaskShopList != null) {
            return;
        }
        // Lanzar la tarea.
        mRequestTaskShopList = new RequestTaskShopList(this);
        // The thread pool executor lets this task run alongside the print task instead of queuing
        // behind it on the serial executor.
        mRequestTaskShopList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Intenta cargar el envío a impresora.
     * Si ya se estaba enviando a impresora no vuelve a cargar.
     * @see {@link ShopPickerActivity.RequestTaskSendToPrint}
     */
    private void attemptRequestTaskSendToPrint(String centerToSend, String mode, String payment, JSONObject delivery) {
        // Si ya se está enviando el pedido no se repite el envío.
        if (mRequestTaskSendToPrint != null) {
            return;
        }
        // Lanzar la tarea.
        mRequestTaskSendToPrint = new RequestTaskSendToPrint(this, centerToSend, mode, payment, delivery);
        mRequestTaskSendToPrint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Calcula el precio de la impresión en una tienda.
     */
    public String getPriceInShop(String centerId) {
        Double price = 0.0;
        ArrayList<Rules>  rules = dash.getRules(centerId);
        PricePhoto pricePhoto = dash.getPhotoPrices(centerId);
        boolean priceCalculated = true;
        for(int i=0;i<dash.cart.size(); i++){ //Imprimir cada tipo del carrito
            CopiPrint print = dash.cart.get(i);
            Double pricePrint = 0.0;
            boolean printCalculated = true;
            //Si es fotografia -> usar precio establecido en server
            //Si es pdf o nota (no libro) -> usar precios guardados en rules
            if (print.type.equals(CopiPrint.PrintOptions.PHOTO)) {
                // These defaults apply only when the server returns no photo prices for this
                // centre.
                double price15x10 = 0.16;
                double price20x15 = 0.32;
                if (pricePhoto != null) {
                    price15x10 = pricePhoto.quinceXdiez;
                    price20x15 = pricePhoto.veinteXquince;
                }
                double priceTotalPhoto = 0.0;
                try {
                    for (int j = 0; j < print.photos.size(); j++) {
                        if (print.photos.get(j).modo15x10) {
                            priceTotalPhoto = priceTotalPhoto + (price15x10 * print.photos.get(j).copias);
                        } else {
                            priceTotalPhoto= priceTotalPhoto + (price20x15 * print.photos.get(j).copias);
                        }
                    }
                } catch (Exception e) {
                    Log.d("Copicloud", "ERROR al calcular precio " + e);
                }
                // A photo total of exactly 0.0 marks the item as unpriced, not free. This happens
                // with an empty photo list or zero copies. If an exception stops the loop, the
                // partial sum taken so far is kept.
                if (priceTotalPhoto != 0.0) {
                    pricePrint += priceTotalPhoto;
                } else {
                    printCalculated = false;
                }

            } else if (print.type.equals(CopiPrint.PrintOptions.FILE)
                    || print.type.equals(CopiPrint.PrintOptions.NOTE) && !print.note.type.equals("book")) {


                // Obtener el precio adecuado.
                boolean pricefound = false;
                // This branch runs for every FILE item and for NOTE items that are not books,
                // because && binds before ||. Any other type, book notes included, adds 0 to the
                // price and still counts as calculated.
                double priceRule = 0.0;
                // A rule must match colour mode, duplex and paper size exactly. The loop does not
                // stop at a match, so if several rules match, the last one's price is used. An
                // item is priced only when a matching rule has a price above 0.
                for (int e = 0; e < rules.size(); e++) {
                    if (rules.get(e).colorMode.equals(print.colormode)) {
                        if (rules.get(e).isDuplex.equals(print.duplex)) {
                            if (rules.get(e).paperSize.equals(print.paper_size)) {
                                priceRule = Double.parseDouble(rules.get(e).price);
                                if (priceRule > 0) {
                                    pricefound = true;
                                }
                            }
                        }
                    }
                }

                // p12 -> +1 = (12-1 + 1) / 2 + 0.99 = 6.99 -> 6
                int pages = (int)((Double.parseDouble(print.end_page)-Double.parseDouble(print.start_page) + 1)
                        /Double.parseDouble(print.nup) + 0.99);
                // pages is the number of sheet sides after n-up. For pages 1 to 5 with nup 2, that
                // is (5 − 1 + 1) / 2 + 0.99 = 3.49, which truncates to 3. A partly filled side is
                // charged in full, unless its fraction is under 0.01. priceFile is then priceRule
                // × 3 × copies.
                double priceFile = priceRule * pages * Double.parseDouble(print.copies);

                if (pricefound) {
                    pricePrint +=  priceFile;
                } else {
                    printCalculated = false;
                }

            }
            if(printCalculated){
                price += pricePrint;
            } else {
                // One unpriced item does not stop the sum. The known items are still added, and
                // the result gets a " + ? €" suffix.
                priceCalculated = false;
            }
        }
        if(priceCalculated){
            // The total is formatted through Float with two decimals in the default locale. For
            // example, 3.5 becomes "3.50€", or "3,50€" where the comma is the decimal mark.
            return String.format("%.2f", Float.parseFloat(""+price))+"€";
        } else{
            return String.format("%.2f", Float.parseFloat(""+price))+" + ? €";
        }
    }

    /**
     * Muestra un mensaje de aviso previo.
     * Una vez aprobado se envía el pedido a impresora.
     */
    public void showInfoAndPrint(final String centerToSend, final String mode, final PayOptions paymentModeParam, final JSONObject delivery) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Aviso previo");
        alert.setMessage(getString(R.string.aviso_previo));
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "BACK");
            }
        });

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Una vez aceptado se manda el CART a imprimir.
                    final Dashboard dash = Dashboard.getInstance(getApplicationContext());
                    JSONObject menuInfo = dash.getMenuInfo();
                    boolean solved = false;
                    // Si es un móvil no validado se pide al usuario que inicie sesión en la web para poder validarlo.
                    if(menuInfo.getJSONObject("user").has("mobile_validated")){
                        boolean movil = !menuInfo.getJSONObject("user").getBoolean("mobile_validated");
                        if(movil){
                            // Solicitar validación del usuario:
                            askForValidateUser();
                            solved=true;
                        }
                    }
                    // Si ya está validado el móvil se imprime.
                    if(!solved){
                        // Comprobamos datos de impresión válidos.
                        if (centerToSend != null && !centerToSend.equals("") && mode != null && !mode.equals("")) {
                            // Lanzar el envío del pedido al centro seleccionado.
                            attemptRequestTaskSendToPrint(centerToSend, mode, paymentModeParam.toString(), delivery);
                        } else {
                            // Error de datos de impresión inválidos.
                            if (mode == null || mode.equals("")) {
                                Toast.makeText(getApplicationContext(), "Falta el modo de impresión", Toast.LENGTH_LONG).show();
                            } else if (centerToSend == null || centerToSend.equals("")) {
                                Toast.makeText(getApplicationContext(), "Falta el identificador del pedido", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch(Exception e){
                    Log.d(TAG, "Error "+e);
                }

            }
        });
        alert.create().show();
    }

    /**
     * Muestra un mensaje indicando la necesidad de validar el número de teléfono en la web.
     */
    public void askForValidateUser(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Verificar código SMS");
        alert.setMessage("Es necesario que verifiquemos tu teléfono. Inicia la sesión en la web y verifícalo con  el código SMS que te enviamos.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.printservice.example"));
                startActivity(intent);
            }
        });
        alert.create().show();
    }

    /**
     * {@link FragmentPagerAdapter} (pestañas o vistas deslizables al estilo material)
     * que devuelve fragmentos o pestañas correspondientes a cada uno de los pasos.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 gets the map. getCount keeps positions to 0 and 1.
            if (position ==0 ) {
                // La primera pestaña muestra el listado de tiendas
                return new ShopPickerListFragment();
            } else {
                // La segunda pestaña muestra el mapa de tiendas
                return new ShopPickerMapFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may return a fragment the FragmentManager already holds, for
            // example after the activity is recreated, rather than one from getItem. The
            // references are taken here so they point at the fragments actually shown.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            // Recuperar la instancia del fragmento correspondiente a la posición indicada
            if(position==0) {
                instanceFragmentList = ((ShopPickerListFragment) createdFragment);
            } else if (position==1){
                instanceFragmentMap = ((ShopPickerMapFragment) createdFragment);
            }
            return createdFragment;
        }

        @Override
        public int getCount() {
            return 2; // Total de pestañas
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Listado";
                case 1:
                    return "Mapa";
            }
            // Positions other than 0 and 1 have no title.
            return null;
        }
    }

    /**
     * Tarea asíncrona que posibilita la carga en segundo plano de la lista de tiendas.
     */
    public class RequestTaskShopList extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        ArrayList<Center> mShops = new ArrayList<>();
        Center favorite = null;

        RequestTaskShopList(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (Internet.checkNetworkStatus(mContext)) {
                Log.d(TAG, "PRECALL");
                // currentPaymentMode is set in onCreate before this task starts, so the list is
                // requested for that payment mode.
                mShops = dash.getShopList(currentPaymentMode);
                favorite = dash.getFavoriteShop();
            }else {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mRequestTaskShopList = null;
            try {
                if (result) {
                    Log.d(TAG, "currentPaymentMode "+currentPaymentMode);
                    Log.d(TAG, "favorite "+favorite);
                    // A fragment that has not been instantiated yet when the list arrives gets no
                    // data from this load.
                    if (instanceFragmentList != null) {
                        instanceFragmentList.updatePaymentInFragment(currentPaymentMode, mShops, favorite);
                    }
                    if (instanceFragmentMap != null) {
                        instanceFragmentMap.updatePaymentInFragment(currentPaymentMode, mShops, favorite);
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                Log.d(TAG, "Error "+e);
            }
        }

        @Override
        protected void onCancelled() {
            mRequestTaskShopList = null;
        }
    }

    /**
     * Tarea asíncrona que envía el carrito a imprimir en el centro seleccionado.
     */
    public class RequestTaskSendToPrint extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        String centerToSend = null;
        String mode = null;
        String payment = null;
        JSONObject delivery = null;
        Dashboard.ResponsePrint response;

        RequestTaskSendToPrint(Context mContext, String centerToSend, String mode, String payment, JSONObject delivery) {
            this.mContext = mContext;
            this.centerToSend = centerToSend;
            this.mode = mode;
            this.payment = payment;
            this.delivery = delivery;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // false means only that there was no network. A rejected order comes back as
            // response.ok == false and shows response.msg.
            if (Internet.checkNetworkStatus(mContext)) {
                response = dash.sendCart(centerToSend, payment, mode, delivery, mContext);
            }else {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The busy flag is cleared before anything else, so a later send is possible even if
            // the code below throws.
            mRequestTaskSendToPrint = null;
            try {
                if (result) {
                    Log.d(TAG, "ok "+response.ok);
                    Log.d(TAG, "msg "+response.msg);
                    if (response.ok) {
                        // The cart is emptied only after the server accepts the order. A failed
                        // send keeps it for another try.
                        dash.cart.clear();
                        // En caso de éxito y ser autoservicio se muestra un aviso
                        // y se envía al usuario a la ventana de inicio.
                        if(mode.equals("selfservice")){
                            toastReadyForPrint();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // The AUTOSERVICE action is set only on the self-service route to
                            // MainActivity.
                            intent.setAction("AUTOSERVICE");
                            startActivity(intent);

                        } else {
                            // En el caso de recogida personal le indicamos que ha impreso correctamente
                            // y le enviamos al home page.
                            toastImpresoCorrecto();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        Toast.makeText(mContext, response.msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                Log.d(TAG, "Error "+e);
            }
        }

        @Override
        protected void onCancelled() {
            mRequestTaskSendToPrint = null;
        }
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_shop_picker, container, false);
            return rootView;
        }
    }

}
