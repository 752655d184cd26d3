package com.lanrifen.bitel.suprema;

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

import com.android.biomini.BioMiniAndroid;
import com.lanrifen.bitel.R;
import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.auth.LoginResult;
import com.lanrifen.bitel.auth.LoginUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Activity that checks the caller's login, opens the reader and runs one capture. Every outcome
 * returns RESULT_OK, with the code and message carried in extras.
 */
public class BioMiniActivity extends Activity implements CaptureListener {
	private final boolean enabled = false;

	
    private int errorCode = -1;
    private String errorMessage = "";

	TextView statusText;
	/**
	 * Static, so the SDK handle, context and USB manager are shared. They are set by each onCreate
	 * that finds bioMini null, which onDestroy leaves it.
	 */
	static Context appContext = null;
	static BioMiniAndroid bioMini = null;
	private static UsbManager usbManager = null;
	private boolean permissionRequested;
	ImageView fingerImage;
	FingerCapture capture;
	public Thread captureThread;
	String serialNumber;
	boolean captureRunning;


    private enum TemplateType {
        SUPREMA, ISO, ANSI
    }
    TemplateType templateType = TemplateType.ANSI;
    private boolean initialized = false;
    private ImageView fingerFrame;


	/**
	 * Logs the result of the USB permission request.
	 */
	private final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(
			this);

	/*
	 * Find USB devices.
	 */
	private void findUsbDevices() {
		// Requests permission for each attached device. errorCode ends at success only if a
		// supported reader already has permission and initializes; other devices are passed over.
		// Any other outcome finishes the activity with an error. With a null usbManager, errorCode
		// stays -1, so no capture starts.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(
				appContext, 0, new Intent("com.android.biomini.USB_PERMISSION"), 0);

		appContext.registerReceiver(usbReceiver, new IntentFilter(
				"com.android.biomini.USB_PERMISSION"));
		permissionRequested = true;

		if (usbManager != null) {
			HashMap deviceList = usbManager.getDeviceList();

            logInfo("1.1) devList size:" + deviceList.size());

			// An empty device list skips the loop and finishes with readerNotDetectedCode.
			if (deviceList.size() > 0) {

				Iterator deviceIterator = deviceList.values()
						.iterator();

				while (true) {
					// The loop returns once every device has been checked and a reader was
					// initialized. A break instead falls through to readerNotDetectedCode below.
					if (!deviceIterator.hasNext()) {
						if (errorCode != 0)
							break;
						return;
					}
					// 0x0406 and 0x0407 are product ids 1030 and 1031, the ids FingerCapture maps
					// to image sizes.
					UsbDevice device = (UsbDevice) deviceIterator.next();
                    logInfo("1.2) Found device: VendorId"
							+ device.getVendorId() + " ProductId="
							+ device.getProductId() + " "
							+ String.format("%04X:%04X", device
									.getVendorId(),
									device.getProductId()));

					// The answer arrives later in UsbPermissionReceiver, so hasPermission below
					// only sees permission already granted.
					usbManager.requestPermission(device,
							permissionIntent);

					// any device other than a supported reader is passed over
					if (device.getVendorId() != 0x16d1
							|| (device.getProductId() != 0x0407 && device
									.getProductId() != 0x0406)) {
						continue;
					}

					logInfo("Device under: "
							+ device.getDeviceName());


					if (!usbManager.hasPermission(device)) {
						errorCode = ApiConstants.usbPermissionErrorCode;
						errorMessage = BiometricHelper.errorMessage( errorCode);
						finishWithResult(errorCode,errorMessage);
						return;
					}

					logInfo("device has permission...");
					errorCode = bioMini.UFA_FindDevice();
					logInfo("UFA_FindDevice coError: "+ BiometricHelper.errorMessage(errorCode));

					// A negative result breaks out and is reported as readerNotDetectedCode, not
					// as the SDK code.
					if (errorCode < 0) {
						break;
					}
					errorCode = ApiConstants.successCodeDefault;
					initDevice();
				}

			}
			errorCode = ApiConstants.readerNotDetectedCode;
			errorMessage = BiometricHelper.errorMessage( errorCode);
			finishWithResult(errorCode,errorMessage);
		}

	}



	/**
	 * The failure is carried in coErrorKey and deErrorKey with responseKey codeZero. The reader is
	 * released before finishing.
	 */
	public void finishWithResult(int code, String message) {
		Intent data = new Intent();
		data.putExtra(ApiConstants.coErrorKey, code);
		data.putExtra(ApiConstants.deErrorKey, message);
		data.putExtra(ApiConstants.responseKey, ApiConstants.codeZero);
		setResult(RESULT_OK, data);
		shutdownDevice();
		finish();


	}

	private void initDevice() {
		logInfo("initDevice():");

		errorCode = bioMini.UFA_Init();
		logInfo("UFA_Init "+BiometricHelper .errorMessage(errorCode));

		// -201: the module was already initialized
		if ((errorCode == -201))
			errorCode = 0;
		else if (errorCode < 0) {
			errorCode = ApiConstants.readerNotDetectedCode;
			errorMessage = BiometricHelper .errorMessage(errorCode);
			finishWithResult(errorCode,errorMessage);
			return;
		}


		// Parameters, template type and serial are set only after a successful or repeated init.
		// The serial goes into the success result.
		if (errorCode == 0) {
            bioMini.UFA_SetParameter(203, 7);
            bioMini.UFA_SetParameter(201,
					11000);
            bioMini.UFA_SetParameter(302, 4);
            bioMini.UFA_SetParameter(301, 0);

            // Only ANSI selects a template type here; other values keep the SDK's own setting.
            if (templateType == TemplateType.ANSI)
                bioMini.UFA_SetTemplateType(2003);
			serialNumber = bioMini.UFA_GetSerialNumber();
			errorMessage = BiometricHelper .errorMessage(errorCode);
		}
        
        logInfo("UFA_Init res: "+ errorMessage+" Serial: "+serialNumber);
    }

	/*
	 * Cleanup.
	 */
	private void cleanup() {

	}


	@Override
	public void onWindowFocusChanged(boolean paramBoolean) {
		super.onWindowFocusChanged(paramBoolean);
		logInfo("onWindowFocusChanged paramBoolean" + paramBoolean);
		// Losing focus ends the capture loop, because abortCapture clears the flag. Regaining
		// focus does not restart it.
		if (!paramBoolean) {
			if (capture != null)
				capture.abortCapture();

			if (captureThread != null) {
				logInfo("interrumpiendo threadSgf..");
				captureThread.interrupt();
				captureRunning=false;
			}
		}
	}





	@Override
	protected void onCreate(Bundle paramAnonymousBundle) {
		super.onCreate(paramAnonymousBundle);

		setContentView(R.layout.activity_capture);

		statusText = (TextView) findViewById(R.id.textView1);
		fingerImage = (ImageView) findViewById(R.id.imgFP);
		fingerFrame = (ImageView) findViewById(R.id.imageDedo);

		Bundle extras = getIntent().getExtras();

		// Without extras username and password stay null, and the login refuses them.
		String username = null;
		String password = null;
		String idDedo = null;
		if (extras != null) {
			username = extras.getString("user");
			password = extras.getString("passwd");
			idDedo = extras.getString("idDedo");

	        Log.i("BioMini","idDedo:======================================================>"+ idDedo);
		}

		LoginResult shouldStartCapture = LoginUtils.validateLogin(username, password);

		// A failed login finishes with the login result's code before the reader is touched.
		if (!shouldStartCapture.getCode().equals(LoginResult.LOGIN_OK.getCode())) {
			this.errorMessage = shouldStartCapture.getMessage();
			finishWithResult(shouldStartCapture.getCode(), this.errorMessage);
			return;
		}

		BiometricHelper.setFingerDrawable(fingerFrame, idDedo);



		// Initialize the connection between UFScanner and this application.

		logInfo("mBioMiniHandle is null? " + bioMini);

		if (bioMini == null) {
			bioMini = new BioMiniAndroid(this);
			appContext = getApplicationContext();
			usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		}

		findUsbDevices();

		Log.i("BioMini",  "coError before startCaptureSuprema :"+errorCode);
		// The capture thread starts only when the device search left errorCode at 0.
		if (errorCode == 0)
			startCaptureThread();
			
			
				
	};

	public void logInfo(String text) {
		Log.i("BioMini", text);		
	}
	
	/*
	 * Start capture thread.
	 */
	public void startCaptureThread() {
		captureThread = new CaptureThread(this);
		captureThread.start();
	}

	
	public void shutdownDevice() {
		if (bioMini != null) {
			
			// A running capture is aborted before uninitializing.
			if (bioMini.UFA_IsCapturing()){
				bioMini.UFA_AbortCapturing();
				
			}
			
			
			bioMini.UFA_Uninit();
			initialized = false;
		}
	}

    @Override

    protected void onDestroy() {

        super.onDestroy();
        
		// After finishWithResult this uninitializes a second time, following the call in
		// shutdownDevice. The handle is bound to this instance, so the next onCreate makes its own.
		if (bioMini != null)
			bioMini.UFA_Uninit();
		bioMini = null;

		// The permission receiver unregisters itself on its first broadcast; one that got none is
		// still registered.
		if (permissionRequested) {
			permissionRequested = false;
			try {
				appContext.unregisterReceiver(usbReceiver);
			} catch (IllegalArgumentException e) {
				logInfo("usbReceiver already unregistered");
			}
		}

		cleanup();

	}

	@Override
	public void onCaptureUpdate(ImageView v, Bitmap bmp, String message,
								boolean resultCapture, long captureError) {
		// Called from the capture thread, so view work is posted to the UI thread.
		runOnUiThread(new UiUpdater(BioMiniActivity.this,bmp, v, captureError, message, resultCapture));
	}
}
