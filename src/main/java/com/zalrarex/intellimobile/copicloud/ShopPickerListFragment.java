/*
 * Shows the user's list of print centres with the favourite moved to the top, and walks them
 * through choosing a service and a payment method for the chosen centre. A tapped row opens one of
 * two dialogs, chosen by whether the centre offers home delivery: an address form, or a pickup
 * dialog with prices and printer-type buttons. Both dialogs lead to pickPaymentDialog, which
 * offers cash and/or wallet. A confirmed payment closes both dialogs and hands the centre id,
 * service type, pay option and any delivery data to the hosting ShopPickerActivity. onCreateView
 * must run before updatePaymentInFragment, which must run before any tap, because later steps read
 * mShopList, favourite and shopArrayList from those calls.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopPickerListFragment extends Fragment {


    private View mProgressView;
    private View mFormView;
    private ListView mShopList;
    /**
     * Replaced with a new instance on every refreshAdapter call rather than updated in place.
     */
    private CustomAdapterCenter adapter;
    /**
     * Set by updatePaymentInFragment; its id is both the reorder key and the value the adapter
     * receives, so it must be non-null before refreshAdapter runs.
     */
    private Center favourite;
    /**
     * Holds the caller's own list object, not a copy, so the favourite-first reordering is also
     * seen by the caller. Row positions from the ListView index straight into it.
     */
    ArrayList<Center> shopArrayList = new ArrayList<>();
    Dashboard dash;
    /**
     * The service dialog from pickServiceType; the payment buttons cancel it, so it must still
     * refer to that dialog when they are pressed.
     */
    Dialog dialog;
    /**
     * Rebuilt on every pickPaymentDialog call; the cash and wallet click handlers read this field,
     * not a local copy.
     */
    Dialog dialogSelectorPayment;
    private String TAG = "NewCopicloud";

    public ShopPickerListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        try{
            // If this throws, the failure is only logged and dash stays null.
            dash = Dashboard.getInstance(getContext());
        }
        catch (Exception e){
            Log.d(TAG, "Error "+e);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_shop_picker_list, container, false);

        // A failed lookup is only logged, so the fields may be left null while the view is still
        // returned.
        try {
            mFormView = v.findViewById(R.id.screen);
            mProgressView = v.findViewById(R.id.progress);
            mShopList = (ListView) v.findViewById(R.id.centerList);
        }
        catch (Exception e){
            Log.d(TAG, "Error loading adapter " + e);
        }

        return v;
    }

    /**
     * Stores the list and favourite, moves the favourite to index 0, then rebuilds the list
     * adapter. centerFavourite must be non-null, since its id is read for every element.
     */
    public void updatePaymentInFragment(String userHash, ArrayList<Center> centerArrayList, Center centerFavourite) {

        favourite = centerFavourite;
        shopArrayList = centerArrayList;
        // Esta iteración se realiza para cambiar el orden de la lista
        // el centro que está activo se pone el primero.

        for( int i = 0; i < shopArrayList.size(); i++ ){
            // Worked example: for [A, B, C] with favourite C, the match at i = 2 removes C and
            // inserts it at 0, giving [C, A, B]. The loop then ends at i = 3. If the favourite is
            // already first, remove and re-add leave it in place.
            if(shopArrayList.get(i).id.equals(centerFavourite.id)){
                Center favouriteShop = shopArrayList.get(i);
                shopArrayList.remove(i);
                shopArrayList.add(0, favouriteShop);
            }
        }

        refreshAdapter();
    }

    public void refreshAdapter(){

        // The favourite id goes to the adapter as a String, built with String.valueOf from
        // whatever type id has.
        adapter = new CustomAdapterCenter (getActivity(), shopArrayList, String.valueOf(favourite.id));
        mShopList.setAdapter (adapter);

        // The listener is set again on each refresh; the row position it receives is an index into
        // shopArrayList.
        mShopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index in the reordered list, not a centre id, although
                // pickServiceType names its parameter shopId.
                pickServiceType(position);
            }
        });

        // The adapter was just attached, so this asks the list to draw from its current contents.
        adapter.notifyDataSetChanged();

    }

    /**
     * The centre's service_type_home_delivery flag picks the branch: the address form when it is
     * true, otherwise the pickup dialog with its printer choices. Each branch stores its dialog in
     * the dialog field for the payment step to close later.
     */
    public void pickServiceType(final int shopId){

        Log.d(TAG,"selected "+shopId);
        // shopId is the tapped position, so it must lie within the current shopArrayList.
        final Center shop = shopArrayList.get(shopId);
        Log.d(TAG,"shop delivery "+shop.service_type_home_delivery);
        if(shop.service_type_home_delivery){
            Log.d(TAG,"delivery");
            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.delivery_form);
            dialog.setTitle("Lugar de envio");
            TextView centerName = (TextView)dialog.findViewById(R.id.centerName);
            centerName.setText(shop.name);
            final RelativeLayout box = (RelativeLayout)dialog.findViewById(R.id.wallet_box);
            final TextView price_wallet = (TextView)dialog.findViewById(R.id.price_wallet);

            // The "+?" suffix marks a price that excludes jobs without a defined cost. For
            // example, a wallet price of 3.5 with undefined jobs shows "3.50€+?" and shows "3.50€"
            // otherwise.
            String extraText = "+?";
            if(!shop.order_price_has_undefined_jobs){
                extraText = "";
            }

            if(shop.price_wallet!=null) {
                // The price goes through its string form before parseFloat, so any type whose text
                // is numeric works. String.format uses the default locale, so the decimal
                // separator may be a comma, e.g. "3,50€".
                price_wallet.setText(String.format("%.2f", Float.parseFloat(""+shop.price_wallet)) + "€"+extraText);
                box.setVisibility(View.VISIBLE);
            }
            else{
                // With no wallet price the box is hidden, but price_wallet keeps its layout text,
                // and that text is still read when Send is pressed.
                box.setVisibility(View.GONE);
            }

            final EditText address_name = (EditText) dialog.findViewById(R.id.address_name);
            final EditText address_full = (EditText) dialog.findViewById(R.id.address_full);
            final EditText address_postal_code = (EditText) dialog.findViewById(R.id.address_postal_code);
            final EditText address_province = (EditText) dialog.findViewById(R.id.address_province);
            final EditText address_city = (EditText) dialog.findViewById(R.id.address_city);
            final EditText address_phone = (EditText) dialog.findViewById(R.id.address_phone);

            Button send = (Button) dialog.findViewById(R.id.sendDelivery);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {

                        // Checks run in form order, so only the first empty field gets a toast.
                        // The test is on raw length, so a field holding only spaces counts as
                        // filled.
                        if (address_name.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_name), Toast.LENGTH_LONG).show();
                        } else if (address_full.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_full), Toast.LENGTH_LONG).show();
                        } else if (address_postal_code.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_postal_code), Toast.LENGTH_LONG).show();
                        } else if (address_province.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_province), Toast.LENGTH_LONG).show();
                        } else if (address_city.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_city), Toast.LENGTH_LONG).show();
                        } else if (address_phone.getText().toString().length() == 0) {
                            Toast.makeText(getContext(), getContext().getString(R.string.need_address_phone), Toast.LENGTH_LONG).show();
                        } else {


                            // These JSON keys are the ones pickPaymentDialog reads back to fill
                            // its delivery summary.
                            JSONObject delivery = new JSONObject();
                            delivery.put("name", address_name.getText().toString());
                            delivery.put("postal_address", address_full.getText().toString());
                            delivery.put("city", address_city.getText().toString());
                            delivery.put("province", address_province.getText().toString());
                            delivery.put("zip_code", address_postal_code.getText().toString());
                            delivery.put("phone", address_phone.getText().toString());


                            // Cash price is passed as "" because this dialog shows no cash price,
                            // and the service type is always "shop" for delivery.
                            pickPaymentDialog("", price_wallet.getText().toString(), shop, "shop", delivery);
                        }
                    }
                    catch (Exception e){
                        // JSONObject.put can throw JSONException; it ends up here and the payment
                        // dialog is not opened.
                        Log.d(TAG,"Error al enviar "+e);

                    }

                }


            });

            dialog.show();
        }
        else {

            // Pickup branch: shows wallet and cash prices, then offers a button for each printer
            // type the centre has.
            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.custom_picker_center_printer);
            dialog.setTitle("Lugar de recogida");
            TextView centerName = (TextView)dialog.findViewById(R.id.centerName);
            centerName.setText(shop.name);
            final RelativeLayout box = (RelativeLayout)dialog.findViewById(R.id.wallet_box);
            final TextView price_wallet = (TextView)dialog.findViewById(R.id.price_wallet);
            final RelativeLayout boxCash = (RelativeLayout)dialog.findViewById(R.id.cash_box);
            final TextView price_cash = (TextView)dialog.findViewById(R.id.price_cash);

            String extraText = "+?";
            if(!shop.order_price_has_undefined_jobs){
                extraText = "";
            }

            if(shop.price_wallet!=null) {
                price_wallet.setText(String.format("%.2f", Float.parseFloat(""+shop.price_wallet)) + "€"+extraText);
                box.setVisibility(View.VISIBLE);
            }
            else{
                box.setVisibility(View.GONE);
            }

            if(shop.price_cash!=null) {
                // Uses the same suffix and formatting as the wallet price; both texts are read
                // later by the printer buttons.
                price_cash.setText(String.format("%.2f", Float.parseFloat(""+shop.price_cash)) + "€"+extraText);
                boxCash.setVisibility(View.VISIBLE);
            }
            else{
                boxCash.setVisibility(View.GONE);
            }


            RelativeLayout printersBox = (RelativeLayout)dialog.findViewById(R.id.printers);

            // The printers area is hidden only when the centre has neither printer type.
            if(shop.printer_manual==null && shop.printer_auto==null){
                printersBox.setVisibility(View.GONE);
            }
            else{
                printersBox.setVisibility(View.VISIBLE);
            }

            // A manual printer enables the shop button, which opens payment with service type
            // "shop" and no delivery data.
            if(shop.printer_manual!=null){

                RelativeLayout idea = (RelativeLayout)dialog.findViewById(R.id.shopBox);
                idea.setVisibility(View.VISIBLE);

                Button buttonSolidMilk = (Button) dialog.findViewById(R.id.buttonPrintShop);
                buttonSolidMilk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try{
                            pickPaymentDialog(price_cash.getText().toString(), price_wallet.getText().toString(), shop, "shop", null);
                        }
                        catch (Exception e){
                            Log.d(TAG,"Error al establecer los método de pago");
                        }
                    }
                });
            }
            // Self-service needs a non-null printer_auto and at least one entry in autoprinters;
            // only then is the "selfservice" button wired. This guarantees printer_auto is
            // non-null in pickPaymentDialog's self-service branch.
            if(shop.printer_auto!=null && shop.printer_auto.autoprinters.size()>0){
                RelativeLayout idea = (RelativeLayout)dialog.findViewById(R.id.selfserviceBox);
                idea.setVisibility(View.VISIBLE);

                Button buttonSublimation = (Button)dialog.findViewById(R.id.buttonPrintAuto);
                buttonSublimation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        try {
                            pickPaymentDialog(price_cash.getText().toString(), price_wallet.getText().toString(), shop, "selfservice", null);
                        }
                        catch (Exception e){
                            Log.d(TAG,"Error al establecer los método de pago");
                        }
                    }

                });
            }

            TextView pickExplain= (TextView)dialog.findViewById(R.id.pickExplain);
            pickExplain.setVisibility(View.VISIBLE);

            TextView emptyCenters= (TextView)dialog.findViewById(R.id.empty_printers);
            emptyCenters.setVisibility(View.GONE);

            // Swaps the explanation text for the no-printers message under the same condition that
            // hid the printers area above.
            if(shop.printer_manual==null && shop.printer_auto==null){
                emptyCenters.setVisibility(View.VISIBLE);
                pickExplain.setVisibility(View.GONE);

            }

            dialog.show();
        }


    }

    /**
     * Builds the payment dialog. The delivery summary appears only when delivery is non-null.
     * Schedule and place list come from the printer matching serviceType ("shop" reads
     * printer_manual, anything else reads printer_auto). Each payment box is shown or hidden by
     * the centre's enabled methods. Any exception while building aborts the whole dialog, and it
     * is never shown.
     */
    public void pickPaymentDialog(String priceCash, String priceWallet, final Center shopPicked, final String serviceType, final JSONObject delivery){

        try {
            dialogSelectorPayment = new Dialog(getContext());
            dialogSelectorPayment.setContentView(R.layout.custom_picker_payment);
            dialogSelectorPayment.setTitle("Método de pago");

            final TextView schedule = (TextView) dialogSelectorPayment.findViewById(R.id.printerSchedule);
            final ListView placesList = (ListView) dialogSelectorPayment.findViewById(R.id.placeandreasonList);
            final TextView name = (TextView) dialogSelectorPayment.findViewById(R.id.nameJSON);
            final TextView postal_address = (TextView) dialogSelectorPayment.findViewById(R.id.postal_addressJSON);
            final TextView city = (TextView) dialogSelectorPayment.findViewById(R.id.cityJSON);
            final TextView province = (TextView) dialogSelectorPayment.findViewById(R.id.provinceJSON);
            final TextView zip_code = (TextView) dialogSelectorPayment.findViewById(R.id.zip_codeJSON);
            final TextView phone = (TextView) dialogSelectorPayment.findViewById(R.id.phoneJSON);
            if(delivery!=null){
                try{
                    RelativeLayout deliveryOpt = (RelativeLayout) dialogSelectorPayment.findViewById(R.id.delivery);
                    deliveryOpt.setVisibility(View.VISIBLE);
                    // getString throws if a key is absent; the inner catch logs it and the dialog
                    // still opens.
                    name.setText(delivery.getString("name"));
                    postal_address.setText(delivery.getString("postal_address"));
                    city.setText(delivery.getString("city"));
                    province.setText(delivery.getString("province"));
                    zip_code.setText(delivery.getString("zip_code"));
                    phone.setText(delivery.getString("phone"));
                }
                catch (Exception e){
                    Log.d(TAG,"Error "+e);
                }

            }

            // A home delivery from a centre without a manual printer has no schedule or places to
            // show.
            if(serviceType.equals("shop") && shopPicked.printer_manual==null){
                schedule.setVisibility(View.GONE);
                placesList.setVisibility(View.GONE);
            }
            else if(serviceType.equals("shop")){
                // With delivery data present the schedule is hidden even if one exists, since it
                // concerns pickup at the centre.
                if(shopPicked.printer_manual.schedule==null || shopPicked.printer_manual.schedule.equals("") || delivery!=null){
                    schedule.setVisibility(View.GONE);
                }
                else{
                    schedule.setText(shopPicked.printer_manual.schedule);
                }

                Log.d(TAG,"shop.printer_manual.autoprinters.size() "+shopPicked.printer_manual.autoprinters.size());

                // The list of printing places is shown only for pickup and only when there is at
                // least one entry.
                if(shopPicked.printer_manual.autoprinters.size()>0 && delivery==null){
                    placesList.setAdapter(new CustomAdapterPrinter(getContext(), shopPicked.printer_manual.autoprinters));
                    placesList.setVisibility(View.VISIBLE);
                }
                else{
                    placesList.setVisibility(View.GONE);
                }

            }
            else{
                // This branch covers every serviceType other than "shop"; the caller passes
                // "selfservice" only when printer_auto exists.
                if(shopPicked.printer_auto.schedule==null || shopPicked.printer_auto.schedule.equals("")){
                    schedule.setVisibility(View.GONE);
                }
                else{
                    schedule.setText(shopPicked.printer_auto.schedule);
                }

                Log.d(TAG,"shop.printer_auto.autoprinters.size() "+shopPicked.printer_auto.autoprinters.size());

                if(shopPicked.printer_auto.autoprinters.size()>0 && delivery==null) {
                    placesList.setAdapter(new CustomAdapterPrinter(getContext(), shopPicked.printer_auto.autoprinters));
                    placesList.setVisibility(View.VISIBLE);
                }
                else{
                    placesList.setVisibility(View.GONE);
                }

            }

            // Cash is offered only if the centre has it enabled and the service is not
            // self-service. Otherwise the whole cash box is hidden at 404.
            if(shopPicked.hasSelectedPaymentMethod("cash") && !serviceType.equals("selfservice")){


                final TextView notAvailable = (TextView) dialogSelectorPayment.findViewById(R.id.not_available_cash);
                // getReasons supplies the text explaining why this method cannot be used now; an
                // empty result hides its scroll area below.
                notAvailable.setText(shopPicked.getReasons(serviceType, "cash"));

                final TextView cash = (TextView) dialogSelectorPayment.findViewById(R.id.price_cash);
                cash.setText(priceCash);

                Log.d(TAG,"A"+notAvailable.getText().toString()+"A");

                ScrollView scroll = (ScrollView)dialogSelectorPayment.findViewById(R.id.scrollCash);

                // Compares the text the view now holds, so an empty reasons string means no
                // warning is shown.
                if(notAvailable.getText().toString().equals("")){
                    scroll.setVisibility(View.GONE);
                }
                else{
                    scroll.setVisibility(View.VISIBLE);
                }

                Button buttonCash = (Button) dialogSelectorPayment.findViewById(R.id.buttonPayCash);
                buttonCash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Both dialogs are closed before handing over to the activity, so neither
                        // stays on screen behind the next step. The delivery form, if any, goes
                        // along as on the wallet path.
                        if(shopPicked.canPrint(serviceType, "cash")) {

                            // Both dialogs must already exist here: this one from this method and
                            // dialog from pickServiceType.
                            dialogSelectorPayment.cancel();
                            dialog.cancel();
                            ((ShopPickerActivity)getActivity()).showInfoAndPrint(shopPicked.id, serviceType, ShopPickerActivity.PayOptions.cash, delivery);

                        }
                        else{
                            // When canPrint refuses, both dialogs stay open so the user can choose
                            // another method.
                            Toast.makeText(getContext(), getContext().getString(R.string.shop_not_available), Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
            else{
                RelativeLayout paymentBox = (RelativeLayout) dialogSelectorPayment.findViewById(R.id.boxCash);
                paymentBox.setVisibility(View.GONE);
            }
            // The wallet check has no service-type condition, so wallet can be offered for all
            // three flows: delivery, shop and self-service.
            if(shopPicked.hasSelectedPaymentMethod("wallet")){


                final TextView notAvailable = (TextView) dialogSelectorPayment.findViewById(R.id.not_available_wallet);
                // Uses the same reasons logic as cash, keyed by "wallet".
                notAvailable.setText(shopPicked.getReasons(serviceType, "wallet"));

                final TextView cash = (TextView) dialogSelectorPayment.findViewById(R.id.price_wallet);
                cash.setText(priceWallet);

                ScrollView scroll = (ScrollView)dialogSelectorPayment.findViewById(R.id.scrollWallet);

                if(notAvailable.getText().toString().equals("")){
                    scroll.setVisibility(View.GONE);
                }
                else{
                    scroll.setVisibility(View.VISIBLE);
                }

                Button buttonCash = (Button) dialogSelectorPayment.findViewById(R.id.buttonPayWallet);
                buttonCash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Log.d(TAG,"A"+shopPicked.id+" "+serviceType+" "+ShopPickerActivity.PayOptions.wallet.toString()+"A");
                        // Mirrors the cash handler, passing PayOptions.wallet and the same
                        // delivery object to the activity.
                        if(shopPicked.canPrint(serviceType, "wallet")) {
                            dialogSelectorPayment.cancel();
                            dialog.cancel();
                            ((ShopPickerActivity)getActivity()).showInfoAndPrint(shopPicked.id, serviceType, ShopPickerActivity.PayOptions.wallet, delivery);
                        }
                        else{
                            Toast.makeText(getContext(), getContext().getString(R.string.shop_not_available), Toast.LENGTH_LONG).show();
                        }


                    }
                });
            }
            else{
                RelativeLayout paymentBox = (RelativeLayout) dialogSelectorPayment.findViewById(R.id.boxWallet);
                paymentBox.setVisibility(View.GONE);
            }

            // Reached only when every step above succeeded; an earlier exception skips it.
            dialogSelectorPayment.show();
        }
        catch (Exception e){
            Log.d(TAG,"Error selectin payment type "+e);
        }

    }


    @Override
    public void onResume() {
        // Only defers to the base class; the fragment has no resume-time work.
        super.onResume();
    }
}
