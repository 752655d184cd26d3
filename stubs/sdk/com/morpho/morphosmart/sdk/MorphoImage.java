package com.morpho.morphosmart.sdk;

import java.util.Arrays;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): a grey image and its header. A live frame
 * is a 12-byte header (rows and columns as little-endian 16-bit words, resolution x and y, then
 * four reserved bytes) followed by rows x columns grey bytes.
 */
public class MorphoImage {
    static final int LIVE_HEADER = 12;

    /** The image's size as its header gives it. */
    public static class MorphoImageHeader {
        private final int nbRow;
        private final int nbColumn;

        MorphoImageHeader(int nbRow, int nbColumn) {
            this.nbRow = nbRow;
            this.nbColumn = nbColumn;
        }

        public int getNbRow() {
            return nbRow;
        }

        public int getNbColumn() {
            return nbColumn;
        }
    }

    private final MorphoImageHeader header;
    private final byte[] image;

    MorphoImage(int nbRow, int nbColumn, byte[] image) {
        this.header = new MorphoImageHeader(nbRow, nbColumn);
        this.image = image;
    }

    public MorphoImageHeader getMorphoImageHeader() {
        return header;
    }

    public byte[] getImage() {
        return image;
    }

    /** Parses a live frame; null when it is shorter than its header says. */
    public static MorphoImage getMorphoImageFromLive(byte[] live) {
        if (live == null || live.length < LIVE_HEADER) {
            return null;
        }
        int rows = (live[0] & 0xFF) | (live[1] & 0xFF) << 8;
        int columns = (live[2] & 0xFF) | (live[3] & 0xFF) << 8;
        if (live.length < LIVE_HEADER + rows * columns) {
            return null;
        }
        return new MorphoImage(rows, columns, Arrays.copyOfRange(live, LIVE_HEADER, LIVE_HEADER + rows * columns));
    }

    byte[] toLive(int resolution) {
        byte[] live = new byte[LIVE_HEADER + image.length];
        int[] words = {header.nbRow, header.nbColumn, resolution, resolution};
        for (int i = 0; i < words.length; i++) {
            live[2 * i] = (byte) words[i];
            live[2 * i + 1] = (byte) (words[i] >> 8);
        }
        System.arraycopy(image, 0, live, LIVE_HEADER, image.length);
        return live;
    }
}
