package com.brivovio.qandroidapp.managers;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * POSTs the JSON text params[1] to params[0] and gives the trimmed answer, or null when the
 * request fails or is not answered 2xx.
 */
class DataPoster extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            // A failure to connect, write or read all end as null.
            return NetworkTask.readBody(NetworkTask.send(params[0], params[1]));
        } catch (IOException e) {
            return null;
        }
    }
}
