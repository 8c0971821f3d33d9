/*
 * Replaces Robolectric's Camera shadow so tests can watch the torch. open records each shadow in a
 * shared set, setParameters counts writes of torch mode and keeps the last flash mode, and release
 * removes the shadow and counts it. Every counter and switch is static and read across threads,
 * because the flash loop runs on its own thread. reset stops any running FlashController, waits in
 * settle for its cameras to be released, then clears the singletons and counters, so each test
 * calls it before anything else.
 */
package com.galsania.atomaticflashoncallsms;

import android.hardware.Camera;

import com.galsania.atomaticflashoncallsms.activites.AppPrefs;
import com.galsania.atomaticflashoncallsms.listener.FlashController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.util.SettingsStore;

/**
 * Test helper: Robolectric's Camera shadow, which also counts the torch turned on and keeps the
 * cameras opened until they are released (robolectric.properties puts it in every test), and the
 * reset of the app's singletons, which would otherwise keep the previous test's application.
 */
@Implements(Camera.class)
public class TorchLog extends ShadowCamera {
    /**
     * Shadows of cameras opened and not yet released; concurrent because the flash thread adds and
     * removes while the test thread polls isEmpty.
     */
    private static final Set<Object> live = ConcurrentHashMap.newKeySet();
    public static final AtomicInteger torchOn = new AtomicInteger();
    public static final AtomicInteger released = new AtomicInteger();
    public static volatile String flashMode;
    /** While set, opening fails as when another app holds the camera. */
    public static volatile boolean busy;
    /** Milliseconds each setParameters takes, as on a real camera. */
    public static volatile long slow;

    @Implementation
    protected static Camera open() {
        if (busy) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open();
        live.add(Shadow.extract(camera));
        return camera;
    }

    /** A real camera hands out a new copy of its parameters on each call. */
    @Implementation
    protected Camera.Parameters getParameters() {
        // Builds a fresh Parameters through its non-public constructor and copies the shadow's
        // values via flatten and unflatten, so editing the returned object changes nothing until
        // setParameters is called.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, null));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        // slow is in milliseconds and parkNanos takes nanoseconds: slow = 100 blocks each call for
        // 100 000 000 ns, which widens the overlap between toggles; zero returns at once.
        LockSupport.parkNanos(slow * 1_000_000);
        super.setParameters(parameters);
        flashMode = parameters.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            torchOn.incrementAndGet();
        }
    }

    @Implementation
    protected void release() {
        super.release();
        // remove returns true only for a camera still in the set, so releasing the same camera
        // twice counts once.
        if (live.remove(this)) {
            released.incrementAndGet();
        }
    }

    public static void reset() throws Exception {
        // The controller is stopped before the singletons are cleared so its thread can release
        // the camera; settle then waits for the live set to empty.
        if (FlashController.instance != null) {
            FlashController.instance.stop();
        }
        settle();
        FlashController.instance = null;
        // Clears each settings singleton's static instance field by reflection, so the next
        // getInstance binds to this test's application.
        for (Class<?> single : new Class<?>[]{SettingsStore.class, AppPrefs.class}) {
            java.lang.reflect.Field field = single.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        torchOn.set(0);
        released.set(0);
        flashMode = null;
        busy = false;
        slow = 0;
    }

    /** Waits until every camera opened is released and the flash thread has ended. */
    public static void settle() throws InterruptedException {
        waitFor(live::isEmpty);
        // A short pause after the set empties lets the flash thread finish its remaining steps
        // after the release.
        Thread.sleep(20);
    }

    /** Waits up to 5 s for a flash thread to reach the state. */
    public static void waitFor(BooleanSupplier state) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!state.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }
}
