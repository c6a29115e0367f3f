/*
 * Keeps two e-mail notification switches in step with the server. Their starting states are read
 * from the "user" object in Dashboard's menu info. After that, any change sends both current
 * values together through dash.updateNotificationSettings.
 */
package com.zalrarex.intellimobile.copicloud;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import org.json.JSONObject;

/**
 * E-mail notification settings: printing ready and self-service ready. The switches show the
 * user's current values and every change is sent at once.
 */
public class SettingsNotificationActivity extends AppCompatActivity {

    private String TAG = "NewCopicloud";
    Dashboard dash;
    Switch printingReady, selfServiceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Notificaciones");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        dash = Dashboard.getInstance(this);
        printingReady = (Switch) findViewById(R.id.switchPrintingReady);
        selfServiceReady = (Switch) findViewById(R.id.switchSelfServiceReady);
        try {
            // If the menu info or its "user" object cannot be read, the exception is only logged
            // and both switches keep their layout state.
            JSONObject user = dash.getMenuInfo().getJSONObject("user");
            // optBoolean returns false when the key is missing, so a setting that was never stored
            // shows as off.
            printingReady.setChecked(user.optBoolean("printing_ready_email_notifications"));
            selfServiceReady.setChecked(user.optBoolean("selfservice_ready_email_notifications"));
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        // One listener serves both switches and always sends the pair. For example, switching
        // printing on while self-service is off sends (true, false), so the server gets both
        // settings even when only one changed.
        CompoundButton.OnCheckedChangeListener send = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dash.updateNotificationSettings(printingReady.isChecked(), selfServiceReady.isChecked());
            }
        };
        // The listeners are attached only after the initial setChecked calls, so loading the
        // stored values does not send an update.
        printingReady.setOnCheckedChangeListener(send);
        selfServiceReady.setOnCheckedChangeListener(send);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
