package com.brivovio.qandroidapp;

import android.app.Application;
import android.content.res.Configuration;

import com.brivovio.qandroidapp.managers.QSessionManager;
import com.parse.Parse;

import java.util.Locale;

/**
 * The application: sets up Parse, asks for an update check once per start, and keeps the
 * language the user chose when the configuration changes.
 */
public class Qalixa extends Application {

    /**
     * The language chosen through setLocale; null until it is set, and then the system language is
     * left alone.
     */
    private Locale locale;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(this);
        QSessionManager.sharedInstance(this).checkForNewUpdate = true;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a chosen language is reapplied; without one, the new configuration stands as the
        // system gave it.
        if (locale != null) {
            Locale.setDefault(locale);
            // A copy, so the configuration passed in is not changed.
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }
}
