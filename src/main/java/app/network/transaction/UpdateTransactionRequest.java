/*
 * Posts a JSON body to the update_transaction method and returns a LiveData that
 * UpdateTransactionCallback fills once HttpClient answers. Each call uses its own HttpClient and
 * LiveData.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.HttpClient;
import app.ui.main.ResponseParser;

import org.json.JSONObject;

public class UpdateTransactionRequest extends ResponseParser {

    public MutableLiveData<ApiResult> send(JSONObject jsonRequest) {
        MutableLiveData<ApiResult> deferred = new MutableLiveData<>();
        // The name is appended as the value of the URL's method parameter.
        String url = ApiConfig.INSTANCE.getBaseUrl() + "update_transaction";
        Log.e("CARD_DEBUG", "updateTransaction " + url);
        HttpClient client = new HttpClient();
        client.postRequest(url, jsonRequest, new UpdateTransactionCallback(this, deferred));
        return deferred;
    }
}
