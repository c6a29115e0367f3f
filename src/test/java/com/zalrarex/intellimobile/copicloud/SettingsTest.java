/*
 * Tests the settings section against a local backend started fresh for each test. The alumno field
 * is the backend's own user object. Tests change it to shape what the server sends back, and read
 * it to check what the app stored. openSettings builds MainActivity and goes to settings through
 * the navigation drawer. Helpers tap list rows by name, pick dialog entries and press dialog
 * buttons, then wait for background work through TestBackend. The tests cover the rows shown,
 * profile editing, subjects, the favourite centre, wallet top-ups and movements, email
 * notifications and the legal pages.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Backend backend;
    Application app;
    Dashboard dash;
    JSONObject alumno;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        dash = Dashboard.getInstance(app);
        // The live object inside the backend, so changes made here take effect on its next
        // answers.
        alumno = backend.users.get("alumno");
        assertTrue(dash.login("alumno", "copicloud").ok);
    }

    private MainActivity openSettings() throws Exception {
        // Built without an action, so the settings section is reached through the drawer menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        TestBackend.settle();
        return main;
    }

    private static ArrayList<String> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.settingsList);
        ArrayList<String> rows = new ArrayList<>();
        // Each row is its adapter item as a string, which gives names such as DETAIL.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    private static void tapRow(MainActivity main, String row) {
        ListView list = (ListView) main.findViewById(R.id.settingsList);
        // The row must be listed, because indexOf gives -1 otherwise.
        int i = rows(main).indexOf(row);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    @Test
    public void theRowsFollowTheUsersMenuAndPaymentMethods() throws Exception {
        MainActivity main = openSettings();
        // The nine rows the seeded user gets.
        assertEquals("[DETAIL, CENTERS, SUBJECTS, HISTORICAL, WALLET_LASTEST_MOVEMENTS, WALLET, NOTIFICATIONS, "
                + "GENERAL_TERMS_OF_USE, NOTICE_AND_PRIVACY_POLICY]", rows(main).toString());
        // The same section's view made again lists each row once.
        android.support.v4.app.Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Detaching and attaching the fragment makes its view again. The count staying at nine
        // shows that rows are not added twice.
        main.getSupportFragmentManager().beginTransaction().detach(settings).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(settings).commitNow();
        assertEquals(9, rows(main).size());
        // Together these two changes drop three rows: SUBJECTS, WALLET_LASTEST_MOVEMENTS and
        // WALLET. A fresh openSettings fetches the user again.
        alumno.put("payment_methods", "cash").put("lecture_notes", false);
        assertEquals("[DETAIL, CENTERS, HISTORICAL, NOTIFICATIONS, GENERAL_TERMS_OF_USE, NOTICE_AND_PRIVACY_POLICY]",
                rows(openSettings()).toString());
    }

    @Test
    public void viewAndEditTheProfile() throws Exception {
        MainActivity main = openSettings();
        tapRow(main, "DETAIL");
        Intent open = TestBackend.started(main, SettingsDetailActivity.class);
        SettingsDetailActivity detail = Robolectric.buildActivity(SettingsDetailActivity.class, open).setup().get();
        EditText name = (EditText) detail.findViewById(R.id.editName);
        assertEquals("Ana", name.getText().toString());
        name.setText("Ana María");
        // The view argument is unused by the call here, so null is passed.
        detail.saveDetail(null);
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Datos guardados correctamente", ShadowToast.getTextOfLatestToast());
        // A new detail screen, started with no intent, loads the name that was saved.
        SettingsDetailActivity again = Robolectric.buildActivity(SettingsDetailActivity.class).setup().get();
        assertEquals("Ana María", ((EditText) again.findViewById(R.id.editName)).getText().toString());
    }

    /** Chooses an entry of the dialog that a search row opens. */
    private static void choose(ListView search, int row, int entry) throws Exception {
        // Tapping a search row opens a support AlertDialog, and picking an entry narrows the
        // search. The settle lets the next results load.
        search.performItemClick(search.getAdapter().getView(row, null, search), row, 0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, 0);
        TestBackend.settle();
    }

    @Test
    public void mySubjectsRemoveSearchAndAdd() throws Exception {
        MainActivity main = openSettings();
        tapRow(main, "SUBJECTS");
        Intent open = TestBackend.started(main, SettingsSubjectsActivity.class);
        SettingsSubjectsActivity subjects = Robolectric.buildActivity(SettingsSubjectsActivity.class, open).setup().get();
        ListView mine = (ListView) subjects.findViewById(R.id.subjectsList);
        assertEquals(2, mine.getAdapter().getCount());
        assertEquals("Cálculo I", ((Subject) mine.getAdapter().getItem(0)).name);
        // Removing the second subject leaves only 301 on the server.
        mine.getAdapter().getView(1, null, mine).findViewById(R.id.add_remove_button).performClick();
        assertEquals("[\"301\"]", alumno.getJSONArray("subjects").toString());

        ListView search = (ListView) subjects.findViewById(R.id.searchList);
        // Rows 1 to 4 are each narrowed by their first entry, which leaves the eight results
        // checked next.
        choose(search, 1, 0);
        choose(search, 2, 0);
        choose(search, 3, 0);
        choose(search, 4, 0);
        assertEquals(8, search.getAdapter().getCount());
        assertEquals("Álgebra lineal", ((TextView) search.getAdapter().getView(7, null, search).findViewById(R.id.title)).getText().toString());
        // A finger's tap on the row itself, not on its button.
        search.setSelection(7);
        TestBackend.settle();
        TestBackend.tapOn(search.getChildAt(7 - search.getFirstVisiblePosition()).findViewById(R.id.title));
        // The tap adds 302 on the server, and my list is back to two.
        assertEquals("[\"301\",\"302\"]", alumno.getJSONArray("subjects").toString());
        assertEquals(2, mine.getAdapter().getCount());
    }

    @Test
    public void chooseTheFavouriteCentre() throws Exception {
        MainActivity main = openSettings();
        tapRow(main, "CENTERS");
        TestBackend.settle();
        android.app.Dialog dialog = TestBackend.latestDialog();
        // The first Spinner found anywhere in the dialog's view tree.
        Spinner centres = (Spinner) TestBackend.find(dialog.getWindow().getDecorView(), Spinner.class);
        assertEquals("Copistería Campus", ((Center) centres.getSelectedItem()).name);
        // Entry 1 is stored as favourite_shop 11 once the dialog is confirmed.
        centres.setSelection(1);
        TestBackend.settle();
        TestBackend.press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestBackend.settle();
        assertEquals("11", alumno.getString("favorite_shop"));
        assertEquals("Imprenta Centro", dash.getFavoriteShop().name);
    }

    private void recharge(MainActivity main, String code) throws Exception {
        // Clears earlier toasts, so the wait below ends only on this recharge's answer.
        ShadowToast.reset();
        tapRow(main, "WALLET");
        // The neutral button of the wallet dialog opens the code input.
        TestBackend.press(TestBackend.latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        TestBackend.settle();
        android.app.Dialog input = TestBackend.latestDialog();
        TestBackend.type(input, code);
        TestBackend.press(input, DialogInterface.BUTTON_POSITIVE);
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theWalletRefusesUnpaidCodesAndOpensTheCardPage() throws Exception {
        MainActivity main = openSettings();
        recharge(main, "CODIGO-FALSO");
        assertEquals("El código CODIGO-FALSO no es válido o ya se ha usado", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the balance at 5.
        assertEquals(5.0, alumno.getDouble("balance"), 0.001);

        tapRow(main, "WALLET");
        // The negative button opens the top-up page in a browser.
        TestBackend.press(TestBackend.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        TestBackend.settle();
        Intent page = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(page.getAction())) page = shadowOf(main).getNextStartedActivity();
        // extern_host points at the local server that TestBackend set.
        assertEquals(HTTP.getInstance().extern_host + "/#/mi-cuenta/recargar-monedero", page.getDataString());
    }

    @Test
    public void aPaidCodeRaisesTheBalanceAndListsTheMovement() throws Exception {
        // Only a test may make a code paid.
        backend.paidCodes.put("REGALO-10", 10.0);
        MainActivity main = openSettings();
        recharge(main, "REGALO-10");
        assertEquals("Recarga realizada: 10.00€", ShadowToast.getTextOfLatestToast());
        // 5 + 10 gives 15.
        assertEquals(15.0, alumno.getDouble("balance"), 0.001);

        tapRow(main, "WALLET_LASTEST_MOVEMENTS");
        Intent open = TestBackend.started(main, SettingsLatestMovementsActivity.class);
        SettingsLatestMovementsActivity movements = Robolectric.buildActivity(SettingsLatestMovementsActivity.class, open).setup().get();
        TestBackend.settle();
        ListView list = (ListView) movements.findViewById(R.id.movementsList);
        // The top-up is the only movement listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Incremento de saldo a través de prepago",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void emailNotificationSettings() throws Exception {
        MainActivity main = openSettings();
        tapRow(main, "NOTIFICATIONS");
        Intent open = TestBackend.started(main, SettingsNotificationActivity.class);
        SettingsNotificationActivity notifications = Robolectric.buildActivity(SettingsNotificationActivity.class, open).setup().get();
        Switch printing = (Switch) notifications.findViewById(R.id.switchPrintingReady);
        Switch selfService = (Switch) notifications.findViewById(R.id.switchSelfServiceReady);
        // Each switch writes its flag on the server as soon as it changes, with no save step.
        assertTrue(printing.isChecked());
        assertFalse(selfService.isChecked());
        selfService.setChecked(true);
        assertTrue(alumno.getBoolean("selfservice_ready_email_notifications"));
        printing.setChecked(false);
        assertFalse(alumno.getBoolean("printing_ready_email_notifications"));
    }

    @Test
    public void theLegalPagesOpenFromSettings() throws Exception {
        MainActivity main = openSettings();
        tapRow(main, "GENERAL_TERMS_OF_USE");
        // started waits until each legal page's activity is launched.
        TestBackend.started(main, GeneralTermsOfUseActivity.class);
        tapRow(main, "NOTICE_AND_PRIVACY_POLICY");
        TestBackend.started(main, NoticeAndPrivacyPolicyActivity.class);
    }
}
