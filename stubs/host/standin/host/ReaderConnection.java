package standin.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.FingerImages;

/**
 * Host stand-in for the readers' USB side (no reader can be had here): a shadow of
 * UsbDeviceConnection that answers the attached reader's standard device descriptor, its string
 * descriptors (GET_DESCRIPTOR, UTF-16LE), its serial and interface claims. A ValdaTor reader also
 * takes register writes and vendor commands, answers status reads and memory reads (a blank
 * memory), and streams raw frames over bulk IN made from the finger on its glass, laid out so that
 * its driver's processed frame is that finger image (see ValdaTorNatives).
 */
@Implements(UsbDeviceConnection.class)
public class ReaderConnection {
    @RealObject
    UsbDeviceConnection real;
    private byte[] frame;
    private int framePosition;

    Readers.Reader reader() {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        return device == null ? null : Readers.get(device.getDeviceName());
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        Readers.Reader reader = reader();
        if (reader == null) {
            return null;
        }
        // Only the 18-byte device descriptor is returned; on Android the raw descriptors also hold
        // the configuration, interface and endpoint descriptors that follow it.
        return new byte[] {
                18, 1, 0x00, 0x02, 0, 0, 0, 64,
                (byte) reader.vendorId, (byte) (reader.vendorId >> 8),
                (byte) reader.productId, (byte) (reader.productId >> 8),
                (byte) reader.bcdDevice, (byte) (reader.bcdDevice >> 8),
                1, 2, 3, 1};
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        Readers.Reader reader = reader();
        if (reader == null) {
            return -1;
        }
        if ((requestType & 0x80) != 0 && request == 6 && (value >> 8) == 3) {
            return stringDescriptor(reader, value & 0xFF, buffer, offset, length);
        }
        if (reader.vendorId != 0x1162) {
            return -1;
        }
        if ((requestType & 0x80) != 0) {
            // Memory (request 8) reads blank; a status read (request 22) answers 0, ready.
            Arrays.fill(buffer, offset, offset + length, request == 8 ? (byte) 0xFF : 0);
            return length;
        }
        if (request == 1 || request == 3) {
            // A capture mode: the bulk reads that follow start a new frame.
            frame = null;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Readers.Reader reader = reader();
        // A bulk write to an OUT endpoint answers -1 here, so nothing sent over bulk reaches the
        // reader.
        if (reader == null || reader.vendorId != 0x1162 || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return -1;
        }
        if (frame == null || framePosition >= frame.length) {
            frame = reader.productId == 0x2201 ? ValdaTorNatives.Fdu06.rawFrame(FingerImages.current())
                    : ValdaTorNatives.Fdu07.rawFrame(FingerImages.current());
            framePosition = 0;
        }
        int count = Math.min(length, frame.length - framePosition);
        System.arraycopy(frame, framePosition, buffer, offset, count);
        framePosition += count;
        return count;
    }

    private static int stringDescriptor(Readers.Reader reader, int index, byte[] buffer, int offset, int length) {
        byte[] text;
        switch (index) {
            case 0:
                text = new byte[] {0x09, 0x04};
                break;
            case 1:
                text = reader.manufacturer.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 2:
                text = reader.product.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 3:
                text = reader.serial.getBytes(StandardCharsets.UTF_16LE);
                break;
            default:
                return -1;
        }
        int size = Math.min(length, text.length + 2);
        byte[] descriptor = new byte[text.length + 2];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(text, 0, descriptor, 2, text.length);
        System.arraycopy(descriptor, 0, buffer, offset, size);
        return size;
    }

    @Implementation
    protected String getSerial() {
        Readers.Reader reader = reader();
        return reader == null ? null : reader.serial;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Claims and releases succeed for any interface whenever the reader is attached, and force
        // is ignored; on Android a claim can fail, for example while another holds the interface.
        return reader() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return reader() != null;
    }

    /**
     * Closing does nothing here, so later transfers keep answering; on Android close releases the
     * connection.
     */
    @Implementation
    protected void close() {
    }
}
