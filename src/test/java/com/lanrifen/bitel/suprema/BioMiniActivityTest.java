/*
 * Drives BioMiniActivity under Robolectric. The capture helper starts it with refused credentials,
 * so its result Intent begins at 8011. It then sets the static bioMini and appContext fields and
 * the private usbManager, and calls the private findUsbDevices by reflection. That call either
 * ends with its own code or leaves 8011, in which case the helper starts the capture thread and
 * polls until the code changes. UiUpdater, ErrorMessages and the removal of UsbPermissionReceiver
 * are then checked against the activity left behind.
 */
package com.lanrifen.bitel.suprema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.biomini.BioMiniAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class BioMiniActivityTest {

    @After
    public void noFinger() {
        // The property names the finger images used for the capture, and clearing it keeps one
        // test's images out of the next.
        System.clearProperty("finger");
    }

    private static ActivityController<BioMiniActivity> start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), BioMiniActivity.class);
        // setup runs onCreate, which checks the login and sets a result before the test does
        // anything else.
        return Robolectric.buildActivity(BioMiniActivity.class, intent).setup();
    }

    /**
     * Runs what onCreate runs behind the refused login: the SDK handle, the device search and,
     * when that found a reader, the capture; waits for the result that replaces the login's.
     */
    private static BioMiniActivity capture(String readers, String finger) throws Exception {
        Readers.attach(readers);
        if (finger != null) {
            System.setProperty("finger", finger);
        }
        BioMiniActivity activity = start(new Intent().putExtra("user", "nobody").putExtra("passwd", "wrong")).get();
        BioMiniActivity.bioMini = new BioMiniAndroid(activity);
        BioMiniActivity.appContext = activity.getApplicationContext();
        Field usbManager = BioMiniActivity.class.getDeclaredField("usbManager");
        usbManager.setAccessible(true);
        // usbManager is static, so set receives null as its target.
        usbManager.set(null, activity.getSystemService(Context.USB_SERVICE));
        Method findUsbDevices = BioMiniActivity.class.getDeclaredMethod("findUsbDevices");
        findUsbDevices.setAccessible(true);
        findUsbDevices.invoke(activity);
        // A code still at 8011 means findUsbDevices set no result of its own, so the capture is
        // started.
        if (result(activity).getIntExtra("coError", 0) == 8011) {
            activity.startCaptureThread();
        }
        // Polls up to 750 × 20 ms, about fifteen seconds, idling the main looper, until the code
        // is no longer the login's 8011.
        for (int i = 0; i < 750 && result(activity).getIntExtra("coError", 0) == 8011; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Returns the latest result Intent, since each setResult replaces the earlier one.
     */
    private static Intent result(BioMiniActivity activity) {
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void captureReturnsImageWsqTemplateAndSerial() throws Exception {
        String fingers = "src/test/resources/fingers/";
        Intent result = result(capture("suprema1030", fingers + "faint.png," + fingers + "good.png"));
        assertEquals("1", result.getStringExtra("response"));
        assertEquals(8000, result.getIntExtra("coError", 0));
        assertEquals(288, result.getIntExtra("width_bitmap", 0));
        assertEquals(320, result.getIntExtra("height_bitmap", 0));
        assertEquals((byte) 0xA0, result.getByteArrayExtra("imagebufferwsq")[1]);
        assertEquals('F', result.getByteArrayExtra("templateBuffer")[0]);
        assertTrue(result.getByteArrayExtra("templateBuffer").length > 32);
        assertEquals("SUPREMA1030-0001", result.getStringExtra("nuSerial"));
    }

    @Test
    public void uiUpdaterEndsOnAnyErrorCodeAndOnlyShowsProgressOtherwise() throws Exception {
        BioMiniActivity activity = capture("suprema1031", "src/test/resources/fingers/good.png");
        // suprema1031 gives images 480 rows high, compared with 320 for suprema1030.
        assertEquals(480, result(activity).getIntExtra("height_bitmap", 0));
        // A code of 0 only updates statusText and leaves the capture's 8000 result as it was.
        new UiUpdater(activity, null, null, 0, "Coloque el dedo", false).run();
        assertEquals("Coloque el dedo", activity.statusText.getText().toString());
        assertEquals(8000, result(activity).getIntExtra("coError", 0));
        // capturing is set first so the test can see the error code clear it.
        activity.capture.capturing = true;
        // The 201 result replaces the capture's, with response "0" and a deError text that is not
        // the message passed in.
        new UiUpdater(activity, null, null, 201, "vuelva a capturar la huella...", false).run();
        assertEquals(201, result(activity).getIntExtra("coError", 0));
        assertEquals("El tiempo de captura finalizó", result(activity).getStringExtra("deError"));
        assertEquals("0", result(activity).getStringExtra("response"));
        assertFalse(activity.capture.capturing);
        // Codes without an entry get the generic text.
        assertEquals("Error desconocido", ErrorMessages.messageFor(4242));
    }

    @Test
    public void findUsbDevicesEndsOnForeignMissingOrRefusedReader() throws Exception {
        // A reader of another kind counts as no reader and gives the same -1000 as an empty bus.
        assertEquals(-1000, result(capture("morpho", null)).getIntExtra("coError", 0));
        assertEquals(-1000, result(capture("", null)).getIntExtra("coError", 0));
        Intent refused = result(capture("suprema1030:denied", null));
        assertEquals(-91, refused.getIntExtra("coError", 0));
        assertEquals("0", refused.getStringExtra("response"));
    }

    @Test
    public void loginIsCheckedWithoutExtrasAndDestroyReleasesTheReceiver() throws Exception {
        Readers.attach("suprema1030");
        ActivityController<BioMiniActivity> none = start(new Intent());
        assertEquals(8012, result(none.get()).getIntExtra("coError", 0));
        // Both activities are torn down, one through its controller and one by calling onDestroy
        // directly, after which no UsbPermissionReceiver may remain registered.
        BioMiniActivity activity = capture("", null);
        none.destroy();
        activity.onDestroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof UsbPermissionReceiver);
        }
    }
}
