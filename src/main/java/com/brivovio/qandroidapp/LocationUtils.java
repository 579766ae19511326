package com.brivovio.qandroidapp;

/**
 * Defines location related constants
 */
public final class LocationUtils {

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;

    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * LocationUtils.FAST_CEILING_IN_SECONDS;

    // Update frequency in seconds
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;

    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND
            * UPDATE_INTERVAL_IN_SECONDS;

    // A fast frequency ceiling in seconds
    private static final int FAST_CEILING_IN_SECONDS = 1;

    // Request code to try to resolve an error
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * All fields are compile-time constants, so the qualified forward reference is legal. The
     * values are 1000 * 1 = 1000 ms and 1000 * 5 = 5000 ms.
     */
    private LocationUtils() {
		/* To prevent class constructing */
    }
}
