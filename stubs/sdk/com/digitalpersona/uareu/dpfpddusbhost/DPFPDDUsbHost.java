package com.digitalpersona.uareu.dpfpddusbhost;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;


/**
 * Stand-in for the U.are.U SDK's USB host helper (not to be had here): finds the reader of that
 * name on Android's UsbManager; true when it already has permission, otherwise it asks for it.
 */
public class DPFPDDUsbHost {

    public static boolean DPFPDDUsbCheckAndRequestPermissions(Context context, PendingIntent permissionIntent,
                                                              String readerName) throws DPFPDDUsbException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x05ba
                    && readerName.equals(device.getProductName() + " " + device.getSerialNumber())) {
                if (manager.hasPermission(device)) {
                    return true;
                }
                manager.requestPermission(device, permissionIntent);
                return false;
            }
        }
        throw new DPFPDDUsbException("no reader named " + readerName);
    }
}
