/*
 * An out-parameter: data stays null when no reply arrives, which sendCommandAndReceive reads as
 * NO_RESPONSE, so use a fresh buffer for each command.
 */
package app.tlv;

/**
 * Holder the reader fills with the reply to a command.
 */
public class ResponseBuffer {
    public byte[] data;
}
