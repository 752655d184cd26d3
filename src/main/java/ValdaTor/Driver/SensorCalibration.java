/*
 * Reuses DeviceLink's load over the whole data array, with its own default table, and presents the
 * decoded fields as a CalibrationParams.
 */
package ValdaTor.Driver;

/**
 * The FDU07 reader's stored calibration, read as DeviceLink reads stored settings, with its own
 * default table (gain 72, exposure limit 500, the full 1280x480 window).
 */
public class SensorCalibration extends DeviceLink {

    public static class CalibrationParams {
        public int gain;
        public short exposureLimit;
        public WindowInfo window;
    }

    public SensorCalibration(SensorBase sensor, byte[] data) {
        // The transfer length is data.length, so the array's size sets how much of the reader's
        // memory is read.
        super(sensor, data, data.length, table(500, 72, 1280, 480));
    }

    public boolean load(boolean[] loadedDefault) {
        // This load never writes the default table back to the reader.
        return load(loadedDefault, false);
    }

    public CalibrationParams getParams() {
        CalibrationParams params = new CalibrationParams();
        params.gain = getConfig().gain;
        // delta is narrowed to a short, so values above 32767 become negative.
        params.exposureLimit = (short) getConfig().delta;
        // The window is the Config's own geometry object rather than a copy, so a later load
        // changes it.
        params.window = getConfig().geometry;
        return params;
    }

    public byte[] getData() {
        return getConfigData();
    }
}
