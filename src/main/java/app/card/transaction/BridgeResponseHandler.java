/*
 * Reports a bridge transaction reply as SUCCESS when it carries any message text and
 * INVALID_RESPONSE when the message is null. Neither the failure flag nor the text itself is read.
 */
package app.card.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiResult;
import app.network.HttpClient;

public class BridgeResponseHandler extends HttpClient.ResponseCallback {

    public final MutableLiveData<ApiResult> callback;

    public BridgeResponseHandler(BridgeResponseParser parser, MutableLiveData<ApiResult> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        Log.e("CARD_DEBUG", "bridgePayTransaction Response");
         ApiResult apiResult = response.message != null ? ApiResult.SUCCESS : ApiResult.INVALID_RESPONSE;

        callback.setValue(apiResult);

    }
}
