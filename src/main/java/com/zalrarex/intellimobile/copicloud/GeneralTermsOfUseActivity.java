/*
 * Downloads an HTML page from the web host on a background thread and shows it as styled text, or
 * the no-internet message if the download fails. getTitleText and getPath are the two hooks that
 * pick the title and the page. NoticeAndPrivacyPolicyActivity overrides both, so it reuses the
 * same layout, download and up-arrow handling for a different page.
 */
package com.zalrarex.intellimobile.copicloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the general terms of use, a page of the web host, as plain text under a toolbar whose up
 * arrow closes it.
 */
public class GeneralTermsOfUseActivity extends AppCompatActivity {

    private String TAG = "NewCopicloud";

    protected String getTitleText() {
        return "Condiciones generales de uso";
    }

    /**
     * This is added to the end of the host address to form the page URL, and it is also written
     * into the log line when the download fails.
     */
    protected String getPath() {
        return "/condiciones-generales-de-uso";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getTitleText());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final TextView document = (TextView) findViewById(R.id.document);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The URL is the HTTP singleton's extern_host followed by getPath(), for
                    // example extern_host plus "/condiciones-generales-de-uso".
                    HttpURLConnection conn = (HttpURLConnection) new URL(HTTP.getInstance().extern_host + getPath()).openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder page = new StringBuilder();
                    // readLine strips line endings, so a newline is added after each line; the
                    // loop stops at the end of the stream, when readLine returns null.
                    String line;
                    while ((line = reader.readLine()) != null) page.append(line).append("\n");
                    reader.close();
                    return page.toString();
                } catch (Exception e) {
                    Log.d(TAG, "Error descargando " + getPath() + " " + e);
                    // Null is how failure is reported to onPostExecute; any exception ends here,
                    // including a failed connection or an error status, which makes getInputStream
                    // throw.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String page) {
                // This runs on the UI thread, so the TextView can be written directly; a null page
                // shows the R.string.internet text instead of the document.
                document.setText(page != null ? Html.fromHtml(page) : getString(R.string.internet));
            }
        }.execute();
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
