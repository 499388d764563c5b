package app.card.logout;

import a.i.p;

import android.util.Log;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

/**
 * Reads the login reply into UserInfo. That a reply came is logged before any check, so the log
 * line appears even for failures.
 */
public class LogoutDebugHandler extends HttpClient.ResponseCallback {

    public final LogoutResponseParser parser;
    public final p<ApiResult> callback;

    public LogoutDebugHandler(LogoutResponseParser parser, p<ApiResult> callback) {
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        Log.e("DEBUG", "response received");
        if (!response.isFailure()) {
            Object result = parser.parseResponse(response);
            if (result != null) {
                if (result instanceof JSONObject) {
                    // Only a JSONObject payload is parsed. Error, session-out and invalid results
                    // from parseResponse pass through unchanged.
                    callback.a(parser.parseLogout((JSONObject) result));
                } else {
                    callback.a((ApiResult) result);
                }
                return;
            }
        }
        callback.a(ApiResult.INVALID_RESPONSE);
    }
}
