/*
 * Lets the user manage their subjects. The top list shows the current ones, and the search list
 * narrows down by year, centre, degree and course before listing that course's subjects. Each
 * choice is kept in a field, clears the choices below it and calls reload, which gives the whole
 * selection back to the search adapter. mySubjects is one list shared by both adapters and is
 * refilled in place after an add, so both adapters see the change.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The user's subjects, each with a button that removes it, and the search of subjects: rows 1 to
 * 4 choose the academic year, centre, degree and course, and tapping one of the course's subjects
 * adds it.
 */
public class SettingsSubjectsActivity extends AppCompatActivity {

    Dashboard dash;
    /**
     * The same list object is given to both adapters, so it must be changed in place; reassigning
     * it would leave the adapters holding the old list.
     */
    ArrayList<Subject> mySubjects;
    CustomAdapterSubjectsSearch searchAdapter;
    AcademicCourse academicCourse;
    Center center;
    Degree degree;
    Course course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_subjects);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Mis asignaturas");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        dash = Dashboard.getInstance(this);

        mySubjects = dash.getSubjects();
        ((ListView) findViewById(R.id.subjectsList)).setAdapter(new CustomAdapterSubjects(this, mySubjects));

        searchAdapter = new CustomAdapterSubjectsSearch(this, new ArrayList<Subject>(), null, null, null, null, mySubjects);
        ListView searchList = (ListView) findViewById(R.id.searchList);
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 1 to 4 open a chooser only when the level above is already set, so a centre
                // cannot be picked before a year; rows 0 and 5 do nothing here. Subject rows start
                // at 6, so row 6 adds course.subjects.get(0) and row 8 adds the third subject.
                if (position == 1) chooseYear();
                else if (position == 2 && academicCourse != null) chooseCenter();
                else if (position == 3 && center != null) chooseDegree();
                else if (position == 4 && degree != null) chooseCourse();
                else if (position >= 6) addSubject(course.subjects.get(position - 6));
            }
        });
    }

    /**
     * Shows the options as a list in a dialog; the listener gets the index that was tapped, which
     * is the position in the list given to the adapter.
     */
    private void choose(String title, ArrayAdapter adapter, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setAdapter(adapter, listener).show();
    }

    private void chooseYear() {
        final ArrayList<AcademicCourse> years = dash.getAcademicYears();
        choose("Curso académico", new CustomAdapterSpinnerYear(this, R.layout.custom_adapter_spinner_year, years), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Changing the year clears centre, degree and course, because the degrees loaded
                // for a centre depend on the year.
                academicCourse = years.get(which);
                center = null;
                degree = null;
                course = null;
                reload();
            }
        });
    }

    private void chooseCenter() {
        final ArrayList<Center> centers = dash.getCenters();
        choose("Centro", new CustomAdapterSpinnerCenter(this, R.layout.custom_adapter_spinner_center, centers), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The centre is fetched again by id and given the degrees for the chosen year;
                // chooseDegree then lists those degrees.
                center = dash.getCenter(centers.get(which).id);
                center.degrees = dash.getDegrees(center.id, academicCourse.id);
                degree = null;
                course = null;
                reload();
            }
        });
    }

    private void chooseDegree() {
        choose("Grado", new CustomAdapterSpinnerDegree(this, R.layout.custom_adapter_spinner_degree, center.degrees), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                degree = center.degrees.get(which);
                course = null;
                reload();
            }
        });
    }

    private void chooseCourse() {
        choose("Curso", new CustomAdapterSpinnerCourse(this, R.layout.custom_adapter_spinner_course, degree.courses), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                course = degree.courses.get(which);
                reload();
            }
        });
    }

    private void addSubject(Subject subject) {
        // Does nothing if the user already has this subject or if there is no network connection.
        if (searchAdapter.esMiAsignatura(subject.id) || !Internet.checkNetworkStatus(this)) return;
        dash.addSubject(subject.id);
        mySubjects.clear();
        mySubjects.addAll(dash.getSubjects());
        ((CustomAdapterSubjects) ((ListView) findViewById(R.id.subjectsList)).getAdapter()).notifyDataSetChanged();
        // reload runs after mySubjects is refilled, so the search rows are redrawn against the
        // updated subjects.
        reload();
    }

    private void reload() {
        // With no course chosen an empty list is passed, so no subject rows appear.
        searchAdapter.reloadItem(course != null ? course.subjects : new ArrayList<Subject>(), academicCourse, center, degree, course, mySubjects);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
