/*
 * Scans QR codes with the camera and handles each result in one of two ways, chosen by the
 * Autoservice boolean extra of the starting intent. Without that extra, a code containing either
 * download URL prefix is cut to the path after it and stored in dash.QR, and UploadActivity opens;
 * any other code gets a toast and the camera restarts. With it, the camera stops behind a notice
 * dialog, and OK sends the orderId extra with the scanned text through Dashboard on a background
 * AsyncTask while a spinner replaces the scanner. The camera starts in onResume, stops in onPause,
 * and is stopped when a result is handled.
 */
package com.zalrarex.intellimobile.copicloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRActivity extends Activity implements ZXingScannerView.ResultHandler {

    private String TAG = "NewCopicloud";

    private ZXingScannerView mScannerView;
    Dashboard dash;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        dash = Dashboard.getInstance(this);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view

        // The spinner is created here, laid over the scanner centered at 100 by 100 pixels, and
        // kept hidden until a send starts; showProgress swaps the two views.
        mProgressView = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);

        setContentView(mScannerView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100,100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        mProgressView.setVisibility(View.GONE); // Progress bar hidden initially
        addContentView(mProgressView, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(final Result rawResult) {

        Log.v(TAG, rawResult.getText()); // Prints scan results

        // IntelliPhone with Autoservices
        if(this.getIntent().getBooleanExtra("Autoservice", false)){

            // stop cam while dialog
            mScannerView.stopCamera();
            // Nothing is sent until OK is pressed in this notice dialog; Cancel resumes scanning.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle("Aviso previo");
            alertBuilder.setMessage(getString(R.string.aviso_previo));

            alertBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogoInterfaz, int i) {
                    Log.d(TAG, "BACK");
                    // The camera stopped for the dialog scans again.
                    mScannerView.setResultHandler(QRActivity.this);
                    mScannerView.startCamera();
                }
            });

            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogoInterfaz, int i) {
                    Log.d(TAG, "GO AHEAD");

                    // The order id comes from the starting intent's orderId extra; the other value
                    // is the scanned text.
                    String mOrderId = getIntent().getStringExtra("orderId");
                    String mQrResult = rawResult.getText();

                    Log.d(TAG, "mOrderId " + mOrderId);
                    Log.d(TAG, "mQrResult " + mQrResult);

                    // Sends only when both values are non-empty; otherwise a toast names the
                    // missing one, with the scanned text checked first.
                    if(mOrderId != null && !mOrderId.equals("") && mQrResult != null && !mQrResult.equals("")){
                        attemptRequestTaskSendToAuto(mOrderId, mQrResult);
                    }
                    else{
                        if(mQrResult == null || mQrResult.equals("")){
                            Toast.makeText(getApplicationContext(), "Falta el QR de la tienda", Toast.LENGTH_LONG).show();
                        }
                        else if(mOrderId == null || mOrderId.equals("")){
                            Toast.makeText(getApplicationContext(), "Falta el identificador del pedido", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            alertBuilder.create().show();
        }
        else{
            openQR(rawResult.getText());
        }
    }

    private void openQR(String result){

        String httpPrefix = "http://www.docs.example:80/app/api/filesystem/download/";
        String httpsPrefix = "https://www.docs.example:80/app/api/filesystem/download/";

        // The camera is stopped before checking and restarted for a non-matching code or no
        // network, so the user can scan again.
        mScannerView.stopCamera();

        if(result.contains(httpPrefix) || result.contains(httpsPrefix)){
            Intent intent;
            String path = result;

            // replace removes every occurrence of the prefix, so the https prefix followed by
            // 42/report.pdf leaves the path 42/report.pdf.
            if(result.contains(httpPrefix)){
                path = result.replace(httpPrefix, "");
            }
            if(result.contains(httpsPrefix)){
                path = result.replace(httpsPrefix, "");
            }

            // The path is kept on the shared Dashboard, since the intent below carries no extras.
            this.dash.QR = path;

            // Without network the path stays stored but UploadActivity is not opened, and scanning
            // resumes for another try.
            if(Internet.checkNetworkStatus(QRActivity.this)){
                intent = new Intent(this, UploadActivity.class);
                startActivity(intent);
            }
            else{
                Toast.makeText(this, "Necesitas conexión a internet", Toast.LENGTH_SHORT).show();
                mScannerView.setResultHandler(this);
                mScannerView.startCamera();
            }
        }
        else{
            Toast.makeText(this,"Este no es un QR de Copicloud",Toast.LENGTH_SHORT).show();
            mScannerView.startCamera();
        }
    }

    /**
     * Shows a long toast built from the print_successfully layout; it is called only after an
     * autoservice send answers with the quoted ok.
     */
    public void toastImpresoCorrecto(){

        Toast toast = new Toast(this);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.print_successfully, (ViewGroup) findViewById(R.id.relativeLayout1));

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Non-null from the start of a send until its task finishes or is cancelled.
     */
    View mProgressView;
    RequestTaskSendToAuto mRequestTaskSendToAuto;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // From API 13 the scanner and spinner fade with the platform's short animation time;
        // visibility is set both before the fade and at its end, so each view finishes in the
        // requested state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mScannerView.setVisibility(show ? View.GONE : View.VISIBLE);
            mScannerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mScannerView.setVisibility(show ? View.GONE : View.VISIBLE);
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
        }
        else {
            // No animation on older versions
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mScannerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void attemptRequestTaskSendToAuto(String mOrderId, String mQrResult) {

        // A send already running makes this a no-op, so a second OK does not start a second
        // request.
        if (mRequestTaskSendToAuto != null) {
            return;
        }

        showProgress(true);
        mRequestTaskSendToAuto = new RequestTaskSendToAuto(this.getApplicationContext(), mOrderId, mQrResult);
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        mRequestTaskSendToAuto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    public class RequestTaskSendToAuto extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        String mQrResult = null;
        String mOrderId = null;
        String mResult = "";

        RequestTaskSendToAuto(Context context, String mOrderId, String mQrResult) {
            mContext = context;
            this.mQrResult = mQrResult;
            this.mOrderId = mOrderId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // running only records that the network was available. An exception from the send
            // leaves the failure message in mResult.
            Boolean running = false;
            // Проверка наличия соединения с Интернетом
            if(Internet.checkNetworkStatus(mContext))
            {
                // Есть интернет
                running = true;

                Log.d(TAG, "mOrderId " + mOrderId);
                Log.d(TAG, "mQrResult " + mQrResult);

                try{
                    // mResult keeps Dashboard's answer text as returned; onPostExecute compares it
                    // with the quoted string ok.
                    mResult = dash.sendToPrintInAutoservice(mOrderId, mQrResult);
                } catch (Exception e) {
                    mResult = mContext.getString(R.string.operation_failed);
                }

            }

            return new Boolean(running);
        }


        @Override
        protected void onPostExecute(final Boolean success) {

            // The guard is cleared and the spinner hidden before the outcome is handled, so a
            // later attempt can start even if that handling throws.
            mRequestTaskSendToAuto = null;
            QRActivity.this.showProgress(false);

            try
            {
                // success only tells that the network was up, and the answer text decides the
                // outcome. Exactly "ok" in quotes shows the success toast and returns to
                // MainActivity. Any other text, such as the operation_failed message after an
                // exception, closes this screen and is shown as a toast.
                if (success)
                {
                    Log.d(TAG, "a" + mResult + "a");
                    if(mResult.equals("\"ok\"")){
                        toastImpresoCorrecto();
                        Intent intent = new Intent(QRActivity.this.getApplication(), MainActivity.class);
                        // CLEAR_TOP closes the activities above MainActivity when it is already in
                        // the task, this screen among them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        QRActivity.this.startActivity(intent);
                    } else {
                        QRActivity.this.finish();
                        Toast.makeText(mContext, mResult, Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Without network the request was never made, so a toast with the internet
                    // string is shown and this screen stays open.
                    Toast.makeText(mContext, mContext.getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }

        }


        @Override
        protected void onCancelled() {
            // Does the same cleanup as onPostExecute, so a cancelled send also frees the guard and
            // shows the scanner view again.
            mRequestTaskSendToAuto = null;
            QRActivity.this.showProgress(false);
        }
    }
}
