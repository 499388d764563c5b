/*
 * Completes a request whose reply carries a message. Failures and null parses post
 * INVALID_RESPONSE, parseMessage reduces a JSON object to an ApiResult holding the message text,
 * and other parsed values are posted as ApiResults.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class MessageResponseCallback extends HttpClient.ResponseCallback {

    public final MutableLiveData deferred;
    public final MessageResultParser parser;

    public MessageResponseCallback(MessageResultParser parser, MutableLiveData deferred) {

        this.parser = parser;
        this.deferred = deferred;

    }

    @Override
    public void onResponse(ApiResult result) {

        Object parsedResponse;
        if (!result.isFailure() && (parsedResponse = parser.parseResponse(result)) != null) {
            deferred.setValue(parsedResponse instanceof JSONObject ? parser.parseMessage((JSONObject) parsedResponse) : (ApiResult) parsedResponse);
        } else {
            deferred.setValue(ApiResult.INVALID_RESPONSE);
        }
    }
}
