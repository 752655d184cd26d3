package com.android.biomini;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import standin.FingerImages;
import standin.Templates;
import standin.Wsq;

/**
 * Stand-in for the BioMini SDK (not to be had here): called members only. It works the attached
 * Suprema reader (vendor 0x16d1, product 0x0406 at 288x320 or 0x0407 at 320x480) over Android's
 * UsbManager and captures the finger images at the reader's size. With no finger a capture waits
 * for the timeout set as parameter 201 (milliseconds) and then gives the capture-timeout code.
 * Quality is the image's own on the SDK's 1 (best) to 5 scale; the template (type 2003, ANSI 378)
 * comes from SourceAFIS, the WSQ from the plain WSQ stand-in.
 */
public class BioMiniAndroid {
    static final int OK = 0;
    static final int ERR_ALREADY_INITIALIZED = -201;
    static final int ERR_NOT_INITIALIZED = -202;
    static final int ERR_NOT_CONNECTED = -205;
    static final int ERR_PERMISSION = -206;
    static final int ERR_UNSUPPORTED = -111;
    static final int ERR_INVALID_PARAMETER = -112;
    static final int ERR_CAPTURE_TIMEOUT = -212;
    static final int ERR_NO_IMAGE = -213;
    static final int PARAM_TIMEOUT = 201;
    static final int TEMPLATE_ANSI378 = 2003;

    private final Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private int timeoutMs = 10000;
    private int templateType = 2001;
    private int width;
    private int height;
    private byte[] lastImage;
    private volatile boolean capturing;
    private volatile boolean aborted;

    public BioMiniAndroid(Context context) {
        this.context = context;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public int UFA_FindDevice() {
        for (UsbDevice candidate : usbManager().getDeviceList().values()) {
            if (candidate.getVendorId() == 0x16d1
                    && (candidate.getProductId() == 0x0406 || candidate.getProductId() == 0x0407)) {
                device = candidate;
                return OK;
            }
        }
        device = null;
        return ERR_NOT_CONNECTED;
    }

    public int UFA_Init() {
        if (connection != null) {
            return ERR_ALREADY_INITIALIZED;
        }
        if (device == null && UFA_FindDevice() != OK) {
            return ERR_NOT_CONNECTED;
        }
        if (!usbManager().hasPermission(device)) {
            return ERR_PERMISSION;
        }
        connection = usbManager().openDevice(device);
        if (connection == null || !connection.claimInterface(device.getInterface(0), true)) {
            connection = null;
            return ERR_NOT_CONNECTED;
        }
        width = device.getProductId() == 0x0406 ? 288 : 320;
        height = device.getProductId() == 0x0406 ? 320 : 480;
        return OK;
    }

    public int UFA_Uninit() {
        if (connection == null) {
            return ERR_NOT_INITIALIZED;
        }
        connection.close();
        connection = null;
        return OK;
    }

    public int UFA_SetParameter(int parameter, int value) {
        // Only parameter 201 is kept. Any other parameter gets OK here and has no effect, whereas
        // the BioMini SDK applies its other parameters to the reader.
        if (parameter == PARAM_TIMEOUT) {
            timeoutMs = value;
        }
        return OK;
    }

    public int UFA_SetTemplateType(int type) {
        templateType = type;
        return OK;
    }

    /** Capture frame count: this stand-in captures one frame a call whatever is set. */
    public int UFA_SetCaptureFrame(int frame) {
        return OK;
    }

    public String UFA_GetSerialNumber() {
        return connection == null ? null : connection.getSerial();
    }

    public int getProductId() {
        return device == null ? 0 : device.getProductId();
    }

    public boolean UFA_IsCapturing() {
        return capturing;
    }

    public int UFA_AbortCapturing() {
        aborted = true;
        return OK;
    }

    /** Captures one frame into image (at least width x height bytes). */
    public int UFA_CaptureSingle(byte[] image) {
        if (connection == null) {
            return ERR_NOT_INITIALIZED;
        }
        capturing = true;
        aborted = false;
        try {
            byte[] finger = FingerImages.next(width, height);
            if (finger == null) {
                long end = System.currentTimeMillis() + timeoutMs;
                while (!aborted && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                return ERR_CAPTURE_TIMEOUT;
            }
            System.arraycopy(finger, 0, image, 0, finger.length);
            lastImage = finger;
            return OK;
        } catch (InterruptedException e) {
            return ERR_CAPTURE_TIMEOUT;
        } finally {
            capturing = false;
        }
    }

    /** quality[0] gets 1 (best) to 5 from the image's own contrast. */
    public int UFA_GetFPQuality(byte[] image, int imageWidth, int imageHeight, int[] quality, int mode) {
        int score = FingerImages.quality(image, imageWidth, imageHeight);
        quality[0] = Math.min(5, 1 + (100 - score) / 20);
        return OK;
    }

    public int UFA_ExtractTemplate(byte[] template, int[] templateSize, int[] quality, int maxSize) {
        if (lastImage == null) {
            return ERR_NO_IMAGE;
        }
        // Only type 2003 is made here, so every other type, including the default 2001, gives
        // -111; the BioMini SDK also extracts its other template types.
        if (templateType != TEMPLATE_ANSI378) {
            return ERR_UNSUPPORTED;
        }
        byte[] ansi = Templates.ansi378(lastImage, width, height, 500);
        if (ansi.length > maxSize) {
            return ERR_INVALID_PARAMETER;
        }
        System.arraycopy(ansi, 0, template, 0, ansi.length);
        templateSize[0] = ansi.length;
        quality[0] = FingerImages.quality(lastImage, width, height);
        return OK;
    }

    public int UFA_GetCaptureImageBufferToWSQBufferVarEx(byte[] wsq, int[] wsqSize, int maxSize, float ratio,
                                                         int outWidth, int outHeight, int flags) {
        if (lastImage == null) {
            return ERR_NO_IMAGE;
        }
        byte[] encoded = Wsq.encode(lastImage, width, height, 500);
        if (encoded.length > maxSize) {
            return ERR_INVALID_PARAMETER;
        }
        System.arraycopy(encoded, 0, wsq, 0, encoded.length);
        wsqSize[0] = encoded.length;
        return OK;
    }
}
