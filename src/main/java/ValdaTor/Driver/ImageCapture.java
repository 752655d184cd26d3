/*
 * Gives the FDU07 driver ImageProcessor's capture steps under its own names: prepare calls begin,
 * capture calls process and finish calls end. The SensorBase taken from the detector is shared by
 * all three steps. The expected order is prepare, then any number of captures, then finish.
 */
package ValdaTor.Driver;

/**
 * The FDU07 reader's image delivery: ImageProcessor's work under the names that driver calls.
 */
public class ImageCapture extends ImageProcessor {
    /** The frame layout and the exposures the driver calibrated. */
    public static class CaptureParams {
        public byte[] buffer;
        public int totalSize;
        public int type;
        public long frameTime;
        public int count;
        public final int[] exposures = new int[11];
        public int height;
        public int width;
        public int size;
        public int frames;

        public static int baseSize() {
            // The same 64-byte header size that FrameInfo.headerSize reports.
            return ImageProcessor.FrameInfo.HEADER_SIZE;
        }
    }

    public ImageCapture(FakeDetectFdu07 detector, CaptureParams params) {
        super(detector.getSensor());
    }

    public void prepare(int sensitivity, boolean fakeCheck) {
        begin(sensitivity, fakeCheck);
    }

    public long capture(byte[] buffer, int sensitivity, int brightness, long exposure, boolean processed,
                        boolean cache, boolean smart) {
        // Returns the sensor's getImage code unchanged; 0 means buffer now holds a processed
        // image.
        return process(buffer, sensitivity, brightness, exposure, processed, cache, smart);
    }

    public void finish() {
        end();
    }
}
