/*
 * Returns the tapped reader's name to whoever started GetReaderActivity, as the device_name extra
 * with RESULT_OK, and then closes that activity.
 */
package com.lanrifen.bitel.crossmatch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a reader in the list returns that reader's name as GetReaderActivity's result.
 */
class ReaderItemClickListener implements AdapterView.OnItemClickListener {
    final GetReaderActivity activity;

    ReaderItemClickListener(GetReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent returnIntent = new Intent();
        // position indexes activity.readers directly, so the list's rows must be in the same order
        // as that collection.
        returnIntent.putExtra("device_name", activity.readers.get(position).GetDescription().name);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
