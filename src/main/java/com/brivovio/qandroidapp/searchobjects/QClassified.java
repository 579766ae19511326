package com.brivovio.qandroidapp.searchobjects;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A classified offer: the base offer with no fields of its own.
 */
public class QClassified extends QOffer {

    private static final long serialVersionUID = 7723504611270944337L;

    public QClassified() {
        super();
    }

    /**
     * All fields are read by QOffer; JSON without a contact object throws.
     */
    public QClassified(Context c, JSONObject j) throws JSONException {
        super(c, j);
    }
}
