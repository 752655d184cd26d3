/*
 * Runs one fingerprint operation and reports its outcome to the caller through the activity
 * result. onCreate sets up the views and capture settings, then calls initialize. initialize
 * checks the user and password extras, registers a USB permission receiver and scans devices with
 * detectSensor. Only for the operation captureFingerprint does it open the reader with
 * connectMorpho and start runCapture. Capture runs in a static FingerprintSensor whose results
 * return through render, which posts an ImageUpdater to the UI thread to report and finish. A
 * failure before capture ends through finishWithResult with response codeZero and an error code.
 */
package com.lanrifen.bitel.morpho.cbm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.TemplateType;
import com.lanrifen.bitel.R;
import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BaseActivity;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.auth.LoginResult;
import com.lanrifen.bitel.auth.LoginUtils;
import com.lanrifen.bitel.config.SensorConfig;
import com.lanrifen.bitel.callback.CaptureConfig;
import com.lanrifen.bitel.callback.ImageRenderer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class ProcessBioActivity extends BaseActivity implements ImageRenderer {

    private MorphoDevice morphoDevice;
    private PendingIntent permissionIntent;
    private ImageView fingerprintView, fingerImageView;
    TextView messageView;
    private String operation;
    private CaptureConfig captureHelper;
    /**
     * ImageUpdater reads capturing and verifying to pick its branch; this class sets only
     * capturing.
     */
    boolean templateFlag, forceFlag, capturing = false, verifying = false;
    /**
     * Handed to startCapture as its quality argument, so it reaches both setTimeoutSeconds and the
     * sensor's startCapture.
     */
    private int templateType = TemplateType.MORPHO_PK_COMP.getCode();
    private boolean receiverRegistered = false;
    /**
     * status and message carry the latest outcome between detectSensor, connectMorpho and
     * runCapture; initialize and runCapture report them when they finish early.
     */
    private int status = 0;
    private String message = "";
    private boolean hasUsbPermission = false;
    /**
     * Holds the vendor id of the last USB device scanned, or -1 if none was listed.
     */
    int vendorId = - 1;
    /**
     * Set by connectMorpho from the first device name the SDK lists, and returned with a
     * successful capture.
     */
    String sensorName = "";
    /**
     * Static, so ImageUpdater and onDestroy reach the sensor through the class; runCapture
     * replaces it on each capture.
     */
    public static com.lanrifen.bitel.capture.FingerprintSensor fingerprintSensor;
    SharedPreferences preferences;

    /**
     * capturing is set before the sensor starts so that results arriving through render take
     * ImageUpdater's capture branch. An exception ends the activity with 19004.
     */
    private void startCapture(boolean bool, int quality, boolean isForceOn) {
        try {
            Log.i("ProcessBioActivity", "capture");
            capturing = true;
            captureHelper.setTimeoutSeconds(quality);
            captureHelper.setEnabled(isForceOn);
            captureHelper.setVerbose(bool);
            fingerprintSensor.startCapture(quality);
        } catch (Exception e) {
            Log.e("ProcessBioActivity", "capture", e);
            e.printStackTrace();
            // Clearing capturing means a render that still arrives afterwards only updates the
            // image.
            capturing = false;
            finishWithResult(19004, BiometricHelper.errorMessage(19004), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views and captureHelper must exist before initialize, because it can reach
        // runCapture and startCapture, which use them.
        setContentView(R.layout.activity_capture);
        preferences = getSharedPreferences("csp", MODE_PRIVATE);
        fingerprintView = (ImageView)findViewById(R.id.imgFP);
        messageView = (TextView)findViewById(R.id.textView1);
        captureHelper = new CaptureConfig();
        fingerImageView = (ImageView) findViewById(R.id.imageDedo);
        initialize();
    }

    /**
     * Either starts a capture or finishes with an error. The one exception is an operation other
     * than captureFingerprint with permission granted, which returns and leaves the activity open.
     */
    private void initialize() {
        Bundle extras = getIntent().getExtras();
        String user = null;
        String passwd = null;
        if(extras != null) {
            user = extras.getString("user");
            passwd = extras.getString("passwd");
            String fingerId = extras.getString("idDedo");
            BiometricHelper.setFingerDrawable(fingerImageView, fingerId);
        }
        LoginResult validacion = LoginUtils.validateLogin(user, passwd);
        // A failed login ends the activity with the login's own code and message before any
        // USB work starts. Without extras user and passwd stay null and the login refuses them, so
        // extras is never null past this point.
        if(!validacion.getCode().equals(LoginResult.LOGIN_OK.getCode())) {
            message = validacion.getMessage();
            int valor = validacion.getCode();
            finishWithResult(valor, message, null);
            return;
        }

        // The permission broadcast is created before detectSensor, which hands it to
        // requestPermission for each device found.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.morpho.cbm.USB_PERMISSION"), 0);
        IntentFilter filter = new IntentFilter("com.morpho.cbm.USB_PERMISSION");
        try {
            // A registration failure is only logged. receiverRegistered stays false, so
            // unregisterUsbReceiver skips the unregister.
            registerReceiver(usbPermissionReceiver, filter);
            receiverRegistered = true;
        } catch (Exception e) {
            receiverRegistered = false;
            Log.e("ProcessBioActivity", "Could not register receiver Action USB Permission " + e.getMessage());
        }
        logMessage("onCreate inicio");
        operation = extras.getString(ApiConstants.operationKey);
        logMessage("operation:"+ operation);
        detectSensor();
        // detectSensor leaves status at successCode whenever at least one device was listed. The
        // permission check therefore relies on hasUsbPermission, which holds the answer for the
        // last device scanned.
        if (status != ApiConstants.readerNotDetectedCode) {
            if(hasUsbPermission) {
                if (operation.compareTo("captureFingerprint")==0) {
                    connectMorpho();
                    runCapture();
                }
                return;
            }
            // Without permission, the permission error replaces the success status. With no
            // device, the not-detected status falls straight through to the finish below.
            status = ApiConstants.usbPermissionErrorCode;
        }
        message = BiometricHelper.errorMessage(status);
        finishWithResult(status, message, null);
    }

    private final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Captura", "onDestroy inicio");
        Log.i("Captura", "operation:"+operation);
        try {
            // closeDevice and interrupt run only once a capture thread exists; the receiver is
            // unregistered in either case.
            if(fingerprintSensor != null && fingerprintSensor.captureThread != null) {
                fingerprintSensor.closeDevice();
                fingerprintSensor.captureThread.interrupt();
            }
            unregisterUsbReceiver();
        } catch (Exception e) {
            Log.e("Captura", e.getMessage(), e);
        }
        Log.i("Captura", "onDestroy fin");
    }

    private void unregisterUsbReceiver() {
        // The flag keeps the receiver from being unregistered twice, or unregistered after its
        // registration failed.
        if (receiverRegistered) {
            unregisterReceiver(usbPermissionReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Captura", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Captura", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Any loss of focus, including a system dialog appearing, cancels the running capture,
        // once there is a sensor.
        if(!hasFocus && fingerprintSensor != null) {
            fingerprintSensor.cancelCapture();
        }
    }

    public void detectSensor() {
        logMessage("detectSensor inicio");
        // Starts from readerNotDetectedCode, so an empty device list returns with that status and
        // message.
        status = ApiConstants.readerNotDetectedCode;
        message = BiometricHelper.errorMessage(status);
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList;
        deviceList = manager.getDeviceList();
        if(deviceList.size() != 0) {
            logMessage("Obteniendo caracteristicas del sensor conectado ....");
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while(deviceIterator.hasNext()) {
                UsbDevice usbDevice = (UsbDevice)deviceIterator.next();
                // Permission is requested for every device before the hasPermission check below.
                // The answer arrives separately at UsbPermissionReceiver, so a device not yet
                // granted still reads as lacking permission here.
                manager.requestPermission(usbDevice, permissionIntent);
                logMessage("Vendor: " + usbDevice.getVendorId() + "\n");
                vendorId = usbDevice.getVendorId();
                // Only interface 0 is inspected and claimed.
                UsbInterface usbInterface = usbDevice.getInterface(0);
                logMessage("CountEndpoint: " + usbInterface.getEndpointCount() + "\n");
                // Vendor 5841 sets template type 2 in SensorConfig, and 8797 and 1947 set 1; any
                // other vendor leaves it unchanged.
                switch (vendorId) {
                    case 5841:
                        logMessage("Suprema Conectado\n");
                        SensorConfig.getInstance().setTemplateType(2);
                        break;
                    case 8797 :
                    case 1947 :
                        logMessage("Morpho Conectado\n");
                        SensorConfig.getInstance().setTemplateType(1);
                        break;
                }
                hasUsbPermission = manager.hasPermission(usbDevice);

                if(!hasUsbPermission) {
                    status = ApiConstants.usbPermissionErrorCode;
                    message = BiometricHelper.errorMessage(status);
                } else {
                    logMessage("Permission: " + Boolean.toString(hasUsbPermission) + "\n");
                    UsbDeviceConnection connection = manager.openDevice(usbDevice);
                    if(connection == null) {
                        logMessage("Error: Unable to establish connection: \n");
                    } else {
                        logMessage("Claims exclusive access to a UsbInterface: \n");
                        // Force true lets the claim detach a kernel driver holding the interface
                        // before the control transfers.
                        connection.claimInterface(usbInterface, true);
                        byte[] rawDes = connection.getRawDescriptors();
                        try {
                            byte[] raw = new byte[255];
                            // In a USB device descriptor, bytes 14 and 15 are the string indexes
                            // of the manufacturer and product names.
                            byte iMan = rawDes[14], iProd = rawDes[15];
                            // standard GET_DESCRIPTOR request (6) for a string descriptor (type 3 in the high byte)
                            int lengthR = connection.controlTransfer(UsbConstants.USB_ENDPOINT_XFER_CONTROL | UsbConstants.USB_DIR_IN,
                                    6,
                                    (3<<8) | iMan,
                                    0,
                                    raw, 255, 0);
                            // A string descriptor begins with its length and type bytes, so the
                            // text is the returned length minus 2, read as UTF-16LE. For example,
                            // a 12-byte reply yields 5 characters.
                            String Manufacturer = new String(raw, 2, lengthR - 2, "UTF-16LE");


                            int lengthP = connection.controlTransfer(UsbConstants.USB_ENDPOINT_XFER_CONTROL | UsbConstants.USB_DIR_IN,
                                    6,
                                    (3<<8) | iProd,
                                    0,
                                    raw, 255, 0);
                            String product = new String(raw, 2, lengthP - 2, "UTF-16LE");


                            logMessage("Manufacturer: " + Manufacturer + "\n");
                            logMessage("Product: " + product + "\n");
                            logMessage("Serial#: " + connection.getSerial() + "\n");
                            // The descriptors are only logged. runCapture later opens the reader
                            // separately through FingerprintSensor.open.
                            connection.close();
                        }
                        catch (UnsupportedEncodingException e) {
                            Log.e("ProcessBioActivity", "Exception", e);
                        }
                    }
                }
            }
            // Reached whenever the list was non-empty, whatever each device's permission, so a
            // permission error set in the loop is overwritten here.
            status = ApiConstants.successCode;
            message = BiometricHelper.errorMessage(status);
            logMessage("detectSensor fin");
        } else
            logMessage("No hay dispositivos conectados...");
    }

    /**
     * Every early exit goes through here. The result is RESULT_OK even for errors, so callers read
     * the outcome from coErrorKey and from responseKey, which is codeZero.
     */
    public void finishWithResult(int errorCode, String message, String response) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ApiConstants.coErrorKey, errorCode);
        returnIntent.putExtra(ApiConstants.deErrorKey, message);
        returnIntent.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void render(ImageView imageView, Bitmap bitmap, String message, boolean success, int code){
        // Posting to the UI thread makes the view updates and finish happen there, whatever thread
        // calls render.
        runOnUiThread(new ImageUpdater(this, imageView, bitmap, code, success, message));
    }
    public void logMessage(String mensaje){
        Log.i(ProcessBioActivity.class.toString(),mensaje);
    }

    /**
     * Opens the first device the SDK lists only to record it in SensorConfig, then closes it
     * again. A status of 0 on return means the reader was found and opened.
     */
    public void connectMorpho(){
        logMessage("morphoConnect inicio ");
        morphoDevice = new MorphoDevice();
        logMessage("otorgando permisos....");
        USBManager.getInstance().initialize(this, "com.morpho.morphosample.USB_ACTION");
        logMessage("despues de dar Permisos....");
        if( USBManager.getInstance().isDevicesHasPermission()) {
            logMessage("tiene permisos");
            logMessage("detectando lector");
            Integer numberOfDeviceNamesRead = new Integer(0);
            status = morphoDevice.initUsbDevicesNameEnum(numberOfDeviceNamesRead);
            if(status== 0){
                if(numberOfDeviceNamesRead.intValue() > 0) {
                    logMessage("listando dispositivos conectados");
                    // Only the first listed device name is used.
                    sensorName = morphoDevice.getUsbDeviceName(0);
                    logMessage ( "sensorName " + sensorName);
                    logMessage ("conectando lector");
                    status = morphoDevice.openUsbDevice(sensorName, 0);
                    if(status != 0){
                        logMessage ("coError:" + status);
                        message="Error al conectar al lector";
                        logMessage ( message);
                        SensorConfig.getInstance().setOpened(false);
                        return;
                    }
                    status = 0;
                    message="0:Conectado al Lector";
                    logMessage ( message );

                    SensorConfig.getInstance().setDeviceName(sensorName);
                    logMessage ("productDescriptor:" + morphoDevice.getProductDescriptor());
                    SensorConfig.getInstance().setDevice(morphoDevice);
                    SensorConfig.getInstance().setDeviceName(sensorName);
                    SensorConfig.getInstance().setOpened(true);
                    SensorConfig.getInstance().setTemplateType(1);
                    // The device is closed once its settings are stored; runCapture then opens the
                    // sensor separately.
                    morphoDevice.closeDevice();
                    logMessage("morphoConnect fin ");
                } else {
                    status = ApiConstants.readerNotDetectedCode;
                    message = BiometricHelper.errorMessage(status);
                    SensorConfig.getInstance().setOpened(false);
                    logMessage ("lector no conectado");
                    SensorConfig.getInstance().setOpened(false);
                }
            } else {
                status = ApiConstants.readerNotDetectedCode;
                message = BiometricHelper.errorMessage(status);
                logMessage("lector no conectado");
                SensorConfig.getInstance().setOpened(false);
            }
        } else {
            status = ApiConstants.usbPermissionErrorCode;
            message = BiometricHelper.errorMessage(status);
            logMessage("no tiene permisos");
            USBManager.getInstance().initialize(this, "com.morpho.morphosample.USB_ACTION");
        }
    }

    public void runCapture(){

        Log.i("ProcessBioActivity", "OPERATION_CAPTURE:");
        // A new sensor replaces the static one on each call, built with this activity as its
        // ImageRenderer.
        fingerprintSensor = new com.lanrifen.bitel.capture.FingerprintSensor(this);
        int ret = 0;
        ret = fingerprintSensor.open(this);
        Log.i("ProcessBioActivity", "fpSensorCap.open:ret" + ret);

        fingerprintView.setVisibility(View.VISIBLE);
        // Capture starts with forceFlag and templateFlag reset to false, which startCapture passes
        // on as verbose and enabled.
        if( ret == 0) {
            fingerprintSensor.setImageView(fingerprintView);
            forceFlag = false;
            templateFlag = false;
            startCapture(forceFlag, templateType, templateFlag);
        } else {
            // The reported code is the status left by connectMorpho, or ret when that connected.
            if (status == 0)
                status = ret;
            message = BiometricHelper.errorMessage(status);
            finishWithResult(status, message, null);
            Log.i("Captura", "capture fin");
        }
    }

}
