/*
 * View model that sends a captured signature to two addresses. processSignature posts the raw PNG
 * string and reads the reply with BridgeResponseParser; updateSignature posts JSON to the
 * update_signature endpoint through PassThroughCallback with EmptyResultParser. Both return an
 * empty MutableLiveData at once that their callbacks fill when the request completes.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import android.app.Application;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.transaction.EmptyResultParser;
import app.network.transaction.PassThroughCallback;
import app.card.transaction.BridgeResponseHandler;
import app.card.transaction.BridgeResponseParser;
import app.ui.main.LogoutViewModel;
import app.network.HttpClient;

import org.json.JSONObject;

public class SignatureViewModel extends LogoutViewModel {

    public SignatureViewModel(Application application){
        super(application);
    }

    public MutableLiveData<ApiResult> processSignature(String pngValue) {
        BridgeResponseParser parser = new BridgeResponseParser();
        MutableLiveData<ApiResult> resultDeferred = new MutableLiveData<>();

        // Built from the static gatewayUrl, not getBaseUrl, so this request goes to a different
        // address than updateSignature's.
        String endpoint = ApiConfig.gatewayUrl + "ProcessSignature";
        new HttpClient().postRequest(endpoint, pngValue, new BridgeResponseHandler(parser, resultDeferred));

        return resultDeferred;
    }

    public MutableLiveData<ApiResult> updateSignature(JSONObject params) {
        EmptyResultParser parser = new EmptyResultParser();
        MutableLiveData<ApiResult> resultDeferred = new MutableLiveData<>();

        String endpoint = ApiConfig.INSTANCE.getBaseUrl() + "update_signature";
        new HttpClient().postRequest(endpoint, params, new PassThroughCallback(parser, resultDeferred));

        return resultDeferred;
    }
}
