package com.brivovio.qandroidapp;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;

/**
 * Robolectric makes a new Qalixa for every test, but Parse keeps its state in statics for the
 * whole process; Parse's own reset runs after each test so the next start can initialize it.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return ParseResettingLifecycle.class;
    }

    public static class ParseResettingLifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            try {
                Class<?> corePlugins = Class.forName("com.parse.ParseCorePlugins");
                Object core = invoke(corePlugins.getDeclaredMethod("getInstance"), null);
                invoke(corePlugins.getDeclaredMethod("reset"), core);
                invoke(Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset"), null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            super.afterTest(method);
        }

        private static Object invoke(Method method, Object target) throws ReflectiveOperationException {
            method.setAccessible(true);
            return method.invoke(target);
        }
    }
}
