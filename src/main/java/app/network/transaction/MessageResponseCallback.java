package app.network.transaction;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class MessageResponseCallback extends HttpClient.ResponseCallback {

    public final p deferred;
    public final MessageResultParser parser;

    public MessageResponseCallback(MessageResultParser parser, p deferred) {

        this.parser = parser;
        this.deferred = deferred;

    }

    @Override
    public void onResponse(ApiResult result) {

        Object parsedResponse;
        // parseResponse must return null, a JSONObject or an ApiResult. Anything else fails the
        // cast. Null or a failed request yields INVALID_RESPONSE.
        if (!result.isFailure() && (parsedResponse = parser.parseResponse(result)) != null) {
            deferred.a(parsedResponse instanceof JSONObject ? parser.parseMessage((JSONObject) parsedResponse) : (ApiResult) parsedResponse);
        } else {
            deferred.a(ApiResult.INVALID_RESPONSE);
        }
    }
}
