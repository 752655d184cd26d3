package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * Stand-in for the U.are.U SDK (not to be had here): the Crossmatch readers (vendor 0x05ba)
 * attached to Android's UsbManager.
 */
public class ReaderCollection extends ArrayList<Reader> {
    private final Context context;

    ReaderCollection(Context context) {
        this.context = context;
    }

    public void GetReaders() {
        clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == 0x05ba) {
                add(new Reader(context, device));
            }
        }
    }
}
