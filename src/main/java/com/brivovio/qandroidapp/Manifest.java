package com.brivovio.qandroidapp;

/**
 * Lets the custom permission string be referenced as Manifest.permission.MAPS_RECEIVE.
 */
public final class Manifest {

    public static final class permission {

        /**
         * Allows an application to receive Google Maps Android API v2 data.
         */
        public static final String MAPS_RECEIVE = "com.brivovio.qandroidapp.permission.MAPS_RECEIVE";
    }
}
