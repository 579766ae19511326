/*
 * Downloads an APK update in the background and then opens it with the system package viewer.
 * doInBackground builds a download URL that includes the version, streams the response into a file
 * under external storage, and reports a percentage to the ProgressBlock after each chunk. On any
 * exception it passes the message to the same block and returns null. onPostExecute takes the
 * saved path and, only when it is non-null, launches an ACTION_VIEW intent for the file through
 * the Activity given to the constructor.
 */
package com.brivovio.qandroidapp.asycs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.blocks.ProgressBlock;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApplicationUppdater extends AsyncTask<Void, Void, String> {

    private final Activity _mActivity;
    private final ProgressBlock progressBlock;
    private final String updateVersion;

    public ApplicationUppdater(Activity activity, String updateVersion, ProgressBlock progressBlock) {
        this._mActivity = activity;
        this.progressBlock = progressBlock;
        this.updateVersion = updateVersion;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String appFileName = "priceapp.apk";

        String extstorage = Environment.getExternalStorageDirectory().getPath();
        String path = extstorage + "/com.brivovio.qandroidapp/temp/appupdate/";

        File dir = new File(path);
        // mkdirs creates any missing parent folders, and its result is ignored. A folder that
        // cannot be created shows up later as an exception from FileOutputStream.
        dir.mkdirs();

        path = path + appFileName;

        String uppdaterURL = "https://cdn.priceapp.example/apps/" + appFileName;

        // The update version is sent as the v query parameter, so each version gets its own URL.
        uppdaterURL = uppdaterURL + "?v=" + this.updateVersion;

        try {
            URL url = new URL(uppdaterURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();

            String currentUserAgent = System.getProperty("http.agent", "");
            // Appends the installed app version to the platform's default user agent.
            String setUserAgent = currentUserAgent + " AppVersion:(" + Utils.getCurrentAppVersion(_mActivity.getApplicationContext()) + ")";
            c.setRequestProperty("User-Agent", setUserAgent);

            c.setUseCaches(false);
            c.connect();

            int fileLength = c.getContentLength();

            InputStream input = new BufferedInputStream(c.getInputStream());
            OutputStream output = new FileOutputStream(path);

            byte data[] = new byte[4096];
            double total = 0;
            double progress = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;

                // Gives the share of getContentLength received so far. For example, with 8192
                // bytes expected, the first 4096-byte read gives 50.0.
                progress = (100.0 * total / fileLength);
                // Resolves to the private Double overload below, not AsyncTask's publishProgress,
                // so the ProgressBlock is called on this worker thread.
                publishProgress(progress);

                output.write(data, 0, count);
            }

            c.disconnect();

            output.flush();
            output.close();
            input.close();

            return path;
        }
        catch (Exception e) {
            // This error callback also runs on the worker thread, and the fall-through returns
            // null.
            errorDownloadingUpdate("Error downloading update: " + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(String path) {
        // Null means the download failed and was already reported, so nothing is installed.
        if (path == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        QLog.i("PriceApp", "Downloded to path: " + path);
        // The package-archive MIME type hands the file to whichever app handles APK installs.
        i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");

        QLog.i("PriceApp", "About to install new .apk");
        _mActivity.startActivity(i);
    }

    private void publishProgress(Double progress) {
        progressBlock.progressUpdate(progress);
    }

    private void errorDownloadingUpdate(String error) {
        progressBlock.errorDownlodingUpdate(error);
    }
}
