package com.brivovio.qandroidapp.activities;

import android.app.ListActivity;
import android.content.Intent;

import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.utils.VitalInformationUtils;

/**
 * The list twin of QCoreActivity: it too sends the user back to the app's launch entry whenever
 * checkVitals reports required data is missing on resume.
 */
public abstract class QCoreListActivity extends ListActivity {

    protected QAnalytics getAnalytics() {
        return QAnalytics.sharedInstance(getApplicationContext());
    }

    protected QSessionManager getSessionManager() {
        return QSessionManager.sharedInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        boolean fullyLoaded = VitalInformationUtils.checkVitals(getApplicationContext());
        if (!fullyLoaded) {
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
    }
}
