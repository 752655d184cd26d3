package standin;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

/**
 * Stand-in for the vendors' template extractors (none can be had here): SourceAFIS extracts the
 * minutiae of the captured image and exports them as an ANSI INCITS 378-2004 template.
 */
public final class Templates {
    private Templates() {
    }

    public static byte[] ansi378(byte[] image, int width, int height, int dpi) {
        FingerprintTemplate template = new FingerprintTemplate(
                new FingerprintImage(width, height, image, new FingerprintImageOptions().dpi(dpi)));
        return FingerprintCompatibility.toAnsiIncits378v2004(template);
    }
}
