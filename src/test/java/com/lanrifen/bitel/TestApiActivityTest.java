/*
 * Drives TestApiActivity under Robolectric. Each capture button starts a capture activity for a
 * result, which is either run for real against simulated readers or answered with a result intent
 * built in the test. The tests check the request codes and the operation extra, the text shown for
 * success, failure and cancel, the capture started again after a not-ready answer, the image shown
 * on success, and the template and WSQ files written for a Suprema capture.
 */
package com.lanrifen.bitel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrifen.bitel.valdator.JSGDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.host.Readers;

@RunWith(RobolectricTestRunner.class)
public class TestApiActivityTest {
    private static TestApiActivity screen() {
        // setupActivity takes the activity through create, start and resume before it is returned.
        return Robolectric.setupActivity(TestApiActivity.class);
    }

    private static String shown(TestApiActivity screen) {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }

    /** Runs the activity for the intent until it finishes and hands its result back to the screen. */
    private static Intent runAndHandBack(TestApiActivity screen, ShadowActivity.IntentForResult request,
                                         Intent run) throws Exception {
        // Builds the requested activity from the class name in the intent's component, so any
        // capture screen can be run this way.
        Activity capture = Robolectric.buildActivity(
                Class.forName(run.getComponent().getClassName()).asSubclass(Activity.class), run).setup().get();
        // Polls up to 750 times at 20 ms, about 15 seconds, and idles the main looper each time so
        // posted work can finish.
        for (int i = 0; i < 750 && !capture.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent result = shadowOf(capture).getResultIntent();
        // Delivers the capture's result code and intent to the screen as an activity result for
        // the original request.
        shadowOf(screen).receiveResult(request.intent, shadowOf(capture).getResultCode(), result);
        return result;
    }

    @Test
    public void eachButtonStartsItsCaptureAndShowsWhatComesBack() throws Exception {
        // Three simulated readers are attached so that each button's capture finds a device.
        Readers.attach("morpho,fdu06,suprema1030");
        TestApiActivity screen = screen();
        String[] buttons = {"Morpho", "ValdaTor", "Suprema"};
        // The expected texts are in the same order as the buttons.
        String[] expected = {"Credenciales incorrectas.", "Usuario y/o contraseña no pueden ser vacíos.",
                "Usuario y/o contraseña no pueden ser vacíos."};
        for (int i = 0; i < buttons.length; i++) {
            clickButton(screen, buttons[i]);
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            // Request codes follow the button order: Morpho 1, ValdaTor 2, Suprema 3.
            assertEquals(i + 1, request.requestCode);
            assertEquals("captureFingerprint", request.intent.getStringExtra("operation"));
            runAndHandBack(screen, request, request.intent);
            assertEquals(expected[i], shown(screen));
            // The same request answered with RESULT_CANCELED and no data must show Cancelado.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertEquals("Cancelado", shown(screen));
        }
    }

    private static void clickButton(TestApiActivity screen, String label) {
        // Buttons are searched only among the direct children of the content view's root layout,
        // and matched by their label.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen
                .findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof android.widget.Button
                    && label.equals(((TextView) root.getChildAt(i)).getText().toString())) {
                root.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no button has that label.
        throw new AssertionError("no button " + label);
    }

    /** A capture's success result, as the captures behind the login hand it back. */
    private static Intent success(String serial, int width, int height) {
        // The success result has response 1, blank image bytes of width times height, and short
        // WSQ and template buffers, so the saved files can be compared byte for byte.
        return new Intent().putExtra("response", "1").putExtra("coError", 8000).putExtra("deError", "")
                .putExtra("nuSerial", serial).putExtra("width_bitmap", width).putExtra("height_bitmap", height)
                .putExtra("bitmapforviewer", new byte[width * height])
                .putExtra("imagebufferwsq", new byte[] {(byte) 0xFF, (byte) 0xA0}).putExtra("templateBuffer", new byte[] {'F', 'M', 'R'});
    }

    @Test
    public void notReadyStartsTheCaptureAgainAndSuccessShowsSerialImageAndSavesFiles() throws Exception {
        TestApiActivity screen = screen();
        clickButton(screen, "ValdaTor");
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // A not-ready answer with response 0 and coError -91 must show a dialog and start
        // JSGDActivity again.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("response", "0")
                .putExtra("coError", -91).putExtra("deError", "-91:Debe conceder los permisos USB a la aplicación."));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(JSGDActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The same request answered with success then shows OK with the serial and puts a drawable
        // in the fingerprint view.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, success("FDU06-0001", 260, 300));
        assertEquals("OK \nS/N:FDU06-0001", shown(screen));
        assertNotNull(((ImageView) screen.findViewById(R.id.imgFP)).getDrawable());

        clickButton(screen, "Suprema");
        request = shadowOf(screen).getNextStartedActivityForResult();
        Intent success = success("SUPREMA1030-0001", 288, 320);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, success);
        assertEquals("OK \nS/N:SUPREMA1030-0001", shown(screen));
        // A Suprema success writes templateBuffer to suprema_.ansi-fmr and imagebufferwsq to
        // suprema_.wsq in external storage, byte for byte.
        File storage = Environment.getExternalStorageDirectory();
        assertArrayEquals(success.getByteArrayExtra("templateBuffer"),
                Files.readAllBytes(new File(storage, "suprema_.ansi-fmr").toPath()));
        assertArrayEquals(success.getByteArrayExtra("imagebufferwsq"),
                Files.readAllBytes(new File(storage, "suprema_.wsq").toPath()));
    }
}
