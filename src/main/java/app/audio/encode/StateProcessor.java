/*
 * A single volatile field, so a state set on one thread is seen by others; setState(null) and
 * release both mean idle.
 */
package app.audio.encode;

/**
 * Holds the listening state of the audio session (null = idle).
 */
public class StateProcessor {
    public volatile ConnectionState state;

    public ConnectionState getState() {
        return state;
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }

    public void release() {
        state = null;
    }
}
