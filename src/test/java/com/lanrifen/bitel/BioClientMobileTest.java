/*
 * Robolectric checks of the app at start-up: the main screen's notice text and its options menu,
 * and the application's crash handler. The handler prints the exception and then passes it on to
 * the handler that was installed before it.
 */
package com.lanrifen.bitel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BioClientMobileTest {

    @Test
    public void mainScreenShowsNoticeAndInflatesMenu() {
        BioClientMobile activity = Robolectric.setupActivity(BioClientMobile.class);
        String text = ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
        // Both the version line and the legal notice must appear in the same TextView.
        assertTrue(text.contains("BioClientMobileV 1.0.4 - Release: 1.2"));
        assertTrue(text.contains("Leyes de protecci\u00f3n intelectual"));
        // Forces the options menu to be built so that optionsMenu is set.
        activity.invalidateOptionsMenu();
        assertNotNull(activity.optionsMenu);
        assertNotNull(activity.optionsMenu.findItem(R.id.action_settings));
    }

    @Test
    public void crashReporterPrintsAndHandsOnToPreviousHandler() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BioApiApplication);
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        PrintStream savedErr = System.err;
        List<Throwable> received = new ArrayList<>();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            // A recording handler is installed first, so the application's handler should chain to
            // it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> received.add(e));
            // Constructing the application installs its handler over the recording one.
            new BioApiApplication();
            // stderr is captured only after construction, so only the crash output is checked.
            System.setErr(new PrintStream(err, true));
            RuntimeException crash = new RuntimeException("boom-for-test");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, received.size());
            assertSame(crash, received.get(0));
            assertTrue(err.toString().contains("boom-for-test"));
        } finally {
            System.setErr(savedErr);
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
