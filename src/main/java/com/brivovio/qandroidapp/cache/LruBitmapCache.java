/*
 * Volley's ImageLoader reads and writes bitmaps through getBitmap and putBitmap, keyed by URL.
 * Entries are measured in bytes, so they are compared against the byte budget set in the
 * constructor.
 */
package com.brivovio.qandroidapp.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The in-memory image cache of Volley's ImageLoader, sized to an eighth of the heap.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(Context context) {
        // maxMemory is a long count of bytes; taking the min with Integer.MAX_VALUE keeps the int
        // cast from overflowing. A 256 MB heap gives a 32 MB budget.
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per bitmap, in the same unit as the budget, so eviction starts once the real pixel
        // memory passes it.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
