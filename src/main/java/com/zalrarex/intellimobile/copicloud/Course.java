/*
 * Course record: id, name, description and a subjects list that stays null until assigned.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

public class Course {
    public String id, name, description;

    public ArrayList<Subject> subjects;
}
