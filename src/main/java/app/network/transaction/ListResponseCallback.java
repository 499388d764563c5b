package app.network.transaction;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

import org.json.JSONArray;

public class ListResponseCallback extends HttpClient.ResponseCallback {
    public final p deferred;
    public final ListResultParser parser;

    public ListResponseCallback(ListResultParser parser, p deferred) {
        this.parser = parser;
        this.deferred = deferred;
    }

    @Override
    public void onResponse(ApiResult result) {
        Object response;
        // A failed request or a null parse gives INVALID_RESPONSE.
        if (result.isFailure() || (response = parser.parseResponse(result)) == null) {
            deferred.a(ApiResult.INVALID_RESPONSE);
            return;
        }
        // A JSONArray goes to parseList. Any other parse result must already be an ApiResult.
        deferred.a(response instanceof JSONArray ? parser.parseList((JSONArray) response) : (ApiResult) response);
    }

}
