/*
 * Maps reader and capture result codes to the Spanish messages in "code:text" form. The activity,
 * the capture loop and the result intents pass these texts along as error descriptions.
 */
package com.lanrifen.bitel.valdator;

import com.lanrifen.bitel.auth.ApiConstants;

public class CaptureErrors {
    public static String getErrorMessage(long code) {
        String response = code + ":Código de error desconocido";
        if(code == 0) {
            response = "0:Conectado al Lector";
        } else if(code == 54){
            response = 54 +":El tiempo de espera para la captura ha terminado, por favor intente nuevamente la prueba. ";
        }else if(code == 55){
            response = 55 +":El dispositivo no esta conectado,conectar el lector y volver a capturar";
        }else if(code == ApiConstants.usbPermissionErrorCode){
            response = ApiConstants.usbPermissionErrorCode +":Debe conceder los permisos USB a la aplicación.";
        }else if(code == 57){
            response = 57 +":Imagen incorrecta.";
        } else {
            // Every code not listed, 52 included, returns plain "error en captura" with no numeric
            // prefix, so callers never receive the text set at the top.
            response = "error en captura";
        }
        return response;
    }
}
