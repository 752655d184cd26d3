package com.lanrifen.bitel.crossmatch;

import android.view.View;

/**
 * The back button acts like the system back key.
 */
class EnrollmentBackListener implements View.OnClickListener
{
    final EnrollmentActivity activity;

    EnrollmentBackListener(EnrollmentActivity enrollmentactivity)
    {
        activity = enrollmentactivity;
    }

    @Override
    public void onClick(View view)
    {
        activity.onBackPressed();
    }
}
