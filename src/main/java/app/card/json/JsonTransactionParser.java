/*
 * Fills a new TransactionTotals from a JSON object and wraps it in an ApiResult; if fromJson
 * throws JSONException, the partly filled object is dropped and INVALID_RESPONSE is returned.
 */
package app.card.json;

import app.core.ApiResult;
import app.network.TransactionTotals;
import app.ui.main.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTransactionParser extends ResponseParser {

    public final ApiResult parseTransaction(JSONObject message) {
        TransactionTotals totals = new TransactionTotals();
        try {
            totals.fromJson(message);
        } catch (JSONException e) {
            return ApiResult.INVALID_RESPONSE;
        }
        return new ApiResult(totals);
    }
}
