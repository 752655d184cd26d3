package com.lanrifen.bitel.crossmatch;

import android.content.DialogInterface;

/**
 * Listener simple para cerrar diálogos.
 */
class DialogClickListener implements DialogInterface.OnClickListener {
    @SuppressWarnings("unused")
    final CrossmatchActivity activity;

    DialogClickListener(CrossmatchActivity activity) {
        this.activity = activity;
    }

    /**
     * Dialog buttons dismiss the dialog by themselves, so there is nothing more to do here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Vacío a propósito: no hace nada más que cerrar el diálogo.
    }
}
