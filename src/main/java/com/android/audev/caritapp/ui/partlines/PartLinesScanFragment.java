package com.android.audev.caritapp.ui.partlines;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import app.session.AppSettings;

import com.audev.carit_android_app.R;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Fragment scanning parts.
 */
public class PartLinesScanFragment extends Fragment {

    /**
     * Kept apart from request code 0, which starts the scanner.
     */
    private static int CAMERA_PERMISSION_REQUEST = 1;

    /**
     * Save the locale settings.
     */
    private void saveLocaleSettings() {
        // Save the locale settings
        AppSettings appSettings = AppSettings.getInstance(getContext());
        // Runs from onResume() and on every activity result, before the request code is checked.
        appSettings.setLocale(appSettings.getLocale(), getContext());
    }

    @Override
    public void onResume() {
        saveLocaleSettings();
        super.onResume();
    }

    /**
     * Handle the permission request response
     *
     * @param requestCode  the code used to request the permissions
     * @param permissions  the requested permissions
     * @param grantResults for every permission the result (allowed / denied)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read because only the camera permission is requested.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Check if the permission has been granted (the results are empty if the request was interrupted)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // All granted, start scanning
                startScanner();
            } else {
                // Permission has been denied, show a toast
                Toast.makeText(getActivity().getApplicationContext(), R.string.scan_error_camera_access_requires_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Request the camera permission
     */
    protected void requestCameraPermission() {
        // Ask for camera permission if not allowed yet
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request the permissions
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            // After asking, scanning starts from the permission result instead of here.
            return;
        }
        // Not requesting and instead starting
        startScanner();
    }

    /**
     * Start the scanner
     */
    protected void startScanner() {
        // The action and the SAVE_HISTORY extra are read by the ZXing CaptureActivity; request
        // code 0 is what the result handler checks.
        Intent intent = new Intent(getActivity(), CaptureActivity.class);

        // Set the action
        intent.setAction("com.google.zxing.client.android.SCAN");
        // Don't save scanned barcodes
        intent.putExtra("SAVE_HISTORY", false);

        // Request code 0 identifies the scan result
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        saveLocaleSettings();

        // Other request codes are ignored, and the intent is only read when the result is
        // RESULT_OK.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Passes null if the scanner returned no SCAN_RESULT extra.
                onScanResult(contents);
            }
        }
    }

    /**
     * Listener for scan results.
     *
     * @param result the result
     */
    public void onScanResult(String result) {
        // This base version throws a NullPointerException, so subclasses override it to handle a
        // scan.
        throw null;
    }
}
