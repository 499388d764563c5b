/*
 * Completes a request whose reply body is not needed. Failures and null parses post
 * INVALID_RESPONSE, and an ApiResult from the parser is posted as is. Any other parsed value is
 * replaced by the shared SUCCESS result.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

public class PassThroughCallback extends HttpClient.ResponseCallback {
    public final MutableLiveData deferred;
    public final EmptyResultParser parser;

    public PassThroughCallback(EmptyResultParser parser, MutableLiveData deferred) {
        this.parser = parser;
        this.deferred = deferred;
    }

    @Override
    public void onResponse(ApiResult result) {
        Object response;
        if (result.isFailure() || (response = parser.parseResponse(result)) == null) {
            deferred.setValue(ApiResult.INVALID_RESPONSE);
            return;
        }
        if (response instanceof ApiResult) {
            deferred.setValue((ApiResult) response);
        } else {
            deferred.setValue(ApiResult.SUCCESS);
        }
    }

}
