/*
 * Checks how MyGcmListenerService turns push data into notifications. deliver starts the service
 * with an intent that carries the data, then returns the first notification posted, or null when
 * there is none. The tests vary the redirect and autoservice values to check three things: the
 * text shown, whether tapping the notification opens MainActivity, and the action it opens with.
 * They also check that a message missing a key posts nothing.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a message the way the push service does: a started service with the data. */
    private Notification deliver(String... keysAndValues) {
        // Every message carries a fixed from value. The arguments are read as key and value pairs,
        // so their count must be even.
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class).putExtra("from", "1234");
        for (int i = 0; i < keysAndValues.length; i += 2) message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // The service is created and then handed the message as a start command, with flags 0 and
        // start id 1.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification posted is returned, and null when nothing was posted.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void aSelfServiceMessageOpensTheSelfServiceSection() {
        Notification shown = deliver("redirect", "true", "autoservice", "true", "message", "Tu pedido está listo");
        assertEquals("Tu pedido está listo", shadowOf(shown).getContentText());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("AUTOSERVICE", opens.getAction());
    }

    @Test
    public void eachOfTwoSelfServiceNotificationsOpensTheApp() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // An id drawn again replaces its notification: messages come until two are shown.
        for (int i = 0; i < 10 && shadowOf(manager).getAllNotifications().size() < 2; i++) {
            deliver("redirect", "true", "autoservice", "true", "message", "Listo");
        }
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            // Sending each notification's intent must start MainActivity, whatever notification id
            // it got.
            shown.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anotherMessageOpensTheDocuments() {
        Notification shown = deliver("redirect", "true", "autoservice", "false", "message", "Pedido impreso");
        // With autoservice false, the intent opens the app with no action.
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void withoutRedirectItOnlyShowsTheText() {
        Notification shown = deliver("redirect", "false", "autoservice", "true", "message", "Aviso");
        assertEquals("Aviso", shadowOf(shown).getContentText());
        // With redirect false, the notification carries no intent to open.
        assertNull(shown.contentIntent);
    }

    @Test
    public void aMessageMissingAKeyShowsNothing() {
        // No autoservice key here, so deliver returns null.
        assertNull(deliver("redirect", "true", "message", "Sin tipo"));
    }
}
