/*
 * Pairs each numeric result code with the Spanish message reported alongside it; ALL_OK uses 8000
 * and the errors use 501 to 503.
 */
package com.lanrifen.bitel.crossmatch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CrossmatchStatus {
    ALL_OK (8000, "8000:Todas las operaciones se efectuaron correctamente"),
    ERROR_CAPTURE (501, "501: Error durante la captura"),
    ERROR_UNIT_SDK (502, "502: Error al liberar SDK"),
    LECTOR_DESCONECTADO(503, "503: Lector crossmatch desconectado o permiso denegado");
    private Integer code;
    private String message;
    /**
     * The static block fills this once with every constant keyed by its code, so 502 maps to
     * ERROR_UNIT_SDK; a repeated code would replace the earlier constant.
     */
    private static final Map<Integer, CrossmatchStatus> codeLookup
            = new HashMap<Integer, CrossmatchStatus>();

    static {
        for(CrossmatchStatus crossmatchStatus : EnumSet.allOf(CrossmatchStatus.class)) {
            codeLookup.put(crossmatchStatus.getCode(), crossmatchStatus);
        }
    }

    CrossmatchStatus(Integer code, String message){
        this.code = code;
        this.message = message;

    }

    public Integer getCode(){
        return code;
    }

    public String getMessage(){
        return message;
    }


}
