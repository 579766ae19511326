/*
 * Fetches a URL with an HTTP GET on a background thread and returns the body as text, expecting
 * the body to be gzip-compressed. Failures are sent to QAnalytics through the stored Context and
 * printed. The method then returns null or a fixed placeholder string instead of throwing.
 */
package com.brivovio.qandroidapp.asycs;

import android.content.Context;
import android.os.AsyncTask;

import com.brivovio.qandroidapp.managers.QAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AsyncTaskGetHttp extends AsyncTask<String, String, String> {

    private final Context context;

    public AsyncTaskGetHttp(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... params) {
        HttpParams httpParams = new BasicHttpParams();

        // Only the connection timeout is set, at 30 seconds, and no read timeout is configured
        // here.
        int timoutInms = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timoutInms);

        BufferedReader bufferedReader = null;
        String finalDataString = null;

        try {
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // Only the first parameter is used, as the request URL.
            HttpGet httpGet = new HttpGet(params[0]);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            InputStream inputStream = entity.getContent();
            // The body is always decoded as gzip, so a response that is not gzip makes this
            // constructor throw into the catch below.
            InputStream content = new GZIPInputStream(new BufferedInputStream(inputStream));

            bufferedReader = new BufferedReader(new InputStreamReader(content));

            StringBuilder dataString = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, including the last, is followed by the platform line separator.
                dataString.append(line).append(newLine);
            }

            bufferedReader.close();
            finalDataString = dataString.toString();
            return finalDataString;

        } catch (Exception e) {
            getAnalytics().sendErrorReport(e);
            e.printStackTrace();
        } finally {
            // This return in finally overrides the one in try. After success it returns the same
            // text, because closing an already-closed BufferedReader does nothing. If an exception
            // hit once the reader existed, finalDataString is still null, so null is returned.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                    return finalDataString;
                } catch (Exception e) {
                    getAnalytics().sendErrorReport(e);
                    e.printStackTrace();
                }
            }
        }

        // Reached when the reader was never created or closing it threw.
        return "Not any result";
    }

    private QAnalytics getAnalytics() {
        return QAnalytics.sharedInstance(context);
    }
}
