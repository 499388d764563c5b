package app.card.json;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

/**
 * Same flow as JsonObjectHandler, but the JSON object becomes TransactionTotals. Failures and null
 * parse results become INVALID_RESPONSE.
 */
public class JsonResponseHandler extends HttpClient.ResponseCallback {

    public final JsonTransactionParser parser;
    public final p<ApiResult> callback;

    public JsonResponseHandler(JsonTransactionParser serverResponseParser, p<ApiResult> callback) {
        parser = serverResponseParser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                // Only a JSONObject is read as totals. Anything else from parseResponse is cast to
                // ApiResult.
                ApiResult apiResult = result instanceof JSONObject
                        ? parser.parseTransaction((JSONObject) result)
                        : (ApiResult) result;
                callback.a(apiResult);
                return;
            }
        }
        callback.a(ApiResult.INVALID_RESPONSE);
    }
}
