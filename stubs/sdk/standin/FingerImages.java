package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the finger on a reader's glass (no reader can be had here). The PNG files named in
 * the system property "finger" (comma-separated) are the finger: each capture a reader takes gets
 * the next one, the last repeats, resampled to the reader's own image size as 8-bit grey. No file
 * given means no finger on the reader. A new value of the property starts the list again.
 */
public final class FingerImages {
    private static String given;
    private static int index;
    private static byte[] current;

    private FingerImages() {
    }

    /** The finger image next() gave last (null for none): what the reader's glass holds now. */
    public static synchronized byte[] current() {
        return current;
    }

    /** The next finger image at width x height, one grey byte a pixel, or null for no finger. */
    public static synchronized byte[] next(int width, int height) {
        current = read(width, height);
        return current;
    }

    private static byte[] read(int width, int height) {
        String list = System.getProperty("finger", "").trim();
        if (!list.equals(given)) {
            given = list;
            index = 0;
        }
        if (list.isEmpty()) {
            return null;
        }
        String[] files = list.split(",");
        String file = files[Math.min(index, files.length - 1)].trim();
        index++;
        try {
            BufferedImage source = ImageIO.read(new File(file));
            if (source == null) {
                return null;
            }
            BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = grey.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.drawImage(source, 0, 0, width, height, null);
            g.dispose();
            return ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Image quality on 0..100 from the image itself: the mean ridge contrast (standard deviation)
     * of the 16x16 blocks that hold finger, scaled so that a contrast of 64 or more is 100. A blank
     * image is 0.
     */
    public static int quality(byte[] image, int width, int height) {
        double contrast = 0;
        int blocks = 0;
        for (int by = 0; by + 16 <= height; by += 16) {
            for (int bx = 0; bx + 16 <= width; bx += 16) {
                double sum = 0, squares = 0;
                for (int y = by; y < by + 16; y++) {
                    for (int x = bx; x < bx + 16; x++) {
                        int v = image[y * width + x] & 0xFF;
                        sum += v;
                        squares += v * v;
                    }
                }
                double mean = sum / 256;
                double deviation = Math.sqrt(Math.max(0, squares / 256 - mean * mean));
                if (deviation > 8) {
                    contrast += deviation;
                    blocks++;
                }
            }
        }
        return blocks == 0 ? 0 : (int) Math.min(100, Math.round(contrast / blocks * 100 / 64));
    }
}
