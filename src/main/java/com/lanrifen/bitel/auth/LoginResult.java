/*
 * Lists the three outcomes of a login check, each pairing a code from 8010 to 8012 with a Spanish
 * message for the user. When the enum loads, a static block fills codeLookup from code to
 * constant; the codes are distinct, so each key holds one constant.
 */
package com.lanrifen.bitel.auth;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LoginResult {

    LOGIN_OK(8010, "Ingreso autorizado."),
    LOGIN_INCORRECT_CREDENTIALS(8011, "Credenciales incorrectas."),
    LOGIN_EMPTY_CREDENTIALS(8012, "Usuario y/o contraseña no pueden ser vacíos.");

    private Integer code;
    private String message;

    private static final Map<Integer, LoginResult> codeLookup = new HashMap<Integer, LoginResult>();

    static {
        for (LoginResult result : EnumSet.allOf(LoginResult.class)) {
            codeLookup.put(result.getCode(), result);
        }
    }

    private LoginResult(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
