package com.brivovio.qandroidapp.searchobjects;

import android.content.Intent;

/**
 * One titled value in an offer's feature list; an intent, if set, is started when the row is tapped.
 */
public class QFeature {

    private final String title;
    private final String value;
    /**
     * Starts null, and this class only reads it.
     */
    private Intent intent;

    public QFeature(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() { return title; }
    public String getValue() { return value; }
    public Intent getIntent() { return intent; }
}
