package com.morpho.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MorphoSmart SDK's USB helper (not to be had here): finds the attached Morpho
 * readers (vendor 0x079b or 0x225d) on Android's UsbManager and asks permission for them.
 */
public class USBManager {
    private static final USBManager instance = new USBManager();
    private Context context;

    public static USBManager getInstance() {
        return instance;
    }

    /** Keeps the context and asks permission for each Morpho reader that has none yet. */
    public void initialize(Context context, String action) {
        this.context = context.getApplicationContext();
        UsbManager manager = usbManager();
        for (UsbDevice device : getMorphoDevices()) {
            if (!manager.hasPermission(device)) {
                manager.requestPermission(device, PendingIntent.getBroadcast(this.context, 0, new Intent(action), 0));
            }
        }
    }

    /** True when every attached Morpho reader has USB permission. */
    public boolean isDevicesHasPermission() {
        for (UsbDevice device : getMorphoDevices()) {
            if (!usbManager().hasPermission(device)) {
                return false;
            }
        }
        return true;
    }

    public UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbDevice> getMorphoDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        if (context != null) {
            for (UsbDevice device : usbManager().getDeviceList().values()) {
                if (device.getVendorId() == 0x079b || device.getVendorId() == 0x225d) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }
}
