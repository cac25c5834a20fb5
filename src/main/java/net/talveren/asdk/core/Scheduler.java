package net.talveren.asdk.core;

import java.util.concurrent.Callable;

/**
 * Runs tasks off the calling thread.
 */
public class Scheduler {
    private static final String TAG = "Scheduler";

    /**
     * Runs task after delayMs, then every intervalMs until it returns true or maxCount attempts
     * have been made. A task that throws counts as a failed attempt.
     */
    public static void repeat(final Callable<Boolean> task, final long delayMs, final long intervalMs, final int maxCount) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                    for (int i = 0; i < maxCount; i++) {
                        if (i > 0) {
                            Thread.sleep(intervalMs);
                        }
                        try {
                            if (Boolean.TRUE.equals(task.call())) {
                                return;
                            }
                        } catch (Exception e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }
                    GLog.w(TAG, "gave up after " + maxCount + " attempts");
                } catch (InterruptedException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }, TAG).start();
    }
}
