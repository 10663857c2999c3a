package com.drarorio.android.rothkoetter_stallapp;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Opens the camera of the device to scan an qr or bar code.
 */
public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * The view model is scoped to MainActivity, so the scanned text is still there after this
     * activity finishes.
     */
    private GlobalViewModel globalViewModel = ViewModelProviders.of(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    public static final int PERMISSION_REQUEST_CAMERA = 1;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so leaving without a scan leaves "" rather than an old result.
        globalViewModel.setScannerParameter("");
        if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Log.v("CAMERA", "Permission is revoked");
            // The permission result goes to MainActivity. The camera starts only on a later
            // onResume once the check passes.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    public void startCamera() {
        // The handler is registered before the camera starts, so the first decoded code is
        // delivered.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever this activity is not in the foreground.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Hand the scanned text to the view model and return
        globalViewModel.setScannerParameter(rawResult.getText());
        onBackPressed();
    }
}
