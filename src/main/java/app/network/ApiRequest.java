/*
 * A plain holder with public fields and no logic; every field starts null or false except
 * responseMessage, which starts empty.
 */
package app.network;

import app.ui.main.AppLogger;

/**
 * One card transaction: the backend record id and the gateway's answer for it.
 */
public class ApiRequest {
    public String transactionId;
    public boolean approved;
    public String resultCode;
    public String responseMessage = "";
    public String authCode;
    public String pnRef;
    public String hostCode;
    public String encodedParams;
    public AppLogger.TransactionType transactionType;
}
