/*
 * Runnable that does nothing and ignores the task it is given.
 */
package app.audio.task;

public class NoOpQueueRunnable implements Runnable {
    public NoOpQueueRunnable(MsrUniMagProTask owner) {
    }
    @Override
    public void run() {
    }
}
