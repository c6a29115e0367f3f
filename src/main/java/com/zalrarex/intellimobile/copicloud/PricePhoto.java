package com.zalrarex.intellimobile.copicloud;

/**
 * Clase que guarda los precios de las fotos en 15x10 y 20x15
 */
public class PricePhoto
{
    /**
     * Per-copy prices; PhotosFragment multiplies each by a photo's copias.
     */
    double quinceXdiez;
    double veinteXquince;

    PricePhoto(double quinceXdiez, double veinteXquince)
    {
        this.quinceXdiez = quinceXdiez;
        this.veinteXquince = veinteXquince;
    }
}
