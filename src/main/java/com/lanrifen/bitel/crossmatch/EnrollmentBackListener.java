/*
 * Click listener that handles a tap like the Back key by calling onBackPressed on its
 * EnrollmentActivity.
 */
package com.lanrifen.bitel.crossmatch;

import android.view.View;

class EnrollmentBackListener implements View.OnClickListener
{
    final EnrollmentActivity activity;

    EnrollmentBackListener(EnrollmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.onBackPressed();
    }
}
