/*
 * Completes a list request. A failure status or a null parse becomes INVALID_RESPONSE, a JSON
 * array is converted by ListResultParser.parseList, and any other parsed value is posted as an
 * ApiResult.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONArray;

public class ListResponseCallback extends HttpClient.ResponseCallback {
    public final MutableLiveData deferred;
    public final ListResultParser parser;

    public ListResponseCallback(ListResultParser parser, MutableLiveData deferred) {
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
        // LiveData.setValue must be called on the main thread.
        deferred.setValue(response instanceof JSONArray ? parser.parseList((JSONArray) response) : (ApiResult) response);
    }

}
