/*
 * Callers take the shared instance, passing reset to start a new batch, optionally set an
 * ImageBlock, then call execute with file paths. A single-thread executor uploads the files one at
 * a time as multipart POSTs and appends each trimmed id to the list. Progress is read from the two
 * counters and from a copy of the ids. Before each file, the upload loop checks that its instance
 * is still the shared one, so a reset stops an old batch.
 */
package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.brivovio.qandroidapp.AppConstant;
import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Uploads a batch of local photos, one multipart POST each, on a thread of its own, and keeps the
 * server's image ids in the order of the photos. The first failure drops the whole batch, so the
 * next publish starts a new one.
 */
public class ImageUploadManager {

    private static ImageUploadManager sharedInstance;
    /**
     * Static and single-threaded, so batches from different instances queue one after another and
     * never upload at the same time.
     */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Synchronized because the upload thread adds and clears entries while other threads copy the
     * list.
     */
    private final List<String> imageIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so that threads reading progress see the latest counts written by the caller or by
     * the upload thread.
     */
    private volatile int numberOfImages;
    private volatile int numberOfUploadedImages;
    private volatile ImageBlock imageBlock;

    private ImageUploadManager() {
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(10, TimeUnit.SECONDS);
    }

    public static ImageUploadManager sharedInstance(Context context) {
        return sharedInstance(context, false);
    }

    /**
     * With reset, a new empty instance replaces the old batch.
     */
    public static synchronized ImageUploadManager sharedInstance(Context context, boolean reset) {
        // The replaced instance's loop notices the mismatch before its next file and stops.
        if (sharedInstance == null || reset) {
            sharedInstance = new ImageUploadManager();
        }
        return sharedInstance;
    }

    public void setImageBlock(ImageBlock block) {
        imageBlock = block;
    }

    /**
     * The count is set before this returns; the uploads follow in the background.
     */
    public void execute(final String... imagePaths) {
        // Set synchronously: with 3 paths, a caller sees 3 images and 0 uploaded right after this
        // returns.
        numberOfImages = imagePaths.length;
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                for (String path : imagePaths) {
                    // Checked before each file, so an upload already in flight finishes and its id
                    // goes to the old instance's list.
                    if (sharedInstance != ImageUploadManager.this) {
                        return;
                    }
                    try {
                        String id = upload(new File(path));
                        // Ids follow path order because one thread uploads the files in sequence.
                        imageIds.add(id);
                        numberOfUploadedImages++;
                        if (imageBlock != null) {
                            // Both block callbacks run on the upload thread, not the main thread.
                            imageBlock.imageDoneUploading(id);
                        }
                    } catch (IOException e) {
                        // On failure the ids and counts go back to empty and the remaining paths
                        // are skipped.
                        imageIds.clear();
                        numberOfImages = 0;
                        numberOfUploadedImages = 0;
                        if (imageBlock != null) {
                            imageBlock.imageErrorUploading(new Error("Upload failed: " + path, e));
                        }
                        return;
                    }
                }
            }
        });
    }

    private String upload(File image) throws IOException {
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", image.getName(), RequestBody.create(MediaType.parse("image/jpeg"), image))
                .build();
        Request request = new Request.Builder().url(AppConstant.IMAGE_UPLOAD_PATH).post(body).build();
        Response response = client.newCall(request).execute();
        // The body is read before the status check, and a 2xx answer with a blank body also counts
        // as a failure.
        String id = response.body().string().trim();
        if (!response.isSuccessful() || id.isEmpty()) {
            throw new IOException("HTTP " + response.code() + " for " + image);
        }
        return id;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public int getNumberOfUploadedImages() {
        return numberOfUploadedImages;
    }

    public List<String> getImageIds() {
        // A copy, so the caller can iterate while the upload thread keeps appending.
        return new ArrayList<String>(imageIds);
    }
}
