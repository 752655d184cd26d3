package standin.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in for the fingerprint readers plugged into the device (none can be had here): each
 * named kind becomes a USB device in Robolectric's UsbManager, with its vendor and product id, one
 * interface with a bulk IN endpoint, a serial, and USB permission granted or (with ":denied") not.
 */
public final class Readers {

    /** One attached reader: what its USB descriptors answer. */
    public static final class Reader {
        public final String kind;
        public final int vendorId;
        public final int productId;
        public final int bcdDevice;
        public final String manufacturer;
        public final String product;
        public final String serial;
        public final boolean granted;

        Reader(String kind, int vendorId, int productId, int bcdDevice, String manufacturer, String product,
               String serial, boolean granted) {
            this.kind = kind;
            this.vendorId = vendorId;
            this.productId = productId;
            this.bcdDevice = bcdDevice;
            this.manufacturer = manufacturer;
            this.product = product;
            this.serial = serial;
            this.granted = granted;
        }
    }

    private static final Map<String, Reader> attached = new LinkedHashMap<>();

    private Readers() {
    }

    /**
     * Attaches the readers named in spec (comma-separated: morpho, suprema1030, suprema1031, fdu06,
     * fdu07, crossmatch, each optionally with ":denied"), after detaching those attached before.
     */
    public static synchronized void attach(String spec) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ShadowUsbManager usb = Shadow.extract(manager);
        for (UsbDevice device : manager.getDeviceList().values()) {
            usb.removeUsbDevice(device);
        }
        attached.clear();
        if (spec == null) {
            return;
        }
        for (String item : spec.split(",")) {
            String name = item.trim();
            if (name.isEmpty()) {
                continue;
            }
            boolean granted = !name.endsWith(":denied");
            String kind = granted ? name : name.substring(0, name.length() - ":denied".length());
            int n = attached.size() + 1;
            String deviceName = String.format("/dev/bus/usb/001/%03d", n + 1);
            String serial = String.format("%s-%04d", kind.toUpperCase(), n);
            Reader reader;
            switch (kind) {
                case "morpho":
                    reader = new Reader(kind, 0x079b, 0x0047, 0x0100, "Morpho", "MSO fingerprint reader", serial, granted);
                    break;
                case "suprema1030":
                    reader = new Reader(kind, 0x16d1, 0x0406, 0x0100, "Suprema", "BioMini reader", serial, granted);
                    break;
                case "suprema1031":
                    reader = new Reader(kind, 0x16d1, 0x0407, 0x0100, "Suprema", "BioMini reader", serial, granted);
                    break;
                case "fdu06":
                    reader = new Reader(kind, 0x1162, 0x2201, 0x2201, "ValdaTor", "FDU06 reader", serial, granted);
                    break;
                case "fdu07":
                    reader = new Reader(kind, 0x1162, 0x2203, 0x2203, "ValdaTor", "FDU07 reader", serial, granted);
                    break;
                case "crossmatch":
                    reader = new Reader(kind, 0x05ba, 0x000a, 0x0100, "Crossmatch", "U.are.U reader", serial, granted);
                    break;
                default:
                    throw new IllegalArgumentException("unknown reader kind: " + kind);
            }
            attached.put(deviceName, reader);
            usb.addOrUpdateUsbDevice(device(deviceName, reader), granted);
        }
    }

    /** The reader attached under this device name, or null. */
    public static synchronized Reader get(String deviceName) {
        return attached.get(deviceName);
    }

    private static UsbDevice device(String deviceName, Reader reader) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // This reader gives the serial to any package, even for a reader attached with ":denied";
        // on Android the serial is refused to a package without USB permission.
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return reader.serial;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        return new UsbDevice.Builder(deviceName, reader.vendorId, reader.productId, 0, 0, 0, reader.manufacturer,
                reader.product, "1.00", new UsbConfiguration[] {configuration}, reader.serial,
                false, false, false, false, false).build(serialReader);
    }
}
