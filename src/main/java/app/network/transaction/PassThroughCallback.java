package app.network.transaction;

import a.i.p;

import app.core.ApiResult;
import app.network.HttpClient;

/**
 * Only whether parsing produced an ApiResult matters. Any other parsed body is reduced to SUCCESS,
 * and its content is discarded.
 */
public class PassThroughCallback extends HttpClient.ResponseCallback {
    public final p deferred;
    public final EmptyResultParser parser;

    public PassThroughCallback(EmptyResultParser parser, p deferred) {
        this.parser = parser;
        this.deferred = deferred;
    }

    @Override
    public void onResponse(ApiResult result) {
        Object response;
        if (result.isFailure() || (response = parser.parseResponse(result)) == null) {
            deferred.a(ApiResult.INVALID_RESPONSE);
            return;
        }
        if (response instanceof ApiResult) {
            deferred.a((ApiResult) response);
        } else {
            // SUCCESS is one shared instance with public fields, so receivers must not modify it.
            deferred.a(ApiResult.SUCCESS);
        }
    }

}
