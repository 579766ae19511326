/*
 * Turns keys and numeric codes into display text from two JSON tables held by one shared instance:
 * facets maps a key to a string, and enumerations maps a key to an array indexed by the code.
 * Lookup errors are sent to QAnalytics and become empty strings instead of exceptions.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.brivovio.qandroidapp.objects.BaseEnums;

import org.json.JSONException;
import org.json.JSONObject;

public class QFeatureManager {

	private final Context context;
	private JSONObject facets;
	private JSONObject enumerations;
    private static QFeatureManager sharedInstance = null;

    public QFeatureManager(Context context) {
        this.context = context;
    }

    public static QFeatureManager sharedManager(Context context) {
        if(sharedInstance==null){
            sharedInstance = new QFeatureManager(context);
        }

        return sharedInstance;
    }

    /**
     * With no facet table, the key itself is returned. A key missing from the table yields the
     * empty string.
     */
    public String getFacet(String key)
	{
		try {
            if (facets == null) {
                return key;
            } else if (facets.has(key)) {
                return facets.getString(key);
            }
        } catch (JSONException e) {
            getAnalytics().sendErrorReport(e);
        }
		return "";
	}

	private QAnalytics getAnalytics(){
		return QAnalytics.sharedInstance(context);
	}
	
	/**
	 * With no table, the code is returned as text, so a value of 2 gives "2". Otherwise index
	 * value is read from the array under key, or else under "vehicle-" + key. An out-of-range
	 * index throws JSONException, which is reported, and "" is returned.
	 */
	public String getEnumeration(BaseEnums.Department department,String key, int value){
		
		try {
			if(enumerations == null){
				return value + "";
			}else if(enumerations.has(key)){
				return enumerations.getJSONArray(key).getString(value);
			}else if(enumerations.has("vehicle-" + key)){
				return enumerations.getJSONArray("vehicle-" + key).getString(value);
			}
				
		} catch (JSONException e) {
			getAnalytics().sendErrorReport(e);

		}
		return "";
	
	}
}
