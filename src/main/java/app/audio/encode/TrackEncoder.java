/*
 * Turns a byte payload into 48 kHz stereo 8-bit PCM and returns it loaded into a static
 * AudioTrack. toSymbols maps the bytes to a string of line symbols, and buildTrack lays the
 * symbols out five frames each, after a 2 kHz sync tone and a stretch of silence. A one-byte
 * payload of 0 or 5 never reaches the line code: each produces a fixed square-wave tone instead.
 * Polarity comes from the inherited config's dirOutputWave, and centerSample maps a symbol index
 * back to a sample position when reading a recording.
 */
package app.audio.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.tlv.ReaderUtils;

import java.math.BigInteger;

public class TrackEncoder extends BaseEncoder {
    /** Line symbols per second: 5 frames of 48 kHz per symbol. The reader answers at the same rate. */
    public static final int SYMBOL_RATE = 9600;

    /**
     * The line code, both directions: each nibble (high nibble first) is a start symbol 0, its
     * four bits from the lowest up as 10 (bit 0) or 01 (bit 1), and a stop symbol 1. Symbol 0 is
     * sent at the first level, 1 at the second; LineDecoder reads it back.
     */
    public static String toSymbols(byte[] data) {
        // Bit string of the payload, 8 bits per byte
        String hex = ReaderUtils.toHexString(data);
        String bits = "";
        for (int i = 0; i < hex.length() / 2; i++) {
            // Each pair of hex characters is one byte; toString(2) drops leading zeros, so 0x0A
            // gives "1010", padded here to "00001010".
            String byteBits = new BigInteger(hex.substring(i * 2, i * 2 + 2), 16).toString(2);
            while (byteBits.length() < 8) {
                byteBits = "0" + byteBits;
            }
            bits = new StringBuilder(String.valueOf(bits)).append(byteBits).toString();
        }
        // Each nibble, bits in reverse order, becomes a start bit, two-symbol codes and a stop bit
        String cmd = "";
        // The bit string is always a multiple of 8 long, so it splits into whole nibbles, and each
        // nibble yields exactly 10 symbols: 0x0A gives "0101010101" for its high nibble and
        // "0100110011" for its low one.
        for (int low = 0; low < bits.length(); low += 4) {
            String symbols = "0";
            // Walking the nibble backwards sends its lowest bit first.
            for (int k = low + 3; k >= low; k--) {
                if (bits.charAt(k) == '0') {
                    symbols = new StringBuilder(String.valueOf(symbols)).append("10").toString();
                } else if (bits.charAt(k) == '1') {
                    symbols = new StringBuilder(String.valueOf(symbols)).append("01").toString();
                }
            }
            symbols = new StringBuilder(String.valueOf(symbols)).append("1").toString();
            cmd = new StringBuilder(String.valueOf(cmd)).append(symbols).toString();
        }
        return cmd;
    }

    /** The sample of a recording at sampleRate that carries the middle of symbol index. */
    public static long centerSample(long index, int sampleRate) {
        // Symbol index covers frames 5·index to 5·index+4 at 48 kHz; index 0 gives 48000/19200 = 2
        // and index 1 gives 144000/19200 = 7, with integer division rounding down.
        return (2 * index + 1) * sampleRate / (2L * SYMBOL_RATE);
    }

    @Override
    public AudioTrack buildTrack(byte[] data) {
        // Every level below comes from this local copy of the output polarity.
        short mark = this.config.dirOutputWave;
        String cmd = toSymbols(data);
        if (data != null) {
            byte[] buffer;
            // One second of 1 kHz tone: 96000 bytes is 48000 stereo frames, and each 96-byte
            // period is 48 frames.
            if (data.length == 1 && data[0] == 0) {
                buffer = new byte[96000];
                int firstLevel;
                int secondLevel;
                // With unsigned 8-bit PCM, byte 1 sits near the bottom of the range and -1 (0xFF)
                // near the top, so the polarity swaps which extreme comes first.
                if (mark == 0) {
                    firstLevel = 1;
                    secondLevel = -1;
                } else {
                    firstLevel = -1;
                    secondLevel = 1;
                }
                for (int i2 = 0; i2 < buffer.length; i2 += 96) {
                    for (int j = 0; j < 96; j += 2) {
                        if (j < 48) {
                            if (j == 0) {
                                // Byte.MIN_VALUE is 0x80, the midpoint of unsigned 8-bit PCM; each
                                // half-cycle starts with one frame there.
                                buffer[i2 + j] = Byte.MIN_VALUE;
                                buffer[i2 + j + 1] = Byte.MIN_VALUE;
                            } else {
                                buffer[i2 + j] = (byte) firstLevel;
                                buffer[i2 + j + 1] = (byte) firstLevel;
                            }
                        } else if (j == 48) {
                            buffer[i2 + j] = Byte.MIN_VALUE;
                            buffer[i2 + j + 1] = Byte.MIN_VALUE;
                        } else {
                            buffer[i2 + j] = (byte) secondLevel;
                            buffer[i2 + j + 1] = (byte) secondLevel;
                        }
                    }
                }
            } else if (data.length == 1 && data[0] == 5) {
                // Five seconds of 8 kHz tone: 480000 bytes is 240000 frames, with a 6-frame period
                // of one midpoint frame and two level frames per half.
                buffer = new byte[480000];
                int firstLevel;
                int secondLevel;
                if (mark == 0) {
                    firstLevel = 1;
                    secondLevel = -1;
                } else {
                    firstLevel = -1;
                    secondLevel = 1;
                }
                for (int i2 = 0; i2 < buffer.length; i2 += 12) {
                    for (int j = 0; j < 12; j += 2) {
                        if (j < 6) {
                            if (j == 0) {
                                buffer[i2 + j] = Byte.MIN_VALUE;
                                buffer[i2 + j + 1] = Byte.MIN_VALUE;
                            } else {
                                buffer[i2 + j] = (byte) firstLevel;
                                buffer[i2 + j + 1] = (byte) firstLevel;
                            }
                        } else if (j == 6) {
                            buffer[i2 + j] = Byte.MIN_VALUE;
                            buffer[i2 + j + 1] = Byte.MIN_VALUE;
                        } else {
                            buffer[i2 + j] = (byte) secondLevel;
                            buffer[i2 + j + 1] = (byte) secondLevel;
                        }
                    }
                }
            } else {
                // firstLevel keeps -1 unless mark is 0, giving the same two polarities as the tone
                // cases.
                int firstLevel = -1;
                int secondLevel;
                if (mark == 0) {
                    secondLevel = -1;
                    firstLevel = 1;
                } else {
                    secondLevel = 1;
                }
                // Each symbol takes 10 bytes, which is 5 stereo frames, matching SYMBOL_RATE. One
                // byte 0x0A gives 20 symbols, so recordLength is 200 + 2 + 1920 = 2122 and the
                // buffer is 30922 bytes.
                int recordLength = cmd.length() * 10 + 2 + 1920;
                buffer = new byte[28800 + recordLength];
                // Sync pattern
                for (int x = 0; x < 9600; x += 48) {
                    for (int y = 0; y < 48; y += 2) {
                        if (y < 24) {
                            if (y == 0) {
                                buffer[x + y] = Byte.MIN_VALUE;
                                buffer[x + y + 1] = Byte.MIN_VALUE;
                            } else {
                                buffer[x + y] = (byte) firstLevel;
                                buffer[x + y + 1] = (byte) firstLevel;
                            }
                        } else if (y == 24) {
                            buffer[x + y] = Byte.MIN_VALUE;
                            buffer[x + y + 1] = Byte.MIN_VALUE;
                        } else {
                            buffer[x + y] = (byte) secondLevel;
                            buffer[x + y + 1] = (byte) secondLevel;
                        }
                    }
                }
                // Silence between the sync pattern and the payload
                for (int i2 = 9600; i2 < 28800; i2++) {
                    buffer[i2] = Byte.MIN_VALUE;
                }
                byte[] recordBufferData = new byte[recordLength];
                // The first symbol is always the start symbol 0, and since nothing comes before
                // it, it is written at full level with no midpoint frame.
                for (int x = 0; x < 10; x++) {
                    recordBufferData[x] = (byte) firstLevel;
                }
                // A symbol that changes level starts with one midpoint frame; one that repeats the
                // previous level stays flat. Either way, its last four frames, including the
                // centre frame that centerSample picks, are at full level.
                for (int bit = 1; bit < cmd.length(); bit++) {
                    if (cmd.charAt(bit) == '0') {
                        int start = bit * 10;
                        if (recordBufferData[start - 1] == firstLevel) {
                            recordBufferData[start] = (byte) firstLevel;
                            recordBufferData[start + 1] = (byte) firstLevel;
                        } else if (recordBufferData[start - 1] == secondLevel) {
                            recordBufferData[start] = Byte.MIN_VALUE;
                            recordBufferData[start + 1] = Byte.MIN_VALUE;
                        }
                        for (int i3 = start + 2; i3 < start + 10; i3++) {
                            recordBufferData[i3] = (byte) firstLevel;
                        }
                    } else if (cmd.charAt(bit) == '1') {
                        int start = bit * 10;
                        if (recordBufferData[start - 1] == secondLevel) {
                            recordBufferData[start] = (byte) secondLevel;
                            recordBufferData[start + 1] = (byte) secondLevel;
                        } else if (recordBufferData[start - 1] == firstLevel) {
                            recordBufferData[start] = Byte.MIN_VALUE;
                            recordBufferData[start + 1] = Byte.MIN_VALUE;
                        }
                        for (int i = start + 2; i < start + 10; i++) {
                            recordBufferData[i] = (byte) secondLevel;
                        }
                    }
                }
                // The tail starts at cmd.length()*10 and holds 961 frames at the second level. For
                // an empty payload it starts at 0 and overwrites the 10 start bytes too.
                for (int i4 = recordBufferData.length - 1920 - 2; i4 < recordBufferData.length; i4++) {
                    recordBufferData[i4] = (byte) secondLevel;
                }
                // The symbols follow directly after the 28800-byte sync and silence header.
                System.arraycopy(recordBufferData, 0, buffer, 28800, recordLength);
            }
            // Music stream, 48 kHz, stereo, 8-bit PCM, static mode
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, buffer.length, AudioTrack.MODE_STATIC);
            // Static mode needs the whole buffer written up front, so a short write releases the
            // track before throwing.
            if (audioTrack.write(buffer, 0, buffer.length) != buffer.length) {
                audioTrack.release();
                throw new RuntimeException();
            }
            // Any other state throws.
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                return audioTrack;
            }
            throw new RuntimeException();
        }
        // A null payload yields no track.
        return null;
    }
}
