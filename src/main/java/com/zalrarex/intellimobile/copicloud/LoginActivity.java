/*
 * Runs the login screen. onCreate jumps straight to MainActivity when Dashboard reports an
 * existing session. Otherwise the login path runs login, then checkPermission on API 23 and later,
 * then acces, then attemptRequestTaskLogin. RequestTaskLogin then calls dash.login off the UI
 * thread, and its onPostExecute opens MainActivity or shows a toast. When permissions must be
 * requested, the path pauses and resumes in onRequestPermissionsResult. mRequestTaskLogin is the
 * shared state that keeps more than one login from running at a time, and showProgress swaps the
 * form for the progress view while one runs.
 */
package com.zalrarex.intellimobile.copicloud;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private String TAG ="NewCopicloud";
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Null while no login is running. attemptRequestTaskLogin will not start another task while
     * this is set, and onPostExecute and onCancelled set it back to null.
     */
    RequestTaskLogin mRequestTaskLogin = null;
    Dashboard dash;
    EditText username, password;

    private View mProgressView;
    private View mFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mFormView = findViewById(R.id.drawerLayout);
        mProgressView = findViewById(R.id.progress);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        // Login and password reminders both go through this Dashboard, obtained the same way as in
        // the other screens. If isLogued is true, MainActivity is started over this screen, which
        // stays open underneath.
        dash = Dashboard.getInstance(getApplicationContext());

        // Starts the main activity if the user is already logged in
        if (dash.isLogued()) startActivity(new Intent(getApplication(), MainActivity.class));
    }


    /*
     * If the user does not have a Copicloud Account.
     */
    public void goCreateUser(View v) {
        Intent intent = new Intent(this,CreateUserActivity.class);
        startActivity(intent);
    }


    /*
     * Remember the password.
     */
    public void forgotPassword(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Recordatorio de contraseña");
        builder.setMessage("Introduce tu correo electrónico y te enviaremos una nueva.");

        // Set up the input
        final EditText input = new EditText(this);
        builder.setView(input);

        // Set up the buttons
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // rememberPassword runs on the UI thread with whatever text was typed. A non-null
                // return is shown as a toast, and a null return shows nothing.
                String msg = dash.rememberPassword(input.getText().toString());
                if ( msg != null) {
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Before the intent the user must allow the application to access to pictures and files.
     */
    public void login(View v) {
        // Runtime permission requests exist only from API 23 (M). On older levels the manifest
        // grants apply, so the permission check is skipped.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            this.checkPermission();
        }else{
            this.acces();
        }
    }

    /*
     * Access to the application, if there is an internet connection.
     */
    public void acces(){
        // When checkNetworkStatus returns false, no login is started and this method does nothing
        // more.
        if (Internet.checkNetworkStatus(LoginActivity.this)) {
            attemptRequestTaskLogin();
        }
    }

    /*
     * Check the permissions for the application to access to pictures and files.
     */
    private void checkPermission() {
        final List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> reason = new ArrayList<>();

        // A reason is added only when addPermission returns false, which means the permission is
        // missing and shouldShowRequestPermissionRationale is false. For example, if the camera is
        // not granted with no rationale flag and both storage permissions are granted, the list is
        // [CAMERA] and the reasons are ["acceder a la camara"].
        if(!addPermission(listPermissionsNeeded, android.Manifest.permission.CAMERA)) reason.add("acceder a la camara");
        if(!addPermission(listPermissionsNeeded, android.Manifest.permission.READ_EXTERNAL_STORAGE)) reason.add("leer documentos");
        if(!addPermission(listPermissionsNeeded, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) reason.add("guardar documentos");

        // If every permission is already granted, the code falls through to acces and login starts
        // at once.
        if (listPermissionsNeeded.size() > 0) {
            if (reason.size() > 0) {
                // Need Rationale
                String message = "Tienes que permitir: " + reason.get(0);
                // The reasons are joined with ", ". For example, two reasons give "Tienes que
                // permitir: leer documentos, guardar documentos".
                for (int i = 1; i < reason.size(); i++)
                    message = message + ", " + reason.get(i);

                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                // The return means acces is not called yet. Login continues from
                // onRequestPermissionsResult after the system dialog. Pressing Cancel in this
                // message leaves login not started.
                return;
            }
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
        acces();
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * A granted permission returns true and is not added to the list. A missing one is added, and
     * the method returns false only when no rationale should be shown for it.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /*
     * Acces to the application if the user allows all the permissions to the application.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // All three permissions start as granted, so any not included in this request
                // (already granted ones) pass the check. The results actually received then
                // overwrite these defaults. For example, if only CAMERA was requested and it was
                // granted, all three read as granted and acces runs.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // If any one of the three is denied, a toast is shown and no login is started.
                if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    acces();
                } else {
                    Toast.makeText(this, "Tienes que darle los permisos para un funcionamiento correcto.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * Show progress bar while the user logue in to the Copicloud account.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On HONEYCOMB_MR2 and later, the form and progress views fade over the platform's short
        // animation time. Below that, their visibility switches at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the change shows at once. It is set again in
            // onAnimationEnd so the final state holds once the alpha animation finishes.
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void attemptRequestTaskLogin() {
        // Taps made while a login is already running are ignored.
        if (mRequestTaskLogin != null) {
            return;
        }

        showProgress(true);
        // The credentials are read from the fields at this moment, so editing the fields later
        // does not change the running request.
        mRequestTaskLogin = new RequestTaskLogin(this,username.getText().toString(),password.getText().toString());
        // THREAD_POOL_EXECUTOR runs this task in parallel rather than queuing it behind other
        // AsyncTasks on the default serial executor.
        mRequestTaskLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * This is a non-static inner class so that it can use the activity's dash, mRequestTaskLogin
     * and showProgress.
     */
    public class RequestTaskLogin extends AsyncTask<Void, Void, Boolean> {

        private final Context mContext;
        /**
         * Set only in doInBackground when the network is up, and read in onPostExecute only when
         * success is true.
         */
        HTTP.ServerResponse result;
        String mUsername, mPassword;

        RequestTaskLogin(Context c, String mUsername, String mPassword) {
            mContext = c;
            this.mUsername = mUsername;
            this.mPassword = mPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The network is checked again on the background thread because it may have changed
            // since the tap. A false result here leads onPostExecute to show the R.string.internet
            // toast.
            if (Internet.checkNetworkStatus(mContext)) {
                // Server communication.
                result = dash.login(mUsername, mPassword);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared first, so a new attempt can start even if handling this result
            // throws.
            mRequestTaskLogin = null;
            showProgress(false);

            // A null result or missing JSON keys throw here. Such exceptions are only logged, and
            // since the progress view is already hidden, the form is back on screen.
            try {
                if (success) {
                    Log.d(TAG,"OK "+result.ok);
                    if (result.ok) {
                        Intent myIntent = new Intent(getApplication(), MainActivity.class);
                        startActivity(myIntent); // Call the MainActivity
                    } else {
                        // A rejection whose JSON holds is_active == 0 shows the server's msg text.
                        // Any other rejection shows the generic wrong-credentials message.
                        if(result.innerJSON.has("is_active") && result.innerJSON.getInt("is_active")==0){
                            Toast.makeText(mContext, result.innerJSON.getString("msg"), Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext, "Error de autenticación. Las credenciales no son correctas", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d(TAG,"Error "+e);
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called for a cancelled task, so the guard field and progress
            // view are reset here instead.
            mRequestTaskLogin = null;
            showProgress(false);
        }
    }

}
