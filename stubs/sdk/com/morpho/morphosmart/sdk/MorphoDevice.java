package com.morpho.morphosmart.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.morpho.android.usb.USBManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import standin.FingerImages;
import standin.Templates;

import sun.misc.Unsafe;

/**
 * Stand-in for the MorphoSmart SDK's device (not to be had here): lists the attached Morpho readers
 * by serial, opens one by that name over USB when it has permission, and captures the finger image
 * at the reader's 256x400, reporting prompts, the live frame and the quality to the observer. The
 * template is made by SourceAFIS as ANSI 378 whatever type is asked. With no finger a capture ends
 * with the timeout code after at most two seconds.
 */
public class MorphoDevice {
    static final int WIDTH = 256;
    static final int HEIGHT = 400;
    static final int FINGER_WAIT_MS = 2000;

    private final List<String> names = new ArrayList<>();
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private volatile boolean cancelled;

    /** Lists the attached readers and, as the vendor's native code does, writes their count into count. */
    public int initUsbDevicesNameEnum(Integer count) {
        names.clear();
        for (UsbDevice usbDevice : USBManager.getInstance().getMorphoDevices()) {
            names.add(usbDevice.getSerialNumber());
        }
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            unsafe.putInt(count, unsafe.objectFieldOffset(Integer.class.getDeclaredField("value")), names.size());
        } catch (ReflectiveOperationException e) {
            return -1;
        }
        return ErrorCodes.MORPHO_OK;
    }

    public String getUsbDeviceName(int index) {
        return names.get(index);
    }

    public int openUsbDevice(String name, int timeout) {
        for (UsbDevice usbDevice : USBManager.getInstance().getMorphoDevices()) {
            if (usbDevice.getSerialNumber().equals(name)) {
                if (!USBManager.getInstance().usbManager().hasPermission(usbDevice)) {
                    return ErrorCodes.MORPHOERR_USB_PERMISSION_DENIED;
                }
                UsbDeviceConnection opened = USBManager.getInstance().usbManager().openDevice(usbDevice);
                if (opened == null || !opened.claimInterface(usbDevice.getInterface(0), true)) {
                    return ErrorCodes.MORPHOERR_CONNECT;
                }
                device = usbDevice;
                connection = opened;
                return ErrorCodes.MORPHO_OK;
            }
        }
        return ErrorCodes.MORPHOERR_CONNECT;
    }

    public String getProductDescriptor() {
        return device == null ? "" : device.getManufacturerName() + " " + device.getProductName();
    }

    public int closeDevice() {
        if (connection != null) {
            connection.releaseInterface(device.getInterface(0));
            connection.close();
            connection = null;
        }
        return ErrorCodes.MORPHO_OK;
    }

    /** Acquisition strategy: this stand-in takes the finger image as it comes, whatever is set. */
    public void setStrategyAcquisitionMode(StrategyAcquisitionMode mode) {
    }

    public int cancelLiveAcquisition() {
        cancelled = true;
        return ErrorCodes.MORPHO_OK;
    }

    /** No audit logs are kept by this stand-in. */
    public String getFFDLogs() {
        return null;
    }

    public int capture(int timeoutSec, int latentTimeoutSec, int captureMode, int fingerCount,
                       TemplateType templateType, TemplateFVPType fvpType, int templateSize,
                       EnrollmentType enrollmentType, LatentDetection latentDetection, Coder coder,
                       int detectionMask, CompressionAlgorithm compression, int compressionRate,
                       TemplateList templateList, int callbackMask, Observer observer) {
        if (connection == null) {
            return ErrorCodes.MORPHOERR_CONNECT;
        }
        cancelled = false;
        notify(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, 1, 0);
        byte[] image = FingerImages.next(WIDTH, HEIGHT);
        if (image == null) {
            long end = System.currentTimeMillis() + FINGER_WAIT_MS;
            while (!cancelled && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
            return cancelled ? ErrorCodes.MORPHOERR_CMDE_ABORTED : ErrorCodes.MORPHOERR_TIMEOUT;
        }
        MorphoImage morphoImage = new MorphoImage(HEIGHT, WIDTH, image);
        notify(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_IMAGE_CMD, 2, morphoImage.toLive(500));
        notify(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_CODEQUALITY, 3,
                FingerImages.quality(image, WIDTH, HEIGHT));
        if (cancelled) {
            return ErrorCodes.MORPHOERR_CMDE_ABORTED;
        }
        templateList.add(new Template(Templates.ansi378(image, WIDTH, HEIGHT, 500)), morphoImage);
        notify(observer, callbackMask, CallbackMask.MORPHO_CALLBACK_COMMAND_CMD, 1, 8);
        return ErrorCodes.MORPHO_OK;
    }

    private static void notify(Observer observer, int callbackMask, CallbackMask kind, int type, Object message) {
        if (observer != null && (callbackMask & kind.getValue()) != 0) {
            observer.update(null, new CallbackMessage(type, message));
        }
    }
}
