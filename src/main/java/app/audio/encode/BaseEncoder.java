/*
 * Abstract encoder: the session stores its AudioConfig in config, then asks buildTrack for a
 * playable track for each command or tone.
 */
package app.audio.encode;

import android.media.AudioTrack;

import app.tlv.AudioConfig;

/**
 * Turns a command into a playable track with the line settings in config.
 */
public abstract class BaseEncoder {
    public AudioConfig config;

    public abstract AudioTrack buildTrack(byte[] data);

    /** Tracks are released by the session after playing; nothing is held here. */
    public void close() {
    }
}
