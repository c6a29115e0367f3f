package com.zalrarex.intellimobile.copicloud;

/*Clase para las reglas de impresión
* id => Identificador de la regla
* paperSize => Tamaño del papel
* colorMode => Modo de color (blanco y negro, color)
* isDuplex => Modo de impresión (una cara, doble cara)
* price => Precio de la regla
* */
public class Rules {
    /**
     * Every field is held as a String, price and duplex flag included; nothing here parses or
     * checks them.
     */
    String id;
    String paperSize;
    String colorMode;
    String isDuplex;
    String price;

    Rules() {  }
}
