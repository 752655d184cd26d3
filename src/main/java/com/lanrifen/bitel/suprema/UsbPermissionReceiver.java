package com.lanrifen.bitel.suprema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

/*
 * Receives the result of the USB permission request.
 */
class UsbPermissionReceiver extends BroadcastReceiver {
	final BioMiniActivity activity;

	UsbPermissionReceiver(BioMiniActivity sampleActivity) {
		this.activity = sampleActivity;
	}

	public void onReceive(Context paramAnonymousContext,
			Intent paramAnonymousIntent) {
		// The receiver unregisters itself on the first broadcast. When several devices get
		// requests, only the first reply is seen. It only logs and never resumes the activity's
		// device search. With a null appContext it does nothing and stays registered.
		if (BioMiniActivity.appContext != null) {
			BioMiniActivity.appContext .unregisterReceiver(this);
			String str = paramAnonymousIntent.getAction();
			if ("com.android.biomini.USB_PERMISSION".equals(str))
				synchronized (this) {
					UsbDevice localUsbDevice = (UsbDevice) paramAnonymousIntent.getParcelableExtra("device");
					if (!paramAnonymousIntent.getBooleanExtra("permission",
							false)) {
						Log.e("BioMini",
								"mUsbReceiver.onReceive() permission denied for device "
										+ localUsbDevice);
					} else {
						if (localUsbDevice != null) {
							this.activity.logInfo("Vendor ID : "
									+ localUsbDevice.getVendorId() + "\n");
							this.activity.logInfo("Product ID: "
									+ localUsbDevice.getProductId() + "\n");
						} else
							Log.e("BioMini",
									"mUsbReceiver.onReceive() Device is null");
					}

				}
		}
	}
}
