/*
 * Handles the permission broadcast requested by the activity's device scan. It unregisters itself
 * on the first broadcast it gets, then logs either the denial or, when permission is granted, the
 * device's vendor and product IDs. Without appContext it does nothing.
 */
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

	UsbPermissionReceiver(BioMiniActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context,
			Intent intent) {
		if (BioMiniActivity.appContext != null) {
			// Unregistering here is why the activity's onDestroy catches IllegalArgumentException.
			BioMiniActivity.appContext .unregisterReceiver(this);
			String action = intent.getAction();
			if ("com.android.biomini.USB_PERMISSION".equals(action))
				synchronized (this) {
					// The device extra may be absent, so the granted branch checks for null before
					// logging.
					UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
					if (!intent.getBooleanExtra("permission",
							false)) {
						Log.e("BioMini",
								"mUsbReceiver.onReceive() permission denied for device "
										+ device);
					} else {
						if (device != null) {
							this.activity.logInfo("Vendor ID : "
									+ device.getVendorId() + "\n");
							this.activity.logInfo("Product ID: "
									+ device.getProductId() + "\n");
						} else
							Log.e("BioMini",
									"mUsbReceiver.onReceive() Device is null");
					}

				}
		}
	}
}
