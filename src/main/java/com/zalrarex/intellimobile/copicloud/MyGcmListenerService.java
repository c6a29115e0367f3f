package com.zalrarex.intellimobile.copicloud;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

/* Gestiona los mensajes por GCM */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
  			/* Mensaje del servidor */
            if(data.getString("redirect")!=null && data.getString("autoservice")!=null && data.getString("message")!=null) {
                // Only the exact lowercase string "true" counts as true. Anything else is false.
                Boolean redirect = data.getString("redirect").equals("true");
                Boolean autoservice = data.getString("autoservice").equals("true");
                String message = data.getString("message");
                // Enviamos la noti por el canal
                sendNotification(redirect, autoservice, message);
            }
        } catch (Exception e) {
            Log.d(TAG,"ERROR onMessageReceived "+e);
        }
    }

    /* Notificación */
    private void sendNotification(Boolean redirect, Boolean autoservice, String message) {
        try {
            // Ids fall in 0..99, so a new notification replaces an earlier one that drew the same
            // number.
            int notificationId = new Random().nextInt(100); // Ponemos un id de notificación cualquiera
            Dashboard.getInstance(getApplication()).isLogued();

            // Mediante el builder creamos la noti
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle("Copicloud")
                            .setContentText(message)
                            .setAutoCancel(true);

            // Si queremos redireccionar
            if(redirect) {
                // Montamos el intent según si es autoservicio o no.
                Intent resultIntent = new Intent(this, MainActivity.class);
                // The AUTOSERVICE action marks the intent so the opened activity can tell
                // self-service pushes apart.
                if(autoservice) resultIntent.setAction("AUTOSERVICE");
                // Un PendingIntent para abrir la app desde la notificación
                // Each notification has its own one-shot PendingIntent, by its id as request code.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT);
                // Asociamos el intent para cuando pulse la notificación
                mBuilder.setContentIntent(resultPendingIntent);
            }

            // When redirect is false there is no content intent. Tapping then only dismisses the
            // notification through setAutoCancel.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, mBuilder.build());
        } catch(Exception e) {
            Log.d(TAG,"ERROR sendNotification "+e);
        }
    }

    /**
     * True only when this process's importance is foreground or visible.
     */
    public boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        if(myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return false;
        }
        return true;
    }

}
