package com.zalrarex.intellimobile.copicloud;

/**
 * Data holder for a subject; degree is set only for the user's own subjects.
 */
public class Subject {
    public String id, name, degree;
}
