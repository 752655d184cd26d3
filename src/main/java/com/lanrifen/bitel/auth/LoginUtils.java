/*
 * Login checking and fingerprint image preparation. validateLogin rejects blank input, hashes the
 * username and password with SHA-256 through sha256Hex and toHex, and compares the lowercase hex
 * digests with stored constants. toWsq places a raw grayscale capture at the centre of a 512 by
 * 512 canvas via centerOnCanvas and passes that canvas to ZyImgLib.raw2wsq.
 */
package com.lanrifen.bitel.auth;

import com.zy.img.lib.ZyImgLib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginUtils {
    public static final String VALID_USERNAME_HASH = "70212658ddfd8ae8331f037651d5519516db751244ba3371d12917e9605209f3";
    public static final String VALID_PASSWORD_HASH = "70212658ddfd8ae8331f037651d5519516db751244ba3371d12917e9605209f3";

    public static LoginResult validateLogin(String username, String password) {
        // Blank means null, empty or whitespace only, so this check also keeps sha256Hex from
        // receiving null.
        if (isBlank(username) || isBlank(password)) {
            return LoginResult.LOGIN_EMPTY_CREDENTIALS;
        }

        String usernameHash = sha256Hex(username);
        String passwordHash = sha256Hex(password);

        // Both digests must match, and the comparison is on lowercase hex text as produced by
        // toHex.
        if (VALID_USERNAME_HASH.equals(usernameHash) && VALID_PASSWORD_HASH.equals(passwordHash)) {
            return LoginResult.LOGIN_OK;
        }

        return LoginResult.LOGIN_INCORRECT_CREDENTIALS;
    }

    /**
     * UTF-8 fixes which bytes are hashed for non-ASCII input; the result is 64 lowercase hex
     * characters, or an empty string if the platform has no SHA-256 provider.
     */
    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return toHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0 to 255, for example -1 gives 255 and
            // "ff". Values below 16 give one digit, for example 10 gives "a", which the padding
            // turns into "0a", so every byte yields two characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                output.append('0');
            }
            output.append(hex);
        }

        return output.toString();
    }

    public static byte[] centerOnCanvas(byte[] rawImage, int imageWidth, int imageHeight) {
        final int canvasWidth = 512;
        final int canvasHeight = 512;
        final int bytesPerPixel = 1;

        byte[] canvas = new byte[canvasWidth * canvasHeight * bytesPerPixel];

        // Integer division puts any odd leftover pixel on the right and bottom; for example, a 257
        // by 360 image gets offsetX 127 and offsetY 76. If the image is wider or taller than 512,
        // the offset is negative and only the central 512 pixels in that direction are copied;
        // rawImage must hold imageWidth*imageHeight bytes.
        final int offsetX = (canvasWidth - imageWidth) / 2;
        final int offsetY = (canvasHeight - imageHeight) / 2;

        int mod;
        for (int i = 0; i < canvasHeight; i++) {
            for (int j = 0; j < canvasWidth; j++) {
                // The image's first row and column sit at the offsets. Every canvas pixel outside the
                // image is set to 255.
                mod = offsetY <= i & i < offsetY + imageHeight & offsetX <= j & j < offsetX + imageWidth ? 1 : 0;
                if (mod == 1) {
                    canvas[i * canvasWidth + j] = rawImage[(i - offsetY) * imageWidth + (j - offsetX)];
                } else {
                    canvas[i * canvasWidth + j] = (byte) 255;
                }
            }
        }

        return canvas;
    }

    public static byte[] toWsq(byte[] rawImage, int imageWidth, int imageHeight,
                                float bitRate, int WSQ_IMAGE_SIZE, int DPI) {
        ZyImgLib zyImg = null;
        byte[] wsqImage = null;

        try {
            zyImg = new ZyImgLib();

            rawImage = centerOnCanvas(rawImage, imageWidth, imageHeight);

            if (rawImage != null) {
                // The canvas size is passed instead of the capture size because centerOnCanvas
                // returns a 512 by 512 buffer; any exception from the library makes the method
                // return null.
                wsqImage = zyImg.raw2wsq(rawImage, bitRate, 512, 512, WSQ_IMAGE_SIZE, DPI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wsqImage;
    }

    /**
     * trim removes leading and trailing characters up to the space character, so tabs or line
     * breaks alone also count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || "".equals(value) || "".equals(value.trim());
    }
}
