/*
 * Checks that Utils.getCachePath returns the context's internal cache directory once Robolectric
 * reports external storage as unmounted.
 */
package com.brivovio.qandroidapp.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.brivovio.qandroidapp.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class UtilsTest {

    @Test
    public void theImageCacheLivesInTheAppsCacheWhenExternalStorageIsGone() {
        Context context = RuntimeEnvironment.getApplication();
        // The state is set before getCachePath runs, so the unmounted state is what the call sees.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(context.getCacheDir().getPath(), Utils.getCachePath(context));
    }
}
