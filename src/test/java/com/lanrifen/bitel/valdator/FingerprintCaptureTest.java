/*
 * Checks under Robolectric how FingerprintCapture judges a captured image and what it reports to
 * its update callback, and the text CaptureErrors gives for each code. The callback records every
 * update as message, template flag and code. gate puts an image in imageBuffer, calls
 * onCaptureResult as a good read and returns the last update's message, so each assertion reads
 * the outcome of the call just made.
 */
package com.lanrifen.bitel.valdator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import ValdaTor.FDxSDKPro.JSGFPLib;

import static com.lanrifen.bitel.StripedImages.image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCaptureTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list; each
     * entry is {message, canTemplate, code}.
     */
    private final List<Object[]> updates = new ArrayList<>();

    private FingerprintCapture capture() {
        FingerprintCapture capture = new FingerprintCapture((view, bmp, msg, canTemplate, code) ->
                updates.add(new Object[] {msg, canTemplate, code}));
        capture.setDevice(new JSGFPLib((UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE)));
        // The size must match the 200 x 200 images handed to gate; capturing is set as if a
        // capture were running, and the first test shows it stays true until an image passes.
        capture.width = 200;
        capture.height = 200;
        capture.capturing = true;
        return capture;
    }

    private String gate(FingerprintCapture capture, byte[] image) {
        capture.imageBuffer = image;
        capture.onCaptureResult("ok", 0);
        Object[] last = updates.get(updates.size() - 1);
        // The suffix folds the template flag into the same string as the message, so one assertion
        // checks both.
        return last[0] + ((Boolean) last[1] ? " (template)" : "");
    }

    @Test
    public void coverageCentringAndQualityGates() {
        FingerprintCapture capture = capture();
        assertEquals("Coloque el dedo para realizar la captura", gate(capture, image(0, 0, 0, 0, 0, 150)));
        assertEquals("Presione el dedo con más fuerza", gate(capture, image(70, 60, 130, 140, 0, 150)));
        assertEquals("Coloque el dedo en el centro del lector", gate(capture, image(0, 20, 90, 180, 0, 150)));
        assertEquals("Calidad de imagen no adecuada", gate(capture, image(30, 20, 170, 180, 150, 190)));
        assertTrue(capture.capturing);
        // Only this image passes every gate: it gives the success message with a template and ends
        // capturing.
        assertEquals("Huella capturada satisfactoriamente.. (template)", gate(capture, image(30, 20, 170, 180, 0, 150)));
        assertFalse(capture.capturing);
    }

    @Test
    public void failedReadsAskAgainThenTimeOutWith54() {
        FingerprintCapture capture = capture();
        capture.imageBuffer = new byte[200 * 200];
        // With lastCaptureTime set to now, a 57 read is passed on as 57; set 11 seconds back, the
        // same read comes out as 54, so the time limit lies under 11 seconds.
        capture.lastCaptureTime = System.currentTimeMillis();
        capture.onCaptureResult(CaptureErrors.getErrorMessage(57), 57);
        assertEquals(57L, updates.get(0)[2]);
        capture.lastCaptureTime = System.currentTimeMillis() - 11000;
        capture.onCaptureResult(CaptureErrors.getErrorMessage(57), 57);
        assertEquals(54L, updates.get(1)[2]);
    }

    @Test
    public void captureErrorsMessages() {
        assertEquals("0:Conectado al Lector", CaptureErrors.getErrorMessage(0));
        assertEquals("57:Imagen incorrecta.", CaptureErrors.getErrorMessage(57));
        assertEquals("-91:Debe conceder los permisos USB a la aplicación.", CaptureErrors.getErrorMessage(-91));
        // A code with no entry gives a generic text without the "code:" prefix.
        assertEquals("error en captura", CaptureErrors.getErrorMessage(99));
    }
}
