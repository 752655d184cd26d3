/*
 * Wraps one SensorBase for image capture in three steps. begin sets the sensor's fake-check mode
 * as requested, process reads one image through getImage, and end clears that mode again through
 * endCapture. Both constructors only keep the sensor, so every instance works on the driver it was
 * built from.
 */
package ValdaTor.Driver;

/**
 * Delivers the sensor's processed image (the frame the driver makes from the raw image) for the
 * driver that the fake detector was initialised with.
 */
public class ImageProcessor {
    /** The frame layout and the exposure levels the driver calibrated. */
    public static class FrameInfo {
        /**
         * The frame header size in bytes, reported by headerSize and by
         * ImageCapture.CaptureParams.baseSize.
         */
        static final int HEADER_SIZE = 64;

        public byte[] data;
        public int length;
        public int format;
        public long exposure;
        public int levelCount;
        public final int[] levels = new int[11];
        public int height;
        public int width;
        public int size;
        public int channels;

        public static int headerSize() {
            return HEADER_SIZE;
        }
    }

    private final SensorBase sensor;

    public ImageProcessor(FakeDetectFdu06 detector, FrameInfo frameInfo) {
        this(detector.getSensor());
    }

    ImageProcessor(SensorBase sensor) {
        this.sensor = sensor;
    }

    public void begin(int sensorIndex, boolean fakeCheck) {
        sensor.setFakeCaptureMode(fakeCheck);
    }

    /** Reads one processed image into buffer; the driver's code, 0 when it was read. */
    public long process(byte[] buffer, int sensorIndex, int gain, long exposure, boolean processed, boolean cache,
                        boolean ready) {
        // The width, height and modified outputs are passed as null, so only the image bytes and
        // the return code reach the caller.
        return sensor.getImage(buffer, processed, null, null, null);
    }

    public void end() {
        // Clears the sensor's fake-check mode. endCapture's return code is discarded.
        sensor.endCapture();
    }

    public void release() {
    }
}
