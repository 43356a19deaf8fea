/*
 * Each call resets library statics through reflection, runs the androidx.startup provider, and
 * builds MainActivity through its full setup with window focus. It then drains the main looper and
 * the queue of started activities. The singletons must be cleared before the provider runs, or the
 * initializers would keep the instances left by an earlier test.
 */
package de.alnevan.knetapp;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device starts its process: Robolectric keeps app statics from test
 * to test, so the singletons of KAppManager, WorkManager and FileProvider are cleared first.
 */
final class TestHost {
    private TestHost() {
    }

    static ActivityController<MainActivity> start() {
        try {
            for (Field field : new Field[]{field(KAppManager.class, "instance"), field(AppInitializer.class, "sInstance"),
                    field(WorkManagerImpl.class, "sDefaultInstance"), field(WorkManagerImpl.class, "sDelegatedInstance")}) {
                // Passing null as the target works because every field in the list is static.
                field.set(null, null);
            }
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the test at once instead of leaving an
            // earlier test's instance in place.
            throw new IllegalStateException(e);
        }
        // Registering InitializationProvider runs the startup initializers again against the
        // freshly cleared singletons.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Idling runs tasks posted during setup, such as showing the snackbar, so callers see
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request that onCreate starts is the system's screen, not the app's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return controller;
    }

    /**
     * GetDeclaredField looks only at the given class itself. SetAccessible is needed because the
     * fields being reset are not public.
     */
    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
