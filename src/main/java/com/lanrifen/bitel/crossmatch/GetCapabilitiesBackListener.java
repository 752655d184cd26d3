/*
 * Click listener that treats a tap as Back on its GetReaderActivity, which returns the current
 * device name as the result.
 */
package com.lanrifen.bitel.crossmatch;

import android.view.View;

class GetCapabilitiesBackListener implements View.OnClickListener
{
    final GetReaderActivity activity;

    GetCapabilitiesBackListener(GetReaderActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.onBackPressed();
    }
}
