/*
 * Runs JSGDActivity end to end on the host, with readers attached through Readers and finger
 * images named in the finger system property. capture starts the activity with a refused login,
 * sets up JSGFPLib and a CaptureThread, then polls the activity's result until the capture has
 * replaced the login's code 8011. One test checks each driver's image size, WSQ, template, serial
 * and a dark pixel; the other checks the codes for a missing login and for a reader without USB
 * permission.
 */
package com.lanrifen.bitel.valdator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import ValdaTor.FDxSDKPro.JSGFPLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class JSGDActivityTest {
    static final String FINGERS = "src/test/resources/fingers/";

    /**
     * The property is JVM-wide, so it is cleared after each test so that a later test never sees
     * an earlier finger.
     */
    @After
    public void noFinger() {
        System.clearProperty("finger");
    }

    private static JSGDActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), JSGDActivity.class);
        return Robolectric.buildActivity(JSGDActivity.class, intent).setup().get();
    }

    /**
     * Runs the capture behind the refused login, as init starts it once the SDK has found the
     * reader, and waits for the result that replaces the login's.
     */
    private static Intent capture(String readers, String finger) throws InterruptedException {
        // attach first detaches every reader, so only the readers named here are present.
        Readers.attach(readers);
        if (finger != null) {
            System.setProperty("finger", finger);
        }
        JSGDActivity activity = start(new Intent().putExtra("user", "nobody").putExtra("passwd", "wrong"));
        JSGDActivity.fpLib = new JSGFPLib((UsbManager) activity.getSystemService(Context.USB_SERVICE));
        // The test requires a(255L) to answer 0 before the thread starts.
        assertEquals(0L, JSGDActivity.fpLib.a(255L));
        activity.captureThread = new CaptureThread(activity);
        activity.captureThread.start();
        Intent result = shadowOf(activity).getResultIntent();
        // Up to 750 rounds of 20 ms, about 15 seconds; idling the main looper lets results posted
        // by the thread reach the activity.
        for (int i = 0; i < 750 && result.getIntExtra("coError", 0) == 8011; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(activity).getResultIntent();
        }
        return result;
    }

    @Test
    public void captureThroughEachDriverReturnsImageTemplateWsqAndSerial() throws Exception {
        // Each row holds the reader kind, the expected width and the expected height.
        String[][] readers = {{"fdu06", "260", "300"}, {"fdu07", "252", "330"}};
        for (String[] reader : readers) {
            Intent result = capture(reader[0], FINGERS + "off-centre.png," + FINGERS + "good.png");
            assertNotNull(reader[0], result);
            assertEquals("1", result.getStringExtra("response"));
            assertEquals(8000, result.getIntExtra("coError", 0));
            assertEquals(Integer.parseInt(reader[1]), result.getIntExtra("width_bitmap", 0));
            assertEquals(Integer.parseInt(reader[2]), result.getIntExtra("height_bitmap", 0));
            assertNotNull(result.getByteArrayExtra("imagebufferwsq"));
            assertEquals('F', result.getByteArrayExtra("templateBuffer")[0]);
            // The first reader attached gets number 1, so fdu06 gives FDU06-0001.
            assertEquals(reader[0].toUpperCase() + "-0001", result.getStringExtra("nuSerial"));
            byte[] image = result.getByteArrayExtra("bitmapforviewer");
            // One byte per pixel: 260 x 300 = 78000 bytes for fdu06.
            assertEquals(Integer.parseInt(reader[1]) * Integer.parseInt(reader[2]), image.length);
            int darkest = 255;
            for (byte pixel : image) {
                // The mask reads each signed byte as a value from 0 to 255.
                darkest = Math.min(darkest, pixel & 0xFF);
            }
            assertTrue(darkest < 50);
        }
    }

    @Test
    public void missingOrEmptyLoginAndAReaderThatWillNotOpenEndWithTheirCodes() throws Exception {
        Readers.attach("fdu06");
        // With no login extras the activity ends at once with 8012; empty strings count the same,
        // even when an operation is named.
        assertEquals(8012, shadowOf(start(new Intent())).getResultIntent().getIntExtra("coError", 0));
        Intent empty = new Intent().putExtra("user", "").putExtra("passwd", "").putExtra("operation", "captureFingerprint");
        assertEquals(8012, shadowOf(start(empty)).getResultIntent().getIntExtra("coError", 0));
        // Without USB permission the driver cannot open the reader: its code comes back at once.
        Intent closed = capture("fdu07:denied", null);
        assertEquals(2, closed.getIntExtra("coError", 0));
        // "0" marks a failed response, where a capture gives "1".
        assertEquals("0", closed.getStringExtra("response"));
    }
}
