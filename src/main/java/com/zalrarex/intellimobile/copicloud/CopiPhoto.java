/*
 * Holds the print settings for one photo: paper mode, copies, rotation, crop corners, selection
 * state and an optional transform matrix. The first constructor gives defaults, and the second
 * makes an independent copy that can be edited.
 */
package com.zalrarex.intellimobile.copicloud;

import android.graphics.Matrix;
import android.graphics.PointF;

public class CopiPhoto  {

    String id, preview_url_0;
    float ancho, alto;
    boolean modo15x10, weirdo = false;
    int copias, rotacion;
    /**
     * The upper corner gives the top and left crop values and the lower corner the bottom and
     * right ones when CopiPrint serialises the photo.
     */
    PointF superior, inferior;
    boolean seleccionada;
    Matrix matrix;

    /**
     * Defaults are the 15x10 mode, one copy, no rotation, both corners at 0,0, not selected and no
     * matrix; preview_url_0 stays null.
     */
    protected CopiPhoto(String id, float ancho, float alto){
        this.id = id;
        this.ancho = ancho;
        this.alto = alto;
        this.modo15x10 = true;
        this.copias = 1;
        this.rotacion = 0;
        this.superior = new PointF();
        this.inferior = new PointF();
        this.superior.x = 0;
        this.superior.y = 0;
        this.inferior.x = 0;
        this.inferior.y = 0;
        this.seleccionada = false;
        this.matrix = null;
    }

    /**
     * Primitive fields are copied by value and the Strings share their immutable references.
     */
    protected CopiPhoto (CopiPhoto copiPhoto) {
        this.id = copiPhoto.id;
        this.preview_url_0 = copiPhoto.preview_url_0;
        this.weirdo = copiPhoto.weirdo;
        this.ancho = copiPhoto.ancho;
        this.alto = copiPhoto.alto;
        this.modo15x10 = copiPhoto.modo15x10;
        this.copias = copiPhoto.copias;
        this.rotacion = copiPhoto.rotacion;
        // The copy has crop corners and a matrix of its own, so editing it leaves the original.
        this.superior = new PointF();
        this.inferior = new PointF();
        this.superior.x = copiPhoto.superior.x;
        this.superior.y = copiPhoto.superior.y;
        this.inferior.x = copiPhoto.inferior.x;
        this.inferior.y = copiPhoto.inferior.y;
        this.seleccionada = copiPhoto.seleccionada;
        this.matrix = copiPhoto.matrix == null ? null : new Matrix(copiPhoto.matrix);
    }
}
