/*
 * Keeps one process-wide ReaderCollection behind a singleton. It is created on the first
 * getReaders, refreshed on every call and dropped by release. connect looks a reader up by its
 * description name. The static helpers give capture screens the reader's first resolution, bitmap
 * conversion and a status message for a capture result.
 */
package com.lanrifen.bitel.crossmatch;

import android.content.Context;
import android.graphics.Bitmap;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.lanrifen.bitel.auth.BiometricHelper;

/**
 * Shared access to the U.are.U readers: one reader collection, kept until release, and the helpers
 * the capture screens use.
 */
class FingerprintUtil {
    static final Reader.ImageProcessing imageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;
    private static final FingerprintUtil instance = new FingerprintUtil();
    private ReaderCollection readers;

    static FingerprintUtil getInstance() {
        return instance;
    }

    /**
     * Returns the same singleton as getInstance.
     */
    static FingerprintUtil getDeviceManager() {
        return instance;
    }

    /** The attached readers, listed anew on every call. */
    synchronized ReaderCollection getReaders(Context context) throws UareUException {
        // The collection is created once and reused, while GetReaders refreshes its contents on
        // each call.
        if (readers == null) {
            readers = UareUGlobal.GetReaderCollection(context);
        }
        readers.GetReaders();
        return readers;
    }

    /** The attached reader of that name; a UareUException when none has it. */
    Reader connect(String name, Context context) throws UareUException {
        // Refreshes the list before searching, so a reader attached since the last call can be
        // found. The first reader whose name matches wins.
        for (Reader reader : getReaders(context)) {
            if (name.equals(reader.GetDescription().name)) {
                return reader;
            }
        }
        throw new UareUException(-1, "Lector no encontrado: " + name);
    }

    static synchronized void release() {
        // The next getReaders builds a new collection.
        instance.readers = null;
    }

    static Bitmap toBitmap(byte[] image, int width, int height) {
        return BiometricHelper.toBitmap(image, width, height);
    }

    /** The reader's first resolution. */
    static int getCapabilities(Reader reader) throws UareUException {
        return reader.GetCapabilities().resolutions[0];
    }

    /** The message a capture result shows: its capture quality, then the view's quality. */
    static String getResultMessage(Reader.CaptureResult result) {
        if (result == null) {
            return CrossmatchStatus.ERROR_CAPTURE.getMessage();
        }
        switch (result.quality) {
            case GOOD:
                // A GOOD capture still fails when its first view's quality is below 60; 59 gives
                // the not-adequate message and 60 passes. A GOOD result with no image counts as
                // captured.
                if (result.image != null && result.image.getViews()[0].getQuality() < 60) {
                    return "Calidad de imagen no adecuada";
                }
                return "Huella capturada satisfactoriamente";
            case TIMED_OUT:
                return "El tiempo de captura finalizó";
            case CANCELED:
                return "Captura cancelada";
            default:
                // Every other quality falls back to the prompt to place a finger.
                return "Coloque su dedo en el lector...";
        }
    }
}
