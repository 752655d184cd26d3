/*
 * Exercises LoginUtils: the credential check that returns LoginResult values, lowercase SHA-256
 * hex, placing a grey image on a white 512×512 canvas, and encoding that centred image with
 * ZyImgLib. The expected canvas positions are worked out from the image size, and the encoder
 * checks compare fixed output bytes and confirm that different pixels give different output.
 */
package com.lanrifen.bitel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {

    @Test
    public void emptyOrBlankCredentialsAreRefusedBeforeHashing() {
        // Null, empty and whitespace-only values all count as empty, on either side.
        assertEquals(LoginResult.LOGIN_EMPTY_CREDENTIALS, LoginUtils.validateLogin(null, "x"));
        assertEquals(LoginResult.LOGIN_EMPTY_CREDENTIALS, LoginUtils.validateLogin("user", ""));
        assertEquals(LoginResult.LOGIN_EMPTY_CREDENTIALS, LoginUtils.validateLogin("  ", "x"));
        // The empty-credentials result carries code 8012; getCode is cast to int so the comparison
        // is between ints.
        assertEquals(8012, (int) LoginUtils.validateLogin(null, null).getCode());
    }

    @Test
    public void wrongCredentialsAreIncorrect() {
        LoginResult result = LoginUtils.validateLogin("YOUR_API_USER", "YOUR_API_PASSWORD");
        assertEquals(LoginResult.LOGIN_INCORRECT_CREDENTIALS, result);
        assertEquals("Credenciales incorrectas.", result.getMessage());
    }

    @Test
    public void sha256HexIsLowercasePaddedHex() {
        // The digests of "abc" and "" are the standard SHA-256 test vectors.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                LoginUtils.sha256Hex("abc"));
        // The digest of "" starts with 0xe3 and contains bytes below 0x10 that need padding.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                LoginUtils.sha256Hex(""));
    }

    @Test
    public void centerOnCanvasPlacesImageInsideWhiteBorder() {
        byte[] image = new byte[300 * 400];
        for (int i = 0; i < image.length; i++) {
            // Values from i % 251 make neighbouring rows differ, so a pixel copied from the wrong
            // row or column would not match.
            image[i] = (byte) (i % 251);
        }
        // The offsets are (512 − 300) / 2 = 106 and (512 − 400) / 2 = 56, and every byte outside
        // that window is 255.
        byte[] canvas = LoginUtils.centerOnCanvas(image, 300, 400);
        assertEquals(512 * 512, canvas.length);
        // offsetX 106, offsetY 56: the image's first row and column are copied there.
        assertEquals((byte) 255, canvas[0]);
        assertEquals((byte) 255, canvas[55 * 512 + 200]);
        assertEquals((byte) 255, canvas[100 * 512 + 105]);
        assertEquals(image[0], canvas[56 * 512 + 106]);
        assertEquals(image[1 * 300 + 1], canvas[57 * 512 + 107]);
        // The last image pixel, at row 399 and column 299, lands at row 56 + 399 = 455 and column
        // 106 + 299 = 405, so row 456 and column 406, checked next, are already border.
        assertEquals(image[399 * 300 + 299], canvas[455 * 512 + 405]);
        assertEquals((byte) 255, canvas[456 * 512 + 300]);
        assertEquals((byte) 255, canvas[300 * 512 + 406]);
    }

    @Test
    public void toWsqEncodesTheCentredImageThroughZyImgLib() {
        byte[] ridges = new byte[300 * 400];
        byte[] other = new byte[300 * 400];
        for (int i = 0; i < ridges.length; i++) {
            // ridges alternates black and white every four bytes, while other splits each 300-byte
            // row into a dark left half and a light right half.
            ridges[i] = (byte) ((i / 4) % 2 == 0 ? 0 : 255);
            other[i] = (byte) (i % 300 < 150 ? 40 : 220);
        }
        // Both images use the same encoder arguments, so any difference in output comes from the
        // pixels alone.
        byte[] wsq = LoginUtils.toWsq(ridges, 300, 400, 0.75f, 8, 500);
        assertEquals((byte) 0xFF, wsq[0]);
        assertEquals((byte) 0xA0, wsq[1]);
        assertEquals((byte) 0xA1, wsq[wsq.length - 1]);
        assertFalse(Arrays.equals(wsq, LoginUtils.toWsq(other, 300, 400, 0.75f, 8, 500)));
        // A buffer smaller than the size it is said to have fails inside and gives null.
        assertNull(LoginUtils.toWsq(new byte[260 * 300], 300, 400, 0.75f, 8, 500));
    }
}
