/*
 * readSwipe does the listening and sets responseData. performTask then picks the follow-up: a
 * no-op after a cancel, the response runnable for a frame or an error, and a reset after a plain
 * timeout.
 */
package app.audio.task;

import app.audio.encode.CardSessionHandler;
import app.comm.CommControl;
import app.tlv.CardReader;

/**
 * Waits up to swipeTimeout for the swipe frame of a reader that was told to read (the start command
 * went before). A frame goes to the card parser, a line error as an empty frame (a failed read), a
 * timeout as event 24.
 */
public class MsrTask extends BaseTask {
    public final double swipeTimeout;
    /**
     * Stays null after a timeout with no frame, which is how performTask tells a timeout apart
     * from a frame or an error.
     */
    public byte[] responseData;

    public MsrTask(TaskManager taskManager, CommControl request, double swipeTimeout) {
        super(taskManager, request);
        this.swipeTimeout = swipeTimeout;
    }

    public static byte[] getResponseData(MsrTask task) {
        return task.responseData;
    }

    @Override
    public TaskManager.TaskKind getTaskType() {
        return TaskManager.TaskKind.Swipe;
    }

    /** The swipe read; null when cancelled, else with responseData set for a frame or an error. */
    public CardSessionHandler.ReadResult readSwipe() {
        if (this.cancelled) {
            return null;
        }
        // Marks the reader busy only for the length of the read; afterwards a new start is allowed
        // again, even after a cancel.
        CardReader.readInProgress = true;
        CardSessionHandler.ReadResult result = this.request.readCard(null, swipeTimeout, this, this);
        CardReader.readInProgress = false;
        CardReader.startAllowed = true;
        if (result.isCancelled()) {
            return null;
        }
        if (result.hasData()) {
            responseData = result.data.get(0);
        } else if (result.status == CardSessionHandler.ReadResult.Status.ERROR) {
            // An empty frame stands for the line error; a timeout leaves responseData unset.
            responseData = new byte[0];
        }
        return result;
    }

    @Override
    public Runnable performTask() {
        CardSessionHandler.ReadResult result = readSwipe();
        if (result == null) {
            return new NoOpRunnable(this);
        }
        return responseData != null ? new MsrResponseRunnable(this) : new ResetRunnable(this);
    }
}
