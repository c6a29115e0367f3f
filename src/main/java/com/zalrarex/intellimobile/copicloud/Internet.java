/*
 * Reports whether an active network is connected or connecting, and when none is, posts a toast to
 * the main looper so it can be called from any thread.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Internet{

    public static boolean checkNetworkStatus(final Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        boolean isExistInternet = netInfo != null && netInfo.isConnectedOrConnecting();

        if (!isExistInternet) {
            // Callers also run on worker threads, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(ctx, ctx.getResources().getString(R.string.internet), Toast.LENGTH_SHORT).show();
                }
            });
        }


        return isExistInternet;
    }

}
