/*
 * Base activity that gives subclasses the shared analytics and session manager instances, both
 * tied to the application context. On every resume it checks that vital data is loaded and
 * restarts the app from its launch activity when it is not.
 */
package com.brivovio.qandroidapp.activities;

import android.app.Activity;
import android.content.Intent;

import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.utils.VitalInformationUtils;

public abstract class QCoreActivity extends Activity {

    protected QAnalytics getAnalytics(){
        return QAnalytics.sharedInstance(getApplicationContext());
    }

    protected QSessionManager getSessionManager()
    {
        return QSessionManager.sharedInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the relaunch is started before this screen finishes
        // resuming.
        relaunchIfVitalsMissing(this);
        super.onResume();
    }

    static void relaunchIfVitalsMissing(Activity activity) {
        boolean fullyLoaded = VitalInformationUtils.checkVitals(activity.getApplicationContext());
        // Relaunch the app from its entry point when required data is missing
        if (!fullyLoaded){
            Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            // CLEAR_TOP removes the activities above the launch activity if it is already in the
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
