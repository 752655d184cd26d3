/*
 * Shared string and numeric constants for the authentication code: map keys, status and error
 * codes, operation names and retry limits. They are held as public static fields that any class
 * reads directly.
 */
package com.lanrifen.bitel.auth;

public class ApiConstants {
    /**
     * Key names under which serials, responses and error details are stored in key-value data.
     */
    public static String serialKey = "nuSerial";
    public static String responseKey = "response";
    public static String coErrorKey = "coError";
    public static String deErrorKey = "deError";
    public static String coErrorBioKey = "coErrorBio";
    public static String deErrorBioKey = "deErrorBio";

    public static String codeZero = "0";
    public static String codeOne = "1";
    public static String codeTwo = "2";

    public static Integer defaultCode = 2;
    /**
     * Upper bounds for capture, template and image retries, all set to 7.
     */
    public static Integer maxCaptureAttempts =7;
    public static Integer maxTemplateRetries =7;
    public static Integer maxImageRetries =7;

    public static String validateUserOp = "validateUser";
    public static String validateCustomerOp = "validateCustomer";
    public static String validateCustomerFileOp = "validateCustomerFile";

    public static String templateBufferKey = "templateBuffer";
    public static String idTxnKey = "idtxn";
    public static String nfiqKey = "nfiq";
    public static String imageBufferKey = "imageBuffer";
    public static String operationKey = "operation";

    /**
     * -91, -1000, -1001 and -1002 match cases in BiometricHelper.errorMessage, which turns them
     * into user text; successCode, okCode and successCodeDefault all hold 8000.
     */
    public static int usbPermissionErrorCode = -91;
    public static int readerNotDetectedCode = -1000;
    public static int sdkInitErrorCode = -1001;
    public static String noFingerprintMessage = "Huella no capturada";
    public static String readerNotConnectedMessage = "Lector no conectado";
    public static int configErrorCode = -1002;
    public static int successCode = 8000;

    /**
     * These result codes are kept as text, so they are compared with string values rather than
     * with the int constants above.
     */
    public static String code8001= "8001";
    public static int okCode = 8000;
    public static String code8004 = "8004";
    public static String code8003 = "8003";
    public static String code8002 = "8002";
    public static String code9000 = "9000";
    public static String code9001 = "9001";
    public static String code9002 = "9002";
    public static String code9003 = "9003";
    public static String code9004 = "9004";

    public static String codeNegative201 = "-201";
    public static String codeNegative202 = "-202";
    public static String code70007 = "70007";
    public static String code70006 = "70006";

    public static int successCodeDefault = 8000;
    public static String pathSeparator = "/";
    public static String unknownLabel = "NO CONOCE";
    public static String selectAnswerMessage = "Selecciona una respuesta";
}
