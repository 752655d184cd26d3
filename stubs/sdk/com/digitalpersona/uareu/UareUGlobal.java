package com.digitalpersona.uareu;

import android.content.Context;

/**
 * Stand-in for the U.are.U SDK's entry point (not to be had here).
 */
public class UareUGlobal {
    private static final Engine engine = new Engine();

    public static Engine GetEngine() {
        return engine;
    }

    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        return new ReaderCollection(context.getApplicationContext());
    }
}
