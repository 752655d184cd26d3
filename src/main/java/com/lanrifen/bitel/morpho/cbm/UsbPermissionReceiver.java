/*
 * Receives the answer to the USB permission requests that detectSensor sends through the
 * activity's PendingIntent. It only logs: a grant with a device writes a line through the
 * activity, and a denial is logged as an error. The activity's permission state is not changed.
 */
package com.lanrifen.bitel.morpho.cbm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

class UsbPermissionReceiver extends BroadcastReceiver {
    final ProcessBioActivity activity;

    UsbPermissionReceiver(ProcessBioActivity captureActivity) {
        activity = captureActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.morpho.cbm.USB_PERMISSION".equals(intent.getAction())) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(device != null){
                        activity.logMessage("call method to set up device communication");
                    }
                } else {
                    Log.e("ProcessBioActivity", "permission denied for device " + device);
                }
            }
        }
    }
}
