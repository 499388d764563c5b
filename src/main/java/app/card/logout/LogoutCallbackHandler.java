package app.card.logout;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

public class LogoutCallbackHandler extends HttpClient.ResponseCallback {

    public final p<ApiResult> callback;

    public LogoutCallbackHandler(LogoutRequestParser serverResponseParser, p<ApiResult> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        // Reports SUCCESS for every reply, including failures, so the client side of logout always
        // goes ahead.
        callback.a(ApiResult.SUCCESS);
    }
}
