package com.digitalpersona.uareu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import standin.FingerImages;

/**
 * Stand-in for the U.are.U SDK's reader (not to be had here): one attached Crossmatch reader,
 * opened over Android's UsbManager when it has permission. A capture takes the next finger image at
 * the reader's 357x392 with its quality on 0..100; with no finger it waits for the timeout (or, for
 * -1, until cancelled).
 */
public class Reader {
    static final int WIDTH = 357;
    static final int HEIGHT = 392;
    static final int RESOLUTION = 500;

    public enum Priority {
        EXCLUSIVE
    }

    public enum ImageProcessing {
        IMG_PROC_DEFAULT
    }

    public enum CaptureQuality {
        GOOD, TIMED_OUT, CANCELED, NO_FINGER
    }

    public static class Capabilities {
        public final int[] resolutions = {RESOLUTION};
    }

    public static class Description {
        public final String name;
        public final String serial_number;

        Description(String name, String serialNumber) {
            this.name = name;
            this.serial_number = serialNumber;
        }
    }

    public static class CaptureResult {
        public final CaptureQuality quality;
        public final Fid image;

        CaptureResult(CaptureQuality quality, Fid image) {
            this.quality = quality;
            this.image = image;
        }
    }

    private final Context context;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private volatile boolean cancelled;

    Reader(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    public Description GetDescription() {
        return new Description(device.getProductName() + " " + device.getSerialNumber(), device.getSerialNumber());
    }

    public void Open(Priority priority) throws UareUException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            throw new UareUException(96075797, "no USB permission for " + device.getDeviceName());
        }
        connection = manager.openDevice(device);
        if (connection == null || !connection.claimInterface(device.getInterface(0), true)) {
            connection = null;
            throw new UareUException(96075807, "cannot open " + device.getDeviceName());
        }
    }

    public Capabilities GetCapabilities() throws UareUException {
        checkOpen();
        return new Capabilities();
    }

    public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout)
            throws UareUException {
        checkOpen();
        cancelled = false;
        // Format, processing and resolution are not used, so the image is always the raw 357x392
        // pixels; the U.are.U reader delivers the image in the format, processing and resolution
        // asked for.
        byte[] finger = FingerImages.next(WIDTH, HEIGHT);
        if (finger != null) {
            return new CaptureResult(CaptureQuality.GOOD,
                    new Fid(new Fid.Fiv(finger, WIDTH, HEIGHT, FingerImages.quality(finger, WIDTH, HEIGHT))));
        }
        long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (!cancelled && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                cancelled = true;
            }
        }
        return new CaptureResult(cancelled ? CaptureQuality.CANCELED : CaptureQuality.TIMED_OUT, null);
    }

    public void CancelCapture() throws UareUException {
        checkOpen();
        cancelled = true;
    }

    public void Close() throws UareUException {
        checkOpen();
        connection.close();
        connection = null;
    }

    private void checkOpen() throws UareUException {
        if (connection == null) {
            throw new UareUException(96075796, "reader not open");
        }
    }
}
