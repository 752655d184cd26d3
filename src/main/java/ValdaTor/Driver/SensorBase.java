/*
 * The abstract base that every reader driver extends. It holds the UsbLink, which setUsb must
 * supply before any helper that calls getUsb, and the state flags the SDK sets. It also provides
 * shared helpers built on that link: ending a bulk read, reading the release number from the raw
 * descriptors, and default answers for the configuration check and the auto-on flag. Subclasses
 * implement the device-specific steps: open, capture, image reads, register and exposure writes,
 * and memory transfers. Return codes are longs where 0 means success.
 */
package ValdaTor.Driver;

/**
 * What the reader drivers have in common: their USB link, their state flags, and the operations
 * the SDK calls on whichever driver the attached reader needs.
 */
public abstract class SensorBase {
    protected long status;
    protected boolean captureEnabled;
    private UsbLink usb;
    private boolean active;
    private boolean capturing;
    private boolean fakeCaptureMode;

    public UsbLink getUsb() {
        return usb;
    }

    public void setUsb(UsbLink usb) {
        this.usb = usb;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public void setFakeCaptureMode(boolean fakeCaptureMode) {
        this.fakeCaptureMode = fakeCaptureMode;
    }

    /** Ends a fake-check capture. */
    public long endCapture() {
        // Clears only the fake-check flag, and always reports 0.
        fakeCaptureMode = false;
        return 0L;
    }

    /** Ends a bulk image transfer (vendor request 2): 0, or 2 when the reader refuses it. */
    public long finishRead() {
        // Request type 0x40 is a host-to-device vendor request with no data stage. Any nonzero
        // code from the link is reported as 2.
        return getUsb().controlTransfer(0x40, 2, 0, 0, null, 0) != 0L ? 2L : 0L;
    }

    /** The reader's release number (bcdDevice) from its device descriptor, or 0 when unreadable. */
    public long getVersion() {
        // The descriptors are null when the link is not open.
        byte[] descriptors = getUsb().getRawDescriptors();
        // The device descriptor carries bcdDevice at bytes 12-13, so fewer than 14 bytes cannot
        // hold it and the result is 0.
        if (descriptors == null || descriptors.length < 14) {
            return 0L;
        }
        // Little-endian: the bytes 0x00, 0x02 give 0x0200.
        return (descriptors[12] & 0xFF) | (descriptors[13] & 0xFF) << 8;
    }

    public void fillDescriptor(DeviceDescriptor descriptor) {
        descriptor.info = getVersion();
    }

    /**
     * Checks that the buffer for the reader's stored settings is there; the settings themselves are
     * applied when DeviceLink or SensorCalibration loads them into it.
     */
    protected long applyDeviceConfig(byte[] configData) {
        // 3 stands for a missing buffer, the same code getFlag uses for a null argument.
        return configData == null ? 3L : 0L;
    }

    /** The auto-on flag; readers without auto-on report false. */
    public long getFlag(boolean[] flag) {
        // A null array gets 3, because there is nowhere to report the flag.
        if (flag == null) {
            return 3L;
        }
        flag[0] = false;
        return 0L;
    }

    public abstract long open(long handle);

    public abstract long closeDevice();

    public abstract long terminate();

    public abstract long reinitialize();

    public abstract long startCapture();

    public abstract long setBrightness(int gain, boolean adjust);

    public abstract long setExposure(long exposure, long cache);

    public abstract void setParameter(byte name, byte value);

    public abstract long loadConfig(DeviceParams deviceParams);

    public abstract long capture(byte[] buffer);

    public abstract long getImage(byte[] imageData, boolean processed, int[] width, int[] height, boolean[] modified);

    public abstract long getImageWithMode(byte[] imageData, boolean processed, boolean mode, int[] width, int[] height,
                                          boolean[] modified);

    public abstract long getStatus(boolean[] flag);

    public abstract long transfer(int offset, byte[] buffer, int length, boolean write);

    public abstract long transferBuffer(byte[] buffer, int length, boolean write);

    protected abstract long writeExposureRegisters(long exposure);
}
