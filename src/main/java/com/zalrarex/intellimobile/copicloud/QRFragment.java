/*
 * A fragment whose layout image opens the QR reader once the camera permission is held. Tapping
 * the image calls askCameraPermission, which either starts QRActivity at once or asks for the
 * permission, sometimes after an explanation dialog. The system's answer comes back later in
 * onRequestPermissionsResult, matched by REQUEST_CODE_ASK_PERMISSIONS, and only a grant there
 * leads on to goQR.
 */
package com.zalrarex.intellimobile.copicloud;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class QRFragment extends Fragment {

    private String TAG = "NewCopicloud";

    /**
     * Tags the camera request so onRequestPermissionsResult can tell its own answer from others;
     * any other code is handed to the superclass.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public QRFragment() {}

    /**
     * Takes no arguments, so no argument bundle is attached.
     */
    public static QRFragment newInstance() {
        QRFragment fragment = new QRFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.qr_fragment, container, false);

        ImageView img = (ImageView) view.findViewById(R.id.imgQR);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askCameraPermission();
            }
        });

        return view;

    }

    private void askCameraPermission(){

        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog comes first only when the platform does not flag a rationale.
            // Its OK button makes the same request as the direct path below.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showMessageOKCancel("Tienes que permitir usar la cámara para leer QR",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requesting through the fragment routes the answer to this
                                // fragment's onRequestPermissionsResult.
                                requestPermissions(new String[] {Manifest.permission.CAMERA},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
                // Returns without opening the reader, because the outcome of the request arrives
                // later in onRequestPermissionsResult.
                return;
            }
            requestPermissions(new String[] {Manifest.permission.CAMERA},
                    REQUEST_CODE_ASK_PERMISSIONS);
            return;
        }
        else{
            goQR();
        }

    }

    public void goQR(){
        Intent intent = new Intent(getActivity(), QRActivity.class);
        startActivity(intent);
    }

    /**
     * Cancel has no listener, so it only closes the dialog and no permission request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener){
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An interrupted request delivers an empty result array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goQR();
                }
                else {
                    // A denial only shows a toast with no retry. The next tap on the image starts
                    // the whole check again.
                    Toast.makeText(getActivity(), "Tienes que permitir usar la camara para leer el QR", Toast.LENGTH_SHORT).show();

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
