/*
 * Runnable that does nothing and ignores the task it is given.
 */
package app.audio.task;

public class NoOpRunnable implements Runnable {
    public NoOpRunnable(MsrTask owner) {
    }
    @Override
    public void run() {
    }
}
