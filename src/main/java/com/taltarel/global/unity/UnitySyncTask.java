package com.taltarel.global.unity;

import android.os.Handler;
import android.os.Looper;

import com.gaa.sdk.base.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** Runs the Unity layer's tasks on the main thread, on which Android's views live. */
final class UnitySyncTask {
    private static final String TAG = "UnitySyncTask";

    private UnitySyncTask() {
    }

    /** Runs the task on the main thread and waits until it has run. */
    static void runOnUiThread(Runnable task) {
        runOnUiThread(task, true);
    }

    /** On the main thread the task runs at once; from another thread it is posted, and awaited when {@code wait} is set. */
    static void runOnUiThread(Runnable task, boolean wait) {
        // On the main thread the task must run inline, because posting it and then blocking in
        // get() would stop the looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        // FutureTask holds any exception the task throws, so get() can report it here as an
        // ExecutionException.
        FutureTask<Void> future = new FutureTask<>(task, null);
        new Handler(Looper.getMainLooper()).post(future);
        if (!wait) {
            return;
        }
        try {
            future.get();
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set; the posted task may still run later.
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            // A failing task is logged, not rethrown to the calling thread.
            Logger.e(TAG, "runOnUiThread() on Android", ex.getCause());
        }
    }
}
