/*
 * Robolectric tests of log-in, sign-up, the legal pages and a lost session, run against a test
 * backend. Helpers build activities through their full setup and type into their fields.
 * Background work is awaited with TestBackend.idleUntil, and TestBackend.started checks which
 * screen opened next; some tests use the intent it returns to build that screen.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    Backend backend;
    Application app;

    @Before
    public void setUp() throws Exception {
        // A new backend is started for each test, so users created by one test, such as "luis",
        // are not there in the next.
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private LoginActivity typeCredentials(String username, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    private void grantPermissions() {
        // Used before log-ins that should go straight to the server, skipping the permissions
        // dialog that the first test goes through.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String latestToast() throws Exception {
        // Toasts appear after background work finishes, so this waits until one exists; because it
        // returns the latest toast, a test that expects a second toast must reset first.
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInAsksThePermissionsThenOpensMainActivity() throws Exception {
        LoginActivity login = typeCredentials("alumno", "copicloud");
        login.login(null);
        // The app first explains what it needs; its OK asks for the permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        // Exactly three permissions must be requested, the same three that grantPermissions
        // grants.
        assertEquals(3, asked.length);
        shadowOf(app).grantPermissions(asked);
        // The test supplies the grant results itself, one PERMISSION_GRANTED for each requested
        // permission.
        login.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestBackend.started(login, MainActivity.class);
        // Opening the main screen is not enough; Dashboard must also hold a session.
        assertTrue(Dashboard.getInstance(app).isLogued());
    }

    @Test
    public void aStoredSessionGoesStraightToMainActivity() throws Exception {
        // Logging in through Dashboard directly stores a session without using the log-in screen,
        // which must then go straight to MainActivity.
        assertTrue(Dashboard.getInstance(app).login("alumno", "copicloud").ok);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.started(login, MainActivity.class);
    }

    @Test
    public void refusedLogInsGiveTheirMessages() throws Exception {
        grantPermissions();
        typeCredentials("alumno", "wrong").login(null);
        assertTrue(latestToast().startsWith("Error de autenticación"));
        // Cleared so that latestToast waits for the second refusal's toast instead of returning
        // the first one.
        ShadowToast.reset();
        typeCredentials("inactivo", "copicloud").login(null);
        assertTrue(latestToast().contains("no está activada"));
        assertFalse(Dashboard.getInstance(app).isLogued());
    }

    @Test
    public void forgottenPasswordShowsTheServersMessage() throws Exception {
        // Empty credentials are enough here, because the forgotten-password dialog asks for its
        // own address.
        typeCredentials("", "").forgotPassword(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("ana@uni.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Te hemos enviado una nueva contraseña a ana@uni.example", latestToast());
    }

    private CreateUserActivity fillAccount(String username, String email, String password1, String password2) throws Exception {
        final CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.editUsername)).setText(username);
        ((EditText) create.findViewById(R.id.editName)).setText("Luis");
        ((EditText) create.findViewById(R.id.editLast_name)).setText("Martín");
        EditText email1 = (EditText) create.findViewById(R.id.editEmail);
        email1.setText(email);
        // Leaving the e-mail field asks the server for the e-mail's domains.
        email1.getOnFocusChangeListener().onFocusChange(email1, false);
        // Lets the main looper run what the focus change queued, so the domains have loaded before
        // the test continues.
        ShadowLooper.idleMainLooper();
        ((EditText) create.findViewById(R.id.editPassword)).setText(password1);
        ((EditText) create.findViewById(R.id.editPassword2)).setText(password2);
        ((RadioButton) create.findViewById(R.id.radioLegalTerm)).setChecked(true);
        // Returns the form before it is submitted, so a test can still change it, for example by
        // unchecking the terms.
        return create;
    }

    private static CharSequence error(CreateUserActivity create, int id) {
        // Reads the error set on a field; null means the field was accepted.
        return ((EditText) create.findViewById(id)).getError();
    }

    @Test
    public void createAnAccountThenLogInWithIt() throws Exception {
        CreateUserActivity create = fillAccount("luis", "luis@uni.example", "secreta", "secreta");
        // The user corrects the address to another domain's, which the spinner then shows.
        ((EditText) create.findViewById(R.id.editEmail)).setText("luis@arte.example");
        Spinner domains = (Spinner) create.findViewById(R.id.spinnerCopicloudCentre);
        assertEquals(1, domains.getAdapter().getCount());
        create.createUser(null);
        assertEquals("Usuario creado correctamente. Ya puedes iniciar sesión.", latestToast());
        TestBackend.started(create, LoginActivity.class);
        // The new account must work for a real log-in, and the backend must have stored "2" as the
        // domain.
        assertTrue(Dashboard.getInstance(app).login("luis", "secreta").ok);
        assertEquals("2", backend.users.get("luis").getString("domain"));
    }

    @Test
    public void accountFormErrors() throws Exception {
        // "alumno" already exists on the backend, so this user name is refused.
        CreateUserActivity create = fillAccount("alumno", "luis@uni.example", "secreta", "secreta");
        create.createUser(null);
        assertEquals("El nombre de usuario está en uso", error(create, R.id.editUsername));

        // Each case uses a new activity, so an error left from the previous case cannot satisfy
        // the next check.
        create = fillAccount("luis", "luis@uni.example", "secreta", "otra");
        create.createUser(null);
        assertEquals("Las contraseñas deben de ser iguales", error(create, R.id.editPassword2));

        create = fillAccount("luis", "luis@otra.example", "secreta", "secreta");
        create.createUser(null);
        assertEquals("El correo electrónico está en uso o no está permitido", error(create, R.id.editEmail));

        create = fillAccount("luis", "luis@uni.example", "", "");
        create.createUser(null);
        assertEquals("Campo obligatorio", error(create, R.id.editPassword));

        create = fillAccount("luis", "luis@uni.example", "secreta", "secreta");
        ((RadioButton) create.findViewById(R.id.radioLegalTerm)).setChecked(false);
        // With the terms not accepted, the error appears as a toast rather than on a field.
        create.createUser(null);
        assertEquals("Debes aceptar los terminos y condiciones de uso", latestToast());
        // None of the failed attempts may have created "luis".
        assertFalse(backend.users.containsKey("luis"));
    }

    @Test
    public void legalScreensShowTheirDocumentAndCloseFromTheToolbar() throws Exception {
        CreateUserActivity create = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
        // Opening the terms from the sign-up menu is checked through its intent, which is then
        // used to build the terms screen.
        shadowOf(create).clickMenuItem(R.id.go_term);
        Intent terms = TestBackend.started(create, GeneralTermsOfUseActivity.class);
        final GeneralTermsOfUseActivity shown = Robolectric.buildActivity(GeneralTermsOfUseActivity.class, terms).setup().get();
        final TextView document = (TextView) shown.findViewById(R.id.document);
        // The page downloads in the background, so the test waits until the text contains the
        // document's title.
        TestBackend.idleUntil(() -> document.getText().toString().contains("Condiciones generales de uso"));
        shadowOf(shown).clickMenuItem(android.R.id.home);
        assertTrue(shown.isFinishing());

        shadowOf(create).clickMenuItem(R.id.go_notice);
        Intent notice = TestBackend.started(create, NoticeAndPrivacyPolicyActivity.class);
        final NoticeAndPrivacyPolicyActivity policy = Robolectric.buildActivity(NoticeAndPrivacyPolicyActivity.class, notice).setup().get();
        final TextView text = (TextView) policy.findViewById(R.id.document);
        TestBackend.idleUntil(() -> text.getText().toString().contains("política de privacidad"));
    }

    @Test
    public void aRefusedSessionGoesBackToLogin() throws Exception {
        assertTrue(Dashboard.getInstance(app).login("alumno", "copicloud").ok);
        // A new server knows no session.
        TestBackend.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The stored session still sends LoginActivity on to MainActivity; only the server has
        // forgotten it.
        Intent main = TestBackend.started(login, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The settings read the user's info, which the server now refuses.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_settings));
        // getNextStartedActivity removes each intent it returns, so the loop drains the started
        // activities and succeeds once one of them is LoginActivity.
        TestBackend.idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(LoginActivity.class.getName())) return true;
            }
            return false;
        });
        // The refused session must also have been logged out on the device.
        assertFalse(Dashboard.getInstance(app).isLogued());
    }
}
