package com.brivovio.qandroidapp.activities;

import android.app.ListActivity;

import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;

/**
 * The list twin of QCoreActivity: it too sends the user back to the app's launch entry whenever
 * checkVitals reports required data is missing on resume.
 */
public abstract class QCoreListActivity extends ListActivity {

    /**
     * Both getters hand the shared instances the application context, never this activity.
     */
    protected QAnalytics getAnalytics() {
        return QAnalytics.sharedInstance(getApplicationContext());
    }

    protected QSessionManager getSessionManager() {
        return QSessionManager.sharedInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Vitals are checked before super.onResume, so any relaunch starts before this list
        // resumes.
        QCoreActivity.relaunchIfVitalsMissing(this);
        super.onResume();
    }
}
