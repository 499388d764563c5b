/*
 * Uses the same read and the same three-way choice as MsrTask; only the follow-up runnables
 * differ, with cleanup variants for a frame or a timeout and a queued no-op after a cancel.
 */
package app.audio.task;

import app.comm.CommControl;

/**
 * The swipe read of a UniMag / UniMag Pro: no command, the reader is only listened to, and the
 * session's listening state is cleared after the result.
 */
public class MsrUniMagProTask extends MsrTask {

    public MsrUniMagProTask(TaskManager taskManager, CommControl request, double swipeTimeout) {
        super(taskManager, request, swipeTimeout);
    }

    /**
     * A static accessor like MsrTask's, typed to this class.
     */
    public static byte[] getResponseData(MsrUniMagProTask task) {
        return task.responseData;
    }

    @Override
    public Runnable performTask() {
        if (readSwipe() == null) {
            return new NoOpQueueRunnable(this);
        }
        return responseData != null ? new MsrResponseCleanupRunnable(this) : new ResetAndCleanupRunnable(this);
    }
}
