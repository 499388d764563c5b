/*
 * Completes an update_transaction call, where only the parse outcome matters. Any parsed value
 * other than an ApiResult becomes the shared SUCCESS, whose payload is the string "success".
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiResult;
import app.network.HttpClient;

public class UpdateTransactionCallback extends HttpClient.ResponseCallback {
    public final MutableLiveData deferred;
    public final UpdateTransactionRequest parser;

    public UpdateTransactionCallback(UpdateTransactionRequest parser, MutableLiveData deferred) {
        this.parser = parser;
        this.deferred = deferred;
    }

    @Override
    public void onResponse(ApiResult result) {
        Log.e("CARD_DEBUG", "updateTransaction Response");
        Object response;
        // The failure status is checked first, so parseResponse never sees a failed result.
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
