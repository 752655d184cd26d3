/*
 * Reads the reader's stored-settings block through SensorBase.transfer into a caller-owned buffer
 * and decodes its fields into one Config object that this link keeps. When the block lacks the
 * mark, the built-in default table is used instead, and it may also be written back. load must run
 * before getConfig holds meaningful values. Each load overwrites that same Config instance, so
 * code holding a reference to it, or to its geometry, sees every later load. The buffer handed to
 * the constructor is the same one getConfigData returns.
 */
package ValdaTor.Driver;

import java.util.Arrays;

/**
 * The reader's stored settings, read from its memory through the driver. Memory that holds none
 * (no "VTCF" mark at its start) gives the default table instead, and load says so through its
 * flag. Layout: the mark, then little-endian 16-bit delta, x, y, width and height, then the gain.
 */
public class DeviceLink {
    static final byte[] MARK = {'V', 'T', 'C', 'F'};

    /** A window on the sensor, in raw pixels. */
    public static class WindowInfo {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    public static class Config {
        /** The exposure span the brightness table covers. */
        public int delta;
        public int gain;
        public final WindowInfo geometry = new WindowInfo();
    }

    private final SensorBase sensor;
    private final byte[] configData;
    private final int size;
    private final byte[] defaults;
    private final Config config = new Config();

    public DeviceLink(SensorBase sensor, byte[] configData, int size) {
        // The default table has delta 500, gain 50 and a 640x480 window at x 0, y 0.
        this(sensor, configData, size, table(500, 50, 640, 480));
    }

    DeviceLink(SensorBase sensor, byte[] configData, int size, byte[] defaults) {
        this.sensor = sensor;
        this.configData = configData;
        this.size = size;
        this.defaults = defaults;
    }

    /**
     * Reads the stored settings; false when the reader's memory cannot be read. loadedDefault[0]
     * tells whether the default table was taken, which saveDefault also writes to the reader.
     */
    public boolean load(boolean[] loadedDefault, boolean saveDefault) {
        // A nonzero driver code means the buffer cannot be relied on, so nothing is decoded and
        // the Config keeps whatever values it had before.
        if (sensor.transfer(0, configData, size, false) != 0L) {
            return false;
        }
        // Only the first four bytes are compared. copyOf pads a shorter buffer with zeros, so the
        // mark cannot match in that case.
        loadedDefault[0] = !Arrays.equals(Arrays.copyOf(configData, MARK.length), MARK);
        if (loadedDefault[0]) {
            // The whole transferred range is cleared first, so every byte past the 15-byte table
            // is zero rather than left over from the reader's memory.
            Arrays.fill(configData, 0, size, (byte) 0);
            System.arraycopy(defaults, 0, configData, 0, defaults.length);
            if (saveDefault) {
                // The write's result is ignored: the defaults are decoded and used even when
                // saving them fails.
                sensor.transfer(0, configData, size, true);
            }
        }
        // Offsets follow the layout: the mark at 0-3, the five 16-bit words at 4, 6, 8, 10 and 12,
        // and the gain byte at 14.
        config.delta = word(4);
        config.geometry.x = word(6);
        config.geometry.y = word(8);
        config.geometry.width = word(10);
        config.geometry.height = word(12);
        // The mask reads the gain as 0..255, so a stored 0xC8 gives 200 rather than -56.
        config.gain = configData[14] & 0xFF;
        return true;
    }

    public Config getConfig() {
        return config;
    }

    public byte[] getConfigData() {
        return configData;
    }

    private int word(int offset) {
        // Little-endian: the bytes 0xF4, 0x01 at offset 4 give 0x01F4, which is 500.
        return (configData[offset] & 0xFF) | (configData[offset + 1] & 0xFF) << 8;
    }

    static byte[] table(int delta, int gain, int width, int height) {
        // copyOf pads the four mark bytes to 15 with zeros, which leaves room for the five words
        // and the gain byte.
        byte[] table = Arrays.copyOf(MARK, 15);
        int[] words = {delta, 0, 0, width, height};
        for (int i = 0; i < words.length; i++) {
            // Each word is stored low byte first, and only its low 16 bits are kept; 500 becomes
            // 0xF4 then 0x01. The x and y words are always 0.
            table[4 + 2 * i] = (byte) words[i];
            table[5 + 2 * i] = (byte) (words[i] >> 8);
        }
        // Only the gain's low 8 bits are stored.
        table[14] = (byte) gain;
        return table;
    }
}
