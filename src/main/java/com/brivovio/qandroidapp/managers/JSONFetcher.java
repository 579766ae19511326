package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivovio.qandroidapp.blocks.JSONBlock;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON through one Volley queue; answers come back to the block on the main thread.
 * Requests carry a tag so a group of them can be cancelled, and cancelled requests get no callback.
 */
public class JSONFetcher {

    private static JSONFetcher sharedInstance;
    private final RequestQueue queue;

    private JSONFetcher(Context context) {
        // The application context, since the singleton keeps the queue for the whole process.
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized JSONFetcher sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new JSONFetcher(context);
        }
        return sharedInstance;
    }

    /**
     * Volley delivers nothing for cancelled requests, so neither the answer nor the error reaches
     * the block afterwards.
     */
    public void cancelRequestsWithTag(String tag) {
        queue.cancelAll(tag);
    }

    /**
     * GETs the url; the block gets the body as text, then as a JSONObject.
     */
    public StringRequest getJSONFromUrl(String url, String tag, JSONBlock block) {
        return getJSONFromUrl(url, tag, block, false);
    }

    /**
     * With stringOnly the block gets only the text, for answers that are not a JSON object.
     */
    public StringRequest getJSONFromUrl(String url, String tag, final JSONBlock block, final boolean stringOnly) {
        // Set before the request is queued, so it is in place when any callback runs.
        block.url = url;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                // The text always comes first, even when it then fails to parse as an object.
                block.fetchedJSONString(body);
                if (!stringOnly) {
                    JSONObject object;
                    try {
                        object = new JSONObject(body);
                    } catch (JSONException e) {
                        // A body that is not a JSON object ends here, after fetchedJSONString
                        // already ran; fetchedJSONObject is not called.
                        block.errorFetchingJSON(new ParseError(e));
                        return;
                    }
                    block.fetchedJSONObject(object);
                }
            }
        }, errorListener(block)) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Always decoded as UTF-8, ignoring any charset in Content-Type; the cache headers
                // are kept so Volley's cache still applies.
                return Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        request.setTag(tag);
        queue.add(request);
        return request;
    }

    /**
     * POSTs the JSON body; the block gets the answer as a JSONObject.
     */
    public void getJSONFromUrlWithJsonArray(String url, JSONObject body, String tag, final JSONBlock block) {
        block.url = url;
        // Volley sends the body as JSON and parses the answer as an object; an answer that does
        // not parse goes to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                block.fetchedJSONObject(response);
            }
        }, errorListener(block));
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Shared by both request kinds, so every failure reaches the block the same way.
     */
    private static Response.ErrorListener errorListener(final JSONBlock block) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                block.errorFetchingJSON(error);
            }
        };
    }
}
