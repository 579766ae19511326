package com.brivovio.qandroidapp;

import android.os.Environment;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowEnvironment;

import market.MarketStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Robolectric makes a new Qalixa for every test, but the app's singletons and Parse keep their
 * state in statics for the whole process. After each test they are cleared, as a new process
 * would have them, and the backend stand-in stops, so the next test starts both afresh.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return FreshStartLifecycle.class;
    }

    /**
     * Names are relative to com.brivovio.qandroidapp; a renamed or removed class makes afterTest
     * throw.
     */
    private static final String[] SINGLETON_CLASSES = {"GPSTracker", "managers.QLocationManager",
            "managers.ImageUploadManager", "managers.JSONFetcher", "managers.NetworkManager", "managers.QSessionManager",
            "managers.ImageManager", "managers.QAnalytics", "managers.QFeatureManager", "managers.QSavedUserData",
            "managers.CategoryManager", "utils.Utils"};

    public static class FreshStartLifecycle extends DefaultTestLifecycle {
        /** External storage is mounted, as on a phone, so the image cache lives in the app's cache folder. */
        @Override
        public void beforeTest(Method method) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            super.beforeTest(method);
        }

        @Override
        public void afterTest(Method method) {
            try {
                for (String name : SINGLETON_CLASSES) {
                    for (Field field : Class.forName("com.brivovio.qandroidapp." + name).getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // Only non-final object statics are reset: finals can't be reassigned this
                        // way, and primitives can't hold null.
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
                // Parse keeps its plugins in statics as well; their non-public reset methods are
                // reached by reflection.
                Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
                Object core = invoke(corePlugins.getDeclaredMethod("getInstance"), null);
                invoke(corePlugins.getDeclaredMethod("reset"), core);
                invoke(Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset"), null);
            } catch (ReflectiveOperationException e) {
                // A failed reset fails the run instead of leaving old state for the next test.
                throw new IllegalStateException(e);
            }
            MarketStandIn.stop();
            super.afterTest(method);
        }

        private static Object invoke(Method method, Object target) throws ReflectiveOperationException {
            method.setAccessible(true);
            // A null target calls the method as a static one.
            return method.invoke(target);
        }
    }
}
