/*
 * The settings screen. When its view is created, it builds an ordered list of SettingsOptions from
 * flags in the profile JSON returned by dash.getMenuInfo, and binds that list to a ListView. A tap
 * maps the row position back through the same list, and actionSettingsOptions dispatches to a
 * handler. Most handlers start an activity after a network check. The wallet and favourite-centre
 * options open dialogs whose Dashboard calls run on worker threads behind non-cancelable progress
 * dialogs, with UI work posted back through runOnUiThread. The list, shops and newFavorite fields
 * are shared between these callbacks.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/* Clase del fragmento de los ajustes de la app
* variables:
* adapter => Variable para la lista de los detalles del usuario
* list => Lista de opciones disponibles
* dash => Objeto de los datos globales
* TAG => Variable para debug
* newFavorite => Centro nuevo seleccionado como favorito
* shops => Lista de centros
* */
public class SettingsFragment extends Fragment {
    /**
     * Log tag for the Log.d calls in this fragment.
     */
    private String TAG = "NewCopicloud";
    /*VARIABLES*/
    CustomAdapterSettings adapter;
    /**
     * Entry order is both the display order and the index used by the click listener, and this
     * same list instance is handed to the adapter.
     */
    ArrayList<SettingsOptions> list = new ArrayList<SettingsOptions>();
    Dashboard dash;
    /**
     * Written by the spinner's selection listener and read by the OK handler. It is not cleared
     * when the centres dialog opens again, so it holds the last pick until a new selection
     * replaces it.
     */
    Center newFavorite;
    /**
     * Replaced by the result of dash.getShops on the worker thread. Spinner positions index into
     * it.
     */
    ArrayList<Center> shops = new ArrayList<Center>();
    /*FIN VARIABLES*/

    public SettingsFragment() {

    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }


    /**
     * Each value is both a row in the list and the command that actionSettingsOptions runs for it.
     */
    public enum SettingsOptions {
        DETAIL, SUBJECTS, CENTERS, WALLET, WALLET_LASTEST_MOVEMENTS, HISTORICAL, NOTIFICATIONS, GENERAL_TERMS_OF_USE, NOTICE_AND_PRIVACY_POLICY;
    }

    /*Método que seleccion una opción según la elegida*/
    public void actionSettingsOptions(SettingsOptions selected){
        // The switch has a case for all nine enum values, so every row leads to exactly one
        // handler.
        switch (selected) {
            case SUBJECTS:
                goSubjects();
                break;
            case DETAIL:
                goDetail();
                break;
            case CENTERS:
                openAlertCenter();
                break;
            case NOTIFICATIONS:
                goNotificationsSettings();
                break;
            case WALLET:
                chooseMode();
                break;
            case WALLET_LASTEST_MOVEMENTS:
                goLatestMovements();
                break;
            case HISTORICAL:
                goToHistorical();
                break;
            case GENERAL_TERMS_OF_USE:
                goGeneralTermsOfUse();
                break;
            case NOTICE_AND_PRIVACY_POLICY:
                goNoticeAndPrivacyPolicy();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a context the list is left as it is, and the view is still inflated and bound.
        if(getContext()!=null){
            dash = Dashboard.getInstance(getContext());//Obtengo los datos globales
            ((MainActivity)getActivity()).setActionBarTitle("Ajustes");

            if(dash!=null){//Si hay datos globales
                /*Obtengo la lista de opciones */
                JSONObject mPerfil = dash.getMenuInfo();
                try {
                    // The fragment can outlive its view, so the list is rebuilt, not appended to.
                    list.clear();
                    // Worked example: with lecture_notes true and payment_methods "purse", the
                    // rows are DETAIL, CENTERS, SUBJECTS, HISTORICAL, WALLET_LASTEST_MOVEMENTS,
                    // WALLET, NOTIFICATIONS, GENERAL_TERMS_OF_USE and NOTICE_AND_PRIVACY_POLICY,
                    // nine in all. With lecture_notes false and any other payment mode, only six
                    // rows remain.
                    list.add(SettingsOptions.DETAIL);
                    list.add(SettingsOptions.CENTERS);
                    if(mPerfil.getJSONObject("user").getJSONObject("menu").getBoolean("lecture_notes")){//Si tiene los apuntes
                        list.add(SettingsOptions.SUBJECTS);
                    }
                    list.add(SettingsOptions.HISTORICAL);

                    // Only "purse" or "all" add the two wallet rows; any other string leaves them
                    // out.
                    String mode = mPerfil.getJSONObject("user").getString("payment_methods");
                    if(mode.equals("purse") || mode.equals("all")){
                        list.add(SettingsOptions.WALLET_LASTEST_MOVEMENTS);
                        list.add(SettingsOptions.WALLET);
                    }
                    list.add(SettingsOptions.NOTIFICATIONS);
                    list.add(SettingsOptions.GENERAL_TERMS_OF_USE);
                    list.add(SettingsOptions.NOTICE_AND_PRIVACY_POLICY);
                }
                catch (Exception e){
                    // A missing key stops the build where it is thrown and leaves a partial list.
                    // For example, a profile without "menu" shows only DETAIL and CENTERS.
                    Log.d(TAG, "Error " + e);
                }
            }
        }


        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        ListView lista = (ListView) view.findViewById(R.id.settingsList);
        adapter = new CustomAdapterSettings(getContext(),list);
        lista.setAdapter(adapter);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is looked up in the same list the adapter was given, so the row and
                // the action stay matched.
                SettingsOptions selected = list.get(i);
                actionSettingsOptions(selected);
            }
        });

        return view;
    }

    public void goDetail(){
        // Each go* method below starts its activity only when the network check passes; otherwise
        // nothing happens.
        if(Internet.checkNetworkStatus(getContext())){
            Intent intent = new Intent(getContext(), SettingsDetailActivity.class);
            startActivity(intent);
        }

    }

    public void goSubjects(){
        if(Internet.checkNetworkStatus(getContext())){
            Intent intent = new Intent(getContext(), SettingsSubjectsActivity.class);
            startActivity(intent);
        }
    }

    public void goLatestMovements(){
        if(Internet.checkNetworkStatus(getContext())){
            Intent intent = new Intent(getContext(), SettingsLatestMovementsActivity.class);
            startActivity(intent);
        }
    }

    public void goToHistorical(){
        if(Internet.checkNetworkStatus(getContext())){
            Intent intent = new Intent(getContext(), HistoricalActivity.class);
            startActivity(intent);
        }
    }

    public void goNotificationsSettings(){
        if(Internet.checkNetworkStatus(getContext())){
            Intent intent = new Intent(getContext(), SettingsNotificationActivity.class);
            startActivity(intent);
        }

    }

    /*Método para escoger el modo de recargar, mediante tarjeta o por código */
    public void chooseMode(){
        // Offers three buttons. The negative "Tarjeta" button opens the web top-up, the neutral
        // "Código" button opens the code dialog, and the positive button, labelled "Cancelar", has
        // an empty listener and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Recargar monedero");
        builder.setMessage("¿Recargar mediante código o tarjeta?");

        builder.setNegativeButton("Tarjeta", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openTPVWallet();
            }
        });

        builder.setNeutralButton("Código", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openAlertWallet();
            }
        });

        builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog mdialog = builder.create();
        mdialog.show();

    }

    public void openTPVWallet(){
        // The address is the external host from HTTP plus a fixed in-page path. ACTION_VIEW hands
        // it to whichever installed app handles that URI.
        final String url = HTTP.getInstance().extern_host + "/#/mi-cuenta/recargar-monedero";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /*Método para recargar el monedero => Funcionamiento =>
    * Se introduce el código válido de una tienda COPICLOUD, la app recarga el monedero del usuario con la cantidad de ese código de recarga
    * */
    private void openAlertWallet() {
        // When offline, no dialog is shown.
        if(Internet.checkNetworkStatus(getContext())){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle("Recargar monedero");
            dialog.setMessage("Introduce un código de recarga de prepago");
            // The dialog body is an EditText created in code. Its text is read only after OK is
            // pressed, on the worker thread.
            final EditText input = new EditText(getContext());
            dialog.setView(input);
            dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog1, int which) {
                    try {
                        // Not cancelable, so the screen stays blocked until the worker dismisses
                        // the dialog or passes it to dash.showFailure.
                        final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "Validando código", "Por favor, espere", true, false);
                        ringProgressDialog.setIndeterminate(true);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // dash.rechargeWallet takes the typed code and returns the
                                    // message shown later in the toast. It runs on this worker
                                    // thread.
                                    final String msg = dash.rechargeWallet(input.getText().toString());
                                    dash.getMenuInfo();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                                            // After the toast, MainActivity is started again, and
                                            // only then is the progress dialog dismissed.
                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            startActivity(intent);
                                            if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                                ringProgressDialog.dismiss();
                                            }
                                        }
                                    });

                                }
                                catch (Exception e){
                                    Log.d(TAG, "Error " + e);
                                    // If the recharge fails, the error is logged and the open
                                    // dialog is handed to dash.showFailure.
                                    dash.showFailure(ringProgressDialog);
                                }
                            }
                        }).start();


                    }
                    catch (Exception e1){
                        Log.d(TAG, "Error " + e1);
                    }

                }
            });

            AlertDialog mDialog = dialog.create();
            mDialog.show();
        }
    }

    /**
     * Unlike the other go* methods, this method and the next start their activities without a
     * network check.
     */
    public void goGeneralTermsOfUse(){
        Intent intent = new Intent (getContext(), GeneralTermsOfUseActivity.class);
        startActivity(intent);
    }

    public void goNoticeAndPrivacyPolicy(){
        Intent intent = new Intent (getContext(), NoticeAndPrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /* Método para abrir un alert con la lista de centros para escoger uno como favorito
    * Funcionamiento => Muestra al usuario una lista a seleccionar de los centros disponibles, marcando el favorito actual,
    * al elegir un centro nuevo y aceptar se guarda ese centro como el nuevo favorito
    * */
    private void openAlertCenter() {
        // Works in two stages. A worker fetches the shops and the current favourite, then the UI
        // thread builds a spinner dialog. Its OK button starts a second worker that saves the
        // chosen centre.
        if(Internet.checkNetworkStatus(getContext())){
            try {
                final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "Obteniendo la lista de centros", "Por favor, espere", true, false);
                ringProgressDialog.setIndeterminate(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The shops field is replaced on this worker thread. It is read by the
                            // UI Runnable posted just after.
                            shops = dash.getShops();
                            final Center favorite = dash.getFavoriteShop();

                            // The dialog and spinner are views, so they are built in a Runnable
                            // posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                        ringProgressDialog.dismiss();
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Selecciona tu centro de recogida favorito");
                                    final Spinner spinner = new Spinner(getContext());
                                    CustomAdapterSpinnerShops customAdapter = new CustomAdapterSpinnerShops (getContext(), android.R.layout.simple_spinner_item, shops);
                                    customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(customAdapter);

                                    // Ids are compared with equals. If several match, the last one
                                    // wins; if none match, the spinner keeps its default first
                                    // position. For example, with ids a, b and c and favourite b,
                                    // position 1 is selected.
                                    for(int i=0; i<shops.size(); i++){
                                        if(shops.get(i).id.equals(favorite.id)){
                                            spinner.setSelection(i);
                                        }
                                    }

                                    // Each selection, including one caused by setSelection, copies
                                    // that shop into newFavorite. The catch covers a position
                                    // outside shops.
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            try {
                                                newFavorite = shops.get(i);
                                            }
                                            catch (Exception e){
                                                Log.d(TAG, "Error " + e);
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });

                                    builder.setView(spinner);

                                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                                    // When newFavorite is null the save call is skipped, but the
                                    // progress dialog is still shown and dismissed.
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            try {

                                                // This second progress dialog shadows the outer one,
                                                // which was already dismissed before the spinner
                                                // dialog was built.
                                                final ProgressDialog ringProgressDialog = ProgressDialog.show(getContext(), "Guardando centro como favorito", "Por favor, espere", true, false);
                                                ringProgressDialog.setIndeterminate(true);

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        try {
                                                            if(newFavorite!=null){
                                                                // Only the chosen centre's id is sent.
                                                                dash.setFavoriteShop(newFavorite.id);
                                                            }
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                                                        ringProgressDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                        catch (Exception e2){
                                                            Log.d(TAG, "Error " + e2);
                                                            dash.showFailure(ringProgressDialog);
                                                        }
                                                    }
                                                }).start();
                                            }
                                            catch (Exception e1){
                                                Log.d(TAG, "Error " + e1);
                                            }
                                        }
                                    });

                                    AlertDialog mdialog = builder.create();
                                    mdialog.show();

                                }
                            });
                        }
                        catch (Exception e){
                            Log.d(TAG, "Error " + e);
                            // If fetching the shops or the favourite fails, no centres dialog is
                            // built; the open progress dialog goes to dash.showFailure.
                            dash.showFailure(ringProgressDialog);
                        }

                    }
                }).start();
            }
            catch (Exception e){
                Log.d(TAG, "Error " + e);
            }
        }

    }

}
