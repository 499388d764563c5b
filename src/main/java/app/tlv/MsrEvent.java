/*
 * Lists stripe-reader events: card data, three keys, data error, unknown.
 */
package app.tlv;

public enum MsrEvent {
    EVENT_MSR_UNKNOWN,
    EVENT_MSR_CARD_DATA,
    EVENT_MSR_CANCEL_KEY,
    EVENT_MSR_BACKSPACE_KEY,
    EVENT_MSR_ENTER_KEY,
    EVENT_MSR_DATA_ERROR,
}
