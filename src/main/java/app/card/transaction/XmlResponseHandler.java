/*
 * Passes the raw reply text of a card transaction to parseXml, together with the request object
 * that parseXml fills in place. The resulting ApiResult is then posted on the LiveData that
 * sendTransaction returned.
 */
package app.card.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiResult;
import app.network.ApiRequest;
import app.network.HttpClient;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlResponseHandler extends HttpClient.ResponseCallback {

    public final XmlTransactionParser parser;
    public final ApiRequest request;
    public final MutableLiveData<ApiResult> callback;

    public XmlResponseHandler(XmlTransactionParser parser, ApiRequest request, MutableLiveData<ApiResult> callback) {
        this.parser = parser;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onResponse(ApiResult response) {
        Log.e("CARD_DEBUG", "bridgePayTransaction Response");
        ApiResult apiResult;
        try {
            String message = response.message;
            // A null message skips parsing; otherwise parseXml returns an ApiResult wrapping this
            // same request, now with its result fields set.
            apiResult = message != null ? parser.parseXml(message, request) : ApiResult.INVALID_RESPONSE;
            callback.setValue(apiResult);
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when parseXml throws an XML or IO error; the return inside the try keeps a
        // parsed result from being overwritten.
        callback.setValue(ApiResult.INVALID_RESPONSE);
    }
}
