package com.brivovio.qandroidapp.managers;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * GETs params[0] and gives the trimmed body, or null when the request fails or is not answered 2xx.
 */
class SyncronusDataFetcher extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            // A null body makes send issue a GET.
            return NetworkTask.readBody(NetworkTask.send(params[0], null));
        } catch (IOException e) {
            return null;
        }
    }
}
