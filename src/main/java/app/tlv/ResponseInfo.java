/*
 * A plain holder with no logic; the parser writes both fields directly.
 */
package app.tlv;

/**
 * What ReaderUtils.parseResponse reads from a reader reply: the two status bytes (language and
 * tag) and the message code.
 */
public class ResponseInfo {
    public byte[] status;
    public int messageCode;
}
