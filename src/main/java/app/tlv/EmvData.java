package app.tlv;

/**
 * EMV result handed to TransactionListener.onEmvData.
 */
public class EmvData {
}
