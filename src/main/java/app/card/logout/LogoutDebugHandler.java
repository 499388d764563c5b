package app.card.logout;

import androidx.lifecycle.MutableLiveData;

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
    public final MutableLiveData<ApiResult> callback;

    public LogoutDebugHandler(LogoutResponseParser parser, MutableLiveData<ApiResult> callback) {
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
                    callback.setValue(parser.parseLogout((JSONObject) result));
                } else {
                    callback.setValue((ApiResult) result);
                }
                return;
            }
        }
        callback.setValue(ApiResult.INVALID_RESPONSE);
    }
}
