/*
 * Drives the documents screens in Robolectric against a backend started for each test with the
 * user logged in. Helpers open MainActivity, read the list's names in adapter order, tap rows by
 * name, write small UTF-8 files to the cache and create folders through the name dialog. Tests
 * cover browsing and refreshing folders, HTTP transfers with redirects, cut-short bodies and
 * timeouts, uploads through UploadService and its notification and broadcast, multi-select delete,
 * each action on DocActivity and public documents. Changes made straight through Dashboard do not
 * reach a list already shown until it is refreshed or reopened.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        dash = Dashboard.getInstance(app);
        assertTrue(dash.login("alumno", "copicloud").ok);
    }

    private MainActivity openDocuments() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        return main;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.docsList);
    }

    /** The names the list shows, in order. */
    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        // Every adapter item is a CopiFile, and its name is what the row shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((CopiFile) list.getAdapter().getItem(i)).name);
        return names;
    }

    private static void tap(ListView list, String name) {
        int position = names(list).indexOf(name);
        // The row view is built by the adapter so that the click listener gets a real view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private File localFile(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as UTF-8 so accented text keeps its exact bytes.
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private String rootId() {
        // The first filesystem entry is the root, whose id is the parent used for uploads and new
        // folders.
        return dash.getFilesystem(app).get(0).id;
    }

    private void newFolder(MainActivity main, String name) throws Exception {
        // action_a opens the folder-name dialog, and after OK settle waits for the create request.
        main.findViewById(R.id.action_a).performClick();
        android.app.Dialog dialog = TestBackend.latestDialog();
        TestBackend.type(dialog, name);
        TestBackend.press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestBackend.settle();
    }

    @Test
    public void browseIntoAFolderBackUpAndPullToRefresh() throws Exception {
        MainActivity main = openDocuments();
        newFolder(main, "Trabajos");
        ListView list = list(main);
        assertEquals("[Bienvenida.txt, Trabajos]", names(list).toString());
        String folder = null;
        // The folder's id comes from the Dashboard's filesystem, and the upload goes straight
        // through Dashboard, so the list on screen does not change.
        for (CopiFile f : dash.getFilesystem(app).get(0).contents) if (f.name.equals("Trabajos")) folder = f.id;
        assertTrue(dash.uploadFile(localFile("tesis.txt", "Capítulo 1").getPath(), folder));

        tap(list, "Trabajos");
        // Not yet refreshed: the folder shows only its header row.
        assertEquals("[Trabajos]", names(list(main)).toString());
        // A pull to refresh fetches the folder's contents, listed under its header row.
        TestBackend.pullToRefresh(main.findViewById(R.id.swipe_container_files));
        assertEquals("[Trabajos, tesis.txt]", names(list(main)).toString());

        // Tapping the header row goes back up to the root.
        tap(list(main), "Trabajos");
        assertEquals("[Bienvenida.txt, Trabajos]", names(list(main)).toString());
    }

    @Test
    public void transfersFollowRedirectsAndFailuresAreFailures() throws Exception {
        // HTTP is shared, so every change to host below is undone in a finally block and later
        // calls still reach the backend.
        HTTP http = HTTP.getInstance();
        String server = http.host, root = rootId();
        // An error status is a failure, with the server's message.
        HTTP.ServerResponse missing = http.get("/api/no-such-thing");
        assertFalse(missing.ok);
        assertEquals("No encontrado", missing.msg);
        // An upload sent on elsewhere with a 302 reaches the place named, and its answer is read.
        http.host = TestBackend.answerOnce("HTTP/1.1 302 Found\r\nLocation: " + server + "/api/filesystem/upload\r\nContent-Length: 0\r\n\r\n");
        HTTP.ServerResponse moved;
        try {
            moved = http.uploadFile("/api/filesystem/upload", localFile("movido.txt", "m").getPath(), root);
        } finally {
            http.host = server;
        }
        assertTrue(moved.ok);
        // So is a download.
        String preview = server + "/api/filesystem/preview/" + dash.getFilesystem(app).get(0).contents.get(0).id;
        // The download URL itself redirects to the first document's preview.
        assertTrue(http.downloadFile(TestBackend.answerOnce("HTTP/1.1 302 Found\r\nLocation: " + preview + "\r\nContent-Length: 0\r\n\r\n"), "movida.png").ok);
        assertTrue(http.existFile("movida.png"));
        // A download cut short leaves no file that a later one would take for the whole.
        http.downloadFile(TestBackend.answerOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n7\r\nparcial\r\n"), "cortado.txt");
        assertFalse(http.existFile("cortado.txt"));
        // A server that never answers gives up after the read timeout.
        http.host = TestBackend.answerOnce(null);
        try {
            assertFalse(http.get("/api/users/current").ok);
        } finally {
            http.host = server;
        }
    }

    @Test
    public void aFolderNeedsAName() throws Exception {
        MainActivity main = openDocuments();
        // An empty name is refused in the app with a toast, so the list keeps only the welcome
        // document.
        newFolder(main, "");
        assertEquals("La carpeta debe de tener un nombre", ShadowToast.getTextOfLatestToast());
        assertEquals("[Bienvenida.txt]", names(list(main)).toString());
        // A name that the server refuses closes the progress dialog too.
        newFolder(main, "   ");
        assertEquals("No se ha podido crear la carpeta", ShadowToast.getTextOfLatestToast());
        assertFalse(TestBackend.latestDialog().isShowing());
    }

    private Intent pickFile(MainActivity main, File file) throws Exception {
        // action_b asks for a file with GET_CONTENT; feeding back a file URI makes MainActivity
        // start UploadService, whose intent is returned so a test can run it.
        main.findViewById(R.id.action_b).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        return upload;
    }

    @Test
    public void uploadAPickedFileNotifiesAndListsItNotReadyUntilProcessed() throws Exception {
        MainActivity main = openDocuments();
        Intent upload = pickFile(main, localFile("informe.txt", "Informe final"));
        // onHandleIntent is called directly, so the upload runs on the test thread before the next
        // line.
        Robolectric.buildIntentService(UploadService.class, upload).get().onHandleIntent(upload);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        assertEquals("Archivo subido: informe.txt",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // The broadcast refreshes the list with the new file, which the server is still processing.
        TestBackend.settle();
        final ListView list = list(main);
        int row = names(list).indexOf("informe.txt");
        // A row above 0 means the file is listed, after the welcome document.
        assertTrue(row > 0);
        assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.notready).getVisibility());
        // Polls until the backend marks the file processed and the row's ready flag turns "true".
        TestBackend.idleUntil(() -> "true".equals(((CopiFile) list.getAdapter().getItem(row)).ready));
        assertEquals(View.GONE, list.getAdapter().getView(row, null, list).findViewById(R.id.notready).getVisibility());
    }

    @Test
    public void aFailedUploadBroadcastsNoSuccess() throws Exception {
        openDocuments();
        final ArrayList<Integer> results = new ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Any broadcast without a "result" extra counts as 0.
                results.add(intent.getIntExtra("result", 0));
            }
        }, new android.content.IntentFilter("com.zalrarex.intellimobile.copicloud"));
        Intent upload = new Intent(app, UploadService.class).putExtra("uri", Uri.fromFile(localFile("x.txt", "x")).toString())
                .putExtra("directory", "no-such-folder");
        Robolectric.buildIntentService(UploadService.class, upload).get().onHandleIntent(upload);
        TestBackend.settle();
        // Exactly one broadcast is expected, and the message lists what arrived.
        assertEquals(results.toString(), 1, results.size());
        assertFalse(results.get(0) == Activity.RESULT_OK);
    }

    @Test
    public void deleteSeveralDocumentsAtOnce() throws Exception {
        // Created through Dashboard before the screen opens, so the first load already lists them.
        dash.createDir("Viejo", rootId());
        dash.uploadFile(localFile("borrador.txt", "b").getPath(), rootId());
        MainActivity main = openDocuments();
        ListView list = list(main);
        assertEquals("[Bienvenida.txt, Viejo, borrador.txt]", names(list).toString());
        // Rows 1 and 2 are checked, leaving the welcome document at row 0.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        android.view.ActionMode mode = null;
        // The action mode that the checks start is read from DocsFragment's private multichoice
        // field by reflection, taken from the fragment in content_frame.
        for (Field f : DocsFragment.class.getDeclaredFields()) {
            if (f.getName().equals("multichoice")) {
                f.setAccessible(true);
                mode = (android.view.ActionMode) f.get(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
        }
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Waits for the list to refresh after the delete requests.
        TestBackend.idleUntil(() -> names(list(main)).size() == 1);
        assertEquals("[Bienvenida.txt]", names(list(main)).toString());
        // updateFilesystem fetches again, so this checks what the backend holds, not the list.
        assertEquals(1, dash.updateFilesystem(app).get(0).contents.size());
        // The local store says whether it removed a row.
        String welcome = dash.getFilesystem(app).get(0).contents.get(0).id;
        // Deleting the same id a second time removes no row and returns false.
        assertTrue(new BD(app).deleteItemFilesystem(welcome));
        assertFalse(new BD(app).deleteItemFilesystem(welcome));
        // Fetching again brings the welcome document back into the local store before it is
        // tapped.
        dash.updateFilesystem(app);
        // The selection has ended: a tap opens the document.
        tap(list(main), "Bienvenida.txt");
        TestBackend.started(main, DocActivity.class);
    }

    private DocActivity openDocument(MainActivity main, String name) throws Exception {
        tap(list(main), name);
        // Robolectric only records the started intent, so the activity is built from it here.
        Intent open = TestBackend.started(main, DocActivity.class);
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, open).setup().get();
        TestBackend.settle();
        return doc;
    }

    @Test
    public void aDocumentsActions() throws Exception {
        MainActivity main = openDocuments();
        final DocActivity doc = openDocument(main, "Bienvenida.txt");
        assertEquals("Bienvenida.txt", ((TextView) doc.findViewById(R.id.fileName)).getText().toString());
        // The preview comes from the server's preview URL.
        TestBackend.idleUntil(() -> ((android.widget.ImageView) doc.findViewById(R.id.imagePreview)).getDrawable() != null);

        doc.findViewById(R.id.butonDescarga).performClick();
        // The open button becomes visible only once the download has finished.
        TestBackend.idleUntil(() -> doc.findViewById(R.id.buttonAbrir).getVisibility() == View.VISIBLE);
        doc.findViewById(R.id.buttonAbrir).performClick();
        Intent view = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The opened file holds the downloaded text.
        assertEquals("Bienvenido a tu nube de documentos.", new String(java.nio.file.Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

        doc.shareButton(null);
        // Sharing goes through a chooser, and the real share intent is in its EXTRA_INTENT.
        Intent share = shadowOf(doc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/api/filesystem/download/" + dash.file.uuid));

        doc.editButton(null);
        android.app.Dialog rename = TestBackend.latestDialog();
        TestBackend.type(rename, "Hola.txt");
        TestBackend.press(rename, DialogInterface.BUTTON_POSITIVE);
        TestBackend.settle();
        assertEquals("Hola.txt", ((TextView) doc.findViewById(R.id.fileName)).getText().toString());
        // The rename reaches the backend as well as the screen.
        assertEquals("Hola.txt", dash.updateFilesystem(app).get(0).contents.get(0).name);

        doc.printButton(null);
        TestBackend.started(doc, PrintActivity.class);
        // Printing sets the Dashboard's print job to the current file.
        assertEquals("Hola.txt", dash.print.file.name);

        doc.deleteButton(null);
        // Deleting asks for confirmation first, then returns to MainActivity.
        TestBackend.press(TestBackend.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestBackend.started(doc, MainActivity.class);
        assertEquals(0, dash.updateFilesystem(app).get(0).contents.size());

        // Into the empty folder, a new upload that opens by a tap.
        main = openDocuments();
        Intent upload = pickFile(main, localFile("nuevo.txt", "Nuevo"));
        Robolectric.buildIntentService(UploadService.class, upload).get().onHandleIntent(upload);
        TestBackend.settle();
        openDocument(main, "nuevo.txt");

        // With no current document, as after the process was recreated, the screen closes.
        dash.file = null;
        assertTrue(Robolectric.buildActivity(DocActivity.class).setup().get().isFinishing());
    }

    @Test
    public void publicDocumentsBrowseAndOpen() throws Exception {
        // savePublic has to succeed before the public list has documents to show.
        assertTrue(dash.savePublic(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The navigation item switches MainActivity to the public documents list.
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_public_docs, 0);
        TestBackend.settle();
        ListView list = (ListView) main.findViewById(R.id.publicDocsList);
        assertEquals("[Calendario académico.pdf, Normas de la biblioteca.txt]", names(list).toString());
        tap(list, "Normas de la biblioteca.txt");
        Intent open = TestBackend.started(main, DocActivity.class);
        DocActivity doc = Robolectric.buildActivity(DocActivity.class, open).setup().get();
        assertEquals("Normas de la biblioteca.txt", ((TextView) doc.findViewById(R.id.fileName)).getText().toString());
    }
}
