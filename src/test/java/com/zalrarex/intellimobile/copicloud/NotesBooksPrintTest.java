package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Locale;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class NotesBooksPrintTest {

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        // Prices are asserted as strings such as "0.36€". Under the ROOT locale decimals are
        // written with a dot whatever the machine's locale.
        Locale.setDefault(Locale.ROOT);
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        dash = Dashboard.getInstance(app);
        dash.cart.clear();
        assertTrue(dash.login("alumno", "copicloud").ok);
    }

    /** Opens the main screen, whose documents section fetches every section's data, then a section. */
    private MainActivity openSection(int item) throws Exception {
        // Settling before the drawer item is chosen lets the documents section's fetch finish, so
        // the chosen section opens on fetched data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        TestBackend.settle();
        return main;
    }

    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        // Each adapter item is cast to Copi and its name read, so a list holding another type
        // fails with a ClassCastException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Copi) list.getAdapter().getItem(i)).name);
        return names;
    }

    private static void tap(ListView list, String name) {
        // A name not in the list gives position -1, which is passed to getView and
        // performItemClick unchanged.
        int position = names(list).indexOf(name);
        // The row passed to performItemClick is freshly built by the adapter, not a child of the
        // ListView, so no layout pass is needed.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void browseLectureNotesOpenOneAndPrintIt() throws Exception {
        MainActivity main = openSection(R.id.nav_notes);
        ListView list = (ListView) main.findViewById(R.id.notesList);
        // The root shows only the top-level folders. After a tap on a folder, its name heads the
        // list followed by its children: "Cálculo I", then "Tema 1. Límites".
        assertEquals("[Cálculo I, Mecánica]", names(list).toString());
        tap(list, "Cálculo I");
        assertEquals("[Cálculo I, Tema 1. Límites]", names(list).toString());
        tap(list, "Tema 1. Límites");
        assertEquals("[Tema 1. Límites, Apuntes de límites.pdf, Ejercicios de límites.pdf]", names(list).toString());
        // Tapping the heading row, the open folder's own name, goes up one level to the contents
        // of "Cálculo I".
        tap(list, "Tema 1. Límites");
        assertEquals("[Cálculo I, Tema 1. Límites]", names(list).toString());
        tap(list, "Tema 1. Límites");
        tap(list, "Apuntes de límites.pdf");

        Intent open = TestBackend.started(main, NoteActivity.class);
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        assertEquals("Apuntes de límites.pdf", ((TextView) note.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, note.findViewById(R.id.imagePreview).getVisibility());
        // printButton is called with a null View.
        note.printButton(null);
        TestBackend.started(note, PrintActivity.class);
        // PrintActivity is started without the print in its intent; the print is handed over
        // through dash.print, so its fields are read from there.
        assertEquals(CopiPrint.PrintOptions.NOTE, dash.print.type);
        assertEquals("12", dash.print.end_page);
    }

    @Test
    public void notesShownAfterARefreshOpenAndAFolderGoneFromTheServerLeavesTheRoot() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        // No notes stored yet when the section opens: a pull loads them, and a tap opens one.
        new BD(app).deleteLecturenote();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_notes, 0);
        TestBackend.settle();
        ListView list = (ListView) main.findViewById(R.id.notesList);
        // The list looked up before the pull is the same object read after it, so the refresh must
        // update this adapter in place.
        TestBackend.pullToRefresh(main.findViewById(R.id.swipe_container_notes));
        assertEquals("[Cálculo I, Mecánica]", names(list).toString());
        tap(list, "Cálculo I");
        tap(list, "Tema 1. Límites");
        assertEquals("[Tema 1. Límites, Apuntes de límites.pdf, Ejercicios de límites.pdf]", names(list).toString());
        // The open folder is removed on the server; the refresh goes back to the root.
        TestBackend.seed(backend).getJSONArray("lecture_notes").getJSONObject(0).getJSONArray("contents").remove(0);
        TestBackend.pullToRefresh(main.findViewById(R.id.swipe_container_notes));
        // With its open folder gone, the list falls back to the root folders rather than to an
        // empty list.
        assertEquals("[Cálculo I, Mecánica]", names(list).toString());
    }

    @Test
    public void booksAndPublicDocumentsShownAfterARefreshOpen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.settle();
        // Stored books are deleted after the main screen's fetch, so the books list fills only
        // from the pull below.
        new BD(app).deleteBooks();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_books, 0);
        TestBackend.settle();
        TestBackend.pullToRefresh(main.findViewById(R.id.swipe_container_books));
        ListView list = (ListView) main.findViewById(R.id.booksList);
        tap(list, "Ciencias");
        assertEquals("[Ciencias, Mecánica clásica]", names(list).toString());

        // The public documents are cleared the same way before their section opens. A tap on a
        // document starts DocActivity.
        new BD(app).deletePublic();
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_public_docs, 0);
        TestBackend.settle();
        TestBackend.pullToRefresh(main.findViewById(R.id.swipe_container_public_docs));
        list = (ListView) main.findViewById(R.id.publicDocsList);
        tap(list, "Normas de la biblioteca.txt");
        TestBackend.started(main, DocActivity.class);
    }

    @Test
    public void browseBooksByCategoryAndBuyOne() throws Exception {
        MainActivity main = openSection(R.id.nav_books);
        ListView list = (ListView) main.findViewById(R.id.booksList);
        assertEquals("[Ciencias, Humanidades]", names(list).toString());
        tap(list, "Ciencias");
        assertEquals("[Ciencias, Mecánica clásica]", names(list).toString());
        tap(list, "Mecánica clásica");

        Intent open = TestBackend.started(main, BookActivity.class);
        BookActivity book = Robolectric.buildActivity(BookActivity.class, open).setup().get();
        assertEquals("Mecánica clásica", ((TextView) book.findViewById(R.id.titleBook)).getText().toString());
        assertEquals("L. Ejemplo", ((TextView) book.findViewById(R.id.authors)).getText().toString());
        // An emptied copies field asks for a number and adds nothing.
        ((EditText) book.findViewById(R.id.numCopies)).setText("");
        // With an empty copies field the tap shows a toast and the cart size stays 0.
        TestBackend.tapOn(book.findViewById(R.id.buyButton));
        assertEquals("Indica el número de copias", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dash.cart.size());
        ((EditText) book.findViewById(R.id.numCopies)).setText("2");
        TestBackend.tapOn(book.findViewById(R.id.buyButton));
        // A valid copy count adds the book and starts MainActivity with action CART, the same
        // action that picks the cart section when MainActivity opens.
        Intent cart = TestBackend.started(book, MainActivity.class);
        assertEquals("CART", cart.getAction());
        assertEquals(1, dash.cart.size());
        // The item is compared as a parsed double, so "50", "50.0" and "50.00" all pass.
        assertEquals("published", dash.cart.get(0).formatSelected);
        assertEquals(50.0, Double.parseDouble(dash.cart.get(0).final_price), 0.001);

        // A book that is only printed, not sold published, can't be bought.
        tap(list, "Ciencias");
        // list is still the main screen's books list, left inside "Ciencias". Tapping its heading
        // returns to the root so that "Humanidades" can be opened.
        tap(list, "Humanidades");
        tap(list, "Historia antigua");
        book = Robolectric.buildActivity(BookActivity.class, TestBackend.started(main, BookActivity.class)).setup().get();
        // The buy tap leaves the cart at one item. The print tap then adds a second item in the
        // "printed" format.
        TestBackend.tapOn(book.findViewById(R.id.buyButton));
        assertEquals(1, dash.cart.size());
        TestBackend.tapOn(book.findViewById(R.id.printButton));
        TestBackend.started(book, MainActivity.class);
        assertEquals("printed", dash.cart.get(1).formatSelected);
    }

    private PrintActivity openPrint(CopiPrint print) throws Exception {
        // The print options' spinners ask for a new layout each time they are laid out: frames
        // then run only as the clock moves, as on a device, instead of back to back.
        ShadowChoreographer.setPaused(true);
        // PrintActivity is built with no intent extras and reads the print from dash.print, so the
        // print must be set before the build.
        dash.print = print;
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        TestBackend.settle();
        return activity;
    }

    private static CustomAdapterPrint options(PrintActivity activity) {
        return (CustomAdapterPrint) ((ListView) activity.findViewById(R.id.printOptions)).getAdapter();
    }

    private static String price(CustomAdapterPrint adapter) {
        // Position 10 is the price row. getView gets no recycled view and no parent, so each call
        // builds a fresh row showing the adapter's current price.
        return ((TextView) adapter.getView(10, null, null).findViewById(R.id.valuePrint)).getText().toString();
    }

    private CopiNote note(String pages) {
        CopiNote note = new CopiNote();
        note.id = "420";
        note.name = "Apuntes de límites.pdf";
        note.type = "file";
        note.num_pages = pages;
        return note;
    }

    @Test
    public void printOptionsPriceFromTheFavouriteShopsRulesThenToTheCart() throws Exception {
        PrintActivity activity = openPrint(new CopiPrint(CopiPrint.PrintOptions.NOTE, note("12")));
        CustomAdapterPrint adapter = options(activity);
        // Grayscale, duplex, A4 at the favourite shop: 12 sides at 0.03.
        assertEquals("0.36€", price(adapter));
        // Colour: a tap on the colour row's right-hand button. A finger put down there to scroll
        // changes nothing until it is lifted.
        View colour = adapter.getView(4, null, null).findViewById(R.id.buttonRight1);
        // The arguments are downTime, eventTime, action, x, y and metaState. The finger goes down
        // at (1,1) and then moves to (1,40), a drag of 39 pixels.
        colour.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        colour.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 1, 40, 0));
        assertEquals("0.36€", price(adapter));
        colour.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // Lifting the finger applies colour: the same 12 sides now cost 1.80€, which is 0.15 a
        // side.
        assertEquals("1.80€", price(adapter));
        // sendCart is called with a null View. After both calls the cart holds exactly one item,
        // in colour mode.
        activity.sendCart(null);
        // A second tap before the screen closes adds nothing more.
        activity.sendCart(null);
        Intent cart = TestBackend.started(activity, MainActivity.class);
        assertEquals("CART", cart.getAction());
        assertEquals(1, dash.cart.size());
        assertEquals("color", dash.cart.get(0).colormode);
    }

    @Test
    public void priceRules() throws Exception {
        CopiPrint print = new CopiPrint(CopiPrint.PrintOptions.NOTE, note("5"));
        CustomAdapterPrint adapter = options(openPrint(print));
        // Pages 1 to 5 at two per side take three sides: 3 x 0.03.
        print.nup = "2";
        // The fields are changed on the same CopiPrint the adapter prices, and calculatePrice then
        // reads them again.
        adapter.calculatePrice();
        assertEquals("0.09€", price(adapter));
        // A start after the end gives no sheets: the standard price applies.
        print.all_pages = false;
        // Turning all_pages off makes the page range take effect. start_page and end_page are
        // strings.
        print.start_page = "5";
        print.end_page = "3";
        adapter.calculatePrice();
        assertEquals("Se le aplicará el precio estandar", price(adapter));
        // No rule for A3 at this shop: the standard price applies.
        print.end_page = "5";
        // paper_size is stored in lower case, while the spinner in
        // aPaperSizeFirstInTheShopsListIsTheOneShown displays "A3".
        print.paper_size = "a3";
        adapter.calculatePrice();
        assertEquals("Se le aplicará el precio estandar", price(adapter));
    }

    @Test
    public void withoutAFavouriteShopThePrintOptionsStillOpen() throws Exception {
        // The favourite shop is removed from the user's record on the backend before the print
        // screen opens.
        backend.users.get("alumno").remove("favorite_shop");
        openPrint(new CopiPrint(CopiPrint.PrintOptions.NOTE, note("5")));
        // The screen still builds. The latest dialog is no longer showing, and the generic
        // operation_failed string is shown as a toast.
        assertFalse(TestBackend.latestDialog().isShowing());
        assertEquals(app.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaperSizeFirstInTheShopsListIsTheOneShown() throws Exception {
        org.json.JSONArray sizes = TestBackend.seed(backend).getJSONArray("shops").getJSONObject(0).getJSONArray("paper_sizes");
        // Moves the first paper size of the first shop to the end of its array, changing which
        // size the shop lists first.
        sizes.put(sizes.remove(0));
        CopiPrint print = new CopiPrint(CopiPrint.PrintOptions.NOTE, note("5"));
        print.paper_size = "a3";
        CustomAdapterPrint adapter = options(openPrint(print));
        // Row 5 holds the paper size spinner. With the print set to "a3", the spinner must select
        // "A3" even after the shop's list has been reordered.
        android.widget.Spinner size = (android.widget.Spinner) adapter.getView(5, null, null).findViewById(R.id.spinnerPrint);
        assertEquals("A3", size.getSelectedItem());
    }
}
