package com.brivovio.qandroidapp.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.asycs.ApplicationUppdater;
import com.brivovio.qandroidapp.blocks.ProgressBlock;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.utils.Utils;

/**
 * Full-screen splash that downloads and installs the available app update, showing percent
 * progress.
 */
public class DownloadLatestApplicationView extends QCoreActivity {

    private ProgressDialog pd;

    private boolean downlading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call super
        super.onCreate(savedInstanceState);

        // Show loading view
        ImageView iView = new ImageView(getApplicationContext());
        iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iView.setImageResource(R.drawable.loadscreen_bazaargahan);
        // addContentView is used with no setContentView, so the image is the only content.
        addContentView(iView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Create progress dialog
        pd = new ProgressDialog(this, R.style.MyTheme);
        pd.setIndeterminate(false);
        pd.getWindow().setGravity(Gravity.BOTTOM);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCanceledOnTouchOutside(false);
        // Progress is on a 0..100 scale, matching the values reported by ProgressBlock.
        pd.setMax(100);
        pd.setProgress(0);
        pd.setTitle(R.string.downloading);
        pd.show();

    }

    @Override
    protected void onResume() {

        // Call super
        super.onResume();

        // Guard against starting the download more than once
        if (!downlading) {

            // Set that we're currently downloading new application
            downlading = true;

            // We need to clear memcache and disk cache
            Utils.clearCache(getApplicationContext());

            // Get old and new versions for update (USED FOR TRACKING)
            final String current = Utils.getCurrentAppVersion(getApplicationContext());
            final String available = QSessionManager.sharedInstance(getApplicationContext()).getAvailableUpdate();

            // Only if an available version is known
            if (available != null && !available.isEmpty()) {
                // Track Event
                getAnalytics().reportEvent("updateRequest", "update", "Updating from [" + current + "] to [" + available + "]");
            }

            // Run Update code
            QLog.i("MarketApp", "Started updating applicaiton: ");
            new ApplicationUppdater(this, available, new ProgressBlock() {

                @Override
                public void progressUpdate(double progress) {

                    // Log progress
                    QLog.i("MarketApp", "Download progress: " + (int) Math.floor(progress) + "/100");

                    // Set pg
                    pd.setProgress((int) Math.floor(progress));

                    // Check if we're done
                    if (progress == 100) {

                        // hide
                        pd.dismiss();

                        // Only if an available version is known
                        if (available != null && !available.isEmpty()) {
                            // Track Event
                            getAnalytics().reportEvent("updateRequest", "update", "Done updating from [" + current + "] to [" + available + "]");
                        }

                        // Close activity
                        finish();

                        // Set that we're done downlading
                        downlading = false;

                    }
                }

                @Override
                public void errorDownlodingUpdate(String warning) {
                    // Report error
                    getAnalytics().sendErrorReport(warning);

                    // Set that we're done downlading
                    downlading = false;
                }

            }).execute();

        }

    }

}
