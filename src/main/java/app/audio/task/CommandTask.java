/*
 * Unlike the other tasks, its work is done in execute, which is called directly; performTask
 * returns no follow-up.
 */
package app.audio.task;

import app.audio.encode.CardSessionHandler;
import app.comm.CommControl;
import app.tlv.ReaderUtils;
import app.tlv.ResponseBuffer;

/**
 * Sends one command and waits for the first reply frame, on the caller's thread.
 */
public class CommandTask extends BaseTask {
    public final byte[] command;
    /**
     * Copied from ReaderUtils when the task is built; callers may change it before execute.
     */
    public double timeoutSeconds = ReaderUtils.timeoutSeconds;

    public CommandTask(TaskManager taskManager, CommControl request, byte[] command) {
        super(taskManager, request);
        this.command = command;
    }

    @Override
    public TaskManager.TaskKind getTaskType() {
        return TaskManager.TaskKind.Command;
    }

    @Override
    public Runnable performTask() {
        return null;
    }

    /** Fills response.data with the reply, or leaves it null when none came. */
    public void execute(ResponseBuffer response) {
        CardSessionHandler.ReadResult result = this.request.readCardOnce(command, timeoutSeconds, this, this);
        if (response != null) {
            // Only the first frame is kept; a timeout, a cancel or an error leaves data null.
            response.data = result.hasData() ? result.data.get(0) : null;
        }
    }
}
