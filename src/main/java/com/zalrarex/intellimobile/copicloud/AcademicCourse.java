/*
 * Plain holder for an academic course's id and its start and end years.
 */
package com.zalrarex.intellimobile.copicloud;

public class AcademicCourse {
    public String id;
    public String start_year;
    public String end_year;
}
