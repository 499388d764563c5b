/*
 * An out-parameter: found stays false unless the status query succeeded with a non-zero card byte.
 */
package app.tlv;

/**
 * Whether the reader reports a card present (CardReader.mapStatusToCode fills it).
 */
public class CardResponse {
    public boolean found;
}
