/*
 * Decodes one sample per feed call through a small state machine. Outside a record it counts quiet
 * samples and arms after minQuiet of them; inside a record it acts only on each symbol's centre
 * sample. Each nibble is ten symbols: a start 0, four bit pairs and a stop 1. finish and fail turn
 * the end of a record into bytes, null or ERROR, and end disarms the decoder so that a new quiet
 * gap is required.
 */
package app.audio.encode;

import java.io.ByteArrayOutputStream;

/**
 * Reads records in the line code of TrackEncoder back from samples (centred at 0). A record starts
 * at the first loud sample after a quiet gap; its first symbol is a start symbol, so its level
 * tells which sign is symbol 0. Symbols are read at TrackEncoder.centerSample. The record ends where
 * a nibble would start with symbol 1 (the tail). A tone that breaks the code within the first
 * nibble (the sync tone) is skipped; a break later is a line error.
 */
public class LineDecoder {
    /** Returned by feed for a record that broke the line code. */
    public static final byte[] ERROR = new byte[0];

    public final int sampleRate;
    public final int threshold;
    public final int minQuiet;

    public int quiet;
    public boolean armed;
    public boolean inRecord;
    public long sampleIndex;
    public long symbolIndex;
    public boolean zeroPositive;
    public int position;
    public int pairFirst;
    public int high;
    public int nibble;
    public int nibbles;
    public ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public LineDecoder(int sampleRate, int threshold) {
        this.sampleRate = sampleRate;
        this.threshold = threshold;
        // The gap is ten symbol periods of quiet samples, and never fewer than two samples.
        this.minQuiet = Math.max(2, sampleRate * 10 / TrackEncoder.SYMBOL_RATE);
    }

    /** Returns a finished record, ERROR, or null while nothing has finished. */
    public byte[] feed(int sample) {
        boolean loud = Math.abs(sample) >= threshold;
        if (!inRecord) {
            // Any loud sample heard before arming restarts the count.
            quiet = loud ? 0 : quiet + 1;
            if (quiet >= minQuiet) {
                armed = true;
            }
            if (!loud || !armed) {
                return null;
            }
            inRecord = true;
            sampleIndex = 0;
            symbolIndex = 0;
            position = 0;
            nibble = 0;
            nibbles = 0;
            bytes.reset();
            zeroPositive = sample > 0;
        }
        if (sampleIndex++ != TrackEncoder.centerSample(symbolIndex, sampleRate)) {
            return null;
        }
        symbolIndex++;
        if (!loud) {
            // Silence at a centre sample ends the record cleanly when it falls between nibbles,
            // and breaks the code when it falls inside a nibble.
            return position == 0 ? finish() : fail();
        }
        int symbol = (sample > 0) == zeroPositive ? 0 : 1;
        if (position == 0) {
            if (symbol == 1) {
                return finish();
            }
        } else if (position == 9) {
            // Position 9 is the stop symbol. After it the nibble is complete, and every second
            // nibble joins the one before it as the low half: nibbles 4 then 2 give byte 0x42.
            if (symbol != 1) {
                return fail();
            }
            if (nibbles % 2 == 0) {
                high = nibble;
            } else {
                bytes.write(high << 4 | nibble);
            }
            nibble = 0;
            nibbles++;
            position = 0;
            return null;
        } else if (position % 2 == 1) {
            pairFirst = symbol;
        } else {
            // The two symbols of a bit pair must differ; a pair of 00 or 11 breaks the code.
            if (pairFirst == symbol) {
                return fail();
            }
            // 01 is bit 1; bits come lowest first
            nibble |= symbol << (position / 2 - 1);
        }
        position++;
        return null;
    }

    public byte[] finish() {
        end();
        // Example: four nibbles give two bytes, three nibbles leave a half byte and give ERROR,
        // and no nibbles give null.
        return nibbles > 0 && nibbles % 2 == 0 ? bytes.toByteArray() : nibbles == 0 ? null : ERROR;
    }

    public byte[] fail() {
        end();
        // nibbles counts only complete nibbles, so a break anywhere inside the first nibble yields
        // null.
        return nibbles == 0 ? null : ERROR;
    }

    public void end() {
        inRecord = false;
        // Disarming forces a fresh run of minQuiet quiet samples before another record can start.
        armed = false;
        quiet = 0;
    }

    /** Forgets a record in progress. */
    public void close() {
        end();
    }
}
