package com.lanrifen.bitel.crossmatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Receptor de broadcast que gestiona los permisos USB para el lector de huellas.
 * Cuando el usuario concede o deniega el permiso, este receptor lo gestiona.
 */
class UsbPermissionReceiver extends BroadcastReceiver {
    final CrossmatchActivity activity;

    UsbPermissionReceiver(CrossmatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Solo procesamos intents con nuestra acción personalizada.
        if ("com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION".equals(action)) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant flag counts as a denial. A grant with no device does nothing:
                // the reader is not opened and no denial is reported.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        // Permiso concedido: conectar al lector
                        activity.openReader();
                    }
                } else {
                    // Permiso denegado
                    activity.reportDisconnected();
                }
            }
        }
    }
}
