package standin.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

import ValdaTor.Driver.FakeDetectFdu06;
import ValdaTor.Driver.FakeDetectFdu07;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;

/**
 * Host stand-ins for the ValdaTor drivers' native libraries (jnisgfdu06, jnisgfdu07,
 * jnisgfdetectfdu06, jnisgfdetectfdu07; not to be had here), plain and computed from their inputs.
 * Device init succeeds (Robolectric's default 0). The default exposure and the 101-entry brightness
 * range are a rising table. jniDoModify cuts the frame out of the centre of the raw image (FDU06:
 * 260x300 of 640x480; FDU07: 252x330 of the centre 504x330 of 1280x480, every second column),
 * Bayer2GrayConvertGreen makes each horizontal pixel pair the grey of its green pixel (green at even
 * columns of even rows and odd columns of odd rows), and IsLinedImage finds a row whose mean stands
 * apart from both neighbours'. rawFrame makes the raw image a reader streams for a finger image,
 * the inverse of what the driver does with it.
 */
public final class ValdaTorNatives {
    private ValdaTorNatives() {
    }

    static long defaultExposure(int mode, int subMode) {
        return 100 + 10L * subMode;
    }

    static boolean brightnessRange(int mode, int subMode, int exposureTime, int delta, int[] table) {
        for (int k = 0; k <= 100; k++) {
            table[k] = (int) defaultExposure(mode, subMode) + exposureTime + k * Math.max(1, delta / 50);
        }
        return true;
    }

    static boolean linedImage(int width, int height, byte[] buffer) {
        long[] means = new long[height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                means[y] += buffer[y * width + x] & 0xFF;
            }
            means[y] /= width;
        }
        for (int y = 1; y + 1 < height; y++) {
            if (Math.abs(means[y] - means[y - 1]) > 64 && Math.abs(means[y] - means[y + 1]) > 64) {
                return true;
            }
        }
        return false;
    }

    @Implements(Fdu06ISensor.class)
    public static class Fdu06 {
        static final int RAW_WIDTH = 640;
        static final int RAW_HEIGHT = 480;
        static final int WIDTH = 260;
        static final int HEIGHT = 300;
        static final int LEFT = (RAW_WIDTH - WIDTH) / 2;
        static final int TOP = (RAW_HEIGHT - HEIGHT) / 2;

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int mode, int subMode) {
            return defaultExposure(mode, subMode);
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int mode, int subMode, int exposure, int delta, int[] table) {
            return brightnessRange(mode, subMode, exposure, delta, table);
        }

        @Implementation
        protected long jniDoModify(byte[] rawData, byte[] resultData) {
            for (int y = 0; y < HEIGHT; y++) {
                System.arraycopy(rawData, (y + TOP) * RAW_WIDTH + LEFT, resultData, y * WIDTH, WIDTH);
            }
            return 0L;
        }

        /**
         * The raw frame whose centre is the finger image (white for none, or for an image taken at
         * another reader's size).
         */
        static byte[] rawFrame(byte[] image) {
            image = image != null && image.length == WIDTH * HEIGHT ? image : null;
            byte[] raw = new byte[RAW_WIDTH * RAW_HEIGHT];
            Arrays.fill(raw, (byte) 255);
            for (int y = 0; image != null && y < HEIGHT; y++) {
                System.arraycopy(image, y * WIDTH, raw, (y + TOP) * RAW_WIDTH + LEFT, WIDTH);
            }
            return raw;
        }
    }

    @Implements(Fdu07ISensor.class)
    public static class Fdu07 {
        static final int RAW_WIDTH = 1280;
        static final int RAW_HEIGHT = 480;
        static final int WIDTH = 252;
        static final int HEIGHT = 330;
        static final int LEFT = (RAW_WIDTH - 2 * WIDTH) / 2;
        static final int TOP = (RAW_HEIGHT - HEIGHT) / 2;

        @Implementation
        protected long jniBrightnessUtilGetDefaultExposure(int mode, int subMode) {
            return defaultExposure(mode, subMode);
        }

        @Implementation
        protected boolean jniBrightnessUtilGetBrightnessRange(int mode, int subMode, int exposure, int delta, int[] table) {
            return brightnessRange(mode, subMode, exposure, delta, table);
        }

        @Implementation
        protected void Bayer2GrayConvertGreen(int width, int height, byte[] raw) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x + 1 < width; x += 2) {
                    byte green = raw[y * width + x + (y & 1)];
                    raw[y * width + x] = green;
                    raw[y * width + x + 1] = green;
                }
            }
        }

        @Implementation
        protected long jniDoModify(byte[] rawData, byte[] resultData) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    resultData[y * WIDTH + x] = rawData[(y + TOP) * RAW_WIDTH + LEFT + 2 * x];
                }
            }
            return 0L;
        }

        /**
         * The Bayer frame, mirrored as the reader's rows run, whose grey centre is the finger image
         * (white for none, or for an image taken at another reader's size); red and blue pixels
         * hold half the green.
         */
        static byte[] rawFrame(byte[] image) {
            image = image != null && image.length == WIDTH * HEIGHT ? image : null;
            byte[] raw = new byte[RAW_WIDTH * RAW_HEIGHT];
            for (int y = 0; y < RAW_HEIGHT; y++) {
                for (int pair = 0; pair < RAW_WIDTH / 2; pair++) {
                    // After the driver mirrors the row, this pair stands at column 2 * mirrored.
                    int mirrored = RAW_WIDTH / 2 - 1 - pair;
                    int x = mirrored - LEFT / 2;
                    int fy = y - TOP;
                    int value = image != null && x >= 0 && x < WIDTH && fy >= 0 && fy < HEIGHT
                            ? image[fy * WIDTH + x] & 0xFF : 255;
                    raw[y * RAW_WIDTH + 2 * pair + (y & 1)] = (byte) value;
                    raw[y * RAW_WIDTH + 2 * pair + 1 - (y & 1)] = (byte) (value / 2);
                }
            }
            return raw;
        }
    }

    @Implements(FakeDetectFdu06.class)
    public static class FakeDetect06 {
        @Implementation
        public boolean IsLinedImage(int width, int height, byte[] buffer) {
            return linedImage(width, height, buffer);
        }
    }

    @Implements(FakeDetectFdu07.class)
    public static class FakeDetect07 {
        @Implementation
        public boolean IsLinedImage(int width, int height, byte[] buffer) {
            return linedImage(width, height, buffer);
        }
    }
}
