/*
 * Plain data for a degree: id, name, description and its courses.
 */
package com.zalrarex.intellimobile.copicloud;

import java.util.ArrayList;

public class Degree {
    public String id;
    public String name;
    public String description;
    public ArrayList<Course> courses;
}
