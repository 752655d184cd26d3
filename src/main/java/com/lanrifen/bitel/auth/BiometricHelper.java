/*
 * Static helpers for the fingerprint screens. toBitmap turns a one-byte-per-pixel grayscale
 * capture into an opaque ARGB bitmap for display, and errorMessage maps numeric reader, SDK and
 * service status codes to Spanish text prefixed with the code. setFingerDrawable picks a finger
 * illustration from a finger number given as text, and appendLog writes one line per call to a log
 * file on external storage. The methods share no state and can be called in any order; only
 * appendLog touches the file system, and it catches its own exceptions.
 */
package com.lanrifen.bitel.auth;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.lanrifen.bitel.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;

public class BiometricHelper {

    /**
     * Requires image to hold at least width*height bytes, one gray level per pixel in row order;
     * the output buffer is exactly the 4*width*height bytes an ARGB_8888 bitmap of that size
     * holds, so copyPixelsFromBuffer fills the whole bitmap.
     */
    public static Bitmap toBitmap(byte[] image, int width, int height) {
        byte[] argby = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            // Copies the gray level into the first three bytes of the pixel, so for example gray
            // 0x80 becomes bytes 80 80 80 and the pixel shows as mid grey whatever order those
            // colour bytes take.
            argby[i * 4 + 2] = argby[i * 4 + 1] = argby[i * 4] = (byte) image[i];
            // The fourth byte of each pixel is alpha; setting it to 0xff makes every pixel fully
            // opaque, since the zero-filled array would otherwise leave the image transparent.
            argby[i * 4 + 3] = (byte) 0xff;
        }

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(argby);
        bm.copyPixelsFromBuffer(buffer);
        return bm;
    }

    /**
     * Returns text of the form code:message; a code without a case, for example 12345, produces
     * 12345:Código de error desconocido, so the result is never null and always begins with the
     * number.
     */
    public static String errorMessage(int error) {
        String errorMsg;
        switch (error) {
            case 0:
                errorMsg = "0:Conectado al Lector";
                break;
            case 8000:
                errorMsg = "8000:Operación Correcta";
                break;
            case -34:
                errorMsg = "-34:Puerto serial com no ha sido abierto, reconecte el lector e intente nuevamente.";
                break;
            case -19:
                errorMsg = "-19:El tiempo de espera para la captura ha terminado, por favor intente nuevamente la prueba. ";
                break;
            case -47:
                errorMsg = "-47:El dedo puede estar demasiado húmedo o el escaner esta mojado, limpie su dedo y la superficie del lector e intente nuevamente la prueba.";
                break;
            case -4:
                errorMsg = "-4:Error mientras se cierra el puerto de comunicación del Dispositivo Biométrico,  reconectelo e intente nuevamente.";
                break;
            case -3:
                errorMsg = "-3:Error no se puede conectar al Dispositivo Biométrico, reconectelo e intente nuevamente";
                break;
            case -2:
                errorMsg = "-2:Error de comunicación en el Dispositivo Biométrico, reconectelo e intente nuevamente.";
                break;
            case -1:
                errorMsg = "-1:Error interno en el Dispositivo Biométrico, reconectelo e intente nuevamente.";
                break;
            case -9:
                errorMsg = "-9:El Dispositivo Biométrico retorno un código de estado desconocido";
                break;
            case -102:
                errorMsg = "-102:La licencia no esta configurada";
                break;
            case -64:
                errorMsg = "-64:Expiró la licencia del componente BioMatchClient. ";
                break;
            case -99:
                errorMsg = "-99:No se pudo conceder permisos al puerto USB, ir al componente BioMatchClientMobile y realizar la configuración correspondiente.";
                break;
            case -91:
                errorMsg = "-91:Debe conceder los permisos USB a la aplicación.";
                break;
            case -27:
                errorMsg = "-27:No se capturo correctamente la plantilla.";
                break;
            case -26:
                errorMsg = "-26:La captura ha sido abortada, por favor intente nuevamente la prueba.";
                break;
            case -200:
                errorMsg = "-200:Parámetros de entrada incompletos";
                break;
            case -201:
                errorMsg = "-201:El módulo ya fue inicializado";
                break;
            case -202:
                errorMsg = "-202:El módulo no ha sido inicializado";
                break;
            case -211:
                errorMsg = "-211:Ya se esta ejecutando el proceso de captura, por favor espere, o retire el lector y volver a capturar";
                break;
            case -212:
                errorMsg = "-212:El tiempo de captura finalizó o la captura fue abortada, coloque el dedo sobre el sensor y vuelva a capturar";
                break;
            case -213:
                errorMsg = "-213:No se ha capturado imagen, coloque el dedo sobre el sensor y vuelva a capturar";
                break;
            case -302:
                errorMsg = "-302:Error al extraer la plantilla biométrica, coloque el dedo sobre el sensor y vuelva a capturar";
                break;
            case -411:
                errorMsg = "-411:El tipo de plantilla no puede utilizarse para comparación biométrica, coloque el dedo sobre el sensor y vuelva a capturar";
                break;
            case -412:
                errorMsg = "-412:La huella no tiene la calidad recomendada, coloque el dedo sobre el sensor y vuelva a captura";
                break;
            case -112:
                errorMsg = "-112:Los parámetros de entrada son invalidos";
                break;
            case -111:
                errorMsg = "-111:Esa funcionalidad no esta soportada";
                break;
            case -206:
                errorMsg = "-206:El permiso al dispositivo fue cancelado,reconectar el lector y volver a capturar";
                break;
            case -205:
                errorMsg = "-205:El dispositivo no esta conectado,conectar el lector y volver a capturar";
                break;
            // The -91, -1000, -1001 and -1002 cases use the same numbers as
            // usbPermissionErrorCode, readerNotDetectedCode, sdkInitErrorCode and configErrorCode
            // in ApiConstants, so those constants map to these messages.
            case -1000:
                errorMsg = "-1000:El lector no ha sido detectado o no se ha otorgado los permisos USB,conectar el lector e intentar la operación nuevamente";
                break;
            case -1001:
                errorMsg = "-1001:Error al inicializar el SDK Suprema";
                break;
            case -1002:
                errorMsg = "-1002:Error al configurar los parametros para el lector suprema";
                break;
            // Codes 19001 to 19009 describe missing parameters, capture failures, web service and
            // connectivity problems rather than reader hardware states.
            case 19001:
                errorMsg = "19001:No se ha(n) ingresado algún(os) parametro(s)";
                break;
            case 19002:
                errorMsg = "19002:No se pudo capturar la huella";
                break;
            case 19003:
                errorMsg = "19003:Opción no soportada";
                break;
            case 19004:
                errorMsg = "19004:Error al iniciar la captura";
                break;
            case 19005:
                errorMsg = "19005:Tamaño del Documento de Identidad Invalido";
                break;
            case 19006:
                errorMsg = "19006:No se pudo obtener respuesta del Servicio Web";
                break;
            case 19007:
                errorMsg = "19007:Indicador de usuario/cliente tiene un valor No Válido";
                break;
            case 19008:
                errorMsg = "19008:El Dispositivo no tiene acceso a Internet";
                break;
            case 19009:
                errorMsg = "19009:Error durante la captura";
                break;
            default:
                errorMsg = error + ":Código de error desconocido";
        }

        return errorMsg;
    }

    /**
     * A null code leaves the view's current image as it is; any non-null code outside 1 to 10
     * falls back to d2, the same drawable as code 2.
     */
    public static void setFingerDrawable(ImageView imageView, String fingerCode) {
        if (fingerCode != null) {
            int drawableId = R.drawable.d2;
            switch (fingerCode) {
                // Codes 1 to 5 select the d drawables and 6 to 10 the i drawables; the switch
                // compares whole strings, so values such as "01" or " 1" take the d2 fallback.
                case "1":
                    drawableId = R.drawable.d1;
                    break;
                case "2":
                    drawableId = R.drawable.d2;
                    break;
                case "3":
                    drawableId = R.drawable.d3;
                    break;
                case "4":
                    drawableId = R.drawable.d4;
                    break;
                case "5":
                    drawableId = R.drawable.d5;
                    break;
                case "6":
                    drawableId = R.drawable.i6;
                    break;
                case "7":
                    drawableId = R.drawable.i7;
                    break;
                case "8":
                    drawableId = R.drawable.i8;
                    break;
                case "9":
                    drawableId = R.drawable.i9;
                    break;
                case "10":
                    drawableId = R.drawable.i10;
                    break;
            }

            imageView.setImageResource(drawableId);
        }
    }

    /**
     * Writes a line into the log file on external storage. A file larger than
     * 2 KB is overwritten instead of appended to.
     *
     * @param filename      Filename only
     * @param header        Line to write
     * @param enableLogging Nothing is written unless this is true
     */
    static public void appendLog(String filename, String header, boolean enableLogging) {
        if (enableLogging) {
            try {
                // The log sits at the root of external storage, with filename joined directly to
                // that directory.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                File file = new File(path, filename);

                FileWriter fstream;
                // File.length() returns 0 for a file that does not exist yet, so a first call
                // takes the append branch, which creates the file; once the file is past 2048
                // bytes, the next line replaces the whole content, so the log stays near that size
                // instead of growing without bound.
                if (file.length() > (2 * 1024)) {
                    fstream = new FileWriter(file, false);
                } else {
                    fstream = new FileWriter(file, true);
                }

                // Each call opens, writes, flushes and closes its own writer, so no handle is kept
                // between calls; any exception while opening or writing is printed and swallowed,
                // and callers never see a logging failure.
                fstream.write(header + "\n");
                fstream.flush();
                fstream.close();
            } catch (Exception e) { //Catch exception if any
                e.printStackTrace();
            }
        }
    }
}
