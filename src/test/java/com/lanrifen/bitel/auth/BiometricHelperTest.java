/*
 * Checks three static helpers of BiometricHelper under Robolectric: the "code:text" error strings,
 * the expansion of one-byte grey pixels into a Bitmap, and the choice of finger drawable for an
 * ImageView. Each test calls a helper directly, and the tests share no state.
 */
package com.lanrifen.bitel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.lanrifen.bitel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometricHelperTest {

    @Test
    public void errorMessageKnownAndUnknownCodes() {
        assertEquals("-91:Debe conceder los permisos USB a la aplicación.", BiometricHelper.errorMessage(-91));
        // ApiConstants.successCode renders as 8000, so changing that constant changes this string
        // too.
        assertEquals("8000:Operación Correcta", BiometricHelper.errorMessage(ApiConstants.successCode));
        // Any code without its own text gets the same generic message after its number.
        assertEquals(12345 + ":Código de error desconocido", BiometricHelper.errorMessage(12345));
    }

    @Test
    public void toBitmapExpandsGreyBytesToOpaquePixels() {
        // Two bytes become a 2×1 image, and each grey value turns into an opaque pixel with equal
        // red, green and blue.
        Bitmap bitmap = BiometricHelper.toBitmap(new byte[] {0x10, (byte) 0xF0}, 2, 1);
        assertEquals(2, bitmap.getWidth());
        assertEquals(1, bitmap.getHeight());
        assertEquals(Color.rgb(0x10, 0x10, 0x10), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(0xF0, 0xF0, 0xF0), bitmap.getPixel(1, 0));
    }

    @Test
    public void setFingerDrawableNullLeavesViewAndUnknownShowsD2() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // A null id sets nothing, so the new view still has no drawable.
        BiometricHelper.setFingerDrawable(view, null);
        assertNull(view.getDrawable());
        // "7" maps to its own drawable, i7, while "11", which has none of its own, falls back to
        // d2.
        BiometricHelper.setFingerDrawable(view, "7");
        assertEquals(R.drawable.i7, shadowOf(view.getDrawable()).getCreatedFromResId());
        BiometricHelper.setFingerDrawable(view, "11");
        assertEquals(R.drawable.d2, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
