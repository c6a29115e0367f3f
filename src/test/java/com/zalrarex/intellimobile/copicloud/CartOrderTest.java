/*
 * Drives ordering of the cart in Robolectric against a backend started afresh for each test, with
 * the user logged in and one file in the shared Dashboard cart. Most tests open
 * ShopPickerActivity, pick a shop from its list or map, then go through the service, payment and
 * notice dialogs in the order they open. Each test then checks the orders the backend recorded,
 * the action of the MainActivity intent that was started, the cart or the balance. Other tests
 * check the price strings the picker builds and the NoticeActivity route. After each step that
 * calls the backend, TestBackend.settle is called so the answers are applied before the next
 * assertion.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        // With the root locale, numbers formatted with the default locale use a dot, as in the
        // "0.03€" and "1.50€" strings asserted below.
        Locale.setDefault(Locale.ROOT);
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // getInstance can hand back the same Dashboard in every test, so its cart is emptied below
        // before the single file is added.
        dash = Dashboard.getInstance(app);
        dash.cart.clear();
        // Login has to succeed before getFilesystem can give the welcome document, and assertTrue
        // stops the test here if it fails.
        assertTrue(dash.login("alumno", "copicloud").ok);
        // One page of the welcome document, grayscale, duplex, A4.
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, dash.getFilesystem(app).get(0).contents.get(0)));
    }

    private ShopPickerActivity openShopPicker() throws Exception {
        // setup() takes the activity through create, start and resume; settle then lets its shop
        // request finish so the list is filled.
        ShopPickerActivity picker = Robolectric.buildActivity(ShopPickerActivity.class).setup().get();
        TestBackend.settle();
        return picker;
    }

    private static ListView shops(ShopPickerActivity picker) {
        // The list sits inside the list fragment's view, so this works only after the activity is
        // set up.
        return (ListView) picker.instanceFragmentList.getView().findViewById(R.id.centerList);
    }

    /**
     * Shops are found by name, not position, because the favourite shop changes their order.
     */
    private static void pickShop(ShopPickerActivity picker, String name) {
        ListView list = shops(picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Center) list.getAdapter().getItem(i)).name.equals(name)) {
                // Building the row with the adapter and calling performItemClick runs the list's
                // item listener as a real tap would, which opens the shop's dialog.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return;
            }
        }
        // Fails the test with the missing name instead of going on with no dialog.
        throw new AssertionError(name + " is not listed");
    }

    private static void tap(int button) {
        // Always acts on the most recent dialog, so taps must follow the order in which dialogs
        // open: service first, then payment.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** OK on the notice before the order is sent, then the order's answer. */
    private void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.settle();
    }

    @Test
    public void thePickupOrderAtTheFavouriteShopListedFirst() throws Exception {
        // Shop 12 is the favourite and is expected at the top, yet the pick still goes by name, so
        // the order goes to shop 10.
        dash.setFavoriteShop("12");
        ShopPickerActivity picker = openShopPicker();
        assertEquals("Reprografía Letras", ((Center) shops(picker).getAdapter().getItem(0)).name);
        pickShop(picker, "Copistería Campus");
        tap(R.id.buttonPrintShop);
        tap(R.id.buttonPayCash);
        confirm();
        Intent main = TestBackend.started(picker, MainActivity.class);
        // A shop pickup starts MainActivity with no action, while the self-service test below
        // expects "AUTOSERVICE".
        assertEquals(null, main.getAction());
        assertEquals(1, backend.orders.size());
        JSONObject order = backend.orders.get(0);
        assertEquals("10", order.getString("shop"));
        assertEquals("shop", order.getString("service_type"));
        assertEquals("cash", order.getString("payment_method"));
        // A sent order empties the cart.
        assertEquals(0, dash.cart.size());
    }

    @Test
    public void aSelfServiceOrderPaidFromTheWallet() throws Exception {
        ShopPickerActivity picker = openShopPicker();
        pickShop(picker, "Copistería Campus");
        tap(R.id.buttonPrintAuto);
        tap(R.id.buttonPayWallet);
        confirm();
        Intent main = TestBackend.started(picker, MainActivity.class);
        assertEquals("AUTOSERVICE", main.getAction());
        assertEquals("selfservice", backend.orders.get(0).getString("service_type"));
        // The wallet payment is taken from the user's balance on the backend.
        assertEquals(4.97, backend.users.get("alumno").getDouble("balance"), 0.001);
    }

    @Test
    public void aDeliveryOrderNeedsEachAddressFieldAndKeepsItPaidOnDelivery() throws Exception {
        ShopPickerActivity picker = openShopPicker();
        pickShop(picker, "Imprenta Centro");
        Dialog form = ShadowDialog.getLatestDialog();
        // Sending with every field empty shows the name warning first.
        form.findViewById(R.id.sendDelivery).performClick();
        assertEquals(app.getString(R.string.need_address_name), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.address_name)).setText("Ana García");
        ((EditText) form.findViewById(R.id.address_full)).setText("Calle Luna 3");
        // Once name and address are filled, postal code is the next field missing.
        form.findViewById(R.id.sendDelivery).performClick();
        assertEquals(app.getString(R.string.need_address_postal_code), ShadowToast.getTextOfLatestToast());
        fillTheRestOfTheAddress(form);
        // After the form is accepted, the payment dialog shows the street line that was typed.
        assertEquals("Calle Luna 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.postal_addressJSON)).getText().toString());
        tap(R.id.buttonPayCash);
        confirm();
        TestBackend.started(picker, MainActivity.class);
        assertEquals("cash", backend.orders.get(0).getString("payment_method"));
        // The street line is sent in delivery_address.postal_address.
        assertEquals("Calle Luna 3", backend.orders.get(0).getJSONObject("delivery_address").getString("postal_address"));
    }

    private static void fillTheRestOfTheAddress(Dialog form) {
        ((EditText) form.findViewById(R.id.address_postal_code)).setText("28001");
        ((EditText) form.findViewById(R.id.address_province)).setText("Madrid");
        ((EditText) form.findViewById(R.id.address_city)).setText("Madrid");
        ((EditText) form.findViewById(R.id.address_phone)).setText("600000000");
        form.findViewById(R.id.sendDelivery).performClick();
    }

    @Test
    public void aCentreThatOnlyDeliversStillShowsThePayment() throws Exception {
        // The second seeded shop is changed to allow only home delivery, and this has to happen
        // before the picker opens so that it loads the changed data.
        TestBackend.seed(backend).getJSONArray("shops").getJSONObject(1).put("allowed_service_types", new org.json.JSONArray().put("home_delivery"));
        ShopPickerActivity picker = openShopPicker();
        pickShop(picker, "Imprenta Centro");
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.address_name)).setText("Ana García");
        ((EditText) form.findViewById(R.id.address_full)).setText("Calle Luna 3");
        fillTheRestOfTheAddress(form);
        // Even with only delivery allowed, the payment dialog still opens after the address is
        // filled.
        assertEquals("Calle Luna 3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.postal_addressJSON)).getText().toString());
    }

    @Test
    public void aWalletOrderWithoutBalanceIsRefused() throws Exception {
        // With a zero balance, the wallet option is shown as unavailable.
        backend.users.get("alumno").put("balance", 0.0);
        ShopPickerActivity picker = openShopPicker();
        pickShop(picker, "Copistería Campus");
        tap(R.id.buttonPrintShop);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.not_available_wallet)).getText().toString()
                .contains("Saldo insuficiente"));
        tap(R.id.buttonPayWallet);
        // Tapping the unavailable wallet only shows a toast, and nothing reaches the backend.
        assertEquals(app.getString(R.string.shop_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.orders.isEmpty());
    }

    @Test
    public void aMapMarkerLeadsToTheSameChoiceAndOrder() throws Exception {
        ShopPickerActivity picker = openShopPicker();
        ((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(1, false);
        TestBackend.settle();
        MapView map = picker.instanceFragmentMap.map;
        // The shop without coordinates has no marker.
        assertEquals(2, map.getOverlays().size());
        Marker campus = null;
        // Every overlay is cast to Marker, so this relies on the map having no other overlay kind.
        for (Object overlay : map.getOverlays()) if (((Marker) overlay).getTitle().equals("Copistería Campus")) campus = (Marker) overlay;
        // The map as drawn on the screen, then a tap on the pin, which stands above the point it marks.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // The projection gives the marker's point in map pixels, and the map's window offset is
        // added because tapAt takes root-view coordinates.
        Point pin = map.getProjection().toPixels(campus.getPosition(), null);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // Subtracting half the icon height moves the tap up onto the pin: with a 40-pixel icon,
        // the tap lands 20 pixels above the point.
        TestBackend.tapAt(map.getRootView(), at[0] + pin.x, at[1] + pin.y - campus.getIcon().getIntrinsicHeight() / 2f);
        assertEquals("Copistería Campus", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.centerName)).getText().toString());
        tap(R.id.buttonPrintShop);
        tap(R.id.buttonPayCash);
        confirm();
        TestBackend.started(picker, MainActivity.class);
        assertEquals("10", backend.orders.get(0).getString("shop"));
    }

    @Test
    public void priceRulesForTheCart() throws Exception {
        ShopPickerActivity picker = openShopPicker();
        // Shop 10's price for the single grayscale page in the cart.
        assertEquals("0.03€", picker.getPriceInShop("10"));
        // A second copy of the page in colour at A3, which shop 11 has no rule for.
        CopiPrint a3 = new CopiPrint(CopiPrint.PrintOptions.FILE, dash.cart.get(0).file);
        a3.paper_size = "a3";
        dash.addCart(a3);
        // The priced part comes first, and " + ? " marks cart items the shop has no rule for.
        assertEquals("0.05 + ? €", picker.getPriceInShop("11"));
        // Photos priced by the shop's sizes: two 15x10 copies and one 20x15.
        dash.cart.clear();
        // modo15x10 picks the 15x10 size when true and 20x15 when false, and copias is the number
        // of copies.
        CopiPhoto small = new CopiPhoto("1", 1500, 1000);
        small.modo15x10 = true;
        small.copias = 2;
        CopiPhoto large = new CopiPhoto("2", 2000, 1500);
        large.modo15x10 = false;
        large.copias = 1;
        java.util.ArrayList<CopiPhoto> photos = new java.util.ArrayList<>();
        photos.add(small);
        photos.add(large);
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.PHOTO, photos));
        // One total for all three photo prints at shop 10.
        assertEquals("1.50€", picker.getPriceInShop("10"));
    }

    @Test
    public void noticeWithoutThePaymentMethodsCloses() throws Exception {
        backend.users.get("alumno").remove("payment_methods");
        // Without payment methods, NoticeActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(NoticeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void noticeShowsThePriceAtAnotherCentre() throws Exception {
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        TestBackend.settle();
        Spinner centres = (Spinner) notice.findViewById(R.id.spinnerCenters);
        int imprenta = -1;
        for (int i = 0; i < centres.getAdapter().getCount(); i++) {
            if (((Center) centres.getAdapter().getItem(i)).name.equals("Imprenta Centro")) imprenta = i;
        }
        centres.setSelection(imprenta);
        TestBackend.settle();
        // sendPrint shows the price at the selected centre as a dialog title, and its positive
        // button sends the order.
        notice.sendPrint(null);
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("En la tienda seleccionada de recogida vale: 0.05€", shadowOf(price).getTitle().toString());
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.started(notice, MainActivity.class);
        assertEquals("11", backend.orders.get(0).getString("shop"));
        assertEquals("cash", backend.orders.get(0).getString("payment_method"));
        assertEquals(0, dash.cart.size());

        // From the wallet, without balance: the server's refusal is shown.
        backend.users.get("alumno").put("balance", 0.0);
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, dash.getFilesystem(app).get(0).contents.get(0)));
        ((Spinner) notice.findViewById(R.id.spinnerPaymentMethod)).setSelection(1);
        TestBackend.settle();
        // The centres shown are the wallet's, the ones a choice is taken from.
        assertSame(notice.shops.get(0), centres.getAdapter().getItem(0));
        notice.sendPrint(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the refusal toast appears; String.valueOf keeps the check from failing
        // before any toast exists.
        TestBackend.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Saldo insuficiente"));
        // Still only the first order: the refused one was not recorded.
        assertEquals(1, backend.orders.size());
    }
}
