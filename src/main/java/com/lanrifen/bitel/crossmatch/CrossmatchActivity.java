/*
 * Runs one fingerprint capture on a USB reader and returns the outcome to the caller. It first
 * validates the user and password from the launching intent, then starts a reader picker activity.
 * When the picker returns a device name, it connects to that device and registers a USB permission
 * receiver. If permission is already held it opens the reader at once; otherwise it waits for the
 * permission broadcast. Opening the reader starts a background capture loop that is handed this
 * activity, which is why many fields are package-private. Every result is returned as RESULT_OK,
 * so callers must read the error code extra to tell success from failure.
 */
package com.lanrifen.bitel.crossmatch;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.lanrifen.bitel.R;
import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.auth.LoginResult;
import com.lanrifen.bitel.auth.LoginUtils;

/**
 * Actividad para captura de huella usando Crossmatch DigitalPersona.
 */
public class CrossmatchActivity extends Activity {

    /**
     * Must match the request code checked in onActivityResult, or the picker's reply is ignored.
     */
    private final int REQUEST_CODE_SELECT_READER = 1;
    private ImageView fingerprintView;
    int imageWidth, imageHeight;
    byte[] rawImage;
    byte[] wsqData;
    Reader reader;
    Bitmap fingerBitmap = null;
    int readerCapabilities = 0;
    Reader.CaptureResult captureResult = null;
    /**
     * Set by closeReader before the capture is cancelled, and never reset to false in this class.
     */
    boolean closing = false;
    /**
     * Passed to LoginUtils.toWsq together with wsqQuality and wsqRatio when a successful result is
     * built.
     */
    float qualityThreshold = 0.75f;
    String statusMessage; // Mensaje de estado para mostrar en la UI
    private int wsqQuality = 8;
    private int wsqRatio = 500;
    int retryCount = 0;
    /**
     * Stays empty until openReader reads the reader description. It is returned under serialKey
     * only on success.
     */
    private String serialNumber = "";
    Reader.Description readerDescription = null;
    private TextView statusText; // Mensaje de estado para mostrar en la UI
    private ImageView fingerImage; // Imagen del dedo seleccionado
    String deviceName = ""; // Nombre del dispositivo USB seleccionado
    String resultMessage = "";
    /**
     * Stays at -1 until a disconnection or a failed login assigns a real status code.
     */
    int resultCode = -1;
    private final BroadcastReceiver usbPermissionReceiver = new CrossmatchPermissionReceiver(this);
    /**
     * Guards the unregister call in onDestroy, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Maneja el caso cuando el lector se desconecta o no se puede establecer conexión.
     * Finaliza la actividad con un resultado de error.
     */
    void reportDisconnected() {
        // Finishes through finishWithError, which does not close the reader. Callers that opened
        // it must close it first, as openReader's catch block does.
        resultCode = CrossmatchStatus.LECTOR_DESCONECTADO.getCode();
        resultMessage = CrossmatchStatus.LECTOR_DESCONECTADO.getMessage();
        finishWithError(resultCode, resultMessage);
    }

    /**
     * Open must come first, because the capability and description calls need an open reader. Any
     * SDK failure closes the reader and ends the activity as disconnected. Capture starts only
     * after the serial is stored.
     */
    protected void openReader() {
        try {
            reader.Open(Reader.Priority.EXCLUSIVE);
            reader.GetCapabilities();
            readerCapabilities = FingerprintUtil.getCapabilities(reader);
            readerDescription = reader.GetDescription();
            serialNumber = String.valueOf(readerDescription.serial_number);
            onReaderReady();
        } catch (UareUException e) {
            closeReader();
            reportDisconnected();
        }
    }

    /**
     * On ALL_OK, compresses rawImage to WSQ and attaches the raw pixels, their dimensions, the WSQ
     * buffer, wsqData and the serial. Any other code attaches only responseKey set to codeZero.
     * The shared extraKey and extraValue pair carries the serial on success and the zero response
     * on failure. The reader is closed before finish so the device is released.
     */
    public void finishWithResult(int error, String errorMessage) {
        Intent data = new Intent();
        data.putExtra(ApiConstants.coErrorKey, error);
        data.putExtra(ApiConstants.deErrorKey, errorMessage);
        String extraKey;
        String extraValue;
        if(error == CrossmatchStatus.ALL_OK.getCode()) {
            byte[] imageBuffeWsq = LoginUtils.toWsq(rawImage, imageWidth, imageHeight, qualityThreshold, wsqQuality, wsqRatio);
            data.putExtra(ApiConstants.responseKey, ApiConstants.codeOne);
            data.putExtra("height_bitmap", imageHeight);
            data.putExtra("width_bitmap", imageWidth);
            data.putExtra("bitmapforviewer", rawImage);
            data.putExtra("imagebufferwsq", imageBuffeWsq);
            data.putExtra(ApiConstants.templateBufferKey, wsqData);
            extraKey = ApiConstants.serialKey;
            extraValue = serialNumber;
        } else {
            extraKey = ApiConstants.responseKey;
            extraValue = ApiConstants.codeZero;
        }
        data.putExtra(extraKey, extraValue);
        setResult(android.app.Activity.RESULT_OK, data);
        closeReader();
        finish();
    }

    /**
     * Touches views, so it must run on the main thread and not on the capture thread.
     */
    public void refreshView() {
        fingerprintView.invalidate();
        fingerprintView.setImageBitmap(fingerBitmap);
        statusText.setText(statusMessage);
    }

    /**
     * Unlike finishWithResult, this leaves the reader untouched. It is also reached on a failed
     * login, before any reader exists.
     */
    public void finishWithError(int error, String errorMessage) {
        Intent data = new Intent();
        data.putExtra(ApiConstants.coErrorKey, error);
        data.putExtra(ApiConstants.deErrorKey, errorMessage);
        data.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
        setResult(android.app.Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Each call starts a new thread, so calling it twice runs two capture loops on the same
     * reader.
     */
    public void startCapture() {
        Thread mThread =  new Thread(new CrossmatchCaptureLoop(CrossmatchActivity.this));
        mThread.start();
    }

    // Se ejecuta cuando el lector está conectado y listo para capturar
    protected void onReaderReady() {
        startCapture();
    }

    // Solicita al usuario que seleccione un lector USB
    protected void selectReader() {
        Intent getReaderActivityIntent = new Intent(this, GetReaderActivity.class);
        getReaderActivityIntent.putExtra("device_name", deviceName);
        startActivityForResult(getReaderActivityIntent, REQUEST_CODE_SELECT_READER);
    }

    /**
     * Cancel and close sit in separate try blocks, so a failed cancel is only logged and Close is
     * still attempted. A null reader throws NullPointerException, which the outer catch logs.
     */
    public void closeReader() {
        try {
            closing = true;
            try {
                reader.CancelCapture();
            } catch (Exception e) {
                Log.w("CrossmatchActivity", "error during unInit crossmatch");
            }
            reader.Close();
        } catch (Exception e) {
            Log.w("CrossmatchActivity", "error during unInit crossmatch");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result means the picker ended without returning a device, and this is treated the
        // same as a disconnected reader.
        if (data == null) {
            reportDisconnected();
            return;
        }
        FingerprintUtil.release();
        deviceName = (String) data.getExtras().get("device_name");
        if (requestCode == REQUEST_CODE_SELECT_READER) {
            if (deviceName != null && !deviceName.isEmpty()) {
                Log.i("CrossmatchActivity", "Device: " + deviceName);
                try {
                    Context context = getApplicationContext();
                    reader = FingerprintUtil.getDeviceManager().connect(deviceName, context);
                    // The broadcast intent uses the same action as the filter below, so the
                    // permission answer reaches usbPermissionReceiver.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION"), 0);
                    IntentFilter filter = new IntentFilter("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION");
                    // The receiver is registered on the application context, and the flag records
                    // this so onDestroy unregisters it there.
                    context.registerReceiver(usbPermissionReceiver, filter);
                    receiverRegistered = true;
                    // Returns true when permission is already granted, and the reader is opened
                    // right away. Otherwise nothing opens until the permission broadcast arrives.
                    if (DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(context, mPermissionIntent, deviceName))
                        openReader();
                } catch (UareUException | DPFPDDUsbException e) {
                    reportDisconnected();
                }
            } else reportDisconnected();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        statusText = findViewById(R.id.textView1);
        fingerprintView = findViewById(R.id.imgFP);
        fingerImage = findViewById(R.id.imageDedo);

        // When there are no extras, nothing is validated or started, and the activity stays open
        // idle.
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            String user = extras.getString("user");
            String passwd = extras.getString("passwd");
            String idDedo = extras.getString("idDedo");
            LoginResult logRes = LoginUtils.validateLogin(user, passwd);
            if(logRes.getCode().equals(LoginResult.LOGIN_OK.getCode())) {
                BiometricHelper.setFingerDrawable(fingerImage, idDedo);
                // The picker starts asynchronously, so the prompt text is still set before the
                // picker appears.
                selectReader();
                statusText.setText("Coloque su dedo en el lector...");
            } else {
                resultMessage = logRes.getMessage();
                finishWithError(logRes.getCode(), resultMessage);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered on the application context, which outlives this activity.
        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(usbPermissionReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
