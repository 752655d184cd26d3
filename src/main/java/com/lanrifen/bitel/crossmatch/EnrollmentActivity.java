/*
 * Holds the enrollment screen's state and supplies the engine's enrollment callback. Each time the
 * engine asks for a template, the callback captures from the reader until an image arrives, builds
 * a pre-enrollment template from it and posts a title update to the UI thread. The closing flag is
 * the only way to stop that capture loop from outside.
 */
package com.lanrifen.bitel.crossmatch;

import android.app.Activity;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;

/**
 * Enrollment screen state used by EnrollmentLoop: each capture the engine asks for is turned into a
 * pre-enrollment template and counted in the title.
 */
public class EnrollmentActivity extends Activity {
    Reader reader;
    Engine engine;
    /**
     * Checked before every capture attempt. Once it is true, GetFmd stops and returns null if no
     * template was made.
     */
    boolean closing = false;
    int currentFmdCount = 0;
    EnrollmentCaptureCallback enrollmentCallback;
    Fmd enrollmentFmd;
    boolean success = false;
    int templateSize = 0;
    String deviceName = "";

    void updateView() {
        setTitle("Huellas capturadas: " + currentFmdCount);
    }

    /** Captures for the engine until an image comes, then hands back its pre-enrollment template. */
    class EnrollmentCaptureCallback implements Engine.EnrollmentCallback {
        final EnrollmentActivity activity = EnrollmentActivity.this;
        final Reader reader;
        final Engine engine;

        EnrollmentCaptureCallback(Reader reader, Engine engine) {
            this.reader = reader;
            this.engine = engine;
        }

        @Override
        public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
            Engine.PreEnrollmentFmd result = null;
            // Results with no capture or no image are retried rather than returned.
            while (!closing && result == null) {
                try {
                    Reader.CaptureResult capture = reader.Capture(Fid.Format.ANSI_381_2004,
                            FingerprintUtil.imageProcessing, FingerprintUtil.getCapabilities(reader), -1);
                    if (capture == null || capture.image == null) {
                        continue;
                    }
                    result = new Engine.PreEnrollmentFmd();
                    result.fmd = engine.CreateFmd(capture.image, format);
                    // The count changes on the capturing thread, and the title showing it is
                    // updated on the UI thread.
                    currentFmdCount++;
                    runOnUiThread(new EnrollmentUpdateRunnable(this));
                } catch (Exception e) {
                    // Any capture or template failure returns null at once instead of retrying.
                    return null;
                }
            }
            return result;
        }
    }
}
