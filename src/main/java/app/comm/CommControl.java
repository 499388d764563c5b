package app.comm;

/**
 * The link the audio tasks read and write the reader through (CommManager).
 */
public interface CommControl {
}
