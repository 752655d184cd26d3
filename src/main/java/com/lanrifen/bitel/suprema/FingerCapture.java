/*
 * Runs the fingerprint capture loop on the capture thread. startCapture calls UFA_CaptureSingle
 * repeatedly into rawImage, sets width and height from the reader's product ID, and hands each
 * result to onCaptureResult. A frame with error 0 is checked first by checkCentering's dark-pixel
 * coverage and left/right balance, then by the SDK quality score. Only a frame passing both clears
 * capturing and is reported with captureOk true. Failed frames are reported as prompts until more
 * than 10 whole seconds pass without a good frame, when code 201 is sent. UiUpdater then calls
 * captureWsq and extractTemplate to fill wsqData and templateData.
 */
package com.lanrifen.bitel.suprema;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import com.android.biomini.BioMiniAndroid;
import com.lanrifen.bitel.auth.BiometricHelper;

import java.util.Arrays;

public class FingerCapture {
    /**
     * This is the loop flag for startCapture. It is cleared on the capture thread after an
     * accepted frame, and by abortCapture, which the activity and UiUpdater call on the UI thread.
     */
    public boolean capturing;
    public BioMiniAndroid sdk;

    /**
     * Holds the latest frame and is replaced with a new 320*480 array on each loop pass. UiUpdater
     * sends it as the viewer bitmap.
     */
    public byte[] rawImage;

    public byte[] wsqData;

    public byte[] templateData;
    public int width;
    public int height;


    public ImageView imageView;
    /**
     * centered and quality are set by checkCentering and read right after it in onCaptureResult.
     */
    private boolean centered;
    private int quality;

    /**
     * captureStartTime is reset when the loop starts and on every frame with error 0, so it marks
     * the last good frame for the 10-second timeout.
     */
    long captureStartTime = 0, captureEndTime = 0;

    CaptureListener listener;

    /**
     * Reports the first prompt at once. imageView is still null here, which is harmless because
     * the bitmap is null too, so UiUpdater never touches the view.
     */
    public FingerCapture(CaptureListener listener) {
        this.listener = listener;
        this.listener.onCaptureUpdate(imageView,  null, "Coloque su dedo en el lector..", false, 0);
    }


    /**
     * Downscales the frame to 20x20 and counts pixels whose channel average is below 200 in each
     * quadrant. It sets quality to the dark-pixel percentage and sets centered from the left/right
     * balance.
     */
    private void checkCentering(Bitmap bitmap) {
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;
        // total starts at 1 so the percentage has a nonzero divisor if scaling throws, in which
        // case quality comes out 0.
        int total = 1;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = 20;
            int newHeight = 20;

            // calculate the scale
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            // createa matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            // total is taken from the scaled bitmap's own size rather than from newWidth and
            // newHeight.
            total = bitmap.getWidth()*bitmap.getHeight();
            for (int i = 0; i < bitmap.getWidth(); i++) {
                for (int j = 0; j < bitmap.getHeight(); j++) {
                    int pixel = bitmap.getPixel(i, j);
                    int rgb = (Color.red(pixel) + Color.blue(pixel) + Color.green(pixel)) / 3;
                    if (rgb < 200) {
                        // i is the column and j the row, so up is top-left, left is bottom-left,
                        // right is top-right and down is bottom-right.
                        if (i < newWidth / 2 && j < newHeight / 2) {
                            up++;
                        } else if (i < newWidth / 2 && j >= newHeight / 2) {
                            left++;
                        } else if (i >= newWidth / 2 && j < newHeight / 2) {
                            right++;
                        } else if (i >= newWidth / 2 && j >= newHeight / 2) {
                            down++;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // u and d are the top and bottom halves, r is the left columns and l is the right columns.
        int u = up + right;
        int d = left + down;
        int r = left + up;
        int l = right + down;
        String pos = "";
        // Example: with 400 pixels of which 80 are dark, quality is 80*100/400 = 20.
        quality = (int) ((float) (u + d) * 100 / total);
        float horizontal = 0.0f, vertical = 0.0f;
        centered = false;
        // A zero right-half or bottom-half count skips both ratios, so centered stays false.
        if (l != 0 && d != 0) {
            vertical = (float) u / d;
            horizontal = (float) r / l;
            if (0.7692308f < vertical) {
                if (vertical < 1.3f) {
                    pos = "centro";
                } else if (vertical == 1.3f) {
                    pos = "centro horizontal";
                } else {
                    pos = "arriba";
                }
            }

            // only the horizontal ratio decides whether the finger is centered
            if (0.7692308f < horizontal)
                if (horizontal < 1.3f) {
                    // This is reached only when r/l lies strictly between 1/1.3 (0.7692308) and
                    // 1.3. For example, r=52 and l=48 gives 1.08 and counts as centered, while
                    // r=70 and l=40 gives 1.75 and does not.
                    centered = true;
                    pos += " centro";
                } else if (horizontal == 1.3f) {
                    pos = " centro vertial";
                } else {
                    pos += " izq";
                }
        }
        Log.d("BioMiniSensor", String.format("%%size: %d, sup: %d, inf: %d, izq: %d, der: %d, center: %s",
                quality, u, d, r, l, centered ? "SI" : "NO"));
    }

    /**
     * Only clears the flag, so startCapture exits once its current UFA_CaptureSingle call returns.
     * The log line just records that the SDK was still capturing.
     */
    public void abortCapture() {
        if (sdk.UFA_IsCapturing()) {
            logInfo("UFA_AbortCapturing");
        }
        capturing = false;
    }

    public void onCaptureResult(String result, int errorCode) {
        if (errorCode == 0) {
            Bitmap bmp = BiometricHelper.toBitmap(rawImage, width, height);
            // Restarts the no-capture timer on every frame the SDK returned, even one that is
            // rejected below.
            captureStartTime = System.currentTimeMillis();
            if (bmp != null) {
                checkCentering(bmp);
                String msg = result;
                boolean isOk = true;
                // Thresholds run in order: under 6% coverage asks to place the finger, under 20%
                // asks to press harder, and then the finger must be centered. Failing any of them
                // skips the SDK quality check.
                if (quality < 6) {
                    isOk = false;
                    msg = "Coloque el dedo para realizar la captura";
                } else if (quality < 20) {
                    msg = "Presione el dedo con más fuerza";
                    isOk = false;
                } else if (!centered) {
                    msg = "Coloque el dedo en el centro del lector";
                    isOk = false;
                }
                boolean captureOk = false;
                if (isOk) {
                    int[] img_qlty = new int[1];
                    int ufs_res = sdk.UFA_GetFPQuality(rawImage, width, height, img_qlty, 1);
                    logInfo("UFA_GetFPQuality ufa_res : " + ufs_res + " "+BiometricHelper.errorMessage(ufs_res));
                    logInfo("img_qlty: " + img_qlty[0]);
                    // Only an SDK score of at most 1 is accepted; a higher score keeps the loop
                    // running with a quality prompt.
                    if (img_qlty[0] > 1) {
                        msg = "Calidad de imagen no adecuada";
                        captureOk = false;
                    } else {
                        captureOk = true;
                        // Clearing capturing makes this the last loop pass, so rawImage, width and
                        // height stay as UiUpdater later reads them.
                        capturing = false;
                        msg = "Huella capturada satisfactoriamente..";
                    }
                }

                // With error 0, UiUpdater only updates the prompt unless captureOk is true, in
                // which case it builds the result and finishes the activity.
                listener.onCaptureUpdate(imageView, bmp, msg, captureOk, errorCode);

            }

        } else {

            captureEndTime = System.currentTimeMillis();

            // Seconds use integer division: 10999 ms gives 10 and keeps prompting, while 11000 ms
            // gives 11 and exceeds the limit.
            logInfo("tiempo sin captura: " + ((captureEndTime - captureStartTime) / 1000));

            // if deja de estar presionado el dedo mayor a 10 segundos pedir que lo
            // vuelva a capturar.
            if (((captureEndTime - captureStartTime) / 1000) > 10) {
                // 201 makes UiUpdater finish the activity with that code. Before that the SDK's
                // code is not passed on, so the prompt only asks again and the loop goes on.
                listener.onCaptureUpdate(imageView,  null, "vuelva a capturar la huella...", false, 201);
            } else {
                listener.onCaptureUpdate(imageView,  null, "Coloque su dedo en el lector...", false, 0);
            }
        }

    }


    /**
     * Fills a 4096-byte buffer with the template of the last capture and keeps only the first
     * subBufLength[0] bytes. The SDK result is returned for UiUpdater to check.
     */
    protected int extractTemplate() {

        byte template[] = new byte[4096];
        int subBufLength[] = new int[1];

        int ufk_get_template_result = sdk.UFA_ExtractTemplate(template, subBufLength, new int[1], template.length);
        templateData = Arrays.copyOf(template, subBufLength[0]);
        return ufk_get_template_result;

    }

    /**
     * Runs on the capture thread until capturing is false; each pass blocks in UFA_CaptureSingle
     * and then reports through onCaptureResult.
     */
    public void startCapture() {
        int errorCode = -1;
        capturing = true;

        captureStartTime = System.currentTimeMillis();

        sdk.UFA_SetCaptureFrame(4);


        do {


            // 153600 bytes fit either frame size: 320x480 exactly, and 288x320 with room left
            // over.
            rawImage = new byte[320 * 480];

            logInfo("call UFA_CaptureSingle");
            errorCode = sdk.UFA_CaptureSingle(rawImage);

            captureEndTime = System.currentTimeMillis();
            logInfo("tiempo de captura:" + (captureEndTime - captureStartTime) + " buffer=" + rawImage.length+" "+BiometricHelper.errorMessage(errorCode));

            int useProductID = sdk.getProductId();
            // 1030 and 1031 are 0x0406 and 0x0407, the product IDs the activity accepts. Any other
            // ID leaves width and height at their previous values, which are 0 before the first
            // set.
            if (useProductID == 1030) {
                width = 288;
                height = 320;
            } else if (useProductID == 1031) {
                width = 320;
                height = 480;
            }

            // Width and height are set before this call because toBitmap needs them.
            onCaptureResult(BiometricHelper.errorMessage(errorCode), errorCode);

        } while (capturing);

    }


    public void logInfo(String text) {
        Log.i("BioMiniSensor", text);
    }

    /**
     * Asks the SDK for WSQ data in a 256 KiB buffer, keeps the first wsqSize[0] bytes as wsqData,
     * and returns the status for UiUpdater.
     */
    protected int captureWsq() {
        int wsqSize[] = new int[1];
        byte[] out_Buf = new byte[256 * 1024];
        int error = this.sdk.UFA_GetCaptureImageBufferToWSQBufferVarEx(out_Buf, wsqSize, out_Buf.length, (float) 2.25, 512, 512, 0);
        wsqData = Arrays.copyOf(out_Buf, wsqSize[0]);
        return error;
    }
}
