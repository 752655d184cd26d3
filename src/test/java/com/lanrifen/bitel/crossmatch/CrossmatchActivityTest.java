/*
 * Runs CrossmatchActivity and its reader chooser, GetReaderActivity, under Robolectric, with
 * readers attached through Readers.attach and finger images named in the "finger" system property.
 * The activity asks the chooser for a reader through a start-for-result request. The tests build
 * the chooser from that request, hand its result back, and then poll the main looper until the
 * capture sets a result Intent with coError, deError, images, template and serial. Login refusals
 * are read from the result the activity has already set once setup returns.
 */
package com.lanrifen.bitel.crossmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lanrifen.bitel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class CrossmatchActivityTest {
    @After
    public void noFinger() {
        // Later captures also read this property, so it is cleared after each test.
        System.clearProperty("finger");
    }

    private static CrossmatchActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), CrossmatchActivity.class);
        // setup runs the lifecycle through to resume, so onCreate's login check has already set a
        // result.
        return Robolectric.buildActivity(CrossmatchActivity.class, intent).setup().get();
    }

    private static ShadowActivity.IntentForResult chooserRequest(CrossmatchActivity activity) {
        activity.selectReader();
        // selectReader starts the chooser for a result, and the shadow returns that recorded
        // request without launching anything.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static GetReaderActivity chooser(ShadowActivity.IntentForResult request) {
        return Robolectric.buildActivity(GetReaderActivity.class, request.intent).setup().get();
    }

    /** Runs the capture behind the login, as onCreate does after a good login, and returns its result. */
    private Intent captureBehindLogin(String readers, String finger) throws InterruptedException {
        Readers.attach(readers);
        if (finger != null) {
            System.setProperty("finger", finger);
        }
        lastController = Robolectric.buildActivity(CrossmatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CrossmatchActivity.class)).setup();
        CrossmatchActivity activity = lastController.get();
        ShadowActivity.IntentForResult request = chooserRequest(activity);
        GetReaderActivity chooser = chooser(request);
        // With one reader, with none, or with a refused one, the chooser is expected to finish on
        // its own during setup.
        assertTrue(chooser.isFinishing());
        // The chooser's result comes back to the activity as RESULT_OK, and the capture follows
        // from there.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // Polls up to 500 × 20 ms, about ten seconds, idling the main looper so queued UI work
        // runs, and stops early once the activity finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Kept static so a test can reach the activity from its last captureBehindLogin call after the
     * helper returns.
     */
    private static ActivityController<CrossmatchActivity> lastController;

    @Test
    public void captureGoesOnUntilQualitySixtyAndReturnsTemplateWsqAndSerial() throws Exception {
        String fingers = "src/test/resources/fingers/";
        // The image paths are comma-separated, with the smudge listed before the good image.
        Intent result = captureBehindLogin("crossmatch", fingers + "smudge.png," + fingers + "good.png");
        assertEquals(8000, result.getIntExtra("coError", 0));
        assertEquals("1", result.getStringExtra("response"));
        assertEquals(357, result.getIntExtra("width_bitmap", 0));
        assertEquals(392, result.getIntExtra("height_bitmap", 0));
        // bitmapforviewer holds one byte per pixel, 357 × 392 = 139944 bytes.
        assertEquals(357 * 392, result.getByteArrayExtra("bitmapforviewer").length);
        assertEquals((byte) 0xA0, result.getByteArrayExtra("imagebufferwsq")[1]);
        assertEquals('F', result.getByteArrayExtra("templateBuffer")[0]);
        assertEquals("CROSSMATCH-0001", result.getStringExtra("nuSerial"));
        // The smudge (no pixel darker than 95, quality below 60) was passed over for the good image.
        int darkest = 255;
        for (byte pixel : result.getByteArrayExtra("bitmapforviewer")) {
            darkest = Math.min(darkest, pixel & 0xFF);
        }
        // A darkest pixel under 50 rules out the smudge, whose pixels are all 95 or lighter.
        assertTrue(darkest < 50);

        // The reader is closed now, as one pulled out would be: a capture on it ends with 501.
        CrossmatchActivity activity = lastController.get();
        activity.startCapture();
        // The result keeps the first capture's 8000 until the second capture ends, and polling
        // stops after 250 × 20 ms, about five seconds, or as soon as the code changes.
        for (int i = 0; i < 250 && shadowOf(activity).getResultIntent().getIntExtra("coError", 0) == 8000; i++) {
            Thread.sleep(20);
        }
        assertEquals(501, shadowOf(activity).getResultIntent().getIntExtra("coError", 0));
        // Destroying the screen releases the permission receiver it registered.
        lastController.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof CrossmatchPermissionReceiver);
        }
    }

    @Test
    public void twoReadersAreListedAndTheTappedOneOrTheGivenNameComesBack() {
        // Two entries give two readers, and the second carries the serial CROSSMATCH-0002.
        Readers.attach("crossmatch,crossmatch");
        CrossmatchActivity activity = start(new Intent());
        GetReaderActivity chooser = chooser(chooserRequest(activity));
        ListView list = chooser.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping position 1 picks the second reader, whose display name comes back as
        // device_name.
        list.performItemClick(null, 1, 1);
        assertEquals("U.are.U reader CROSSMATCH-0002",
                shadowOf(chooser).getResultIntent().getStringExtra("device_name"));

        GetReaderActivity backed = chooser(chooserRequest(activity));
        // The back button finishes the chooser with an empty device_name rather than with no extra
        // at all.
        backed.findViewById(R.id.back).performClick();
        assertTrue(backed.isFinishing());
        assertEquals("", shadowOf(backed).getResultIntent().getStringExtra("device_name"));
    }

    @Test
    public void missingOrRefusedReaderAndRefusedLoginEndWithTheirCodes() throws Exception {
        // With no reader the capture ends with 503, the same code a refused permission gives just
        // below.
        Intent none = captureBehindLogin("", null);
        assertEquals(503, none.getIntExtra("coError", 0));
        assertEquals("503: Lector crossmatch desconectado o permiso denegado", none.getStringExtra("deError"));
        assertEquals(503, captureBehindLogin("crossmatch:denied", null).getIntExtra("coError", 0));
        // Wrong credentials end with 8011 and empty ones with 8012, and both are set by the time
        // setup returns.
        Intent wrong = new Intent().putExtra("user", "user").putExtra("passwd", "secret");
        assertEquals(8011, shadowOf(start(wrong)).getResultIntent().getIntExtra("coError", 0));
        Intent empty = new Intent().putExtra("user", "").putExtra("passwd", "");
        assertEquals(8012, shadowOf(start(empty)).getResultIntent().getIntExtra("coError", 0));
    }
}
