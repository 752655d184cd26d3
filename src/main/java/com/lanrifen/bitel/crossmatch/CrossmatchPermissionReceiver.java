/*
 * Reacts to the USB permission broadcast for the reader. A grant that carries a device extra makes
 * the activity open the reader, and a denial is reported as a disconnect. Broadcasts with any
 * other action are ignored.
 */
package com.lanrifen.bitel.crossmatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Handles the reply to the USB permission request for the reader.
 */
class CrossmatchPermissionReceiver extends BroadcastReceiver 
{
    final CrossmatchActivity activity;

	CrossmatchPermissionReceiver(CrossmatchActivity activity)
    {
        this.activity = activity;
    }
@Override
public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	// Calling equals on the constant means a null action is simply ignored.
	if ("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION".equals(action)) {
	   // Locks on the receiver so that two permission replies are handled one at a time.
	   synchronized (this) {
	        UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	        // A missing grant extra counts as denied. A grant without a device extra does nothing.
	        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	            if(device != null){
	               activity.openReader();
	            }
	        }
	        else {
				// A denial is reported the same way as a disconnected reader.
				activity.reportDisconnected();
	        }
	   }
	}
}
};
