package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.SensorBase;
import ValdaTor.Driver.UsbLink;
import standin.FingerImages;
import standin.Templates;

/**
 * Stand-in for the ValdaTor SDK's entry point (not to be had here), under the obfuscated names its
 * callers use. It hands on to the project's own drivers: the attached reader's product id picks
 * Fdu06ISensor (0x2201) or Fdu07ISensor (0x2203), which opens the reader over its USB link and
 * delivers every image. Each image asked for puts the next finger on the reader. Quality is the
 * image's own on 0..100; templates are ANSI 378 from SourceAFIS.
 */
public class JSGFPLib {
    static final long ERROR_NONE = 0L;
    static final long ERROR_INVALID_PARAM = 3L;
    static final long ERROR_DEVICE_NOT_FOUND = 55L;
    static final long ERROR_FUNCTION_FAILED = 1L;
    static final int MAX_TEMPLATE_SIZE = 1562;

    private final UsbManager manager;
    private UsbDevice device;
    private SensorBase sensor;
    private int width;
    private int height;

    public JSGFPLib(UsbManager manager) {
        this.manager = manager;
    }

    public String Version() {
        return "stand-in 1.0";
    }

    /** Init: finds the attached ValdaTor reader (255 is auto-detect) and makes its driver; 55 when none. */
    public long a(long deviceName) {
        for (UsbDevice candidate : manager.getDeviceList().values()) {
            if (candidate.getVendorId() == 0x1162
                    && (candidate.getProductId() == 0x2201 || candidate.getProductId() == 0x2203)) {
                device = candidate;
                sensor = candidate.getProductId() == 0x2201 ? new Fdu06ISensor() : new Fdu07ISensor();
                width = candidate.getProductId() == 0x2201 ? 260 : 252;
                height = candidate.getProductId() == 0x2201 ? 300 : 330;
                return ERROR_NONE;
            }
        }
        return ERROR_DEVICE_NOT_FOUND;
    }

    public UsbDevice d() {
        return device;
    }

    public UsbManager e() {
        return manager;
    }

    /** Open: the driver opens the reader over its USB link. */
    public long b(long port) {
        if (sensor == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        sensor.setUsb(new UsbLink(manager, device));
        return sensor.open(port);
    }

    /** Device information: the driver's frame size, 500 dpi and the reader's serial. */
    public long a(a_2 info) {
        if (sensor == null || sensor.getUsb() == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        info.d = width;
        info.e = height;
        info.i = 500;
        String serial = sensor.getUsb().getSerial();
        info.serial = serial == null ? new byte[0] : serial.getBytes(StandardCharsets.US_ASCII);
        return ERROR_NONE;
    }

    /** Template format: this stand-in makes ANSI 378 whatever is set. */
    public long SetTemplateFormat(short format) {
        return ERROR_NONE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = MAX_TEMPLATE_SIZE;
        return ERROR_NONE;
    }

    /** Parameter: handed to the driver. */
    public long a(byte name, byte value) {
        if (sensor == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        sensor.setParameter(name, value);
        return ERROR_NONE;
    }

    /** LED: the stand-in readers have none to switch. */
    public long a(boolean on) {
        return sensor == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE;
    }

    /** Image: the next finger goes on the reader and the driver delivers its processed frame. */
    public long a(byte[] buffer) {
        if (sensor == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        if (buffer == null || buffer.length < width * height) {
            return ERROR_INVALID_PARAM;
        }
        FingerImages.next(width, height);
        return sensor.capture(buffer);
    }

    public long GetImageQuality(int imageWidth, int imageHeight, byte[] image, int[] quality) {
        quality[0] = FingerImages.quality(image, imageWidth, imageHeight);
        return ERROR_NONE;
    }

    /** Template (ANSI 378) of an image at the reader's size, into template (GetMaxTemplateSize bytes). */
    public long CreateTemplate(Object fingerInfo, byte[] image, byte[] template) {
        byte[] ansi = Templates.ansi378(image, width, height, 500);
        if (ansi.length > template.length) {
            return ERROR_FUNCTION_FAILED;
        }
        System.arraycopy(ansi, 0, template, 0, ansi.length);
        return ERROR_NONE;
    }

    /** Close the reader. */
    public long b() {
        return sensor == null ? ERROR_DEVICE_NOT_FOUND : sensor.closeDevice();
    }

    /** Exit: the driver is released. */
    public long a() {
        if (sensor == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        long result = sensor.terminate();
        sensor = null;
        return result;
    }
}
