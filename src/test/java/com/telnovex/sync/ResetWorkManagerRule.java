package com.telnovex.sync;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * WorkManager and androidx.startup keep process-wide singletons. Robolectric gives every test a new
 * Application but keeps the same class loader for all tests of one SDK, so without this reset the
 * second test still gets the first test's WorkManager (bound to the previous Application: its workers
 * write to the old app's files, and a second initialisation throws "WorkManager is already initialized").
 */
public final class ResetWorkManagerRule extends ExternalResource {
    @Override
    protected void after() {
        reset();
    }

    public static void reset() {
        try {
            WorkManagerImpl.setDelegate(null);
            clearStatic(WorkManagerImpl.class, "sDefaultInstance");
            clearStatic(AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot reset WorkManager singletons", e);
        }
    }

    private static void clearStatic(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
