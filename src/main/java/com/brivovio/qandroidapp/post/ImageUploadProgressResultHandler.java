package com.brivovio.qandroidapp.post;

/**
 * Runs on the UI thread once the photo upload has ended; success tells how.
 */
abstract class ImageUploadProgressResultHandler implements Runnable {
	/**
	 * Volatile because the upload thread sets it and run() reads it on the UI thread.
	 */
	volatile boolean success;
}
