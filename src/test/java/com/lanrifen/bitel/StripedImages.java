/*
 * Builds synthetic 200x200 grayscale test images: white everywhere except a box of vertical
 * stripes.
 */
package com.lanrifen.bitel;

/** Test images for the capture gates. */
public final class StripedImages {
    private StripedImages() {
    }

    /** A 200x200 image, white but for vertical stripes of lo and hi inside the given box. */
    public static byte[] image(int x0, int y0, int x1, int y1, int lo, int hi) {
        byte[] image = new byte[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                boolean inside = x >= x0 && x < x1 && y >= y0 && y < y1;
                // Stripes are four pixels wide: x 0-3 get lo, x 4-7 get hi, and so on. x1 and y1
                // are exclusive bounds.
                image[y * 200 + x] = (byte) (!inside ? 255 : (x / 4) % 2 == 0 ? lo : hi);
            }
        }
        return image;
    }
}
