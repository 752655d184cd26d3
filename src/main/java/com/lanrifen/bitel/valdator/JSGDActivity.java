/*
 * Checks the caller's credentials, sets up the reader library and USB permission, runs fingerprint
 * capture on CaptureThread and returns the outcome in a result intent. Background threads reach
 * the UI only through updateImage, which posts an ImageUpdater. ImageUpdater and TemplateThread
 * set the final result. Every exit uses RESULT_OK, with the real outcome carried in the coError,
 * deError and response extras. onDestroy and loss of window focus stop the loop through the
 * running flag and capture.stop().
 */
package com.lanrifen.bitel.valdator;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrifen.bitel.R;
import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BaseActivity;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.auth.LoginResult;
import com.lanrifen.bitel.auth.LoginUtils;

public class JSGDActivity extends BaseActivity implements CaptureListener {

    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Static so TemplateThread can reach it through the class; each init replaces it.
     */
    public static JSGFPLib fpLib;
    public Thread captureThread;
    /**
     * Set by CaptureThread while it runs; cleared by that thread, by onDestroy and by loss of
     * focus.
     */
    boolean running;
    /**
     * Created by CaptureThread, so it stays null if setup fails before that point.
     */
    FingerprintCapture capture;
    private PendingIntent permissionIntent;
    private IntentFilter permissionFilter;
    private ImageView fingerImage;
    ImageView fingerprintView;
    TextView statusText;
    private String finger;
    private String errorMessage = "";
    /**
     * Lets unregisterPermissionReceiver run only after init registered the receiver, and only
     * once.
     */
    private boolean receiverRegistered = false;


    private final BroadcastReceiver permissionReceiver = new PermissionReceiver(this);

    private void unregisterPermissionReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Called from onCreate. Each failure calls finishWithResult and returns, so later steps can
     * assume the earlier ones passed.
     */
    private void init() {
        Intent myIntent = getIntent(); // gets the previously created intent
        Bundle extras;
        extras = myIntent.getExtras();
        String user = null;
        String passwd = null;
        if (extras != null) {
            user = extras.getString("user");
            passwd = extras.getString("passwd");
            String idDedo = extras.getString("idDedo");
            BiometricHelper.setFingerDrawable(fingerImage, idDedo);
        }
        // Without extras user and passwd stay null, and the login refuses them.
        LoginResult result = LoginUtils.validateLogin(user, passwd);
        // Any code other than LOGIN_OK ends the activity with the login's own code and message.
        if (!result.getCode().equals(LoginResult.LOGIN_OK.getCode())) {
            errorMessage = result.getMessage();
            finishWithResult(result.getCode(), errorMessage, null);
            return;
        }
        // SG permission
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                ACTION_USB_PERMISSION), 0);
        permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(permissionReceiver, permissionFilter);
        receiverRegistered = true;

        // SG Libraries
        fpLib = new JSGFPLib((UsbManager) getSystemService(Context.USB_SERVICE));

        logMessage("jnisgfplib version: " + fpLib.Version() + "\n");

        // SG Init
        long error_init = fpLib.a(255L);

        logMessage("jnisgfplib init error:" + error_init);
        logMessage("obteniendo extras " + extras);

        finger = extras != null ? extras.getString(ApiConstants.operationKey) : null;
        // A nonzero init result keeps its code in the result, but only 55 keeps its own text; e.g.
        // a result of 3 returns code 3 with "error en captura".
        if (error_init != 0L) {
            if (error_init == 55) {
                errorMessage = CaptureErrors.getErrorMessage(error_init);
            } else {
                errorMessage = CaptureErrors.getErrorMessage(52);
            }
            finishWithResult((int)error_init, errorMessage, null);
            return;
        }
        UsbDevice usbDevice = fpLib.d();
        if (usbDevice == null) {
            errorMessage = "SDU04P or SDU03P no encontrado!";
            finishWithResult(55, errorMessage, null);
            return;
        }
        UsbManager mUsbManager = fpLib.e();
        mUsbManager.requestPermission(usbDevice, permissionIntent);
        // Permission is checked right after the request, so capture starts only if permission was
        // already held. Otherwise the USB permission error is returned at once.
        if (mUsbManager.hasPermission(usbDevice)) {

            captureThread = new CaptureThread(this);
            captureThread.start();
        } else {
            logMessage("(a)no tiene permisos...");
            logMessage("error opening device ... " + error_init);
            finishWithResult(ApiConstants.usbPermissionErrorCode,
                    CaptureErrors.getErrorMessage(ApiConstants.usbPermissionErrorCode), null);
        }
    }

    /**
     * Success and failure both use RESULT_OK with response codeZero, so the caller must read
     * coErrorKey and deErrorKey; idTxn is added only when non-null.
     */
    public void finishWithResult(int resultCode, String coErrorMessage, String idTxn) {
        Intent returnIntent = new Intent();

        returnIntent.putExtra(ApiConstants.coErrorKey, resultCode);
        returnIntent.putExtra(ApiConstants.deErrorKey, coErrorMessage);
        returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
        if (idTxn != null) {
            returnIntent.putExtra(ApiConstants.idTxnKey, idTxn);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    @Override
    public void updateImage(ImageView view, Bitmap bmp, String msg, boolean canTemplate, long lastCode) {
        // Called from background threads; the ImageUpdater runs on the UI thread because views may
        // only be touched there.
        runOnUiThread(new ImageUpdater(this, bmp, view, lastCode, msg, canTemplate));
    }


    public void logMessage(String msg) {
        Log.i("ValdaTor USB", msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        fingerprintView = (ImageView) findViewById(R.id.imgFP);
        statusText = (TextView) findViewById(R.id.textView1);
        fingerImage = (ImageView) findViewById(R.id.imageDedo);

        init();
    }

    @Override
    public void onDestroy() {
        // The capture loop ends before the reader it uses is closed.
        running = false;
        if (capture != null) {
            capture.stop();
        }
        if (captureThread != null) {
            try {
                // Waits until CaptureThread has left captureLoop, so fpLib is no longer used by it
                // when the calls below run.
                captureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (fpLib != null) {
            fpLib.b();
            fpLib.a();
        }
        unregisterPermissionReceiver();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The interrupt alone does not end capture, because the loops check only running and
        // capturing, so both flags are cleared as well.
        if (!hasFocus) {
            logMessage("interrumpiendo threadSgf..");
            if (captureThread != null) {
                captureThread.interrupt();
            }
            running = false;
            logMessage("cancelando captura de huella" + capture);
            if (capture != null) {
                capture.stop();
            }
        }
    }


}
