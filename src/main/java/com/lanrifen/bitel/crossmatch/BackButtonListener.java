package com.lanrifen.bitel.crossmatch;

import android.view.View;

/**
 * Listener que delega el clic en onBackPressed de la actividad.
 */
class BackButtonListener implements View.OnClickListener {
    final GetReaderActivity activity;

    BackButtonListener(GetReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The on-screen back button behaves exactly like the hardware back key.
        activity.onBackPressed();
    }
}
