package com.lanrifen.bitel.valdator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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

    @After
    public void noFinger() {
        System.clearProperty("finger");
    }

    /** Starts the capture (no extras: no login check, as coded) and waits for its result. */
    private static Intent capture(String readers, String finger, Intent intent) throws InterruptedException {
        Readers.attach(readers);
        if (finger != null) {
            System.setProperty("finger", finger);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), JSGDActivity.class);
        JSGDActivity activity = Robolectric.buildActivity(JSGDActivity.class, intent).setup().get();
        for (int i = 0; i < 750 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void captureThroughEachDriverReturnsImageTemplateWsqAndSerial() throws Exception {
        String[][] readers = {{"fdu06", "260", "300"}, {"fdu07", "252", "330"}};
        for (String[] reader : readers) {
            Intent result = capture(reader[0], FINGERS + "off-centre.png," + FINGERS + "good.png", new Intent());
            assertNotNull(reader[0], result);
            assertEquals("1", result.getStringExtra("response"));
            assertEquals(8000, result.getIntExtra("coError", 0));
            assertEquals(Integer.parseInt(reader[1]), result.getIntExtra("width_bitmap", 0));
            assertEquals(Integer.parseInt(reader[2]), result.getIntExtra("height_bitmap", 0));
            assertNotNull(result.getByteArrayExtra("imagebufferwsq"));
            assertEquals('F', result.getByteArrayExtra("templateBuffer")[0]);
            assertEquals(reader[0].toUpperCase() + "-0001", result.getStringExtra("nuSerial"));
            byte[] image = result.getByteArrayExtra("bitmapforviewer");
            assertEquals(Integer.parseInt(reader[1]) * Integer.parseInt(reader[2]), image.length);
            int darkest = 255;
            for (byte pixel : image) {
                darkest = Math.min(darkest, pixel & 0xFF);
            }
            assertTrue(darkest < 50);
        }
    }

    @Test
    public void missingOrRefusedReaderAndEmptyLoginEndWithTheirCodes() throws Exception {
        Intent none = capture("morpho", null, new Intent());
        assertEquals(55, none.getIntExtra("coError", 0));
        assertEquals(CaptureErrors.getErrorMessage(55), none.getStringExtra("deError"));
        assertEquals(-91, capture("fdu07:denied", null, new Intent()).getIntExtra("coError", 0));
        Intent empty = new Intent().putExtra("user", "").putExtra("passwd", "").putExtra("operation", "captureFingerprint");
        assertEquals(8012, capture("fdu06", null, empty).getIntExtra("coError", 0));
    }
}
