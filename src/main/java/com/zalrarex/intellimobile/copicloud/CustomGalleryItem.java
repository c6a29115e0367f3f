/*
 * Pairs a storage path with a selection flag that starts false.
 */
package com.zalrarex.intellimobile.copicloud;

public class CustomGalleryItem {
    public String sdcardPath;
    public boolean isSelected = false;
}
