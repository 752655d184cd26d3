/*
 * Drives FingerprintSensor with CallbackMessage values directly and records each ImageRenderer
 * call as {view, bitmap, message, success, code}. Type 1 messages carry a prompt id, type 2 a live
 * frame with a 12-byte header, and type 3 a quality number. update turns these into renderer calls
 * and into the sensor's imageWidth, imageHeight, imageBytes and quality fields, which showResult
 * then reads to draw the final image.
 */
package com.lanrifen.bitel.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanrifen.bitel.callback.ImageRenderer;
import com.morpho.morphosmart.sdk.CallbackMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {
    /**
     * Each entry is one renderer call, kept in call order, so rendered.get(n) is the nth call.
     */
    private final List<Object[]> rendered = new ArrayList<>();
    private final ImageRenderer recorder = (view, bitmap, message, success, code) ->
            rendered.add(new Object[] {view, bitmap, message, success, code});

    @Test
    public void updateHandlesPromptsLiveFramesAndQuality() {
        FingerprintSensor sensor = new FingerprintSensor(recorder);
        sensor.setImageView(new ImageView(RuntimeEnvironment.getApplication()));
        sensor.update(null, new CallbackMessage(1, 3));
        assertEquals("Mueva el dedo hacia la izquierda", rendered.get(0)[2]);
        // An unknown prompt id keeps the previous prompt.
        sensor.update(null, new CallbackMessage(1, 42));
        assertEquals("Mueva el dedo hacia la izquierda", rendered.get(1)[2]);
        sensor.update(null, new CallbackMessage(1, 7));
        assertEquals("Retire el dedo", rendered.get(2)[2]);

        // The header is 12 bytes; byte 0 gives 3 rows and byte 2 gives 2 columns, and 2 × 3 = 6
        // pixel bytes follow.
        byte[] live = new byte[12 + 2 * 3];
        live[0] = 3;
        live[2] = 2;
        live[12] = 0x30;
        sensor.update(null, new CallbackMessage(2, live));
        Bitmap frame = (Bitmap) rendered.get(3)[1];
        assertEquals(2, frame.getWidth());
        assertEquals(3, frame.getHeight());
        // Live frames are shown inverted.
        assertEquals(0xCF, frame.getPixel(0, 0) & 0xFF);
        assertEquals(2, sensor.getImageWidth());
        assertEquals(3, sensor.imageHeight);
        // Only the 6 pixel bytes are kept, without the header.
        assertEquals(6, sensor.imageBytes.length);

        sensor.update(null, new CallbackMessage(3, 77));
        // A quality message updates the field without a renderer call, which is why the count
        // below is still 4.
        assertEquals(77, sensor.quality);
        // A payload of the wrong type is dropped.
        sensor.update(null, new CallbackMessage(2, new byte[4]));
        assertEquals(4, rendered.size());
    }

    @Test
    public void showResultRendersImageOnSuccessAndOnlyMessageOnFailure() {
        FingerprintSensor sensor = new FingerprintSensor(recorder);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        sensor.setImageView(view);
        // Six bytes are filled in as a 3×2 capture, the way update would leave them.
        sensor.imageBytes = new byte[] {1, 2, 3, 4, 5, 6};
        sensor.imageWidth = 3;
        sensor.imageHeight = 2;
        sensor.showResult("ok", 0);
        assertEquals(view, rendered.get(0)[0]);
        assertNotNull(rendered.get(0)[1]);
        // The code arrives boxed as an Integer, so it compares equal to the int 0.
        assertEquals(0, rendered.get(0)[4]);
        sensor.showResult("Capture Timed Out", -19);
        // On a non-zero code the renderer gets no view and no bitmap, only the message and the
        // code.
        assertNull(rendered.get(1)[0]);
        assertNull(rendered.get(1)[1]);
        assertEquals("Capture Timed Out", rendered.get(1)[2]);
        assertEquals(-19, rendered.get(1)[4]);
    }
}
