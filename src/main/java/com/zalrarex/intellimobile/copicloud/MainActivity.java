package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.iid.InstanceID;

/**
 * Main screen: a drawer with the sections, each shown as a fragment in the content area. The
 * action of the intent that starts or reaches it chooses the section: "CART", "PHOTOS",
 * "AUTOSERVICE", or none for the documents.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private String TAG = "NewCopicloud";
    Dashboard dash;
    DrawerLayout drawer;
    CustomNavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dash = Dashboard.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // The header goes on top and the menu takes the rest of the screen below it.
        navigationView = (CustomNavigationView) findViewById(R.id.nav_view);
        navigationView.createHeader(R.layout.nav_header, (int) getResources().getDimension(R.dimen.nav_header_height));
        navigationView.sizeMenu(navigationView.getChildAt(0));
        navigationView.setNavigationItemSelectedListener(this);

        loadNumCart();
        showSection(getIntent().getAction());
        registerPushToken();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showSection(intent.getAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNumCart();
    }

    private void showSection(String action) {
        int id = R.id.nav_docs;
        if ("CART".equals(action)) id = R.id.nav_cart;
        else if ("PHOTOS".equals(action)) id = R.id.nav_photos;
        else if ("AUTOSERVICE".equals(action)) id = R.id.nav_autoservice;
        onNavigationItemSelected(navigationView.getMenu().findItem(id));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.nav_notes: fragment = NotesFragment.newInstance(); break;
            case R.id.nav_books: fragment = BooksFragment.newInstance(); break;
            case R.id.nav_photos: fragment = PhotosFragment.newInstance(); break;
            case R.id.nav_public_docs: fragment = PublicDocsFragment.newInstance(); break;
            case R.id.nav_cart: fragment = CartFragment.newInstance(); break;
            case R.id.nav_qr: fragment = QRFragment.newInstance(); break;
            case R.id.nav_autoservice: fragment = AutoServiceFragment.newInstance(); break;
            case R.id.nav_historical: fragment = HistoricalFragment.newInstance(); break;
            case R.id.nav_settings: fragment = SettingsFragment.newInstance(); break;
            case R.id.nav_logout: logOut(); return true;
            default: fragment = DocsFragment.newInstance();
        }
        // The section's own fragment may set a more precise title when its view is created.
        setActionBarTitle(item.getTitle().toString().replaceAll(" \\(\\d+\\)$", ""));
        item.setChecked(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    /**
     * Shows on the cart entry how many items the cart holds.
     */
    public void loadNumCart() {
        dash = Dashboard.getInstance(this);
        MenuItem cart = navigationView.getMenu().findItem(R.id.nav_cart);
        int items = dash.cart.size();
        cart.setTitle(items > 0 ? "Carrito (" + items + ")" : "Carrito");
    }

    /**
     * The cart's button to choose a shop.
     */
    public void goShopPicker(View v) {
        startActivity(new Intent(this, ShopPickerActivity.class));
    }

    /**
     * After log in the device's push token is stored and registered with the server once.
     */
    private void registerPushToken() {
        // A fragment built without a context leaves none in Dashboard: each use gives it one.
        if (Dashboard.getInstance(this).getPushToken() != null) return;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String token = InstanceID.getInstance(getApplicationContext()).getToken(getPackageName(), "GCM");
                    if (dash.sendPushToken(token, getPackageName(), Build.BRAND)) Dashboard.getInstance(getApplicationContext()).setPushToken(token);
                } catch (Exception e) {
                    Log.d(TAG, "Error registrando el token push " + e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void logOut() {
        final String token = Dashboard.getInstance(this).getPushToken();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (token != null) dash.deletePushToken(token);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Dashboard.getInstance(MainActivity.this).setPushToken(null);
                dash.logOut();
                // The next user of the device starts with an empty cart.
                dash.cart.clear();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
