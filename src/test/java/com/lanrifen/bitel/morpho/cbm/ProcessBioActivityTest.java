/*
 * Runs ProcessBioActivity for the captureFingerprint operation under Robolectric. Each test starts
 * it with credentials, and a refused login leaves its result Intent set. captureBehindLogin then
 * calls detectSensor, connectMorpho and runCapture in that order, joins the capture thread held by
 * the static fingerprintSensor, and reads the result that replaces the login's. The static sensor
 * outlives each activity, so later tests and lifecycle calls see the one left by the last capture.
 */
package com.lanrifen.bitel.morpho.cbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lanrifen.bitel.R;
import com.lanrifen.bitel.auth.BiometricHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class ProcessBioActivityTest {

    @After
    public void noFinger() {
        // Cleared so that finger images set for one capture are not read by the next.
        System.clearProperty("finger");
    }

    private static ProcessBioActivity start(String user, String passwd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProcessBioActivity.class)
                .putExtra("user", user).putExtra("passwd", passwd).putExtra("operation", "captureFingerprint");
        // setup runs onCreate, where the credentials are checked before any capture.
        return Robolectric.buildActivity(ProcessBioActivity.class, intent).setup().get();
    }

    /** Runs the capture behind the refused login, as initialize calls it, and returns the result. */
    private static Intent captureBehindLogin(String readers, String finger) throws InterruptedException {
        Readers.attach(readers);
        if (finger != null) {
            System.setProperty("finger", finger);
        }
        ProcessBioActivity activity = start("nobody", "wrong");
        activity.detectSensor();
        activity.connectMorpho();
        activity.runCapture();
        // captureThread may be null, so it is joined only when set, and for at most ten seconds.
        if (ProcessBioActivity.fingerprintSensor.captureThread != null) {
            ProcessBioActivity.fingerprintSensor.captureThread.join(10000);
        }
        // Idling the main looper runs any work queued for the UI thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        lastActivity = activity;
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Kept static so the test can inspect the activity's view and finishing state after the helper
     * returns.
     */
    private static ProcessBioActivity lastActivity;

    @Test
    public void captureReturnsImageWsqTemplateAndReaderName() throws Exception {
        Intent result = captureBehindLogin("morpho", "src/test/resources/fingers/good.png");
        assertEquals("1", result.getStringExtra("response"));
        assertEquals(8000, result.getIntExtra("coError", 0));
        assertEquals(256, result.getIntExtra("width_bitmap", 0));
        assertEquals(400, result.getIntExtra("height_bitmap", 0));
        // One byte per pixel gives 256 × 400 = 102400 bytes.
        assertEquals(256 * 400, result.getByteArrayExtra("bitmapforviewer").length);
        assertEquals((byte) 0xA0, result.getByteArrayExtra("imagebufferwsq")[1]);
        assertEquals('F', result.getByteArrayExtra("templateBuffer")[0]);
        assertEquals("MORPHO-0001", result.getStringExtra("nuSerial"));
        // The captured image is also shown in imgFP, as a Bitmap of the same width.
        ImageView shown = lastActivity.findViewById(R.id.imgFP);
        assertEquals(256, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertTrue(lastActivity.isFinishing());
    }

    @Test
    public void loginRefusalsComeBackWithTheLoginsCodes() {
        assertEquals(8012, shadowOf(start("", "")).getResultIntent().getIntExtra("coError", 0));
        Intent wrong = shadowOf(start("user", "secret")).getResultIntent();
        assertEquals(8011, wrong.getIntExtra("coError", 0));
        assertEquals("Credenciales incorrectas.", wrong.getStringExtra("deError"));
        // With no extras at all the login is refused as empty, with 8012.
        ProcessBioActivity none = Robolectric.buildActivity(ProcessBioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProcessBioActivity.class)).setup().get();
        assertEquals(8012, shadowOf(none).getResultIntent().getIntExtra("coError", 0));
        // Losing focus before any capture made a sensor leaves nothing to cancel.
        ProcessBioActivity.fingerprintSensor = null;
        none.onWindowFocusChanged(false);
    }

    @Test
    public void noReaderNoPermissionAndNoFingerEndWithTheirCodes() throws Exception {
        // No reader gives -1000, and a refused USB permission gives -91, the code whose text
        // BiometricHelper holds.
        assertEquals(-1000, captureBehindLogin("", null).getIntExtra("coError", 0));
        assertEquals(-91, captureBehindLogin("morpho:denied", null).getIntExtra("coError", 0));
        // A reader with no finger image times out with -19, and deError is BiometricHelper's text
        // for that code.
        Intent timeout = captureBehindLogin("morpho", null);
        assertEquals(-19, timeout.getIntExtra("coError", 0));
        assertEquals(BiometricHelper.errorMessage(-19), timeout.getStringExtra("deError"));
        // response is still set on a timeout.
        assertNotNull(timeout.getStringExtra("response"));
    }
}
