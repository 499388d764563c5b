package app.audio.encode;

/**
 * What the audio session listens for; null is plain reply frames.
 */
public enum ConnectionState {
    /** The 2400 Hz tone a UniMag Pro sends instead of a reply. */
    T_2400Hz
}
