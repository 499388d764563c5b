/*
 * Posts an ApiResult to the LiveData for a reply whose payload is a single JSON object.
 * parseResponse first unwraps and status-checks the body, then a JSONObject result is read by
 * parseMessage into its message text, while an ApiResult from parseResponse is forwarded as is.
 */
package app.card.json;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class JsonObjectHandler extends HttpClient.ResponseCallback {

    public final JsonMessageParser parser;
    public final MutableLiveData<ApiResult> callback;

    public JsonObjectHandler(JsonMessageParser parser, MutableLiveData<ApiResult> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                ApiResult apiResult =  result instanceof JSONObject
                        ? parser.parseMessage((JSONObject) result)
                        : (ApiResult) result;
                callback.setValue(apiResult);
                return;
            }
        }
        // Reached for a failed reply or a null parse result; the return above keeps a parsed
        // result from being replaced by this one.
        callback.setValue(ApiResult.INVALID_RESPONSE);
    }
}
