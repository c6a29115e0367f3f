/*
 * Drives a sign-up form. onCreate binds the fields, attaches a domain spinner to the shared
 * domainsSpinner list, and sets focus listeners that check the username and the email with the
 * Dashboard when the user leaves each field. checkDomainWithEmail is the only place that refills
 * domainsSpinner, picks selectedDomain and sets checkDomain. createUser calls it again just before
 * submitting, so those three match the email as typed. createUser then walks the fields in a fixed
 * order and stops at the first failing one with an error on that field; only when all pass does it
 * send the data with the selected domain and open the login screen on an "ok" status. The options
 * menu opens the terms and privacy screens or closes this one.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// En esta actividad se crear un nuevo usuario.

public class CreateUserActivity extends AppCompatActivity {
    EditText username;
    EditText last_name;
    EditText name;
    EditText email;
    EditText password1;
    EditText password2;
    RadioButton radioLegalTerm;
    Spinner spinnerDomains;
    /**
     * Domain sent with the new user. It is written by the spinner's selection listener and by
     * checkDomainWithEmail, and stays null until one of them runs with a non-empty list.
     */
    Domain selectedDomain;
    /**
     * Result of the latest domain check. Only checkDomainWithEmail writes it, and createUser
     * refuses to submit while it is false.
     */
    boolean checkDomain = false;
    /**
     * Dashboard instance taken in onCreate; every username, email and create request in this class
     * goes through it.
     */
    Dashboard dash;
    private String TAG = "NewCopicloud";
    /**
     * Backing list of the spinner's adapter. It is cleared and refilled in place and never
     * replaced, so the adapter always sees the current domains.
     */
    ArrayList<Domain> domainsSpinner = new ArrayList<Domain>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        if (getSupportActionBar() != null) {
           getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // Must be assigned before the first checkDomainWithEmail call below, which uses it.
        dash = Dashboard.getInstance(this);
        // TOMA LAS VARIABLES DEL LAYOUT
        username = (EditText)findViewById(R.id.editUsername);
        spinnerDomains = (Spinner) findViewById(R.id.spinnerCopicloudCentre);
        name = (EditText)findViewById(R.id.editName);
        email = (EditText)findViewById(R.id.editEmail);
        last_name = (EditText)findViewById(R.id.editLast_name);
        password1 = (EditText)findViewById(R.id.editPassword);
        password2 = (EditText)findViewById(R.id.editPassword2);
        radioLegalTerm = (RadioButton)findViewById(R.id.radioLegalTerm);



        // The adapter receives the list object held in domainsSpinner at this point;
        // checkDomainWithEmail later refills this same list.
        domainsSpinner.clear();
        // Runs before the adapter is attached, so inside the call getAdapter() is still null and
        // the notify step is skipped. The adapter built next simply sees whatever the call put in
        // the list.
        checkDomainWithEmail(email.getText().toString());
        // AÑADE LOS DATOS AL ADAPTADOR Y AL SPINNER
        CustomAdapterSpinnerDomain dataAdapter = new CustomAdapterSpinnerDomain(CreateUserActivity.this, android.R.layout.simple_spinner_item, domainsSpinner);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDomains.setAdapter(dataAdapter);

        spinnerDomains.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try{
                    // Keeps the chosen domain in step with the spinner; a position outside the
                    // list is only logged and leaves the previous selectedDomain.
                    selectedDomain = domainsSpinner.get(position);
                }catch(Exception e){
                    Log.d(TAG, "ERROR "+e);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Comprueba si el nombre de usuario está libre al perder el foco
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Queried only when the field loses focus, so each edit is checked once on
                    // leaving the field rather than on every keystroke.
                    Boolean b = dash.checkUsername(username.getText().toString());
                    // TRUE -> free
                    // FALSE -> not free
                    // NULL -> error
                    if(b != null && !b){
                        // Only a definite FALSE marks the field; a null answer leaves it
                        // untouched.
                        username.setError("El nombre de usuario está en uso");
                    }
                }
            }
        });

        username.clearFocus();

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Re-running the domain check on leaving the field refreshes the spinner's
                    // list, selectedDomain and checkDomain for the new address.
                    checkDomainWithEmail(email.getText().toString());
                }
            }
        });

    }


    /**
     * Asks the server about the address. If "exists" is true, the email is marked. Otherwise a
     * "domains" array refills domainsSpinner, selectedDomain becomes the domain the spinner shows,
     * and checkDomain becomes true only if selectedDomain's id is in it. Any exception is only
     * logged. An exception thrown after the reset below leaves checkDomain false; one thrown
     * before it leaves the old value.
     */
    public void checkDomainWithEmail(String emailAPI){
        try{
            JSONObject o_check =  dash.checkEmail(emailAPI);
            Log.d(TAG, "check " + o_check);
            // "exists" takes precedence: when it is true, domainsSpinner is left untouched and the
            // address no longer passes the domain check.
            if(o_check.has("exists") && o_check.getBoolean("exists")){
                email.setError("El correo electrónico está en uso o no está permitido");
                checkDomain = false;
            }else if(o_check.has("domains")){
                ArrayList<Domain> domains = new ArrayList<Domain>();
                JSONArray aDomains = o_check.getJSONArray("domains");
                for(int i = 0; i < aDomains.length(); i++){
                    // ID DEL CENTRO
                    try{
                        // Each entry is parsed on its own. An entry without "id" or "description"
                        // is logged and skipped while the others are still added; "name" may be
                        // absent.
                        Domain domain = new Domain();
                        domain.id = aDomains.getJSONObject(i).getString("id");
                        if(aDomains.getJSONObject(i).has("name")) domain.name = aDomains.getJSONObject(i).getString("name");
                        domain.description = aDomains.getJSONObject(i).getString("description");
                        domains.add(domain);
                    }catch(Exception e){
                        Log.d(TAG, "Error getDomains "+e);
                    }
                }
                // The spinner's adapter holds domainsSpinner itself, so the list is refilled in
                // place and the spinner told.
                domainsSpinner.clear();
                domainsSpinner.addAll(domains);
                if (spinnerDomains.getAdapter() != null) ((BaseAdapter) spinnerDomains.getAdapter()).notifyDataSetChanged();
                // The spinner keeps its position, within the new list, without a new selection
                // event, so the domain it shows is taken here.
                if (!domainsSpinner.isEmpty()) {
                    // Clamps the spinner's position into the new list. With nothing selected the
                    // position is -1 and becomes 0, and position 3 against a two-domain list
                    // becomes 1.
                    int shown = Math.min(Math.max(spinnerDomains.getSelectedItemPosition(), 0), domainsSpinner.size() - 1);
                    selectedDomain = domainsSpinner.get(shown);
                }
                // With an empty list the loop below never runs, so checkDomain stays false and the
                // email gets the not-allowed error.
                checkDomain = false;
                Log.d(TAG, "this.domainsSpinner " + domainsSpinner);
                Log.d(TAG, "checkDomain " + checkDomain);
                Log.d(TAG, "selectedDomain " + selectedDomain);
                if(domainsSpinner != null) {
                    for(int i = 0; i < domainsSpinner.size(); i++){
                        Log.d(TAG, "A " + domainsSpinner.get(i).id);
                        Log.d(TAG, "B " + selectedDomain.id);
                        Log.d(TAG, "--");
                        if (selectedDomain.id.equals(domainsSpinner.get(i).id)) {
                            Log.d(TAG, "=");
                            checkDomain = true;
                        }
                    }
                }
                Log.d(TAG, "check " + checkDomain);
                // The email error is cleared only on this path, so an accepted domain removes an
                // earlier domain error.
                if(!checkDomain){
                    email.setError("Su correo elecrónico no está permitido en este dominio");
                }else{
                    email.setError(null);
                }
            }
        }catch(Exception e){
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Counts every pair (i, j) whose ids are equal and returns true when that count equals a's
     * size; lists of different sizes return false at once. For a = [1, 2] and b = [2, 1] the count
     * reaches 2, so the result is true. Ids must be non-null, since equals is called on them.
     */
    public boolean arrayEquals(ArrayList<Domain> a, ArrayList<Domain> b){
        if(a.size() == b.size()) {
            int equals = 0;
            for(int i = 0; i < a.size(); i++) {
                for(int j = 0; j < b.size(); j++) {
                    Log.d(TAG, a.get(i).id + " vs " + b.get(j).id );
                    if(a.get(i).id.equals(b.get(j).id) ){
                        Log.d(TAG, "IGUALES " + equals);
                        equals++;
                        Log.d(TAG, "IGUALES +" + equals);
                    }
                }
            }
            if(equals == a.size()) return true;
        }
        return false;
    }

    // CREAR USUARIO
    public void createUser(View v){
        // TOMAR LOS DATOS DE LOS CAMPOS
        String username_txt = username.getText().toString();
        String name_txt = name.getText().toString();
        String last_name_txt = last_name.getText().toString();
        String email_txt = email.getText().toString();
        String password1_txt = password1.getText().toString();
        String password2_txt = password2.getText().toString();

        // Nothing is checked or sent until the terms box is ticked.
        if(radioLegalTerm.isChecked()) {
            // CUSTOM VALIDATOR
            if (username_txt.length() > 0) {
                // Asked again at submit time, because the focus listener only runs when the
                // username field loses focus.
                Boolean b = dash.checkUsername(username.getText().toString());
                // TRUE -> free
                // FALSE -> not free
                // NULL -> error
                if(b != null && !b){
                    username.setError("El nombre de usuario está en uso");
                }else if (b != null) {
                    if (name_txt.length() > 0) {
                        if (last_name_txt.length() > 0) {
                            if (email_txt.length() > 0) {
                                // Refreshes domainsSpinner, selectedDomain and checkDomain for the
                                // current text before they are read below.
                                checkDomainWithEmail(email.getText().toString());
                                Log.d(TAG, "DOMAINS " + domainsSpinner);
                                if (domainsSpinner != null) {
                                    Log.d(TAG, "DO a");
                                    // An empty list after the refresh means the address got no
                                    // domains; this is reported with the same message as an
                                    // address already in use.
                                    if (domainsSpinner.size() > 0) {
                                        Log.d(TAG, "DO b");
                                        if (password1_txt.length() > 0) {
                                            if (password2_txt.length() > 0) {
                                                if (password1_txt.equals(password2_txt)) {
                                                    Log.d(TAG, "DO " + selectedDomain);
                                                    // The password checks come before this one, so a
                                                    // password mismatch is reported even for a rejected
                                                    // address.
                                                    if (checkDomain) {
                                                        Log.d(TAG, "DO c");
                                                        // The format is checked last, after the Dashboard
                                                        // has already been asked about the address.
                                                        if (isEmailValid(email_txt)) {
                                                            Log.d(TAG, "DO valid");
                                                            try {
                                                                // selectedDomain is the domain the spinner shows.
                                                                JSONObject o = dash.createUser(username_txt, name_txt, last_name_txt, email_txt, password1_txt, selectedDomain);
                                                                // The server's message is shown whenever it is
                                                                // present and not JSON null, whether or not the
                                                                // request succeeded.
                                                                if (o.has("msg") && !o.isNull("msg")) {
                                                                    Toast.makeText(this, o.getString("msg"), Toast.LENGTH_LONG).show();
                                                                }
                                                                // Any status ending in "ok" counts as success. The
                                                                // login screen opens on top, and this activity is
                                                                // not finished.
                                                                if (o.has("status") && o.getString("status").endsWith("ok")) {
                                                                    startActivity(new Intent(this, LoginActivity.class));
                                                                }
                                                            } catch (Exception e) {
                                                                // Any exception from the request or from reading its
                                                                // reply shows the generic failure message.
                                                                Log.d(TAG, "Error " + e);
                                                                Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            email.setError("El correo electrónico no es válido");
                                                        }
                                                    } else {
                                                        email.setError("Este email no esta permitido en este dominio");
                                                    }
                                                } else {
                                                    password2.setError("Las contraseñas deben de ser iguales");
                                                }
                                            } else {
                                                password2.setError("Campo obligatorio");
                                            }
                                        } else {
                                            password1.setError("Campo obligatorio");
                                        }
                                    } else {
                                        email.setError("El correo electrónico está en uso o no está permitido");
                                    }
                                }
                            } else {
                                email.setError("Campo obligatorio");
                            }
                        } else {
                            last_name.setError("Campo obligatorio");
                        }
                    } else {
                        name.setError("Campo obligatorio");
                    }
                }
            } else {
                username.setError("Campo obligatorio");
            }
        }else{
            Toast.makeText(this, "Debes aceptar los terminos y condiciones de uso", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * method is used for checking valid email id format.
     * @param email
     * @return boolean true for valid false for invalid
     */

    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // MÉTODO PARA IR A LOS TÉRMINOS GENERALES DE USO
    public void goGeneralTermsOfUse(){
        // Called from the options menu; the screen opens on top of this one, which stays in the
        // back stack.
        Intent i = new Intent(this, GeneralTermsOfUseActivity.class);
        startActivity(i);
    }

    // MÉTODO PARA IR AL AVISO Y LA POLÍTICA DE PRIVACIDAD
    public void goNoticeAndPrivacyPolicy(){
        Intent i = new Intent(this, NoticeAndPrivacyPolicyActivity.class);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Clic en "Aviso y política de privacidad"
        if (id == R.id.go_notice) {
            goNoticeAndPrivacyPolicy();
            return true;
        }

        // Clic en "Términos Generales de Uso"
        if (id == R.id.go_term) {
            goGeneralTermsOfUse();
            return true;
        }

        // Closes the form for the Up button; the return value still comes from the superclass call
        // below.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
