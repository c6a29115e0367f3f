package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrdersQrTest {

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.ROOT);
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        dash = Dashboard.getInstance(app);
        dash.cart.clear();
        assertTrue(dash.login("alumno", "copicloud").ok);
    }

    /** Sends the welcome document as an order, the way the shop picker does. */
    private void order(String service) {
        // Adds the first entry of the first filesystem folder and sends it with "10", "wallet" and
        // the given service. The cart is then emptied, so each call places a one-item order.
        dash.addCart(new CopiPrint(CopiPrint.PrintOptions.FILE, dash.getFilesystem(app).get(0).contents.get(0)));
        assertTrue(dash.sendCart("10", "wallet", service, null, app).ok);
        dash.cart.clear();
    }

    private MainActivity openSection(int item) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        TestBackend.settle();
        return main;
    }

    private static Result scanned(String text) {
        // The Result carries only text and the QR_CODE format; its raw bytes and points are null.
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void theHistoryListsTheOrdersOrSaysThereAreNone() throws Exception {
        MainActivity main = openSection(R.id.nav_historical);
        // With no orders placed, the autoserviceNoContent view is visible in the history section.
        assertEquals(View.VISIBLE, main.findViewById(R.id.autoserviceNoContent).getVisibility());
        order("shop");
        // The activity is rebuilt after the order so that the history is fetched again.
        main = openSection(R.id.nav_historical);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.historicalList);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Copistería Campus", ((TextView) row.findViewById(R.id.location)).getText().toString());
        // The mode text joins the service with its status, for example "Tienda (Pendiente)" for an
        // order sent with service "shop".
        assertEquals("Tienda (Pendiente)", ((TextView) row.findViewById(R.id.mode)).getText().toString());
        // The same history opens from the settings.
        HistoricalActivity fromSettings = Robolectric.buildActivity(HistoricalActivity.class).setup().get();
        TestBackend.settle();
        ExpandableListView same = (ExpandableListView) fromSettings.findViewById(R.id.historicalList);
        assertEquals(1, same.getExpandableListAdapter().getGroupCount());
        // Left for another section before the history arrives: it arrives with nothing to show it.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_historical, 0);
        // Only the main looper is idled, not a full settle. This leaves the history request
        // pending when the settings section replaces the history, and the settle that follows must
        // then complete without an exception.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        TestBackend.settle();
    }

    @Test
    public void releaseASelfServiceOrderByScanningThePrinter() throws Exception {
        order("selfservice");
        order("selfservice");
        MainActivity main = openSection(R.id.nav_autoservice);
        ExpandableListView pending = (ExpandableListView) main.findViewById(R.id.pendingList);
        assertEquals(2, pending.getExpandableListAdapter().getGroupCount());
        // An order still being prepared can't be released yet.
        backend.orders.get(1).put("selfservice_status", "preparing");
        main = openSection(R.id.nav_autoservice);
        pending = (ExpandableListView) main.findViewById(R.id.pendingList);
        // With a null convertView a new row is built. That row is passed back below as the
        // reusable view for group 0.
        View reused = pending.getExpandableListAdapter().getGroupView(1, false, null, pending);
        assertFalse(reused.findViewById(R.id.printButton).isEnabled());
        // A row's view used again for another order opens that order.
        pending.getExpandableListAdapter().getGroupView(0, false, reused, pending).findViewById(R.id.printButton).performClick();
        Intent explain = TestBackend.started(main, AutoServiceExplainActivity.class);
        String orderId = backend.orders.get(0).getString("id");
        assertEquals(orderId, explain.getStringExtra("orderId"));

        AutoServiceExplainActivity how = Robolectric.buildActivity(AutoServiceExplainActivity.class, explain).setup().get();
        assertTrue(((TextView) how.findViewById(R.id.explain)).getText().toString().contains("Copistería Campus"));
        how.scan(null);
        Intent scan = TestBackend.started(how, QRActivity.class);
        assertTrue(scan.getBooleanExtra("Autoservice", false));

        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        // Cancelled, the scanner scans again.
        qr.handleResult(scanned("PRINTER-10-A"));
        // After the cancel, cameraOn checks that the scanner's camera is set again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.settle();
        assertTrue(cameraOn(qr));
        // A code for a printer of another shop: after confirming, the refusal arrives later as a
        // toast, so the test idles until a toast exists.
        qr.handleResult(scanned("PRINTER-11-X"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Este código QR no es de una impresora de Copistería Campus", ShadowToast.getTextOfLatestToast());

        // The matching printer code, once confirmed, returns to MainActivity and marks order 0 as
        // released on the backend. Reopening the section then leaves one pending order.
        qr.handleResult(scanned("PRINTER-10-A"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.started(qr, MainActivity.class);
        assertEquals("released", backend.orders.get(0).getString("selfservice_status"));
        main = openSection(R.id.nav_autoservice);
        assertEquals(1, ((ExpandableListView) main.findViewById(R.id.pendingList)).getExpandableListAdapter().getGroupCount());
    }

    private static boolean cameraOn(QRActivity qr) throws Exception {
        // Reads private fields by reflection: QRActivity's mScannerView, then the scanner view's
        // mCamera. A non-null camera counts as scanning. Renaming either field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field view = QRActivity.class.getDeclaredField("mScannerView");
        view.setAccessible(true);
        java.lang.reflect.Field camera = me.dm7.barcodescanner.core.BarcodeScannerView.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return camera.get(view.get(qr)) != null;
    }

    @Test
    public void scanADocumentsCodeToCopyItIntoMyDocuments() throws Exception {
        MainActivity main = openSection(R.id.nav_qr);
        main.findViewById(R.id.imgQR).performClick();
        // The camera permission is asked first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The requested permission is read back from the activity's last request.
        TestBackend.settle();
        // The request code is taken from the last permission request so that the result is
        // answered with the code the activity used. The permission is granted in the shadow first,
        // so later permission checks agree with the result passed in.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = TestBackend.started(main, QRActivity.class);

        QRActivity qr = Robolectric.buildActivity(QRActivity.class, scan).setup().get();
        // A URL that is not a Copicloud document link is refused with a toast.
        qr.handleResult(scanned("https://www.web.example/qr"));
        assertEquals("Este no es un QR de Copicloud", ShadowToast.getTextOfLatestToast());

        // A public document download link starts UploadActivity. That activity returns to
        // MainActivity and shows a confirmation toast.
        qr.handleResult(scanned("http://www.docs.example:80/app/api/filesystem/download/public-600"));
        Intent upload = TestBackend.started(qr, UploadActivity.class);
        UploadActivity copy = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        TestBackend.started(copy, MainActivity.class);
        assertEquals("Documento añadido a tus documentos.", ShadowToast.getTextOfLatestToast());
        boolean listed = false;
        // The copy is looked for by name among the first folder's entries returned by
        // updateFilesystem. Using |= keeps listed true once any entry matches.
        for (CopiFile f : dash.updateFilesystem(app).get(0).contents) listed |= f.name.equals("Calendario académico.pdf");
        assertTrue(listed);
    }
}
