/*
 * Wraps one USB fingerprint device: it opens the device, runs captures on a background thread and
 * turns live frames and final results into bitmaps for an ImageRenderer. open must run first,
 * because it creates the device that every other call uses. startCapture passes this object both
 * as the sensor and as the observer, so progress arrives in update. update keeps the newest live
 * frame, its size and the prompt text. The capture thread falls back on that frame, and showResult
 * then draws the final image or reports a failure.
 */
package com.lanrifen.bitel.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateType;
import com.lanrifen.bitel.auth.BiometricHelper;
import com.lanrifen.bitel.callback.ImageRenderer;
import com.lanrifen.bitel.config.SensorConfig;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class FingerprintSensor extends Activity implements Observer {
    MorphoDevice morphoDevice;

    /**
     * The settings from here to callbackMask are read by the capture thread and passed into the
     * device capture call.
     */
    int timeoutSec = 30;
    int latentTimeoutSec = 60;
    int captureMode = 0;

    TemplateType templateType = TemplateType.MORPHO_PK_ISO_FMR;
    TemplateFVPType fvpType = TemplateFVPType.MORPHO_NO_PK_FVP;
    int templateSize = 512;
    EnrollmentType enrollmentType = EnrollmentType.ONE_ACQUISITIONS;
    LatentDetection latentDetection = LatentDetection.LATENT_DETECT_ENABLE;
    Coder coder = Coder.MORPHO_DEFAULT_CODER;

    /**
     * A bitwise OR of two detection-mode flags, so both modes apply to one capture.
     */
    int detectionMask = DetectionMode.MORPHO_ENROLL_DETECT_MODE.getValue() |
            DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
    /**
     * Selects the callback kinds that reach update, which acts only on message types 1, 2 and 3.
     */
    int callbackMask =
            CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue()
                    ^ CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue()
                    ^ CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue()
                    ^ CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();

    ImageRenderer callback;

    public FingerprintSensor(ImageRenderer callback) {
        this.callback = callback;
    }

    private Activity activity;

    private boolean initialized = false;
    private String statusText = "";
    private int maxRetries = 5;
    ImageView imageView;
    /**
     * imageBytes, imageWidth and imageHeight describe one frame together: update writes them on
     * each live frame, and the capture thread overwrites them with the final image.
     */
    public byte[] imageBytes = null;
    public byte[] displayBytes;
    public byte[] templateData = null;

    int imageWidth = 0;

    public int imageHeight = 0;

    public int quality;
    private String statusMessage = "";
    public String lastMessage = "";
    public Thread captureThread;

    /**
     * Size of the header in front of the pixels in each live frame; update drops these bytes.
     */
    private int headerLength = 12;

    public int open(Activity activity) {

        Log.i("MorphoFPSensorDevice","open inicio");
        // The USB manager is initialized with the passed-in activity, not with this object.
        this.activity=activity;

        Log.i("MorphoFPSensorDevice","open inicio");
        morphoDevice = new MorphoDevice();
        String deviceName = SensorConfig.getInstance().getDeviceName();

        String source = "com.morpho.morphosample.USB_ACTION";
        USBManager.getInstance().initialize(this.activity, source);
        int ret = morphoDevice.openUsbDevice(deviceName, 0);
        BiometricHelper.appendLog("MorphoFPSensorDevice", "ret:" + ret,true);
        Log.i("MorphoFPSensorDevice","open fin");
        return ret;
    }

    public void cancelCapture() {
        try{
            // Exceptions from the cancel call are logged and not rethrown.
            morphoDevice.cancelLiveAcquisition();

        }catch (Exception e){
            Log.e("cancelLiveAcquisition", e.getMessage(), e);
        }
    }


    public void startCapture(int templateType) {
        // Capture a fingerprint
        captureThread = new CaptureThread(this, templateType, this);
        captureThread.start();
    }


    public void setImageView(ImageView imageview) {
        this.imageView = imageview;
    }

    public void showResult(String message, int ret2) {
        Log.i("MorphoFPSensorDevice", "updateView: retError:" + ret2 + " - msg:" + message);

        // Refreshed from imageBytes, so it holds whichever frame the capture thread or the last
        // live callback left.
        displayBytes = imageBytes;

        Bitmap bitmap = null;

        // A zero code draws the stored frame with the message; any other code sends only the
        // message, with a null view and bitmap.
        if (ret2 == 0) {
            // Expand the grayscale bytes into opaque RGBA pixels
            byte[] RGBaImageBuffer = new byte[displayBytes.length * 4];
            for (int j = 0; j < displayBytes.length; j++) {
                RGBaImageBuffer[j * 4 + 2] = displayBytes[j];
                RGBaImageBuffer[j * 4 + 1] = displayBytes[j];
                RGBaImageBuffer[j * 4 + 0] = displayBytes[j];
                RGBaImageBuffer[j * 4 + 3] = (byte) 0xFF;
            }

            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(
                    ByteBuffer.wrap(RGBaImageBuffer));
            this.bitmap=bitmap;

            if (bitmap != null) {

                callback.render(imageView, bitmap, message, true, ret2);
            }

        } else {
            callback.render(null, null, message, true, ret2);
        }
    }


    public Bitmap bitmap = null;
    /**
     * Draws one live frame, or only the message when image is null, through the renderer with the
     * final flag false.
     */
    public void renderImage(byte[] image, String msg, int w, int h) {
        // PREPARAR BITMAP GRIS
        if (image != null) {


                byte[] RGBaImageBuffer = new byte[image.length * 4];
                for (int j = 0; j < image.length; j++) {
                    byte bitmapByte = image[j];
                    // Live frames are inverted, unlike in showResult: 0x10 becomes 0xEF.
                    bitmapByte = (byte) ~bitmapByte;
                    RGBaImageBuffer[j * 4 + 2] = bitmapByte;
                    RGBaImageBuffer[j * 4 + 1] = bitmapByte;
                    RGBaImageBuffer[j * 4 + 0] = bitmapByte;
                    RGBaImageBuffer[j * 4 + 3] = (byte) 0xFF;
                }

                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(
                        ByteBuffer.wrap(RGBaImageBuffer));

                // The frame is drawn only when a renderer and a view are set; the bitmap field is
                // updated either way.
                if (callback !=null && imageView!=null) {
                    callback.render(imageView, bitmap, msg,false,0);
                }

        }else{
            callback.render(null, null, msg,false,0);
        }

    }

    /**
     * Appends the device's audit text, if any, to a file named from the configured device name and
     * the current yyyyMMdd date, so captures on one day share a file.
     */
    @SuppressLint("SimpleDateFormat")
    public void exportFfdLogs() {
        {
            String ffdLogs = morphoDevice.getFFDLogs();

            if (ffdLogs != null) {
                final String DATE_SUFFIX = new SimpleDateFormat(
                        "yyyyMMdd").format(new Date());

                String devName=SensorConfig.getInstance().getDeviceName();
                String filePath = "sdcard/" + devName + "_" + DATE_SUFFIX
                        + "_Audit.log";

                try {
                    FileWriter fstream = new FileWriter(filePath, true);
                    try (BufferedWriter out = new BufferedWriter(fstream)) {

                        out.write(ffdLogs);

                    }
                } catch (IOException ex) {
                    // An IOException is only logged, so the capture thread goes on to handle the
                    // result.
                    Log.e("getAndWriteFFDLogs", ex.getMessage());
                }
            }
        }
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public void closeDevice() {
        morphoDevice.closeDevice();
    }

    /**
     * Type 3 carries an Integer quality, type 2 a live frame with header, and type 1 an Integer
     * status code that picks the prompt. Any exception here is printed and dropped.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {

            int rowNumber = 0;
            int colNumber = 0;

            CallbackMessage message = (CallbackMessage) data;
            byte[] image = null;
            switch (message.getMessageType()) {
                case 3:
                    quality = (Integer) message.getMessage();
                    Log.v("", "quality " + quality);
                    break;

                case 2:

                    image = (byte[]) message.getMessage();
                    // A frame of 12 + w*h bytes yields w*h pixels: a 4x3 frame gives 24 bytes in
                    // and 12 out.
                    byte[] imageData = new byte[image.length - headerLength];

                    MorphoImage morphoImage;
                    // A frame whose header cannot be parsed is skipped, so the previous frame and
                    // size stay.
                    morphoImage = MorphoImage.getMorphoImageFromLive(image);
                    if (morphoImage != null) {
                        rowNumber = morphoImage.getMorphoImageHeader().getNbRow();
                        colNumber = morphoImage.getMorphoImageHeader().getNbColumn();

                        // Skip the live image header
                        System.arraycopy(image, headerLength , imageData, 0, image.length - headerLength);

                        // statusMessage is the prompt from the latest status callback, so each
                        // frame is drawn with the current prompt.
                        renderImage(imageData, statusMessage, colNumber, rowNumber);
                        this.imageBytes = imageData;
                        this.imageWidth = colNumber;
                        this.imageHeight = rowNumber;
                    }

                    break;
                case 1:
                    int messageID = (Integer) message.getMessage();

                    // A code outside 0 to 8 leaves statusMessage unchanged, so the previous prompt
                    // is shown again.
                    switch (messageID) {
                        case 0:

                            statusMessage = "Coloque el dedo para realizar la captura";
                            break;
                        case 1:

                            statusMessage = "Mueva el dedo hacia arriba";
                            break;
                        case 2:
                            statusMessage = "Mueva el dedo hacia abajo";
                            break;
                        case 3:

                            statusMessage = "Mueva el dedo hacia la izquierda";

                            break;
                        case 4:

                            statusMessage = "Mueva el dedo hacia la derecha";
                            break;
                        case 5:

                            statusMessage = "Presione el dedo con mas fuerza";
                            break;
                        case 6:
                        case 7:
                            statusMessage = "Retire el dedo";
                            break;
                        case 8:
                            statusMessage = "Captura completa";

                            break;

                    }
                    // A status update passes a null image, so the renderer receives only the
                    // message.
                    renderImage(null, statusMessage, 0, 0);

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }


    }



}
