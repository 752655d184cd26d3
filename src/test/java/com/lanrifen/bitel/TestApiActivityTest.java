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

import com.lanrifen.bitel.suprema.BioMiniActivity;
import com.lanrifen.bitel.valdator.JSGDActivity;

import org.junit.After;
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
    static final String GOOD = "src/test/resources/fingers/good.png";

    @After
    public void noFinger() {
        System.clearProperty("finger");
    }

    private static TestApiActivity screen() {
        return Robolectric.setupActivity(TestApiActivity.class);
    }

    private static String shown(TestApiActivity screen) {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }

    /** Runs the activity for the intent until it finishes and hands its result back to the screen. */
    private static Intent runAndHandBack(TestApiActivity screen, ShadowActivity.IntentForResult request,
                                         Intent run) throws Exception {
        Activity capture = Robolectric.buildActivity(
                Class.forName(run.getComponent().getClassName()).asSubclass(Activity.class), run).setup().get();
        for (int i = 0; i < 750 && !capture.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent result = shadowOf(capture).getResultIntent();
        shadowOf(screen).receiveResult(request.intent, shadowOf(capture).getResultCode(), result);
        return result;
    }

    @Test
    public void eachButtonStartsItsCaptureAndShowsWhatComesBack() throws Exception {
        Readers.attach("morpho,fdu06,suprema1030");
        TestApiActivity screen = screen();
        String[] buttons = {"Morpho", "ValdaTor", "Suprema"};
        String[] expected = {"Credenciales incorrectas.", "Usuario y/o contraseña no pueden ser vacíos.",
                "Usuario y/o contraseña no pueden ser vacíos."};
        for (int i = 0; i < buttons.length; i++) {
            clickButton(screen, buttons[i]);
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(i + 1, request.requestCode);
            assertEquals("captureFingerprint", request.intent.getStringExtra("operation"));
            runAndHandBack(screen, request, request.intent);
            assertEquals(expected[i], shown(screen));
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertEquals("Cancelado", shown(screen));
        }
    }

    private static void clickButton(TestApiActivity screen, String label) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen
                .findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof android.widget.Button
                    && label.equals(((TextView) root.getChildAt(i)).getText().toString())) {
                root.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void notReadyStartsTheCaptureAgainAndSuccessShowsSerialImageAndSavesFiles() throws Exception {
        TestApiActivity screen = screen();
        Readers.attach("fdu06:denied");
        clickButton(screen, "ValdaTor");
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Intent notReady = runAndHandBack(screen, request, new Intent(screen, JSGDActivity.class));
        assertEquals(-91, notReady.getIntExtra("coError", 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(JSGDActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        Readers.attach("fdu06");
        System.setProperty("finger", GOOD);
        runAndHandBack(screen, request, new Intent(screen, JSGDActivity.class));
        assertEquals("OK \nS/N:FDU06-0001", shown(screen));
        assertNotNull(((ImageView) screen.findViewById(R.id.imgFP)).getDrawable());

        Readers.attach("suprema1030");
        clickButton(screen, "Suprema");
        request = shadowOf(screen).getNextStartedActivityForResult();
        Intent success = runAndHandBack(screen, request, new Intent(screen, BioMiniActivity.class));
        assertEquals("OK \nS/N:SUPREMA1030-0001", shown(screen));
        File storage = Environment.getExternalStorageDirectory();
        assertArrayEquals(success.getByteArrayExtra("templateBuffer"),
                Files.readAllBytes(new File(storage, "suprema_.ansi-fmr").toPath()));
        assertArrayEquals(success.getByteArrayExtra("imagebufferwsq"),
                Files.readAllBytes(new File(storage, "suprema_.wsq").toPath()));
    }
}
