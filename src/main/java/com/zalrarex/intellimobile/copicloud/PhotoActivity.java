package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PhotoActivity extends AppCompatActivity implements View.OnTouchListener {
    //LOG TAG
    private String TAG = "NewCopicloud";

    //La foto que se edita
    static CopiPhoto fotoEditable;
    ImageView imageView;
    TextView textview;
    Bitmap myImg;
    DisplayMetrics metrics;
    Button btn15x10;
    Button btn20x15;
    FrameLayout naranja;
    FrameLayout negro;
    Dashboard dash;
    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();


    // The 3 states (events) which the user is trying to perform
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    /**
     * mode and mid are static, so they are shared by every instance of this activity.
     */
    public static int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    public static PointF mid = new PointF();
    PointF start = new PointF();
    float oldDist;
    //Para el toast
    boolean showError = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        dash = Dashboard.getInstance(this);//El dashboard para las fotos

        //Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //Display the parent icon in the toolbar as 'up' navigation
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Para organizar los botones y su tamaño
        metrics = getResources().getDisplayMetrics();

        //La foto
        fotoEditable = new CopiPhoto(dash.photo);

        //La vista donde se muestran las copias
        textview = (TextView) findViewById(R.id.numeroCopias);
        actualizarNumeroCopias();

        //La imagen
        imageView = (ImageView) findViewById(R.id.imageEdit);
        //Listener de Touch
        imageView.setOnTouchListener(this);

        //Coger la imagen del disco
        myImg = BitmapFactory.decodeFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + "Copicloud/" + fotoEditable.id + ".png");
        imageView.setImageBitmap(myImg);

        //Inicializar los Fragments
        naranja = (FrameLayout) findViewById(R.id.backNaranja);
        negro = (FrameLayout) findViewById(R.id.backBlack);
        //Inicializar los botones de 15x10 y 20x15
        btn15x10 = (Button) findViewById(R.id.button15x10);
        btn15x10.setTextColor(getResources().getColor(R.color.colorAccent));
        btn20x15 = (Button) findViewById(R.id.button20x15);
        btn20x15.setTextColor(getResources().getColor(R.color.white));

        try {
            //Valores iniciales de la foto
            if (fotoEditable.matrix == null)
                setInitialValues();
            else {
                //En el caso de que se haya editado ya la foto, se le pone la matriz que guardé
                set15x10(fotoEditable.modo15x10);
                // This is the same Matrix object as fotoEditable.matrix, not a copy. Later pans
                // and zooms modify it directly.
                matrix = fotoEditable.matrix;
                savedMatrix.set(matrix);
                imageView.setImageMatrix(matrix);
                //La rotación
                Matrix newRotate = new Matrix();
                newRotate.postRotate(fotoEditable.rotacion);
                Bitmap newImg = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), newRotate, true);
                imageView.setImageBitmap(newImg);
            }
        } catch (Exception ex) {
            Log.d("Copicloud", "ERROR Valores iniciales");
            // Without its image there is nothing to edit.
            Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public float getScaleY(Matrix mat2) {
        float[] values = new float[9];
        mat2.getValues(values);
        // The matrices here hold only scale and translate, so MSCALE_Y is the real vertical scale.
        return values[Matrix.MSCALE_Y];
    }

    public float getScaleX(Matrix mat2) {
        float[] values = new float[9];
        mat2.getValues(values);
        // The matrices here hold only scale and translate, so MSCALE_X is the real horizontal
        // scale.
        return values[Matrix.MSCALE_X];
    }

    public void setInitialValues() {
        float newW, newH;
        //Escoger el tamaño normal
        set15x10(fotoEditable.modo15x10);
        //Si es mas ancha que alta (o igual) y no es una foto rara, se escala por el alto
        if (myImg.getHeight() <= myImg.getWidth() && !fotoEditable.weirdo) {
            //la matriz que nos da el escalado original
            Matrix matriz = new Matrix();
            newH = 225;
            //Si el formato es el 15x10 es distinto
            if (fotoEditable.modo15x10) {
                newH = 200;
                //Asignarle a la matriz un escalado para que sea 200 pixeles de alto
                float imgEscaladaA200 = (newH * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)) / myImg.getHeight();
                matriz.setScale(imgEscaladaA200, imgEscaladaA200);
            } else { //Caso 20x15
                //Asignarle a la matriz un escalado para que sea 225 pixeles de alto
                float imgEscaladaA225 = (newH * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)) / myImg.getHeight();
                matriz.setScale(imgEscaladaA225, imgEscaladaA225);
            }

            //Definiendo la matriz inicial de forma precisa
            matrix = matriz;
            savedMatrix.set(matrix);
            imageView.setImageMatrix(matrix);
            //El ancho escalado de la imagen con la matriz que acabamos de crear
            float scaleX = getScaleX(matrix) * myImg.getWidth();
            //Truco, dependiendo del superior x, scale x, y el ancho
            float newX = (scaleX * fotoEditable.superior.x) / fotoEditable.ancho;
            //Esto es el x que se mueve
            matrix.postTranslate(-newX, 0 );
            savedMatrix.set(matrix);
            imageView.setImageMatrix(matrix); // display the transformation on screen
        } else {
            //la matriz que nos da el escalado original
            Matrix matriz = new Matrix();
            //Asignarle a la matriz un escalado para que sea 300 pixeles de ancho
            newW = 300;
            float imgEscaladaA300 = (newW * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)) / myImg.getWidth();
            matriz.setScale(imgEscaladaA300, imgEscaladaA300);
            //Definiendo la matriz inicial de forma precisa
            matrix = matriz;
            savedMatrix.set(matrix);
            imageView.setImageMatrix(matrix);
            //El alto escalado de la imagen con la matriz que acabamos de crear
            float scaleY = getScaleY(matrix) * myImg.getHeight();
            //Truco, dependiendo del superior y, scale y, y el alto
            float newY = (scaleY * fotoEditable.superior.y) / fotoEditable.alto;
            //Esto es el y que se mueve
            matrix.postTranslate(0, -newY );
            savedMatrix.set(matrix);
            imageView.setImageMatrix(matrix); // display the transformation on screen
        }
    }

    //Botones de 15x10 y 20x15
    public void cambiar_a_15x10(View view) {
        //Para guardar el modo que uso
        fotoEditable.modo15x10 = true;
        set15x10(true);
    }

    public void cambiar_a_20x15(View view) {
        //Para guardar el modo que uso
        fotoEditable.modo15x10 = false;
        set15x10(false);
    }

    private void set15x10(boolean bool) {
        if (bool) {
            checkSwitch(true);
            btn15x10.setTextColor(getResources().getColor(R.color.white));
            btn15x10.setBackground(getResources().getDrawable(R.drawable.buttonshape_switch_left_enabled));
            btn20x15.setTextColor(getResources().getColor(R.color.colorAccent));
            btn20x15.setBackground(getResources().getDrawable(R.drawable.buttonshape_switch_right_disabled));
        } else {
            checkSwitch(false);
            btn15x10.setTextColor(getResources().getColor(R.color.colorAccent));
            btn15x10.setBackground(getResources().getDrawable(R.drawable.buttonshape_switch_left_disabled));
            btn20x15.setTextColor(getResources().getColor(R.color.white));
            btn20x15.setBackground(getResources().getDrawable(R.drawable.buttonshape_switch_right_enabled));
        }
    }

    private void checkSwitch(boolean modo15x10) {
        if (modo15x10) {
            // The orange frame is 4 units larger than the black one on each axis. The ImageView
            // matches the black frame, which is the same rectangle that checkPoint maps as the
            // crop.
            resizeFragment(naranja, (304 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (204 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
            resizeFragment(negro, (300 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (200 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
            resizeImage((300 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (200 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
        } else {
            resizeFragment(naranja, (304 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (229 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
            resizeFragment(negro, (300 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (225 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
            resizeImage((300 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (225 * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
        }
    }

    // Set size to the ImageView
    private void resizeImage(int pixel_ancho, int pixel_alto) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = pixel_alto;
        layoutParams.width = pixel_ancho;
        imageView.setLayoutParams(layoutParams);
    }

    // Set size to the Fragment
    private void resizeFragment(FrameLayout view, int pixel_ancho, int pixel_alto) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = pixel_alto;
        layoutParams.width = pixel_ancho;
        view.setLayoutParams(layoutParams);
    }

    //Este es el matrix que se aplica en el deslizamiento, hay que ajustarlo para que sea coherente con el original
    private void checkPoint() {
        float pixel_ancho, pixel_alto;
        float[] pos;
        if (fotoEditable.modo15x10) {
            pixel_ancho = 300;
            pixel_alto = 200;
            pos = new float[]{0, 0, (pixel_ancho * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (pixel_alto * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT))};
        } else {
            //20x15
            pixel_ancho = 300;
            pixel_alto = 225;
            //en float para utilizar la matriz
            pos = new float[]{0, 0, (pixel_ancho * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT)), (pixel_alto * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT))};
        }
        //En vez de la matriz de la imagen, utilizar su inversa para conseguir lo contrario

        Matrix inverse = new Matrix();

        // Inverting the image matrix maps the frame corners from view pixels back to bitmap
        // pixels. With a scale of 2 and a translate of -120, view x 0 maps to bitmap x 60.
        imageView.getImageMatrix().invert(inverse);

        inverse.mapPoints(pos);

        //Las esquinas del recorte en pixeles del bitmap
        float x1 = pos[0], y1 = pos[1];
        float x2 = pos[2], y2 = pos[3];

        //Pasar de pixeles del bitmap a las dimensiones de la foto
        fotoEditable.superior.x = (fotoEditable.ancho * x1) / myImg.getWidth();
        fotoEditable.superior.y = (fotoEditable.alto * y1) / myImg.getHeight();
        fotoEditable.inferior.x = (fotoEditable.ancho * x2) / myImg.getWidth();
        fotoEditable.inferior.y = (fotoEditable.alto * y2) / myImg.getHeight();
    }

    //Retorna false si hay algun problema
    public boolean comprobarExtremos() {
        // Returns false if any crop corner lies outside the photo. The save flow then shows the
        // yellow-background toast instead of finishing.
        if (fotoEditable.rotacion == 0 || fotoEditable.rotacion == 180) {
            if (fotoEditable.inferior.y < 0 || fotoEditable.inferior.y > fotoEditable.alto
                    || fotoEditable.superior.y > fotoEditable.alto || fotoEditable.superior.y < 0
                    || fotoEditable.inferior.x < 0 || fotoEditable.inferior.x > fotoEditable.ancho
                    || fotoEditable.superior.x > fotoEditable.ancho || fotoEditable.superior.x < 0) {
                return false;
            } else {
                return true;
            }
        } else {
            // At 90 or 270 degrees the axes are swapped, so x is checked against alto and y
            // against ancho.
            if (fotoEditable.inferior.x < 0 || fotoEditable.inferior.x > fotoEditable.alto
                    || fotoEditable.superior.x > fotoEditable.alto || fotoEditable.superior.x < 0
                    || fotoEditable.inferior.y < 0 || fotoEditable.inferior.y > fotoEditable.ancho
                    || fotoEditable.superior.y > fotoEditable.ancho || fotoEditable.superior.y < 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the gesture. A drag does not resume with the
                // remaining finger, because start would no longer match it.
                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Fingers less than 10 px apart start no zoom. This keeps oldDist, the divisor
                // used later, away from zero.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // The drag restarts from the matrix saved at ACTION_DOWN, so the translation
                    // is the total offset from the start point rather than an accumulating delta.
                    matrix.set(savedMatrix);
                    // create the transformation in the matrix of points
                    // if Action is drag : translate the matrix
                    matrix.postTranslate(event.getX() - start.x, event.getY()
                            - start.y);
                } else if (mode == ZOOM) {
                    // pinch zooming
                    float newDist = spacing(event);
                    // The same 10 px floor applies here, so an almost-closed pinch cannot collapse
                    // the scale to about zero.
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }
        imageView.setImageMatrix(matrix); // display the transformation on screen
        // Returning true keeps the view receiving the rest of the gesture's events.
        return true;
    }

    // Calculate the distance between the two points
    private float spacing(MotionEvent event) {
        // This needs at least two pointers. It is only called on ACTION_POINTER_DOWN and in ZOOM
        // mode, which is only entered from there.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the midpoint of the two points
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    //OPCIONES DEL MENU
    //Obtener el menu al que llegamos desde la seleccion (OVERRIDE DEL OPTIONSMENU)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_photo, menu);
        return true;
    }

    //Configuración del menu depende de donde se encuentra
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //GUARDAR LO QUE SELECCIONASTE
        if (item.getItemId() == R.id.save) {
            try {

                // The dialog is indeterminate and cannot be cancelled, so it stays up until the
                // worker dismisses it.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(PhotoActivity.this, "Guardando foto", "Por favor, espere", true, false);
                ringProgressDialog.setIndeterminate(true);
                // The crop is computed off the UI thread. Dismissing the dialog and the toast or
                // finish run through runOnUiThread. showError is written here and read on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showError = false;
                            //Calcular las esquinas del recorte
                            checkPoint();
                            //Si los extremos están OK
                            if (comprobarExtremos()) {
                                //Actualizar la foto en el dashboard
                                for (int i = 0; i < dash.listaFotos.size(); i++) {
                                    // Every entry in the list with a matching id receives the
                                    // edited values.
                                    if (dash.listaFotos.get(i).id.equals(fotoEditable.id)) {
                                        dash.listaFotos.get(i).modo15x10 = fotoEditable.modo15x10;
                                        dash.listaFotos.get(i).rotacion = fotoEditable.rotacion;
                                        dash.listaFotos.get(i).copias = fotoEditable.copias;
                                        dash.listaFotos.get(i).superior.x = fotoEditable.superior.x;
                                        dash.listaFotos.get(i).superior.y = fotoEditable.superior.y;
                                        dash.listaFotos.get(i).inferior.x = fotoEditable.inferior.x;
                                        dash.listaFotos.get(i).inferior.y = fotoEditable.inferior.y;
                                        // This stores a reference to the live matrix, not a
                                        // snapshot.
                                        dash.listaFotos.get(i).matrix = matrix;
                                    }
                                }
                            } else {
                                //por si hay algun negocio feo activar el toast
                                showError = true;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                        ringProgressDialog.dismiss();
                                    }
                                    if (showError)
                                        Toast.makeText(PhotoActivity.this, "Procura que no aparezca el amarillo de fondo", Toast.LENGTH_LONG).show();
                                    else
                                        finish();
                                }
                            });
                        } catch (Exception e) {
                            Log.d(TAG, "Error " + e);
                            dash.showFailure(ringProgressDialog);
                        }
                    }
                }).start();

            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
            return true;
        }

        //VOLVER ATRÁS
        else if (item.getItemId() == android.R.id.home) {
            // Going back with the up arrow discards the edits, because nothing is copied to the
            // dashboard.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //Quitar copias
    public void menosCopias(View view) {
        // The copy count is kept in the range 1..10 by this check and the one in masCopias.
        if (fotoEditable.copias > 1) {
            fotoEditable.copias--;
            actualizarNumeroCopias();
        }
    }

    //Actualizarla en pantalla
    private void actualizarNumeroCopias() {
        try {
            textview.setText(" " + fotoEditable.copias);
        } catch (Exception ex) {
            Log.d("Copicloud", "ERROR EditarFoto: " + ex);
        }
    }

    //Más copias
    public void masCopias(View view) {
        if (fotoEditable.copias < 10) {
            fotoEditable.copias++;
            actualizarNumeroCopias();
        }
    }

    //Función para la rotación
    public void rotar(View view) {
        final Matrix newRotate = new Matrix();
        //Rotamos
        if (fotoEditable.rotacion == 270)
            fotoEditable.rotacion = 0;
        else
            fotoEditable.rotacion += 90;
        newRotate.postRotate(fotoEditable.rotacion);
        // The rotation is always applied to the unrotated myImg, so repeated turns do not add
        // filtering loss. Only the displayed bitmap changes. matrix and the crop are left as they
        // are.
        Bitmap newImg = Bitmap.createBitmap(myImg, 0, 0, myImg.getWidth(), myImg.getHeight(), newRotate, true);
        imageView.setImageBitmap(newImg);
    }
}
