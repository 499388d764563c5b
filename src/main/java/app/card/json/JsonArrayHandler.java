/*
 * Turns an HTTP reply into an ApiResult posted on the LiveData. The shared parseResponse step
 * unwraps and status-checks the JSON body. A JSONArray payload goes to parseArray, and any
 * ApiResult that parseResponse already returned (error, session-out, invalid JSON) is posted
 * unchanged.
 */
package app.card.json;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONArray;

public class JsonArrayHandler extends HttpClient.ResponseCallback {

    public final JsonArrayParser parser;
    public final MutableLiveData<ApiResult> callback;

    public JsonArrayHandler(JsonArrayParser parser, MutableLiveData<ApiResult> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                ApiResult apiResult = (result instanceof JSONArray)
                        ? parser.parseArray((JSONArray) result)
                        : (ApiResult) result;
                callback.setValue(apiResult);
                return;
            }
        }
        // A failed reply or a null from parseResponse ends here; the early return above keeps a
        // good result from being overwritten.
        callback.setValue(ApiResult.INVALID_RESPONSE);
    }
}
