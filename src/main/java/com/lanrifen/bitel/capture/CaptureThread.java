/*
 * Runs one fingerprint capture on a background thread and hands the outcome back to the sensor
 * that started it. The run reads its capture settings from the sensor's package-visible fields and
 * stores the requested template type on the sensor. It then blocks in the device capture call
 * while the observer receives live callbacks. Afterwards it copies each returned template and
 * image into the sensor and asks the sensor to show a result, or maps a failure code to a message.
 * The sensor must already be opened, so its device exists.
 */
package com.lanrifen.bitel.capture;

import android.util.Log;

import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;
import com.lanrifen.bitel.config.SensorConfig;

import java.util.Observer;

class CaptureThread extends Thread {

    final FingerprintSensor sensor;
    final int templateType;
    final Observer observer;

    CaptureThread(FingerprintSensor sensor, int templateType, Observer observer) {
        this.sensor = sensor;
        this.templateType = templateType;
        this.observer = observer;
    }

    @Override
    public void run() {
        // Capture a fingerprint
        final TemplateList templateList = new TemplateList();
        // Full-image retrieval lets getImage return the final image with each template, which the
        // loop below prefers over the last live frame.
        templateList.setActivateFullImageRetrieving(true);
        // The converted enum replaces the sensor's default, so both the capture call and the
        // success check below use the caller's type.
        sensor.templateType = TemplateType.getValue(templateType);

        sensor.morphoDevice.setStrategyAcquisitionMode(SensorConfig.getInstance().getAcquisitionMode());
        // Blocks until the device finishes, times out or is cancelled; meanwhile the observer gets
        // live callbacks, and ret is 0 on success.
        final int ret = sensor.morphoDevice.capture(sensor.timeoutSec, sensor.latentTimeoutSec,
                sensor.captureMode, 1,
                sensor.templateType, sensor.fvpType, sensor.templateSize, sensor.enrollmentType,
                sensor.latentDetection, sensor.coder, sensor.detectionMask, CompressionAlgorithm.MORPHO_NO_COMPRESS,
                0, templateList, sensor.callbackMask, observer);

        try {

            sensor.exportFfdLogs();


            // With ret 0 but type MORPHO_NO_PK_FP, control goes to the message mapping below and
            // takes its generic branch.
            if (ret == 0 && sensor.templateType != TemplateType.MORPHO_NO_PK_FP) {
                int nbTemplate = templateList.getNbTemplate();
                for (int i = 0; i < nbTemplate; i++) {
                    MorphoImage myMorphoImage = null;
                    try {
                        Template template = templateList.getTemplate(i);
                        // Each iteration overwrites templateData, so the sensor keeps the data of
                        // the last template read.
                        sensor.templateData = template.getData();
                        myMorphoImage = templateList.getImage(i);
                    }catch(Exception e){

                        Log.e("exception1", e.getMessage(), e);
                        sensor.showResult("Error in Capturing Finger 1", ret);
                        // An unreadable template or image is reported and skipped; later templates
                        // are still processed.
                        continue;
                    }
                    // Starts from the last live frame the observer stored, so a null image from
                    // getImage still leaves imageBytes and its dimensions in step.
                    try {
                        int imageWidth = sensor.imageWidth;
                        int imageHeight = sensor.imageHeight;
                        byte[] imageBytes = sensor.imageBytes;
                        if (myMorphoImage != null) {
                            imageBytes = myMorphoImage.getImage();
                            imageWidth = myMorphoImage.getMorphoImageHeader().getNbColumn();
                            imageHeight = myMorphoImage.getMorphoImageHeader().getNbRow();
                        }
                        sensor.imageBytes = imageBytes;
                        sensor.displayBytes = imageBytes;
                        sensor.imageWidth = imageWidth;
                        sensor.imageHeight = imageHeight;

                        String huella_capturada_exitosamente = "Huella capturada exitosamente";
                        sensor.showResult(huella_capturada_exitosamente, ret);
                    }catch (Exception e){

                        Log.e("exception2", e.getMessage(), e);
                        sensor.showResult("Error in Capturing Finger 2", ret);
                    }
                }
            }else{
                if (ret==-19){
                    sensor.showResult("Capture Timed Out", ret);
                }else if (ret==-26){
                    sensor.showResult("Command Aborted", ret);
                }else{
                    sensor.showResult("Error in Capturing Finger 3", ret);
                }
            }
        } catch (Exception e) {
            Log.e("Exception", e.getMessage(), e);
        }
    }

}
