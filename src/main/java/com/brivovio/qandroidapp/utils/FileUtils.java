package com.brivovio.qandroidapp.utils;

import android.content.Context;

import com.brivovio.qandroidapp.postobjects.RegisterProductObject;

import java.io.File;

/**
 * Where a draft ad keeps the photos taken or scaled for it until it is posted or dropped.
 */
public class FileUtils {

    private FileUtils() {
    }

    public static File getPostOfferImageCacheFile(Context context, RegisterProductObject ad) {
        String cachePath = Utils.getCachePath(context);
        // Falls back to the app's internal cache when Utils gives no cache path.
        File cacheDir = cachePath != null ? new File(cachePath) : context.getCacheDir();
        // Each draft gets its own path under postImages, keyed by its internal id; nothing is
        // created here.
        return new File(cacheDir, "postImages/" + ad.getInternalId());
    }
}
