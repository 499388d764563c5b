/*
 * Posts transaction totals to the LiveData. parseResponse unwraps and status-checks the JSON body,
 * then a JSONObject payload is read by parseTransaction into a TransactionTotals. Error and
 * session-out results from parseResponse are forwarded unchanged.
 */
package app.card.json;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class JsonResponseHandler extends HttpClient.ResponseCallback {

    public final JsonTransactionParser parser;
    public final MutableLiveData<ApiResult> callback;

    public JsonResponseHandler(JsonTransactionParser serverResponseParser, MutableLiveData<ApiResult> callback) {
        parser = serverResponseParser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                ApiResult apiResult = result instanceof JSONObject
                        ? parser.parseTransaction((JSONObject) result)
                        : (ApiResult) result;
                callback.setValue(apiResult);
                return;
            }
        }
        // A failed reply or a null from parseResponse falls through to INVALID_RESPONSE.
        callback.setValue(ApiResult.INVALID_RESPONSE);
    }
}
