package com.lanrifen.bitel.crossmatch;

import android.util.Log;

import com.digitalpersona.uareu.Fmd;

/**
 * Enrollment thread that builds templates over and over until closing is set or an attempt fails.
 */
class EnrollmentLoop implements Runnable {
    final EnrollmentActivity activity;

    EnrollmentLoop(EnrollmentActivity activity)
    {
        this.activity = activity;
    }

	@Override
	public void run() {
		try {
			activity.currentFmdCount = 0;
			activity.closing = false;
			// One callback is created and reused for every enrollment attempt.
			activity.enrollmentCallback = activity.new EnrollmentCaptureCallback(activity.reader, activity.engine);
			while (!activity.closing) {
				try  {
					activity.enrollmentFmd = activity.engine.CreateEnrollmentFmd(Fmd.Format.ANSI_378_2004, activity.enrollmentCallback); 
					activity.success = (activity.enrollmentFmd != null);
					if (activity.success) {
						activity.templateSize = activity.enrollmentFmd.getData().length;
						// The count resets after every template and every failed attempt, so each
						// attempt starts from zero.
						activity.currentFmdCount = 0;
					}
				} catch (Exception e) {
					activity.currentFmdCount = 0;
					// A failed attempt ends the loop through the handling below.
					throw e;
				} 	
			}
		} catch (Exception e) {
			if (!activity.closing) {
				Log.w("UareUSampleJava","error during capture");
				activity.deviceName="";
                activity.onBackPressed();
			}
		}
	}

}
