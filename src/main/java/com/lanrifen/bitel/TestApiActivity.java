/*
 * Lets a tester launch one of three fingerprint capture activities and shows what each one
 * returns. Each capture method builds an intent with an "operation" extra and starts it under its
 * own request code (1, 2 or 3), and onActivityResult uses that code to pick a branch. A status of
 * "0" shows the error message, or for the USB permission error code relaunches the same capture
 * behind a progress dialog. A status of "1" stores the template, WSQ image and serial number in
 * public fields. The first two branches then draw the grey preview through createBitmap, and the
 * third writes the files to external storage.
 */
package com.lanrifen.bitel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrifen.bitel.auth.ApiConstants;
import com.lanrifen.bitel.morpho.cbm.ProcessBioActivity;
import com.lanrifen.bitel.valdator.JSGDActivity;
import com.lanrifen.bitel.suprema.BioMiniActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class TestApiActivity extends Activity {
    private TextView resultView;
    private ImageView fingerprintView;
    private ProgressDialog progressDialog;
    /**
     * Name of the last operation started; onActivityResult switches on it, so it must be set
     * before startActivityForResult is called.
     */
    private String operation = "";
    public String serialNumber = "";

    /**
     * Outputs of the latest successful capture, overwritten each time; a success in the third
     * branch leaves the bitmap fields from an earlier capture, since that branch doesn't read
     * them.
     */
    public byte[]  fmrTemplate;
    public byte[]  wsqImage;
    public byte[]  bitmapData;
    public int bitmapHeight;
    public int bitmapWidth;
    Intent launchIntent;

    /**
     * Expands a one-byte-per-pixel grey image into ARGB_8888 by copying each grey value into red,
     * green and blue with full alpha. pixels should hold width*height bytes in row order so the
     * buffer fills the bitmap; for example, 256x360 gives 92160 grey bytes, which grow to 368640.
     */
    public static Bitmap createBitmap(byte[] pixels, int width, int height) {

        byte[] bitmapData = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; ++i) {
            // Blue
            bitmapData[4 * i + 2] = pixels[i];
            // Green
            bitmapData[4 * i + 1] = pixels[i];
            // Red
            bitmapData[4 * i] = pixels[i];
            // Alpha
            bitmapData[4 * i + 3] = (byte) 0xFF;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bitmapData));

        return bitmap;
    }

    /**
     * Writes data to a file of that name at the root of external storage; the success flag from
     * writeBytes is not passed back to the caller.
     */
    public static void saveToExternalStorage(String fileName, byte[] data) {
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        Log.e("Ruta ", "ruta: " + file.getAbsolutePath());
        writeBytes(data, file.getAbsolutePath());
    }

    /**
     * Replaces the file at path with bytes and returns true, or prints the exception and returns
     * false if any step throws.
     */
    public static boolean writeBytes(byte[] bytes, String path) {
        try {
            File f = new File(path);
            // An existing file is removed first, and the delete result is ignored; the stream
            // below would truncate the file anyway.
            if (f.exists()) {
                f.delete();
            }
            // try-with-resources closes the stream even when write throws.
            try (FileOutputStream fileOuputStream = new FileOutputStream(path)) {
                fileOuputStream.write(bytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the capture with request code 1, passing credentials and the operation name; it is
     * also called with a null view to relaunch after a USB permission error.
     */
    public void captureFingerprintMorpho(View view) {
        Log.i("MainActivity", "captureFingerprint");
        launchIntent = new Intent(this, ProcessBioActivity.class);
        operation = "captureFingerprint";

        launchIntent.putExtra("user", "YOUR_API_USER");
        launchIntent.putExtra("passwd", "YOUR_API_PASSWORD");
        launchIntent.putExtra("operation", operation);
        startActivityForResult(launchIntent, 1);
    }

    /**
     * Same launch as the first capture method but without credentials, under request code 2.
     */
    public void captureFingerprintValdator(View view) {
        Log.i("MainActivity", "captureFingerprintValdator");
        launchIntent = new Intent(this, JSGDActivity.class);
        operation = "captureFingerprint";

        launchIntent.putExtra("operation", operation);
        startActivityForResult(launchIntent, 2);
    }

    /**
     * Request code 3 launch; unlike the other two, it logs nothing first.
     */
    public void captureFingerprintSuprema(View view) {
        launchIntent = new Intent(this, BioMiniActivity.class);
        operation = "captureFingerprint";

        launchIntent.putExtra("operation", operation);
        startActivityForResult(launchIntent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        StringBuilder sb = new StringBuilder();

        Log.i("MainActivity", "resultCode=" + resultCode + " -  requestCode=" + requestCode);
        // The request code tells which capture activity answered; the three branches differ only
        // in logging and in what they do on success.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Log.i("MainActivity", "onActivityResult.operation=" + operation);
                String msg;
                Bundle bun = data.getExtras();
                // A result with no extras is dropped without touching the dialog or the result
                // text.
                if (bun == null) return;
                msg = (String) bun.get(ApiConstants.deErrorKey);

                // Only the capture operation is handled; any other value leaves the screen
                // unchanged.
                switch (operation) {
                    case "captureFingerprint":
                        // Closes the dialog shown by an earlier USB permission relaunch, if there
                        // was one.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // The error code defaults to 0 when absent, so only an explicit
                        // usbPermissionErrorCode triggers the relaunch.
                        int msg_number = data.getIntExtra(ApiConstants.coErrorKey, 0);
                        String status = data.getStringExtra(ApiConstants.responseKey);
                        // Status "0" means failure and "1" means success; any other value shows
                        // nothing new.
                        if (status.equals("0")) {
                            if (msg_number == ApiConstants.usbPermissionErrorCode) {
                                progressDialog = ProgressDialog.show(this, "Por favor espere", "Conectando a lector...", true, true);
                                // Relaunches the same capture; its result returns here under the
                                // same request code, where the dialog is then dismissed.
                                captureFingerprintMorpho(null);

                            } else {
                                resultView.setText(msg);
                            }

                        } else if (status.equals("1")) {
                            // The template, WSQ image, raw grey bitmap and its size arrive under
                            // fixed keys, which the capture activity must fill for createBitmap to
                            // get matching data.
                            fmrTemplate = data.getByteArrayExtra(ApiConstants.templateBufferKey);
                            wsqImage = data.getByteArrayExtra("imagebufferwsq");
                            bitmapData = data.getByteArrayExtra("bitmapforviewer");
                            bitmapHeight = data.getIntExtra("height_bitmap", 0);
                            bitmapWidth = data.getIntExtra("width_bitmap", 0);
                            serialNumber = data.getStringExtra(ApiConstants.serialKey);

                            resultView.setText("OK \nS/N:" + serialNumber);
                            fingerprintView.setImageBitmap(createBitmap(bitmapData, bitmapWidth, bitmapHeight));
                        }
                        break;
                    default:
                        break;

                }
            } else if (resultCode == RESULT_CANCELED) {
                resultView.setText("Cancelado");
            }
        } else if (requestCode == 2){
            if (resultCode == RESULT_OK) {
                Log.i("MainActivity", "Valdator:onActivityResult.operation=" + operation);
                String msg;
                Bundle bun = data.getExtras();
                if (bun == null) return;
                msg = (String) bun.get(ApiConstants.deErrorKey);

                switch (operation) {
                    case "captureFingerprint":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Log.i("MainActivity.Valdator", msg);
                        int msg_number = data.getIntExtra(ApiConstants.coErrorKey, 0);
                        String status = data.getStringExtra(ApiConstants.responseKey);
                        // Clears the previous result text, since sb is never appended to.
                        resultView.setText(sb.toString());
                        if (status.equals("0")) {
                            if (msg_number == ApiConstants.usbPermissionErrorCode) {
                                progressDialog = ProgressDialog.show(this, "Por favor espere", "Conectando a lector...", true, true);
                                captureFingerprintValdator(null);
                            } else {
                                resultView.setText(msg);
                            }
                        } else if (status.equals("1")) {
                            fmrTemplate = data.getByteArrayExtra(ApiConstants.templateBufferKey);
                            wsqImage = data.getByteArrayExtra("imagebufferwsq");
                            bitmapData = data.getByteArrayExtra("bitmapforviewer");
                            bitmapHeight = data.getIntExtra("height_bitmap", 0);
                            bitmapWidth = data.getIntExtra("width_bitmap", 0);
                            serialNumber = data.getStringExtra(ApiConstants.serialKey);

                            resultView.setText("OK \nS/N:" + serialNumber);
                            fingerprintView.setImageBitmap(createBitmap(bitmapData, bitmapWidth, bitmapHeight));
                        }
                        break;
                    default:
                        break;

                }
            } else if (resultCode == RESULT_CANCELED) {
                resultView.setText("Cancelado");
            }

        }else if (requestCode == 3){
            if (resultCode == RESULT_OK) {
                Log.i("MainActivity", "Suprema:onActivityResult.operation=" + operation);
                String msg;
                Bundle bun = data.getExtras();
                if (bun == null) return;
                msg = (String) bun.get(ApiConstants.deErrorKey);

                switch (operation) {
                    case "captureFingerprint":
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Log.i("MainActivity.Suprema", msg);
                        int msg_number = data.getIntExtra(ApiConstants.coErrorKey, 0);
                        String status = data.getStringExtra(ApiConstants.responseKey);
                        resultView.setText(sb.toString());
                        if (status.equals("0")) {
                            if (msg_number == ApiConstants.usbPermissionErrorCode) {
                                progressDialog = ProgressDialog.show(this, "Por favor espere", "Conectando a lector...", true, true);
                                captureFingerprintSuprema(null);
                            } else {
                                resultView.setText(msg);
                            }
                        } else if (status.equals("1")) {
                            // Unlike the other branches, no bitmap is read or shown here; the
                            // template and the WSQ image are saved as files instead.
                            fmrTemplate = data.getByteArrayExtra(ApiConstants.templateBufferKey);
                            wsqImage = data.getByteArrayExtra("imagebufferwsq");
                            serialNumber = data.getStringExtra(ApiConstants.serialKey);

                            // The file names are fixed, so each successful capture overwrites the
                            // files from the previous one.
                            saveToExternalStorage("suprema_.ansi-fmr", fmrTemplate);
                            saveToExternalStorage("suprema_.wsq", wsqImage);
                            resultView.setText("OK \nS/N:" + serialNumber);
                        }
                        break;
                    default:
                        break;

                }
            } else if (resultCode == RESULT_CANCELED) {
                resultView.setText("Cancelado");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_api);

        // These views must be bound here, since every result branch writes to them.
        resultView = (TextView) findViewById(R.id.textView);
        fingerprintView = (ImageView) findViewById(R.id.imgFP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
