/*
 * Plain public fields hold the line and frame settings. The defaults are 9600 baud and 48000 for
 * both frequencies; every other number starts at zero and name stays null until set. Because Gson
 * writes and reads the fields by name, renaming one breaks the stored preferences.
 */
package app.tlv;

/**
 * Audio-jack line settings of a reader: the profile the profile server stores (DeviceSyncClient),
 * the one auto config finds, and the frame settings ReaderUtils builds commands from. Gson saves it
 * to the preferences, so the field names are the stored keys.
 */
public class AudioConfig implements Cloneable {
    /** Label of an auto-config template. */
    public String name;
    public int baudRate = 9600;
    public byte parity;
    public int inputFrequency = 48000;
    public int outputFrequency = 48000;
    public int recordBufferSize;
    public int recordReadBufferSize;
    public short volumeAdjust;
    public short dirOutputWave;
    public short useVoiceRecognition;
    public byte shuttleChannel;
    public short powerUpWhenSwipe;
    public short powerUpLastBeforeCmd;
    public short forceHeadset;
    public short reverseAudioEvents;
    /** 1: the UniMag reads with the long timeout. */
    public int mode;
    public int channelConfig;

    public short getPowerUpLastBeforeCmd() {
        return powerUpLastBeforeCmd;
    }

    /**
     * A shallow Object.clone is a full copy here, because every field is a primitive or an
     * immutable String; the AssertionError cannot occur, since the class implements Cloneable.
     */
    @Override
    public AudioConfig clone() {
        try {
            return (AudioConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
