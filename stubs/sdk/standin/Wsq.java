package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Plain stand-in for the vendors' WSQ encoders: no package served here encodes WSQ. It does NO
 * wavelet coding. The output is framed as WSQ is (SOI 0xFFA0, a frame header 0xFFA2 with width and
 * height, a comment 0xFFA8 with the ppi, one block 0xFFA3, EOI 0xFFA1), but the block holds the
 * pixels deflated losslessly, so it is computed from the image it is given.
 */
public final class Wsq {
    private Wsq() {
    }

    public static byte[] encode(byte[] image, int width, int height, int ppi) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        word(out, 0xFFA0);
        word(out, 0xFFA2);
        word(out, 17);
        out.write(0);
        out.write(255);
        word(out, height);
        word(out, width);
        for (int i = 0; i < 10; i++) {
            out.write(0);
        }
        byte[] comment = ("NIST_COM PPI " + ppi).getBytes(StandardCharsets.US_ASCII);
        word(out, 0xFFA8);
        word(out, comment.length + 2);
        out.write(comment, 0, comment.length);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(image, 0, width * height);
        deflater.finish();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            block.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        // A WSQ encoder puts its transform, quantization and Huffman tables (0xFFA4, 0xFFA5,
        // 0xFFA6) before the block; none is written here, and the block holds deflate output.
        word(out, 0xFFA3);
        word(out, 3);
        out.write(0);
        out.write(block.toByteArray(), 0, block.size());
        word(out, 0xFFA1);
        return out.toByteArray();
    }

    private static void word(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
