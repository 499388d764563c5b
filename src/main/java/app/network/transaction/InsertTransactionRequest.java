/*
 * Sends an insert_transaction POST and turns the JSON reply into an ApiResult whose payload is an
 * ApiRequest holding the new transaction id. send returns an empty LiveData at once, and
 * InsertTransactionCallback later fills it through parseResult.
 */
package app.network.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.ApiRequest;
import app.network.HttpClient;
import app.ui.main.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertTransactionRequest extends ResponseParser {

    public MutableLiveData<ApiResult> send(JSONObject jsonRequest) {
        MutableLiveData<ApiResult> deferred = new MutableLiveData<>();

        // The base URL ends in a method query parameter, so appending the name selects the server
        // method.
        String url = ApiConfig.INSTANCE.getBaseUrl() + "insert_transaction";
        Log.e("CARD_DEBUG", "insertTransaction " + url);


        HttpClient client = new HttpClient();
        client.postRequest(url, jsonRequest, new InsertTransactionCallback(this, deferred));
        return deferred;
    }

    public final ApiResult parseResult(JSONObject jsonResponse) {

        if (jsonResponse != null) {

            try {

                ApiRequest request = new ApiRequest();
                // A missing or JSON-null transaction_id becomes an empty string. The
                // single-argument ApiResult constructor marks the result as a success.
                request.transactionId = jsonResponse.isNull("transaction_id") ? "" : jsonResponse.getString("transaction_id");
                return new ApiResult(request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ApiResult.INVALID_RESPONSE;
    }

}
