/*
 * Holds an id, a name and a description as package-visible strings.
 */
package com.zalrarex.intellimobile.copicloud;

public class Domain {

    /**
     * Atributos
     */
    String id;
    String name;
    String description;
}
