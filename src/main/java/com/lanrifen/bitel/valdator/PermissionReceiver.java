/*
 * Receives the USB permission broadcast requested in JSGDActivity.init and only logs the result:
 * vendor and product IDs when granted, an error when denied or when no device is attached. It
 * never starts capture; init decides that from hasPermission.
 */
package com.lanrifen.bitel.valdator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

class PermissionReceiver extends BroadcastReceiver {
	final JSGDActivity activity;

	PermissionReceiver(JSGDActivity jsgdActivity) {
		this.activity = jsgdActivity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (JSGDActivity.ACTION_USB_PERMISSION.equals(action)) {
			synchronized (this) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A broadcast without the granted extra is treated as a denial.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (device != null) {
						activity.logMessage("Vendor ID : " + device.getVendorId() + "\n");
						activity.logMessage("Product ID: " + device.getProductId() + "\n");
					} else {
						Log.e("ValdaTor USB", "mUsbReceiver.onReceive() Device is null");
					}
				} else {
					Log.e("ValdaTor USB", "mUsbReceiver.onReceive() permission denied for device " + device);
				}
			}
		}
	}
}
