/*
 * Lets the user pick a payment method and a pickup centre for the items in dash.cart, then sends
 * them to print. onCreate reads the user's payment_methods from the Dashboard's menu info. The
 * value "all" gives a two-option payment spinner that refills the shared shops list; any other
 * value fixes the method and its shop list. Centre picks land in selectedCenter. sendPrint(View)
 * goes straight to checkPrint for the favourite shop, or first shows updatePrice's estimate for
 * another shop in a dialog; checkPrint refuses wallet payment without a usable balance and
 * otherwise calls sendPrint(), which posts the cart on a background task.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class NoticeActivity extends AppCompatActivity {

    Dashboard dash;
    private Spinner spinnerCenters;
    private Spinner spinnerPaymentMethod;
    /**
     * Backs the centres' adapter, so once that adapter exists the list is changed in place rather
     * than reassigned.
     */
    ArrayList<Center> shops = new ArrayList<Center>();
    /**
     * Either a label from the two-method layout ("En tienda", "Monedero") or the user's own
     * payment_methods value; null until one is known.
     */
    String selectedPaymentMethod;
    /**
     * Set only by the centres' listener, and only from an entry with no error.
     */
    Center selectedCenter;
    private String TAG = "NewCopicloud";
    boolean ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dash = Dashboard.getInstance(this);
        JSONObject menuInfo = this.dash.getMenuInfo();
        try {
           // Without payment_methods no layout is set here, which the spinnerCenters null check
           // further down catches.
           if (menuInfo.getJSONObject("user").has("payment_methods")) {
                String payments_method = menuInfo.getJSONObject("user").getString("payment_methods");
                // "all" offers both payment methods; any other value is taken as the single method
                // and is also used as the shop-list key.
                if (payments_method.equals("all")) {
                    setContentView(R.layout.activity_notice2);

                    // This "on_delivery" list is used until a payment method is picked; the
                    // payment spinner then refills it with the wallet or cash list, in place, so
                    // that the centres' spinner shows and selects from the same list.
                    shops = dash.getShopList("on_delivery");

                    // Labels only; the listener below and sendPrint() map them to the wallet and
                    // cash keys.
                    ArrayList<String> payments_method2 = new ArrayList<String>();
                    payments_method2.add("En tienda");
                    payments_method2.add("Monedero");

                    this.spinnerPaymentMethod = (Spinner)findViewById(R.id.spinnerPaymentMethod);
                    ArrayAdapter<String> dataAdapterPayments_method = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payments_method2);
                    dataAdapterPayments_method.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerPaymentMethod.setAdapter(dataAdapterPayments_method);
                    this.spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                // i indexes payments_method2 because that list backs this
                                // spinner's adapter.
                                selectedPaymentMethod = payments_method2.get(i);
                                if (selectedPaymentMethod != null) {
                                    ArrayList<Center> found;
                                    if (selectedPaymentMethod.equals("Monedero")) {
                                        found = dash.getShopList(ShopPickerActivity.PayOptions.wallet.toString());
                                    } else {
                                        found = dash.getShopList(ShopPickerActivity.PayOptions.cash.toString());
                                    }
                                    // clear and addAll keep the same list object the centres'
                                    // adapter holds; assigning a new list would leave the spinner
                                    // showing the old entries.
                                    shops.clear();
                                    shops.addAll(found);
                                    ((ArrayAdapter) spinnerCenters.getAdapter()).notifyDataSetChanged();
                                    // The centre shown is read again from the new list.
                                    spinnerCenters.getOnItemSelectedListener().onItemSelected(spinnerCenters, null, spinnerCenters.getSelectedItemPosition(), 0);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "ERROR " + e);
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                } else {
                    // The single method is fixed, so no payment spinner is built and sendPrint()
                    // passes this value on unchanged.
                    selectedPaymentMethod = payments_method;
                   setContentView(R.layout.activity_notice);
                    shops = dash.getShopList(payments_method);
                }
            }
        }catch (Exception e){
            Log.d(TAG, "Error " + e);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        spinnerCenters = (Spinner) findViewById(R.id.spinnerCenters);
        // Without the user's payment methods no layout was set, so there is nothing to fill.
        if (spinnerCenters == null) {
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CustomAdapterSpinnerShops dataAdapterCenters = new CustomAdapterSpinnerShops(this, android.R.layout.simple_spinner_item, shops);
        dataAdapterCenters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCenters.setAdapter(dataAdapterCenters);
        this.spinnerCenters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // An entry carrying an error is reported as a toast and is not taken as the
                    // selected centre.
                    if(shops.get(i).error != null)
                        showError(shops.get(i).error);
                    else
                        selectedCenter = shops.get(i);
                } catch (Exception e) {
                    Log.d(TAG, "ERROR " + e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the favourite shop by id; if the id appears more than once, the last match
        // wins.
        Center favoriteShop = dash.getFavoriteShop();
        for (int j =0; j < shops.size(); j++){
            if (shops.get(j).id.equals(favoriteShop.id))
                spinnerCenters.setSelection(j);
        }
    }

    public void sendPrint (View view){
        // Checks the payment method first, then the centre, each with its own toast when missing.
        if ((selectedPaymentMethod != null)){
            if(selectedCenter != null) {

                // The favourite shop is sent without a price prompt; any other centre first shows
                // updatePrice's estimate for that shop and waits for OK.
                if (selectedCenter.id.equals(dash.getFavoriteShop().id)) {
                    checkPrint();
                } else {
                    openAlertNewPrice();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Necesitas un centro disponible para mandarlo a imprimir.", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getApplicationContext(), "Comprueba el metodo de pago", Toast.LENGTH_SHORT).show();
        }
    }

    public void toastImpresoCorrecto(){
        // Custom-view toast built from the print_successfully layout, shown after a successful
        // send.
        Toast toast = new Toast(this);
        View view = getLayoutInflater().inflate(R.layout.print_successfully, (ViewGroup)findViewById(R.id.relativeLayout1));

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    public void checkPrint () {
            try {
                // "Monedero" on the two-method layout, the method's own key on the single one.
                if (selectedPaymentMethod.equals("Monedero") || selectedPaymentMethod.equals(ShopPickerActivity.PayOptions.wallet.toString())) {
                    JSONObject menuInfo = this.dash.getMenuInfo();
                    // A missing balance field or the string "false" blocks wallet payment; any
                    // other value lets the send go on.
                    if (!(menuInfo.getJSONObject("user").has("balance")) || (menuInfo.getJSONObject("user").getString("balance").equals("false"))) {
                        Toast.makeText(getApplicationContext(), "No puede pagar con el monedero.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                sendPrint();
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
    }

    private void openAlertNewPrice() {
        // The estimate is computed once, before the dialog is built, for the centre selected at
        // that moment.
        String priceMessage = updatePrice();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("En la tienda seleccionada de recogida vale: "+priceMessage);

        builder.setNegativeButton(
                "Cancelar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //desapareixer
                    }
                });
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK still runs checkPrint, so the wallet balance check applies here too;
                        // Cancel only closes the dialog.
                        checkPrint();
                    }
                });

        AlertDialog dialog2 = builder.create();
        dialog2.show();
    }

    public void showError (String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public String updatePrice(){
        // Set when any cart item has no price at this centre, which turns the result into "total +
        // ? €".
        boolean hasUnpriced = false;
        ArrayList<Rules> rules = dash.getRules(selectedCenter.id);
        PricePhoto photos = dash.getPhotoPrices(selectedCenter.id);
        double precioTotal = 0;
        for(int i=0; i < dash.cart.size(); i++) {
            CopiPrint impresion = dash.cart.get(i);
            double precioImpresion = 0;
            boolean isPriced = true;

            if (impresion.type.equals(CopiPrint.PrintOptions.PHOTO)) {
                // Fallback per-copy prices, used when the centre has no photo prices.
                double precioQuinceXdiez = 0.16;
                double precioVeinteXquince = 0.32;
                if (photos != null) {
                    precioQuinceXdiez = photos.quinceXdiez;
                    precioVeinteXquince = photos.veinteXquince;
                }
                double precioTodasLasFotos = 0;
                // a failing photo stops the sum, keeping what was added so far
                try {
                    for (int j = 0; j < impresion.photos.size(); j++) {
                        double precioFoto = 0;
                        // Each photo costs copias times the price for its size; for example, 3
                        // copies at 15x10 with the fallback price give 0.48.
                        if (impresion.photos.get(j).modo15x10) {
                            precioFoto = impresion.photos.get(j).copias * precioQuinceXdiez;
                        } else {
                            precioFoto = impresion.photos.get(j).copias * precioVeinteXquince;
                        }
                        precioTodasLasFotos += precioFoto;
                    }
                } catch (Exception e) {
                    Log.d("Copicloud", "ERROR al calcular precio " + e);
                }

                // A zero sum, as with no photos or all-zero prices, marks the item unpriced rather
                // than free.
                if (precioTodasLasFotos != 0) {
                    precioImpresion = precioTodasLasFotos;
                } else {
                    isPriced = false;
                }
            } else if (impresion.type.equals(CopiPrint.PrintOptions.FILE) || (impresion.type.equals(CopiPrint.PrintOptions.NOTE) && (!impresion.note.type.equals("book")))) {
                double precioPagina = 0;
                isPriced = false;
                // Every rule is scanned and each later match overwrites precioPagina, so the last
                // rule matching colour, duplex and paper size sets the page price; isPriced turns
                // true once any match has a positive price.
                for (int j = 0; j < rules.size(); j++) {
                    if (rules.get(j).colorMode.equals(impresion.colormode) && rules.get(j).isDuplex.equals(impresion.duplex)) {
                        if (rules.get(j).paperSize.equals(impresion.paper_size)) {
                            precioPagina = Double.parseDouble(rules.get(j).price);
                            if (precioPagina > 0) {
                                isPriced = true;
                            }
                        }
                    }

                }
                // Sheets per copy are the pages in the range divided by pages per sheet, rounded
                // up by adding 0.99 and truncating. For pages 1 to 5 at nup 2: 5 / 2 = 2.5, then
                // 3.49 truncates to 3, so the item costs 3 × precioPagina × copies.
                double paginas = ((Double.parseDouble(impresion.end_page) - Double.parseDouble(impresion.start_page))+1) / Double.parseDouble(impresion.nup);
                int redondeo = (int) (paginas + 0.99);
                precioImpresion = redondeo * precioPagina * Double.parseDouble(impresion.copies);
            }

            // Items of any other type, such as book notes, keep isPriced true and add 0 to the
            // total.
            if(isPriced) {
                precioTotal += precioImpresion;
            } else {
                hasUnpriced = true;
            }
        }
        // actualiza el precio
        if(!hasUnpriced){
            // Two decimals in the default locale; for example, a total of 2.4 gives "2.40€".
            return String.format("%.2f", Float.parseFloat("" + precioTotal))+"€";
        }else{
            return String.format("%.2f", Float.parseFloat("" + precioTotal))+" + ? €";
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the cart to selectedCenter in the background, as ShopPickerActivity's
     * RequestTaskSendToPrint does: picked up in the shop, no delivery, paid as chosen.
     */
    public void sendPrint() {
        // Labels from the two-method layout become payment keys; a single method's value is
        // already a key and passes through as it is.
        String payment = selectedPaymentMethod;
        if (payment.equals("Monedero")) payment = ShopPickerActivity.PayOptions.wallet.toString();
        else if (payment.equals("En tienda")) payment = ShopPickerActivity.PayOptions.cash.toString();
        final String paymentToSend = payment;
        new AsyncTask<Void, Void, Dashboard.ResponsePrint>() {
            @Override
            protected Dashboard.ResponsePrint doInBackground(Void... params) {
                // null means only that there was no network.
                if (!Internet.checkNetworkStatus(NoticeActivity.this)) return null;
                // selectedCenter is read here, on the worker thread, when the task runs rather
                // than when it was created.
                return dash.sendCart(selectedCenter.id, paymentToSend, "shop", null, NoticeActivity.this);
            }

            @Override
            protected void onPostExecute(Dashboard.ResponsePrint response) {
                // Runs on the main thread. This code empties the cart only on success, so after a
                // network or server error the user can retry with the same cart.
                if (response == null) {
                    showError(getString(R.string.internet));
                } else if (response.ok) {
                    dash.cart.clear();
                    toastImpresoCorrecto();
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                } else {
                    showError(response.msg);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
