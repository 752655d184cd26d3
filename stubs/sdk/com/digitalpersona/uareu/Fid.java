package com.digitalpersona.uareu;

/**
 * Stand-in for the U.are.U SDK (not to be had here): a captured fingerprint image (FID) with one
 * view.
 */
public class Fid {
    /** Image formats; this stand-in captures ANSI 381-2004 only. */
    public enum Format {
        ANSI_381_2004
    }

    /** One view: grey pixels, size and a quality on 0..100. */
    public static class Fiv {
        private final byte[] imageData;
        private final int width;
        private final int height;
        private final int quality;

        Fiv(byte[] imageData, int width, int height, int quality) {
            this.imageData = imageData;
            this.width = width;
            this.height = height;
            this.quality = quality;
        }

        public byte[] getImageData() {
            return imageData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getQuality() {
            return quality;
        }
    }

    private final Fiv[] views;

    Fid(Fiv view) {
        views = new Fiv[] {view};
    }

    public Fiv[] getViews() {
        return views;
    }
}
