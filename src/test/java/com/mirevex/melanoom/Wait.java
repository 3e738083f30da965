package com.mirevex.melanoom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Waits for background work (loaders, the picture copy, the export), bounded by wall-clock time. */
final class Wait {
    private static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(20);

    /** The pool the support library's loaders run their loads on. */
    private static final ThreadPoolExecutor LOADS = loads();

    private static ThreadPoolExecutor loads() {
        try {
            java.lang.reflect.Field pool = Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            return (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Wait() {
    }

    /** Runs the main looper until done holds; fails when it does not within 20 s. */
    static void until(BooleanSupplier done) {
        long start = System.nanoTime();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() - start > TIMEOUT_NANOS) {
                throw new AssertionError("background work not done within 20 s");
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
    }

    /** Until every started load has ended and its result has been handed to the main thread. */
    static void forLoaders() {
        until(() -> LOADS.getActiveCount() == 0 && LOADS.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
