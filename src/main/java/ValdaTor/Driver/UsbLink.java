/*
 * Owns one Android USB connection to a reader. open checks permission, opens the device, claims
 * interface 0 and finds its bulk IN endpoint; close releases the interface and the connection.
 * Each transfer and query checks the connection first, so before open or after close they report
 * failure or null without calling Android. Control transfers give 0 on success and 2 on failure,
 * while bulkRead passes through Android's byte count.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The drivers' USB link to one reader, over Android's UsbDeviceConnection. Control transfers give
 * 0 on success and 2 on failure; bulkRead gives the bytes read, or a negative count on failure.
 */
public class UsbLink {
    /**
     * The timeout, in milliseconds, for every control and bulk transfer.
     */
    static final int TIMEOUT_MS = 5000;

    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkIn;

    public UsbLink(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** Opens the reader and claims its interface: 0, or 2 without permission or connection. */
    public long open() {
        // Calling open again on an open link does nothing and returns 0.
        if (connection != null) {
            return 0L;
        }
        // Permission must already have been granted, because open never asks for it.
        if (!manager.hasPermission(device)) {
            return 2L;
        }
        usbInterface = device.getInterface(0);
        connection = manager.openDevice(device);
        // A failed claim leaves connection null, so later transfers report failure and the next
        // open tries again from the start.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            connection = null;
            return 2L;
        }
        // Keeps the last bulk IN endpoint on the interface. With none, bulkIn is not set and
        // bulkRead returns -1.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn = endpoint;
            }
        }
        return 0L;
    }

    public void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (connection == null) {
            return 2L;
        }
        // Android returns a byte count or a negative value. Every count of zero or more, including
        // 0 for a request with no data, becomes 0.
        return connection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT_MS) < 0 ? 2L : 0L;
    }

    public long bulkRead(int length, byte[] buffer) {
        if (connection == null || bulkIn == null) {
            // -1 when the link is not open or has no bulk IN endpoint.
            return -1L;
        }
        // bulkTransfer's result is returned unchanged: the bytes read, or a negative value on
        // failure or timeout.
        return connection.bulkTransfer(bulkIn, buffer, length, TIMEOUT_MS);
    }

    /** The reader's raw USB descriptors, or null when it is not open. */
    public byte[] getRawDescriptors() {
        return connection == null ? null : connection.getRawDescriptors();
    }

    public String getSerial() {
        return connection == null ? null : connection.getSerial();
    }
}
