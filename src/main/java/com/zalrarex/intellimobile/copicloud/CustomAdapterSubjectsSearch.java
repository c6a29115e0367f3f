/*
 * Backs a subject-picking list with six fixed rows followed by one row per subject in rowItem.
 * Rows 0 and 5 are white section headers. Rows 1 to 4 show the chosen academic course, center,
 * degree and course, or a prompt when that choice is null. Rows from 6 on show subject names, with
 * an orange check on those whose id appears in miSubjects. reloadItem swaps all of this data at
 * once.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapterSubjectsSearch extends BaseAdapter {
    Context context;
    /**
     * Subjects listed after the fixed rows; list position p shows rowItem index p - 6.
     */
    ArrayList<Subject> rowItem = new ArrayList<Subject>();
    AcademicCourse academicCourse;
    Center center;
    Degree degree;
    Course course;
    /**
     * Subjects the user already has; used only to decide which rows get the check mark.
     */
    ArrayList<Subject> miSubjects;

    /**
     * miSubjects.size() is logged here, so a null miSubjects throws NullPointerException at
     * construction.
     */
    CustomAdapterSubjectsSearch(Context context, ArrayList<Subject> rowItem, AcademicCourse a_course, Center center, Degree degree, Course course, ArrayList<Subject> miSubjects) {
        this.context = context;
        this.rowItem = rowItem;
        this.academicCourse = a_course;
        this.center = center;
        this.degree = degree;
        this.course = course;
        this.miSubjects = miSubjects;

        Log.d("NewCopicloud", "items***************** " + miSubjects.size());
    }

    /**
     * Only replaces the references and logs; nothing here redraws the list, and a null miSubjects
     * throws at the log line.
     */
    public void reloadItem(ArrayList<Subject> rowItem, AcademicCourse a_course, Center center, Degree degree, Course course, ArrayList<Subject> miSubjects) {
        this.rowItem = rowItem;
        this.academicCourse = a_course;
        this.center = center;
        this.degree = degree;
        this.course = course;
        this.miSubjects = miSubjects;
        Log.d("NewCopicloud", "reload items***************** " + miSubjects.size());
    }

    @Override
    public int getCount() {
        // Six fixed rows plus one per subject, so 10 subjects give 16 rows and an empty list gives
        // 6.
        return rowItem.size() + 6;
    }

    @Override
    public Object getItem(int position) {
        // The six fixed rows come first and hold no subject.
        return position >= 6 ? rowItem.get(position - 6) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // vi is reassigned by a fresh inflate in every branch, so a recycled convertView is never
        // reused.
        View vi = convertView;

        // Rows 0 and 5 share the header layout and differ only in their text.
        if (position == 0) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = mInflater.inflate(R.layout.custom_adapter_subjects_search, null);

            TextView txtTitle = (TextView) vi.findViewById(R.id.title);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setText("Selecciona asignaturas");

        } else if (position == 5) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = mInflater.inflate(R.layout.custom_adapter_subjects_search, null);

            TextView txtTitle = (TextView) vi.findViewById(R.id.title);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setText("Listado de asignaturas");

        } else {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = mInflater.inflate(R.layout.custom_adapter_subjects_searchv2, null);

            TextView txtTitle = (TextView) vi.findViewById(R.id.title);
            ImageButton boton = (ImageButton) vi.findViewById(R.id.addAsignaturas);

            if (position == 1) {

                if (academicCourse != null) {
                    txtTitle.setText("Curso Academico: " + academicCourse.start_year + "/" + academicCourse.end_year);
                } else {
                    txtTitle.setText("Selecciona el curso Academico");
                }
                // Rows 1 to 4 hide and disable the add button, so only subject rows can show it.
                boton.setVisibility(Button.INVISIBLE);
                boton.setEnabled(false);

            } else if (position == 2) {

                if (center != null) {
                    txtTitle.setText("Centro: " + center.name);
                } else {
                    txtTitle.setText("Selecciona el centro");
                }
                boton.setVisibility(Button.INVISIBLE);
                boton.setEnabled(false);

            } else if (position == 3) {

                if (degree != null) {
                    txtTitle.setText("Grado: " + degree.name);
                } else {
                    txtTitle.setText("Selecciona el grado");
                }
                boton.setVisibility(Button.INVISIBLE);
                boton.setEnabled(false);

            } else if (position == 4) {

                if (course != null) {
                    txtTitle.setText("Curso: " + course.name);
                } else {
                    txtTitle.setText("Selecciona el curso");
                }
                boton.setVisibility(Button.INVISIBLE);
                boton.setEnabled(false);

            } else {

                // For example, position 7 shows rowItem.get(1).
                txtTitle.setText(rowItem.get(position - 6).name);

                // Only owned subjects get the orange check; other rows keep the layout's own
                // image.
                if (esMiAsignatura(rowItem.get(position - 6).id)) {
                    boton.setImageResource(R.drawable.check_orange);
                }
            }
        }
        return vi;
    }

    /**
     * Linear scan that compares ids with equals, called on each owned subject's id. It returns
     * false for an empty miSubjects, and a null id on an owned subject throws.
     */
    public boolean esMiAsignatura(String id) {
        for (int i = 0; i < miSubjects.size(); i++) {
            if (miSubjects.get(i).id.equals(id))
                return true;
        }
        return false;
    }
}
