package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        // The backend starts before the Dashboard is fetched. The login is asserted ok, so a
        // failed login stops the test here and not in a later, less clear assertion.
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        dash = Dashboard.getInstance(app);
        dash.cart.clear();
        assertTrue(dash.login("alumno", "copicloud").ok);
    }

    /**
     * A null action opens the default documents section. Settling before returning puts the
     * fragment and its data in place before the caller inspects them.
     */
    private MainActivity open(String action) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup().get();
        TestBackend.settle();
        return main;
    }

    /**
     * Returns whatever fragment the last transaction placed in content_frame.
     */
    private Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void eachDrawerSectionShowsItsTitle() throws Exception {
        MainActivity main = open(null);
        assertTrue(shown(main) instanceof DocsFragment);
        // The other sections are fetched once a session, not on every opening of the documents.
        assertFalse(dash.firstTime);
        // The three arrays are parallel: index i pairs a drawer item with the title and the
        // fragment it must show. For example, nav_cart at index 4 expects "Carrito" and
        // CartFragment. nav_docs comes last, so the loop also checks a return to the first
        // section.
        int[] items = {R.id.nav_notes, R.id.nav_books, R.id.nav_photos, R.id.nav_public_docs, R.id.nav_cart, R.id.nav_qr,
                R.id.nav_autoservice, R.id.nav_historical, R.id.nav_settings, R.id.nav_docs};
        String[] titles = {"Apuntes", "Libros", "Fotos", "Documentos públicos", "Carrito", "QR", "Autoservicio", "Historial",
                "Ajustes", "Documentos"};
        Class<?>[] fragments = {NotesFragment.class, BooksFragment.class, PhotosFragment.class, PublicDocsFragment.class,
                CartFragment.class, QRFragment.class, AutoServiceFragment.class, HistoricalFragment.class, SettingsFragment.class,
                DocsFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.navigationView.getMenu().performIdentifierAction(items[i], 0);
            // Settling after each selection lets the fragment transaction and any fetch finish
            // before the title and class are compared.
            TestBackend.settle();
            assertEquals(fragments[i], shown(main).getClass());
            assertEquals(titles[i], main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void theIntentActionChoosesTheSection() throws Exception {
        assertTrue(shown(open("CART")) instanceof CartFragment);
        assertTrue(shown(open("PHOTOS")) instanceof PhotosFragment);
        assertTrue(shown(open("AUTOSERVICE")) instanceof AutoServiceFragment);
        MainActivity main = open(null);
        // An activity that is already open must also switch sections when onNewIntent delivers a
        // new action, not only when it is built with that action.
        main.onNewIntent(new Intent(app, MainActivity.class).setAction("CART"));
        TestBackend.settle();
        assertTrue(shown(main) instanceof CartFragment);
    }

    @Test
    public void theCartEntryCountsItsItemsAndTheCartGoesOnToTheShops() throws Exception {
        // The same file is added twice. Each add counts separately, so the drawer entry reads
        // "Carrito (2)".
        CopiFile file = dash.getFilesystem(app).get(0).contents.get(0);
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, file));
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, file));
        MainActivity main = open("CART");
        assertEquals("Carrito (2)", main.navigationView.getMenu().findItem(R.id.nav_cart).getTitle());
        ListView list = (ListView) main.findViewById(R.id.printList);
        // The row is built straight from the adapter and its remove button clicked. The drawer
        // title must drop to (1) without the activity being reopened.
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeButtonFromCart).performClick();
        assertEquals("Carrito (1)", main.navigationView.getMenu().findItem(R.id.nav_cart).getTitle());
        main.goShopPicker(null);
        TestBackend.started(main, ShopPickerActivity.class);
    }

    @Test
    public void thePushTokenIsRegisteredAfterLogInAndRemovedOnLogOutWithTheCart() throws Exception {
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, dash.getFilesystem(app).get(0).contents.get(0)));
        MainActivity main = open(null);
        // Registration is not checked at once: the test idles until the backend holds a device,
        // then looks that device up by the token the Dashboard keeps.
        TestBackend.idleUntil(() -> !backend.devices.isEmpty());
        String token = dash.getPushToken();
        assertNotNull(backend.devices.get(token));
        assertEquals("alumno", backend.devices.get(token).getString("user"));

        // Logging out must start LoginActivity, remove the device from the backend, end the
        // session and clear the stored token.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        TestBackend.started(main, LoginActivity.class);
        assertTrue(backend.devices.isEmpty());
        assertFalse(dash.isLogued());
        assertNull(dash.getPushToken());
        // Whoever logs in next finds an empty cart.
        assertTrue(dash.login("alumno", "copicloud").ok);
        assertEquals("Carrito", open(null).navigationView.getMenu().findItem(R.id.nav_cart).getTitle());
    }
}
