/*
 * Shows which shop to go to for a self-service order and passes that order on to the QR scanner.
 * The shop name and "orderId" both come from the extras of the intent that started this screen:
 * onCreate puts the shop into the message, and scan copies the order id into QRActivity's intent
 * along with the "Autoservice" flag.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the user to scan the QR code of the shop's printer, then opens the scanner for the order.
 */
public class AutoServiceExplainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoservice_explain);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Autoservicio");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView explain = (TextView) findViewById(R.id.explain);
        explain.setText("Ve a " + getIntent().getStringExtra("shop")
                + " y escanea el código QR de la impresora para imprimir tu pedido.");
    }

    /**
     * The order id is passed through unchanged, so QRActivity receives the same order this screen
     * was opened for.
     */
    public void scan(View v) {
        Intent intent = new Intent(this, QRActivity.class);
        intent.putExtra("Autoservice", true);
        intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen, going back to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
