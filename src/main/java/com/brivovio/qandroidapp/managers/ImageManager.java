/*
 * Fetches images by URL for callers through ImageBlock callbacks, with a disk cache in front of
 * Volley network requests. getImageWithUrl starts a new thread that checks the DiskLruCache. A hit
 * is delivered at once, optionally drawn over a backdrop. A miss queues a tagged ImageRequest
 * whose success writes the plain bitmap back to disk. Disk reads must run off the main thread and
 * throw otherwise, while writes started on the main thread are moved to AssyncTaskQueueManager.
 * The class also builds scaled-image URLs and exposes a separate Volley ImageLoader backed by an
 * LRU memory cache.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.cache.LruBitmapCache;
import com.brivovio.qandroidapp.network.OkHttpStack;
import com.brivovio.qandroidapp.objects.DiskLruCache;
import com.brivovio.qandroidapp.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageManager {
    private static String LOG_TAG = "Q_IMAGE_MANAGER";
    /**
     * Singleton returned by sharedInstance.
     */
    private static ImageManager stImageManager;
    private Context context;
    /**
     * Queue used by getImageWithUrl and cancelRequestsWithTag; it is separate from the queue
     * inside mImageLoader.
     */
    private RequestQueue mRequestQueue;
    private DiskLruCache mDiskLruCache;
    private ImageLoader mImageLoader;

    public static final String CATEGORY_IMAGE_TAG = "CAT_IMAGE_TAG";
    public static final String PRODUCT_IMAGE_TAG = "PRODUCT_IMAGE_TAG";
    public static final String PRODUCT_VIEW_IMAGE_TAG = "PRODUCT_VIEW_IMAGE_TAG";

    /**
     * && binds tighter than ||, so a new instance is made when none exists, or when the stored one
     * has a null context and a non-null one is given. Otherwise the argument is ignored.
     */
    public static ImageManager sharedInstance(Context context) {
        if (stImageManager == null || stImageManager.context == null && context != null) {
            stImageManager = new ImageManager(context);
        }
        return stImageManager;
    }

    public ImageManager(Context context) {
        this.context = context;
        // The field is still null at this point, so getRequestQueue creates a default Volley
        // queue.
        this.mRequestQueue = getRequestQueue();
        mDiskLruCache = new DiskLruCache(context);
        ImageLoader.ImageCache imageCache = new LruBitmapCache(getContext());

        OkHttpClient client = new OkHttpClient();

        // The ImageLoader gets its own second queue over an OkHttp stack, not mRequestQueue.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context, new OkHttpStack(client)), imageCache);

    }

    /**
     * Runs the write on a queued task at background priority. There addBitmapToCache is off the
     * main thread and takes its disk branch.
     */
    private void addBitmapToCacheInBackground(final String key, final Bitmap bitmap) {
        AssyncTaskQueueManager.queue(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                addBitmapToCache(key, bitmap);
            }
        });
    }

    /**
     * A main-thread caller is redirected to a background task. Off the main thread, an existing
     * key is left untouched, so the first bitmap stored for a URL stays. A null disk cache throws.
     */
    private void addBitmapToCache(String key, Bitmap bitmap) {
        if (Utils.isMainThread()) {
            addBitmapToCacheInBackground(key, bitmap);
        } else {
            if (mDiskLruCache == null) {
                throw new RuntimeException("mDiskLruCache is null ");
            }
            if (mDiskLruCache.contains(key) == false) {
                try {
                    mDiskLruCache.put(key, bitmap);
                } catch (IOException e) {
                    QLog.e(LOG_TAG, "Error saving image to disk " + e.getMessage());
                }
            }
        }
    }

    /**
     * Throws a RuntimeException when called on the main thread. Returns null on a miss.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        if (Utils.isMainThread()) {
            QLog.w("Qalixa","Getting image from cache on main thread " + Utils.getStackTraceString());
            throw new RuntimeException("is on main thread when trying to get cache");
        }
        Bitmap bm = null;
        if (mDiskLruCache != null) {
            bm = mDiskLruCache.get(key);
        }
        return bm;
    }

    /**
     * Unlike getBitmapFromDiskCache, this has no main-thread check.
     */
    public boolean discCacheContains(String key) {
        return mDiskLruCache.contains(key);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    public Context getContext() {
        return context;
    }

    public void getImageWithUrl(final String url, final ImageBlock block) {
        getImageWithUrl(url, PRODUCT_IMAGE_TAG, block);
    }

    public void getImageWithUrl(final String url, final String requestTag, final ImageBlock block) {
        getImageWithUrl(url, requestTag, null, block);
    }

    /**
     * Each call runs on a new thread. Cache hits and the bad-URL error reach the block on that
     * thread, while network results arrive on Volley's response delivery thread.
     */
    public void getImageWithUrl(final String url, final String requestTag, final Bitmap backdrop, final ImageBlock block) {
        QLog.i("Qalixa_IMAGE", "started requests with tag: " + requestTag);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Bitmap img = getBitmapFromDiskCache(url);
                if (img != null) {
                    // If combining fails and returns null, the plain cached image is delivered
                    // instead.
                    Bitmap combinedImage = backdrop != null ? combineImages(backdrop, img) : null;
                    block.imageDownloaded(combinedImage != null ? combinedImage : img);
                } else {
                    // A URL containing the text "[object Object]" is rejected without any request.
                    if (url.contains("[object Object]")) {
                        block.imageErrorDownloading("BAD URL FROM: " + Utils.getStackTraceString());
                    } else {
                        block.url = url;
                        final Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(final Bitmap response) {
                                // With a backdrop, the combined image is delivered if it could be
                                // built. Otherwise control falls through to deliver the plain
                                // response.
                                if (backdrop != null) {
                                    Bitmap combinedImage = combineImages(backdrop, response);
                                    if (combinedImage != null) {
                                        block.imageDownloaded(combinedImage);
                                        // The plain image is stored, and a hit gets the backdrop
                                        // put under it again.
                                        addBitmapToCache(url, response);
                                        return;
                                    }
                                }
                                block.imageDownloaded(response);
                                // Called on the delivery thread; if that is the main thread,
                                // addBitmapToCache moves the write to the background.
                                addBitmapToCache(url, response);
                            }
                        };

                        Response.ErrorListener eListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                String eMessage = "Error downloading image from url: " + url + " Error: " + e.getLocalizedMessage();
                                QLog.e(LOG_TAG, eMessage);
                                block.imageErrorDownloading(eMessage);
                            }
                        };

                        // A max width and height of 0 give Volley no target size, so it decodes at
                        // full size. The two overrides only delegate to the superclass.
                        ImageRequest r = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER, null, eListener) {
                            @Override
                            protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                                return super.parseNetworkResponse(response);
                            }

                            @Override
                            protected VolleyError parseNetworkError(VolleyError volleyError) {
                                return super.parseNetworkError(volleyError);
                            }
                        };
                        // The tag, usually one of the *_IMAGE_TAG constants, lets
                        // cancelRequestsWithTag drop these requests as a group.
                        r.setTag(requestTag);
                        mRequestQueue.add(r);
                    }
                }
            }
        };
        new Thread(r, "ImageManagerGetImageWithUrl").start();

    }

    /**
     * Cancels only requests on mRequestQueue, not those queued through mImageLoader.
     */
    public void cancelRequestsWithTag(String tag) {
        QLog.i("Qalixa_IMAGE", "Canceled requests with tag: " + tag);
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Returns null for a null or blank string. Otherwise it uses the size as both width and height
     * segments, so size 300 with "a/b.jpg" ends in "/scaled/300/300/a/b.jpg".
     */
    public static URL processImageUrl(String urlString, int preferredSize) {
        try {
            if (urlString == null || urlString.trim().equalsIgnoreCase("")) {
                return null;
            } else {
                return new URL("http://cdn.images.example/imaging/scaled/" + preferredSize + "/" + preferredSize + "/" + urlString);
            }
        } catch (MalformedURLException e) {
            QLog.e(LOG_TAG, "Malformed url: " + urlString + " - " + e.getMessage() + " - " + Utils.getLineInfo());
            QLog.w(LOG_TAG, "Malformed url: " + urlString);
            QLog.w(LOG_TAG, "Exeption message: " + e.getMessage());
            QLog.w(LOG_TAG, "Exeption cause: " + e.getCause());
            return null;
        }
    }

    /**
     * The result takes the category image's size. The backdrop is stretched without filtering to
     * that size and drawn first, then the image is drawn on top, so its transparent pixels show
     * the backdrop. A 300x300 image over a 1024x512 backdrop gives 300x300 ARGB_8888, or 360,000
     * bytes. Returns null on null input or OutOfMemoryError.
     */
    public Bitmap combineImages(Bitmap backdrop, Bitmap categoryImage) {
        Bitmap combinedImage = null;
        if (categoryImage != null && backdrop != null) {
            int w = categoryImage.getWidth();
            int h = categoryImage.getHeight();
            try {
                Bitmap cs = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(cs);
                Bitmap scaledbackdrop = Bitmap.createScaledBitmap(backdrop, w, h, false);
                comboImage.drawBitmap(scaledbackdrop, 0f, 0f, null);
                comboImage.drawBitmap(categoryImage, 0f, 0f, null);
                combinedImage = cs;
            } catch (OutOfMemoryError e) {
                QLog.e("Qalixa", "Out of memory error when trying to combine category images.");
            }
        } else {
            String ciStatus = "category image: " + categoryImage;
            String bdStatus = "backdrop image: " + backdrop;
            String errorString = "Could not combine category image and backdropimage, " + ciStatus + ", " + bdStatus;
            QLog.e("Qalixa", errorString);
        }
        return combinedImage;
    }

    /**
     * Size constants meant for the preferredSize argument of processImageUrl.
     */
    private static final int mLargeImageSize = 1024;
    private static final int mThumbnailSize = 300;

    public static int get1024ImageSize() {
        return mLargeImageSize;
    }

    public static int get300ImageSize() {
        return mThumbnailSize;
    }

    public static int get160ImageSize() {
        return 160;
    }

    public static int get130ImageSize() {
        return 130;
    }

    public static int get110ImageSize() {
        return 110;
    }

    public static int get60ImageSize() {
        return 60;
    }

    public static int get30ImageSize() {
        return 30;
    }

    /**
     * This loader's LRU memory cache is independent of the disk cache used by getImageWithUrl.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
