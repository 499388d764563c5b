package app.card.json;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONArray;

/**
 * Expects the payload to be a JSON array. Non-array results from parseResponse are passed on as
 * ready ApiResults.
 */
public class JsonArrayHandler extends HttpClient.ResponseCallback {

    public final JsonArrayParser parser;
    public final p<ApiResult> callback;

    public JsonArrayHandler(JsonArrayParser parser, p<ApiResult> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                // Only a JSONArray reaches parseArray. A failed response or a null parse result
                // ends in INVALID_RESPONSE.
                ApiResult apiResult = (result instanceof JSONArray)
                        ? parser.parseArray((JSONArray) result)
                        : (ApiResult) result;
                callback.a(apiResult);
                return;
            }
        }
        callback.a(ApiResult.INVALID_RESPONSE);
    }
}
