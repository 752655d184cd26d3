/*
 * Feeds FingerCapture raw images and result codes directly and records each update it sends as
 * {view, bitmap, message, result, code}. gate runs one onCaptureResult on a given image and
 * reports the message, marking the image that is accepted. Images are refused in turn for
 * coverage, pressure, centring and quality before one is accepted. The second test checks how a
 * missing image is handled, based on the time since captureStartTime.
 */
package com.lanrifen.bitel.suprema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.biomini.BioMiniAndroid;

import static com.lanrifen.bitel.StripedImages.image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerCaptureTest {
    private final List<Object[]> updates = new ArrayList<>();

    /**
     * Only the last update counts, though earlier calls leave their entries in the list.
     */
    private String gate(FingerCapture capture, byte[] image) {
        capture.rawImage = image;
        capture.onCaptureResult("ok", 0);
        Object[] last = updates.get(updates.size() - 1);
        // last[3] is the result flag, and true marks an accepted capture.
        return last[2] + (((Boolean) last[3]) ? " (accepted)" : "");
    }

    @Test
    public void coverageCentringAndQualityGates() {
        FingerCapture capture = new FingerCapture((view, bmp, message, result, code) ->
                updates.add(new Object[] {view, bmp, message, result, code}));
        // width and height match the 200 × 200 images built below, and capturing is set the way a
        // running capture would have it.
        capture.sdk = new BioMiniAndroid(RuntimeEnvironment.getApplication());
        capture.width = 200;
        capture.height = 200;
        capture.capturing = true;
        // The refusals run in this order: no finger, too light a press, off-centre, then poor
        // quality.
        assertEquals("Coloque el dedo para realizar la captura", gate(capture, image(0, 0, 0, 0, 0, 150)));
        assertEquals("Presione el dedo con más fuerza", gate(capture, image(70, 60, 130, 140, 0, 150)));
        assertEquals("Coloque el dedo en el centro del lector", gate(capture, image(0, 20, 90, 180, 0, 150)));
        assertEquals("Calidad de imagen no adecuada", gate(capture, image(30, 20, 170, 180, 150, 190)));
        // A refused image leaves capturing on, so capture continues.
        assertTrue(capture.capturing);
        assertEquals("Huella capturada satisfactoriamente.. (accepted)", gate(capture, image(30, 20, 170, 180, 0, 150)));
        // Acceptance turns capturing off.
        assertFalse(capture.capturing);
    }

    @Test
    public void noImageAsksAgainThenTimesOutAfterTenSeconds() {
        FingerCapture capture = new FingerCapture((view, bmp, message, result, code) ->
                updates.add(new Object[] {view, bmp, message, result, code}));
        // captureStartTime anchors the ten-second limit for -213 results.
        capture.captureStartTime = System.currentTimeMillis();
        capture.onCaptureResult("no image", -213);
        // Within ten seconds the SDK's code is held back, so UiUpdater only shows the prompt.
        assertEquals(0L, updates.get(updates.size() - 1)[4]);
        capture.captureStartTime = System.currentTimeMillis() - 11000;
        capture.onCaptureResult("no image", -213);
        // After 11000 ms the limit has passed, so the update carries 201 with the retry prompt;
        // codes here arrive boxed as Long, hence the comparisons with 0L and 201L.
        assertEquals(201L, updates.get(updates.size() - 1)[4]);
        assertEquals("vuelva a capturar la huella...", updates.get(updates.size() - 1)[2]);
    }
}
