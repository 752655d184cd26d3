package com.digitalpersona.uareu;

import standin.Templates;

/**
 * Stand-in for the U.are.U SDK's engine (not to be had here): templates are made by SourceAFIS as
 * ANSI 378-2004. Enrollment gathers four pre-enrollment templates through the callback and gives
 * the last one.
 */
public class Engine {
    static final int ENROLLMENT_VIEWS = 4;

    public static class PreEnrollmentFmd {
        public Fmd fmd;
    }

    public interface EnrollmentCallback {
        PreEnrollmentFmd GetFmd(Fmd.Format format);
    }

    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        Fid.Fiv view = fid.getViews()[0];
        return new Fmd(Templates.ansi378(view.getImageData(), view.getWidth(), view.getHeight(), Reader.RESOLUTION));
    }

    public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) throws UareUException {
        Fmd last = null;
        for (int i = 0; i < ENROLLMENT_VIEWS; i++) {
            PreEnrollmentFmd pre = callback.GetFmd(format);
            if (pre == null || pre.fmd == null) {
                return null;
            }
            last = pre.fmd;
        }
        // Returns the last view's template unchanged, whereas the U.are.U engine merges the
        // gathered views into one enrollment template.
        return last;
    }
}
