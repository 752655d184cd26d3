/*
 * Maps capture status codes to Spanish user messages, with a generic unknown-error text for
 * anything that has no case. UiUpdater uses it for every nonzero capture code it receives. One
 * example is 201, which FingerCapture sends after 10 seconds without a good frame and which maps
 * here to the capture-time-ended message. Every case, and the default, assigns a non-empty string
 * before returning.
 */
package com.lanrifen.bitel.suprema;

public class ErrorMessages{

    public static String messageFor(int code)
    {
        String ret= "";

        switch (code)
        {
            case 0: ret="Todo OK"; break;
            case -1: ret="Error Generico"; break;
            case -102: ret="La licencia no esta configurada"; break;
            case -111: ret="Esa funcionalidad no esta soportada"; break;
            case -112: ret="Los parámetros de entrada son invalidos"; break;
            case -201: ret="El módulo ya fue inicializado"; break;
            case -202: ret="El módulo no ha sido inicializado"; break;
            case -205: ret="El dispositivo no esta conectado"; break;
            case -206: ret="El permiso al dispositivo fue cancelado"; break;
            case -211: ret="Ya se esta ejecutando el proceso de captura"; break;
            case -212: ret="El tiempo de captura finalizó o la captura fue abortada"; break;
            case -213: ret="No se ha capturado imagen"; break;
            case 100: ret="Las plantillas biometricas coinciden"; break;
            case 101: ret="Las plantillas biometricas No coinciden o No pudieron compararse"; break;
            case 102: ret="La huella no tiene la calidad recomendada para Captura"; break;
            case 103: ret="La huella no tiene la calidad recomendada para Verificación"; break;
            case -302: ret="Error al extraer la plantilla biométrica"; break;
            case -411: ret="El tipo de plantilla no puede utilizarse para comparación biométrica"; break;
            case 201: ret="El tiempo de captura finalizó"; break;

            // Any code without its own case falls here, whether it is positive or negative, so the
            // method never returns an empty string.
            default:ret="Error desconocido";

        }

        return ret;
    }
}
