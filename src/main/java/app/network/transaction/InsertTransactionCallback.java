/*
 * Completes an insert_transaction call. When HttpClient reports a response, the callback asks the
 * request object to parse it and posts the outcome to the LiveData that send returned.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONObject;

public class InsertTransactionCallback extends HttpClient.ResponseCallback {

    public final MutableLiveData deferred;
    public final InsertTransactionRequest parser;

    public InsertTransactionCallback(InsertTransactionRequest parser, MutableLiveData deferred) {

        this.parser = parser;
        this.deferred = deferred;

    }

    @Override
    public void onResponse(ApiResult result) {
        Log.e("CARD_DEBUG", "insertTransaction Response");
        Object response;

        // A failure status or a null parse posts INVALID_RESPONSE. A JSON object becomes a
        // transaction-id result, and any other parsed value is posted as an ApiResult.
        if (!result.isFailure() && (response = parser.parseResponse(result)) != null) {
            deferred.setValue(response instanceof JSONObject ? parser.parseResult((JSONObject) response) : (ApiResult) response);
        } else {
            deferred.setValue(ApiResult.INVALID_RESPONSE);
        }
    }
}
