package com.bridaro.marta;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's AsyncTasks to the end: waits for the serial executor that AsyncTask.execute()
 * uses, then lets the main looper deliver their results, until no new work appears.
 */
final class Tasks {
    private Tasks() {
    }

    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
