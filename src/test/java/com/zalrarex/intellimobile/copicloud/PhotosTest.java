/*
 * Drives the photo section of the app from end to end against a local backend that is started
 * fresh for each test. The tests pick images through a fake media store and upload them. They open
 * the editor to change copies, crop and rotation, use the grid's action mode for bulk changes and
 * deletion, send photos to the cart, and check the crop each upload gets. setUp resets the shared
 * Dashboard state, logs in and registers DeviceImages. Most app work runs in the background, so
 * the helpers wait through TestBackend.settle, idleUntil and started before they look at the
 * results.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    /** The device's images, as a phone's media store lists them. */
    public static class DeviceImages extends ContentProvider {
        /**
         * Static, so test code can fill it before the app queries the provider instance that
         * Robolectric creates. setUp clears it, so each test starts with no device images.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and sort order are ignored, and every query gets these two
            // columns. Each id is the list index plus one, so with two paths the rows are (path0,
            // 1) and (path1, 2).
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (int i = 0; i < paths.size(); i++) cursor.addRow(new Object[]{paths.get(i), i + 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    Backend backend;
    Application app;
    Dashboard dash;

    @Before
    public void setUp() throws Exception {
        // Makes number formatting independent of the host machine's locale, because the price
        // assertions expect a dot as the decimal separator, as in 0.60€.
        Locale.setDefault(Locale.ROOT);
        // TestBackend.start stops the backend of the previous test before it starts this one, so
        // no data carries over.
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // getInstance hands back a shared object, so its cart and photo list are emptied here
        // before each test.
        dash = Dashboard.getInstance(app);
        dash.cart.clear();
        dash.listaFotos = new ArrayList<>();
        assertTrue(dash.login("alumno", "copicloud").ok);
        DeviceImages.paths.clear();
        // Registered under the media store's authority, so the app's image queries reach
        // DeviceImages instead of a real store.
        Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a black PNG of the given size to the cache directory and returns its path. Only the
     * size matters, because the crop results depend on the aspect ratio.
     */
    private String image(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private MainActivity openPhotos() throws Exception {
        // The PHOTOS action makes MainActivity open the photo section. The settle afterwards lets
        // the photo list load in the background.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction("PHOTOS")).setup().get();
        TestBackend.settle();
        return main;
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.gridview);
    }

    @Test
    public void pickPhotosFromTheGalleryUploadThemAndListThemWithTheirPrice() throws Exception {
        // One landscape and one portrait image, which become provider rows 1 and 2.
        DeviceImages.paths.add(image("playa.png", 300, 200));
        DeviceImages.paths.add(image("retrato.png", 200, 300));
        MainActivity main = openPhotos();
        // The first cell opens the gallery.
        grid(main).performItemClick(grid(main).getAdapter().getView(0, null, grid(main)), 0, 0);
        // Drains the activities MainActivity started until one is the gallery, waiting up to 15
        // seconds.
        Intent open = TestBackend.started(main, GalleryActivity.class);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
        TestBackend.settle();
        GridView images = (GridView) gallery.findViewById(R.id.gridGallery);
        // One cell for each path in DeviceImages.
        assertEquals(2, images.getAdapter().getCount());
        images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
        images.performItemClick(images.getAdapter().getView(1, null, images), 1, 0);
        // OK sends the picked images back to MainActivity. The uploads run in the background,
        // hence the wait on the list size.
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        Intent back = TestBackend.started(gallery, MainActivity.class);
        assertEquals("PHOTOS", back.getAction());
        TestBackend.idleUntil(() -> dash.listaFotos.size() == 2);
        // The first stored photo is the 300x200 image, so the list keeps the order in which the
        // images were picked.
        assertEquals(300, (int) dash.listaFotos.get(0).ancho);
        assertEquals(200, (int) dash.listaFotos.get(0).alto);

        main = openPhotos();
        // Three cells: the gallery cell at position 0 plus the two uploaded photos.
        assertEquals(3, grid(main).getAdapter().getCount());
        // Two 15x10 copies at the favourite shop's 0.30.
        assertEquals("0.60€", ((TextView) main.findViewById(R.id.precio_total_fotos)).getText().toString());
    }

    private void uploadPhotos(int count) throws Exception {
        // Each upload is a 300x200 image, a 3:2 landscape, and uploadImage must report success for
        // the test to go on.
        for (int i = 0; i < count; i++) assertTrue(dash.uploadImage(image("foto" + i + ".png", 300, 200), ""));
    }

    private static PhotoActivity openEditor(MainActivity main) throws Exception {
        // Position 1 is the first photo, because position 0 always holds the gallery cell.
        grid(main).performItemClick(grid(main).getAdapter().getView(1, null, grid(main)), 1, 0);
        return Robolectric.buildActivity(PhotoActivity.class, TestBackend.started(main, PhotoActivity.class)).setup().get();
    }

    private static void save(PhotoActivity edit) throws Exception {
        // Saving goes through the options menu, and the editor finishes once the save completes.
        shadowOf(edit).clickMenuItem(R.id.save);
        TestBackend.idleUntil(edit::isFinishing);
    }

    @Test
    public void editAPhotoCropRotationAndCopies() throws Exception {
        uploadPhotos(1);
        MainActivity main = openPhotos();
        final PhotoActivity edit = openEditor(main);
        // The photo being edited and its current crop corner, kept to check later that a refused
        // save leaves the crop untouched.
        CopiPhoto original = dash.photo;
        float right = original.inferior.x, bottom = original.inferior.y;
        // Copies start at one, so 1 + 1 + 1 − 1 gives 2. The counter text carries a leading space.
        edit.masCopias(null);
        edit.masCopias(null);
        edit.menosCopias(null);
        assertEquals(" 2", ((TextView) edit.findViewById(R.id.numeroCopias)).getText().toString());
        // A 3:2 image does not fill the 10x15 frame as it stands: saving asks to fix it.
        edit.findViewById(R.id.button20x15).performClick();
        shadowOf(edit).clickMenuItem(R.id.save);
        // The save is refused with a toast and the editor stays open.
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Procura que no aparezca el amarillo de fondo", ShadowToast.getTextOfLatestToast());
        // What was not saved leaves the photo's crop as it was.
        assertEquals(right, original.inferior.x, 0.01);
        assertEquals(bottom, original.inferior.y, 0.01);
        edit.findViewById(R.id.button15x10).performClick();
        // Lets the layout run, so the positions measured below are final.
        TestBackend.settle();
        // The image fills the black frame (backBlack), around which the orange one shows 2 units each side.
        Rect image = onScreen(edit.findViewById(R.id.imageEdit)), black = onScreen(edit.findViewById(R.id.backBlack));
        assertEquals(black, image);
        // Two dp in pixels, using integer division. At 160 dpi that is 2 × 1 = 2 pixels, and at
        // 240 dpi 240/160 is also 1, giving 2 pixels.
        int border = 2 * (app.getResources().getDisplayMetrics().densityDpi / 160);
        // A negative inset grows the rectangle by the border on every side.
        black.inset(-border, -border);
        assertEquals(black, onScreen(edit.findViewById(R.id.backNaranja)));
        // Two quarter turns from 0 give the 180 checked after saving.
        edit.rotar(null);
        edit.rotar(null);
        save(edit);
        // Index 0 is the only photo this test uploaded.
        CopiPhoto saved = dash.listaFotos.get(0);
        assertEquals(2, saved.copias);
        assertTrue(saved.modo15x10);
        assertEquals(180, saved.rotacion);
        // A photo saved turned to 270 degrees opens turned so: the 300x200 image shows 200 wide.
        saved.rotacion = 270;
        PhotoActivity again = openEditor(main);
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) again.findViewById(R.id.imageEdit)).getDrawable();
        assertEquals(200, shown.getBitmap().getWidth());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "hdpi")
    public void theCropBarsFollowTheScreensDensity() throws Exception {
        assertTrue(dash.uploadImage(image("ancha.png", 400, 200), ""));
        MainActivity main = openPhotos();
        // Position 1 is the 400x200 photo.
        View cell = grid(main).getAdapter().getView(1, null, grid(main));
        // 75 dp high at 1.5 pixels a dp.
        assertEquals(112, cell.findViewById(R.id.izquierda).getLayoutParams().height);
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates from the view's location and size, so views under different parents
        // can be compared.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void copiesStayBetweenOneAndTen() throws Exception {
        uploadPhotos(1);
        MainActivity main = openPhotos();
        grid(main).performItemClick(grid(main).getAdapter().getView(1, null, grid(main)), 1, 0);
        PhotoActivity edit = Robolectric.buildActivity(PhotoActivity.class, TestBackend.started(main, PhotoActivity.class)).setup().get();
        // At one copy, minus leaves the count at one.
        edit.menosCopias(null);
        assertEquals(" 1", ((TextView) edit.findViewById(R.id.numeroCopias)).getText().toString());
        // Twelve presses from one would reach 13, but the count stops at ten.
        for (int i = 0; i < 12; i++) edit.masCopias(null);
        assertEquals(" 10", ((TextView) edit.findViewById(R.id.numeroCopias)).getText().toString());
    }

    private ActionMode selectAll(MainActivity main, int photos) throws Exception {
        GridView grid = grid(main);
        // Checks positions 1 to photos and skips the gallery cell at 0. Checking items in the grid
        // starts the fragment's action mode.
        for (int i = 1; i <= photos; i++) grid.setItemChecked(i, true);
        // Reads the fragment's private action mode by reflection. It is taken from the fragment
        // currently in content_frame and is null if no mode was started.
        Field field = PhotosFragment.class.getDeclaredField("multichoice");
        field.setAccessible(true);
        return (ActionMode) field.get(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void severalPhotosAtOnceThenDeleteThem() throws Exception {
        uploadPhotos(2);
        MainActivity main = openPhotos();
        ActionMode mode = selectAll(main, 2);
        // Each menu action applies to every checked photo: mas raises copies from 1 to 2, and modo
        // clears the 15x10 mode checked below.
        mode.getMenu().performIdentifierAction(R.id.mas, 0);
        mode.getMenu().performIdentifierAction(R.id.modo, 0);
        PhotosFragment photos = (PhotosFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's private list of shown photos, read by reflection so the crop of each
        // photo can be checked.
        Field field = PhotosFragment.class.getDeclaredField("fotos");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ArrayList<CopiPhoto> shown = (ArrayList<CopiPhoto>) field.get(photos);
        // The 10x15 crop of a 300x200 image keeps the height: 200 x 4/3 wide.
        assertEquals(266.7, shown.get(0).inferior.x - shown.get(0).superior.x, 0.1);
        // One turn from 0 gives the 90 checked in the loop.
        mode.getMenu().performIdentifierAction(R.id.girar, 0);
        for (CopiPhoto photo : shown) {
            assertEquals(2, photo.copias);
            assertFalse(photo.modo15x10);
            assertEquals(90, photo.rotacion);
        }
        // Two 20x15 prints of each at 0.90.
        assertEquals("3.60€", ((TextView) main.findViewById(R.id.precio_total_fotos)).getText().toString());

        mode.getMenu().performIdentifierAction(R.id.del, 0);
        // One cell left means only the gallery cell remains. The server's list must be empty too.
        TestBackend.idleUntil(() -> grid(main).getAdapter().getCount() == 1);
        assertEquals(0, dash.getPhotos(app).size());
    }

    @Test
    public void revealPutsThePhotosInTheCart() throws Exception {
        uploadPhotos(2);
        MainActivity main = openPhotos();
        // A tap where the box with the price is laid out.
        TestBackend.tapOn(main.findViewById(R.id.cajonImprimir));
        // The tap reopens MainActivity with the CART action.
        Intent cart = TestBackend.started(main, MainActivity.class);
        assertEquals("CART", cart.getAction());
        // Both photos go into a single cart entry of type PHOTO.
        assertEquals(1, dash.cart.size());
        assertEquals(CopiPrint.PrintOptions.PHOTO, dash.cart.get(0).type);
        assertEquals(2, dash.cart.get(0).photos.size());
        // Revealing again replaces the one photo entry.
        main.findViewById(R.id.cajonImprimir).performClick();
        assertEquals(1, dash.cart.size());
    }

    @Test
    public void theCropRules() throws Exception {
        // Three aspect ratios: 2:1 (wider than 3:2), 5:4 (narrower) and 1:1.
        assertTrue(dash.uploadImage(image("ancha.png", 400, 200), ""));
        assertTrue(dash.uploadImage(image("casi-cuadrada.png", 250, 200), ""));
        assertTrue(dash.uploadImage(image("cuadrada.png", 200, 200), ""));
        // The photos come back in upload order, so indexes 0 to 2 match the three images above.
        ArrayList<CopiPhoto> photos = dash.getPhotos(app);
        // 15x10 on an image wider than 3:2 keeps the height and centres the width.
        CopiPhoto wide = photos.get(0);
        // A 3:2 crop at the full height of 200 is 300 wide. Centred in 400, that leaves (400 −
        // 300) / 2 = 50 on each side, from 50 to 350.
        assertEquals(50, wide.superior.x, 0.1);
        assertEquals(350, wide.inferior.x, 0.1);
        assertEquals(200, wide.inferior.y - wide.superior.y, 0.1);
        assertFalse(wide.weirdo);
        // Narrower than 3:2 the first crop overflows: it is redone from the width and marked.
        CopiPhoto squarish = photos.get(1);
        // From the height, the width would be 300, which is more than 250. Taken from the width
        // instead, the height is 250 × 2/3 = 166.7.
        assertEquals(250, squarish.inferior.x - squarish.superior.x, 0.1);
        assertEquals(166.7, squarish.inferior.y - squarish.superior.y, 0.1);
        assertTrue(squarish.weirdo);
        // A square one too, with the crop inside the image.
        CopiPhoto square = photos.get(2);
        // The full width of 200 from x = 0 gives a height of 200 × 2/3 = 133.3, which fits inside
        // the 200-pixel height.
        assertEquals(0, square.superior.x, 0.1);
        assertEquals(200, square.inferior.x - square.superior.x, 0.1);
        assertEquals(133.3, square.inferior.y - square.superior.y, 0.1);
    }
}
