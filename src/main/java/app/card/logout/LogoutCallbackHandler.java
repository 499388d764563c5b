/*
 * Posts SUCCESS to the LiveData whatever the reply holds, failed or not, so an observer of the
 * logout always gets a value and never sees an error.
 */
package app.card.logout;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

public class LogoutCallbackHandler extends HttpClient.ResponseCallback {

    public final MutableLiveData<ApiResult> callback;

    public LogoutCallbackHandler(LogoutRequestParser serverResponseParser, MutableLiveData<ApiResult> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        callback.setValue(ApiResult.SUCCESS);
    }
}
