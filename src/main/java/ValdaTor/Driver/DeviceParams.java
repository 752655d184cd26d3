/*
 * A plain holder for the parameters a driver's loadConfig fills in. Each instance allocates its
 * own configData buffer of CONFIG_SIZE bytes.
 */
package ValdaTor.Driver;

/**
 * A reader's parameters as the driver reports them, and configData, the buffer its stored settings
 * are read into (DeviceLink and SensorCalibration).
 */
public class DeviceParams {
    /**
     * The size of the stored-settings buffer. DeviceLink's default table fills only its first 15
     * bytes and zeroes the rest of the transferred range.
     */
    public static final int CONFIG_SIZE = 4096;

    public int model;
    public int channel;
    public int imageWidth;
    public int imageHeight;
    public int flags;
    public int gain;
    public int options;
    public int timeout;
    public int contrast;
    public int brightness;
    public int resolution;
    /** The sensitivity level, 0..9. */
    public int level;
    public long info;
    public int status;
    public byte[] configData = new byte[CONFIG_SIZE];
}
