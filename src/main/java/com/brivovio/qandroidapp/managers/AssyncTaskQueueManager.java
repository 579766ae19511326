package com.brivovio.qandroidapp.managers;

import android.content.Context;

import com.brivovio.qandroidapp.blocks.ImageBlock;
import com.brivovio.qandroidapp.searchobjects.QOffer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs background work by:
 *
 * <ul>
 * <li>Keeping a thread pool of worker threads for product image processing tasks</li>
 * <li>Keeping a thread pool of worker threads for generic tasks</li>
 * <li>Providing interfaces so tasks can be submitted.</li>
 *
 * </ul>
 */
public class AssyncTaskQueueManager
{

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static final int KEEP_ALIVE_TIME = 1;
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    // Sets the initial threadpool size to 4
    private static final int CORE_POOL_SIZE = 4;
    // Sets the maximum threadpool size to 4
    private static final int MAXIMUM_POOL_SIZE = 4;

    private static AssyncTaskQueueManager sInstance = null;
    // A queue of Runnables
    private final BlockingQueue<Runnable> mPhotoWorkQueue;

    // A managed pool of background threads
    private final ThreadPoolExecutor mDownloadThreadPool;

    private final BlockingQueue<Runnable> mGenericWorkQueue;

    private final ThreadPoolExecutor mGenericThreadPool;


    /**
     * The instance is built when the class loads, so both pools exist before the first call to
     * queue.
     */
    static
    {

        // Creates a single static instance of AssyncTaskQueueManager
        sInstance = new AssyncTaskQueueManager();

    }

    {
        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        mPhotoWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Creates a new pool of Thread objects for the download work queue
        mDownloadThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                mPhotoWorkQueue, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, "ProductImageGetThread");
            }
        }
        );
    }

    {
        mGenericWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Search steps run here on up to four threads, so several steps can run at once and touch
        // the manager's fields from different threads.
        mGenericThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
                mGenericWorkQueue, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, "Generic queue");
            }
        }
        );
    }

    /**
     * Constructor for the AssyncTaskQueueManager
     */
    private AssyncTaskQueueManager()
    {

    }


    public static ProductPhotoProcessTask startImageProcessingForProductInView(Context applicationContext, QOffer product, ImageBlock imageBlock, int screenWidth)
    {
        ProductPhotoProcessTask downloadTask = new ProductPhotoProcessTask(applicationContext, product, imageBlock, screenWidth);

        // Image tasks use their own pool, so image work cannot delay search steps queued through
        // queue.
        sInstance.mDownloadThreadPool.execute(downloadTask);
        return downloadTask;
    }

    /**
     * Runs the runnable on the generic pool. It returns at once and does not wait for the work to
     * finish.
     */
    public static void queue(Runnable runnable)
    {
        sInstance.mGenericThreadPool.execute(runnable);
    }

}
