package standin.host;

import com.zy.img.lib.ZyImgLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.Wsq;

/**
 * Host stand-in for ZyImgLib's native library (not to be had here): raw2wsq hands the image it is
 * given to the plain WSQ stand-in, with the last argument as the ppi.
 */
@Implements(ZyImgLib.class)
public class ZyImgLibShadow {

    @Implementation
    protected byte[] raw2wsq(byte[] rawImage, float factor, int width, int height, int segmentTop, int segmentBottom) {
        return Wsq.encode(rawImage, width, height, segmentBottom);
    }
}
