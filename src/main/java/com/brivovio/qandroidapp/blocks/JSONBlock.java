package com.brivovio.qandroidapp.blocks;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Callback for a JSON fetch where only the Volley error handler is required. The status code, raw
 * string and parsed object hooks default to no-ops, and url is a public field.
 */
abstract public class JSONBlock {

    public JSONBlock(){

    }

    public void gotStatusCode(int statusCode){

    }

    public void fetchedJSONString(String jsonString){

    }

    public void fetchedJSONObject(JSONObject jsonObject){

    }

    abstract public void errorFetchingJSON(VolleyError error);

    public String url;
}
